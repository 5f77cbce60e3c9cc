// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.infrastructure;

import agi.foundation.Evaluator;
import agi.foundation.IEvaluator;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

/** Wraps an evaluator and keeps its last result, returned again for the same date. */
public class CachingEvaluator<T> extends Evaluator<T> implements ICachingEvaluator {
	private Evaluator<T> m_evaluator;
	private JulianDate m_lastDate;
	private T m_lastResult;

	public CachingEvaluator(Evaluator<T> evaluator) {
		super(evaluator.getGroup());
		m_evaluator = evaluator;
	}

	protected CachingEvaluator(CachingEvaluator<T> existing, CopyContext context) {
		super(existing, context);
		m_evaluator = existing.m_evaluator;
	}

	@Override
	public Object clone(CopyContext context) {
		return new CachingEvaluator<T>(this, context);
	}

	@Override
	public void updateEvaluatorReferences(CopyContext context) {
		m_evaluator = context.updateReference(m_evaluator);
	}

	@Override
	public T evaluate(JulianDate date) {
		if (m_lastDate == null || !m_lastDate.equals(date)) {
			m_lastResult = m_evaluator.evaluate(date);
			m_lastDate = date;
		}
		return m_lastResult;
	}

	@Override
	public void clearCache() {
		m_lastDate = null;
		m_lastResult = null;
	}

	@Override
	public IEvaluator getCachingWrapper() {
		return this;
	}

	@Override
	public boolean isAvailable(JulianDate date) {
		return m_evaluator.isAvailable(date);
	}

	@Override
	public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
		return m_evaluator.getAvailabilityIntervals(consideredIntervals);
	}

	@Override
	public boolean getIsTimeVarying() {
		return m_evaluator.getIsTimeVarying();
	}

	@Override
	public boolean getIsThreadSafe() {
		return m_evaluator.getIsThreadSafe();
	}

	@Override
	protected void dispose(boolean disposing) {
		if (disposing)
			m_evaluator.close();
	}
}
