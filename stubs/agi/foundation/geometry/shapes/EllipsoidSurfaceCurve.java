// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry.shapes;

import agi.foundation.coordinates.Cartographic;
import java.util.List;

/** A curve on the surface of an ellipsoid. */
public abstract class EllipsoidSurfaceCurve {
	protected EllipsoidSurfaceCurve() {
	}

	/**
	 * Points along the curve, first and last included, no farther apart than {@code granularity} (radians of arc
	 * on the ellipsoid's smallest semi-axis). A closed curve ends with its first point repeated.
	 */
	public abstract List<Cartographic> getDiscretePoints(double granularity);

	public abstract Cartographic getInitialPoint();

	public abstract Cartographic getFinalPoint();
}
