// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.MotionEvaluator1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;

/** Computes a vector, and its derivatives, in the root axes (or, from {@link GeometryTransformer#observeVector}, in the axes asked for). */
public abstract class VectorEvaluator extends MotionEvaluator1<Cartesian> {
	protected VectorEvaluator(EvaluatorGroup group) {
		super(group);
	}

	protected VectorEvaluator(VectorEvaluator existing, CopyContext context) {
		super(existing, context);
	}
}
