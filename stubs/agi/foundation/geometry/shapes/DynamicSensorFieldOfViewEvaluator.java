// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry.shapes;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;

/** Evaluates a {@link DynamicSensorFieldOfView} at a date. */
public abstract class DynamicSensorFieldOfViewEvaluator extends Evaluator<SensorFieldOfView> {
	protected DynamicSensorFieldOfViewEvaluator(EvaluatorGroup group) {
		super(group);
	}

	protected DynamicSensorFieldOfViewEvaluator(DynamicSensorFieldOfViewEvaluator existing, CopyContext context) {
		super(existing, context);
	}
}
