// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.infrastructure;

import agi.foundation.time.IAvailability;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

/** Combines the properties of several evaluators; null entries are skipped. */
public final class EvaluatorHelper {
	private EvaluatorHelper() {
	}

	public static TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals, IAvailability... evaluators) {
		TimeIntervalCollection result = consideredIntervals;
		for (IAvailability evaluator : evaluators) {
			if (evaluator != null)
				result = evaluator.getAvailabilityIntervals(result);
		}
		return result != null ? result : TimeIntervalCollection.getInfinite();
	}

	public static boolean allEvaluatorsAreAvailable(JulianDate date, IAvailability... evaluators) {
		for (IAvailability evaluator : evaluators) {
			if (evaluator != null && !evaluator.isAvailable(date))
				return false;
		}
		return true;
	}

	public static boolean anyEvaluatorIsTimeVarying(IIsTimeVarying... evaluators) {
		for (IIsTimeVarying evaluator : evaluators) {
			if (evaluator != null && evaluator.getIsTimeVarying())
				return true;
		}
		return false;
	}

	public static boolean allEvaluatorsAreThreadSafe(IThreadAware... evaluators) {
		for (IThreadAware evaluator : evaluators) {
			if (evaluator != null && !evaluator.getIsThreadSafe())
				return false;
		}
		return true;
	}
}
