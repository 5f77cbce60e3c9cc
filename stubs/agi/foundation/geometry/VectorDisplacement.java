// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.infrastructure.CopyContext;

/** The vector from an initial point to a final point. */
public abstract class VectorDisplacement extends Vector {
	protected VectorDisplacement() {
	}

	protected VectorDisplacement(VectorDisplacement existing, CopyContext context) {
		super(existing, context);
	}

	public abstract Point getInitialPoint();

	public abstract Point getFinalPoint();
}
