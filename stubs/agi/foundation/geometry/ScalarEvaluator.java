// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.MotionEvaluator1;
import agi.foundation.infrastructure.CopyContext;

/** Computes a scalar and its derivatives. */
public abstract class ScalarEvaluator extends MotionEvaluator1<Double> {
	protected ScalarEvaluator(EvaluatorGroup group) {
		super(group);
	}

	protected ScalarEvaluator(ScalarEvaluator existing, CopyContext context) {
		super(existing, context);
	}
}
