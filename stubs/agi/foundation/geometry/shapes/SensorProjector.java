// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry.shapes;

import java.util.ArrayList;
import java.util.List;

import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.KinematicTransformation;
import agi.foundation.coordinates.UnitQuaternion;

/**
 * Projects the boundary loops of a field of view onto an ellipsoid: each sampled boundary direction is cast as a ray
 * from the sensor; consecutive pieces whose two ends both hit form surface boundaries (body-fixed positions on the
 * ellipsoid), the others space boundaries (sensor-relative, sensor axes, at the options' radius). The first loop is
 * the outer boundary, the others holes. No limb refinement.
 */
final class SensorProjector {
	private SensorProjector() {
	}

	static SensorProjection project(List<List<BoundaryEdge>> loops, Ellipsoid ellipsoid,
			KinematicTransformation fixedToSensor, SensorProjectionOptions options, double maximumRange) {
		if (options == null) {
			options = new SensorProjectionOptions();
		}
		Ray ray = new Ray(ellipsoid, fixedToSensor, maximumRange);
		double radius = options.getRadius();

		List<SensorProjectionBoundary> surface = new ArrayList<SensorProjectionBoundary>();
		List<SensorProjectionBoundary> space = new ArrayList<SensorProjectionBoundary>();
		List<Curve> closedOuter = null;
		List<SensorProjectionBoundary> holes = new ArrayList<SensorProjectionBoundary>();
		for (int loopIndex = 0; loopIndex < loops.size(); loopIndex++) {
			List<Piece> pieces = sample(loops.get(loopIndex), ray);
			if (pieces.isEmpty()) {
				continue;
			}
			// Start at a change of kind so that no run is split across the end of the list.
			int start = 0;
			for (int i = 0; i < pieces.size(); i++) {
				if (pieces.get(i).onSurface != pieces.get((i + pieces.size() - 1) % pieces.size()).onSurface) {
					start = i;
					break;
				}
			}
			List<Curve> run = new ArrayList<Curve>();
			boolean allOnSurface = true;
			List<List<Curve>> surfaceRuns = new ArrayList<List<Curve>>();
			for (int k = 0; k < pieces.size(); k++) {
				Piece piece = pieces.get((start + k) % pieces.size());
				allOnSurface &= piece.onSurface;
				run.add(piece.onSurface ? new SurfaceSegment(ray, piece) : new SpaceSegment(piece, radius));
				Piece next = pieces.get((start + k + 1) % pieces.size());
				if (k == pieces.size() - 1 || next.onSurface != piece.onSurface) {
					if (piece.onSurface) {
						surfaceRuns.add(run);
					} else {
						space.add(new SensorProjectionBoundary(run, null));
					}
					run = new ArrayList<Curve>();
				}
			}
			if (loopIndex == 0 && allOnSurface) {
				closedOuter = surfaceRuns.get(0);
			} else if (loopIndex > 0 && allOnSurface && closedOuter != null) {
				holes.add(new SensorProjectionBoundary(surfaceRuns.get(0), null));
			} else {
				for (List<Curve> curves : surfaceRuns) {
					surface.add(new SensorProjectionBoundary(curves, null));
				}
			}
		}
		if (closedOuter != null) {
			surface.add(0, new SensorProjectionBoundary(closedOuter, holes));
		}
		return new SensorProjection(surface, space);
	}

	private static List<Piece> sample(List<BoundaryEdge> loop, Ray ray) {
		List<Piece> pieces = new ArrayList<Piece>();
		for (BoundaryEdge edge : loop) {
			int n = edge.pieceCount();
			for (int k = 0; k < n; k++) {
				Piece piece = new Piece();
				piece.edge = edge;
				piece.startFraction = (double) k / n;
				piece.endFraction = (double) (k + 1) / n;
				piece.startHit = ray.hit(edge.direction(piece.startFraction));
				pieces.add(piece);
			}
		}
		for (int i = 0; i < pieces.size(); i++) {
			Piece piece = pieces.get(i);
			piece.endHit = pieces.get((i + 1) % pieces.size()).startHit;
			piece.onSurface = piece.startHit != null && piece.endHit != null;
		}
		return pieces;
	}

	/** A sampled piece of a boundary edge, with the ray hits at its ends (null for a miss). */
	private static final class Piece {
		BoundaryEdge edge;
		double startFraction;
		double endFraction;
		Cartesian startHit;
		Cartesian endHit;
		boolean onSurface;

		Cartesian direction(double fraction) {
			return edge.direction(startFraction + fraction * (endFraction - startFraction));
		}
	}

	/** Rays from the sensor origin, given by their directions in sensor axes, against the ellipsoid. */
	private static final class Ray {
		private final double[] m_radii;
		private final Cartesian m_origin;
		private final UnitQuaternion m_sensorToFixed;
		private final double m_maximumRange;
		private final double m_tolerance;

		Ray(Ellipsoid ellipsoid, KinematicTransformation fixedToSensor, double maximumRange) {
			Cartesian radii = ellipsoid.getRadii();
			m_radii = new double[] { radii.getX(), radii.getY(), radii.getZ() };
			m_origin = fixedToSensor.getTranslation();
			m_sensorToFixed = fixedToSensor.getRotation().conjugate();
			m_maximumRange = maximumRange;
			m_tolerance = 1e-9 * (m_origin.getMagnitude() + ellipsoid.getSemimajorAxisLength());
		}

		/** The first point (body-fixed) where the ray meets the surface within range, or null. */
		Cartesian hit(Cartesian directionInSensor) {
			if (!(m_radii[0] > 0.0 && m_radii[1] > 0.0 && m_radii[2] > 0.0)) {
				return null;
			}
			Cartesian d = directionInSensor.rotate(m_sensorToFixed);
			double px = m_origin.getX() / m_radii[0], py = m_origin.getY() / m_radii[1], pz = m_origin.getZ() / m_radii[2];
			double dx = d.getX() / m_radii[0], dy = d.getY() / m_radii[1], dz = d.getZ() / m_radii[2];
			double a = dx * dx + dy * dy + dz * dz;
			double b = px * dx + py * dy + pz * dz;
			double c = px * px + py * py + pz * pz - 1.0;
			double discriminant = b * b - a * c;
			if (!(discriminant >= 0.0) || !(a > 0.0)) {
				return null;
			}
			double root = Math.sqrt(discriminant);
			double near = (-b - root) / a;
			double far = (-b + root) / a;
			double s = near > m_tolerance ? near : (far > m_tolerance ? far : Double.NaN);
			if (!(s <= m_maximumRange)) {
				return null;
			}
			return m_origin.add(d.multiply(s));
		}
	}

	/** A piece of the boundary on the surface: each fraction is cast as a ray (a chord where it misses). */
	private static final class SurfaceSegment extends Curve {
		private final Ray m_ray;
		private final Piece m_piece;

		SurfaceSegment(Ray ray, Piece piece) {
			m_ray = ray;
			m_piece = piece;
		}

		@Override
		public Cartesian getInitialPoint() {
			return m_piece.startHit;
		}

		@Override
		public Cartesian getFinalPoint() {
			return m_piece.endHit;
		}

		@Override
		public Cartesian interpolateUsingFraction(double fraction) {
			if (fraction <= 0.0) {
				return m_piece.startHit;
			}
			if (fraction >= 1.0) {
				return m_piece.endHit;
			}
			Cartesian hit = m_ray.hit(m_piece.direction(fraction));
			if (hit != null) {
				return hit;
			}
			return m_piece.startHit.multiply(1.0 - fraction).add(m_piece.endHit.multiply(fraction));
		}
	}

	/** A piece of the boundary in space: the boundary directions at the radius, sensor-relative in sensor axes. */
	private static final class SpaceSegment extends Curve {
		private final Piece m_piece;
		private final double m_radius;

		SpaceSegment(Piece piece, double radius) {
			m_piece = piece;
			m_radius = radius;
		}

		@Override
		public Cartesian getInitialPoint() {
			return interpolateUsingFraction(0.0);
		}

		@Override
		public Cartesian getFinalPoint() {
			return interpolateUsingFraction(1.0);
		}

		@Override
		public Cartesian interpolateUsingFraction(double fraction) {
			return m_piece.direction(Math.max(0.0, Math.min(1.0, fraction))).multiply(m_radius);
		}
	}
}
