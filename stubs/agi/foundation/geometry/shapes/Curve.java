// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry.shapes;

import agi.foundation.coordinates.Cartesian;

/** A curve in space. */
public abstract class Curve {
	protected Curve() {
	}

	public abstract Cartesian getInitialPoint();

	public abstract Cartesian getFinalPoint();

	/** The point at the given fraction (0 = initial point, 1 = final point) of the curve. */
	public abstract Cartesian interpolateUsingFraction(double fraction);
}
