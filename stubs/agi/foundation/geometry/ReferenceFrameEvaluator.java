// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.coordinates.KinematicTransformation;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;

/** Computes the transformation from one reference frame to another. */
public abstract class ReferenceFrameEvaluator extends Evaluator<KinematicTransformation> {
	protected ReferenceFrameEvaluator(EvaluatorGroup group) {
		super(group);
	}

	protected ReferenceFrameEvaluator(ReferenceFrameEvaluator existing, CopyContext context) {
		super(existing, context);
	}

	@Override
	public KinematicTransformation evaluate(JulianDate date) {
		return evaluate(date, 0);
	}

	/** The transformation, with derivatives up to {@code order} (the others are zero). */
	public abstract KinematicTransformation evaluate(JulianDate date, int order);
}
