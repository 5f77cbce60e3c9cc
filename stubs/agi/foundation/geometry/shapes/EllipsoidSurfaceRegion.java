// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry.shapes;

import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.CartographicExtent;

/** A region on the surface of an ellipsoid, bounded by a closed curve. */
public abstract class EllipsoidSurfaceRegion {
	protected EllipsoidSurfaceRegion() {
	}

	public abstract Ellipsoid getReferenceSurface();

	/** The closed boundary: its discrete points end with the first point repeated. */
	public abstract EllipsoidSurfaceCurve getBoundaryCurve();

	/** A central point of the region (height 0). */
	public abstract Cartographic getCentroid();

	/** The longitude/latitude box that contains the region. */
	public abstract CartographicExtent computeCartographicExtent();

	/**
	 * A continuous measure of whether the point (height ignored) is inside: &gt; 0 inside, &lt;= 0 outside, its
	 * magnitude growing with the distance from the boundary.
	 */
	public abstract double checkPointInsideRegion(Cartographic point);
}
