// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation;

import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;

/** Computes a value and its time derivatives. */
public abstract class MotionEvaluator1<T> extends Evaluator<T> {
	protected MotionEvaluator1(EvaluatorGroup group) {
		super(group);
	}

	protected MotionEvaluator1(MotionEvaluator1<T> existing, CopyContext context) {
		super(existing, context);
	}

	@Override
	public T evaluate(JulianDate date) {
		return evaluate(date, 0).getValue();
	}

	/** The value and up to {@code order} derivatives; fewer may be returned. */
	public abstract Motion1<T> evaluate(JulianDate date, int order);
}
