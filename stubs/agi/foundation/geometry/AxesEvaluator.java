// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.MotionEvaluator1;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.infrastructure.CopyContext;

/** Computes the rotation from the root axes ({@link Axes#getRoot()}) to a set of axes. */
public abstract class AxesEvaluator extends MotionEvaluator1<UnitQuaternion> {
	protected AxesEvaluator(EvaluatorGroup group) {
		super(group);
	}

	protected AxesEvaluator(AxesEvaluator existing, CopyContext context) {
		super(existing, context);
	}
}
