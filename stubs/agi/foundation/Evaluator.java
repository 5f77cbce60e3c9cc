// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation;

import agi.foundation.infrastructure.CachingEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

/** Computes a value of type T at a date. */
public abstract class Evaluator<T> implements IEvaluator {
	private final EvaluatorGroup m_group;

	protected Evaluator(EvaluatorGroup group) {
		m_group = group;
	}

	protected Evaluator(Evaluator<T> existing, CopyContext context) {
		m_group = existing.m_group;
		context.addObjectMapping(existing, this);
	}

	public abstract T evaluate(JulianDate date);

	@Override
	public abstract boolean isAvailable(JulianDate date);

	/** The intervals where this evaluator is available, within the considered ones (all time when null). */
	@Override
	public abstract TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals);

	public TimeIntervalCollection getAvailabilityIntervals() {
		return getAvailabilityIntervals(null);
	}

	@Override
	public abstract boolean getIsTimeVarying();

	@Override
	public abstract boolean getIsThreadSafe();

	@Override
	public IEvaluator getCachingWrapper() {
		return new CachingEvaluator<T>(this);
	}

	@Override
	public void updateEvaluatorReferences(CopyContext context) {
	}

	@Override
	public abstract Object clone(CopyContext context);

	protected void dispose(boolean disposing) {
	}

	@Override
	public void close() {
		dispose(true);
	}

	public EvaluatorGroup getGroup() {
		return m_group;
	}
}
