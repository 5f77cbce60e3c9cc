// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.Duration;

/** Computes the signed offset from a time at one end of a link to the matching time at the other end. */
public abstract class LinkDelayEvaluator extends Evaluator<Duration> {
	protected LinkDelayEvaluator(EvaluatorGroup group) {
		super(group);
	}

	protected LinkDelayEvaluator(LinkDelayEvaluator existing, CopyContext context) {
		super(existing, context);
	}
}
