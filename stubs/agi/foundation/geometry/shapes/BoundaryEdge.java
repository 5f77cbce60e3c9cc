// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry.shapes;

import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.UnitSpherical;

/**
 * A piece of a field of view's boundary on the sphere of directions, in sensor axes (boresight +Z). The edges of a
 * loop follow each other: the end of one is the start of the next, and the last ends where the first starts.
 */
abstract class BoundaryEdge {
	/** The largest angle (rad) between two consecutive samples of the boundary: 5°, so 72 around a full cone. */
	static final double SAMPLE_STEP = Math.PI / 36.0;

	/** The unit direction at the fraction (0 = start, 1 = end) along the edge. */
	abstract Cartesian direction(double fraction);

	/** The number of equal pieces the edge is sampled in. */
	abstract int pieceCount();

	static int piecesFor(double angle) {
		return Math.max(1, (int) Math.ceil(Math.abs(angle) / SAMPLE_STEP - 1e-9));
	}

	/** The arc at a fixed cone angle (from +Z) between two clock angles (from +X toward +Y). */
	static BoundaryEdge coneArc(final double cone, final double startClock, final double endClock) {
		return new BoundaryEdge() {
			@Override
			Cartesian direction(double fraction) {
				return spherical(startClock + fraction * (endClock - startClock), cone);
			}

			@Override
			int pieceCount() {
				return piecesFor(endClock - startClock);
			}
		};
	}

	/** The arc at a fixed clock angle between two cone angles. */
	static BoundaryEdge radial(final double clock, final double startCone, final double endCone) {
		return new BoundaryEdge() {
			@Override
			Cartesian direction(double fraction) {
				return spherical(clock, startCone + fraction * (endCone - startCone));
			}

			@Override
			int pieceCount() {
				return piecesFor(endCone - startCone);
			}
		};
	}

	/** The shorter great-circle arc between two unit directions (not opposite). */
	static BoundaryEdge greatArc(final Cartesian start, final Cartesian end) {
		return new BoundaryEdge() {
			@Override
			Cartesian direction(double fraction) {
				Cartesian v = start.multiply(1.0 - fraction).add(end.multiply(fraction));
				return v.multiply(1.0 / v.getMagnitude());
			}

			@Override
			int pieceCount() {
				return piecesFor(angle(start, end));
			}
		};
	}

	static Cartesian spherical(double clock, double cone) {
		double sinCone = Math.sin(cone);
		return new Cartesian(sinCone * Math.cos(clock), sinCone * Math.sin(clock), Math.cos(cone));
	}

	static Cartesian toCartesian(UnitSpherical direction) {
		return spherical(direction.getClock(), direction.getCone());
	}

	/** The angle (rad) between two non-zero vectors. */
	static double angle(Cartesian a, Cartesian b) {
		return Math.atan2(a.cross(b).getMagnitude(), a.dot(b));
	}
}
