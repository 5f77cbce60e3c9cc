// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.access;

import agi.foundation.EvaluatorGroup;
import agi.foundation.MotionEvaluator1;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;

/** Evaluates a constraint function: its value is >= 0 when the constraint is satisfied. */
public abstract class AccessConstraintEvaluator extends MotionEvaluator1<Double> {
	/** The default root-finding tolerance on the function value. */
	static final double DEFAULT_TOLERANCE = 1e-6;

	private double m_tolerance = DEFAULT_TOLERANCE;
	private boolean m_useSamplingSuggestion = true;

	protected AccessConstraintEvaluator(EvaluatorGroup group) {
		super(group);
	}

	protected AccessConstraintEvaluator(AccessConstraintEvaluator existing, CopyContext context) {
		super(existing, context);
		m_tolerance = existing.m_tolerance;
		m_useSamplingSuggestion = existing.m_useSamplingSuggestion;
	}

	/**
	 * The next date at which the function should be sampled after {@code date}. The default returns {@code date}
	 * itself, meaning "no suggestion".
	 */
	public JulianDate getNextSampleSuggestion(JulianDate date) {
		return date;
	}

	/** The root-finding tolerance on the function value: a crossing is accepted where |value| <= tolerance. */
	public final double getTolerance() {
		return m_tolerance;
	}

	public final void setTolerance(double value) {
		m_tolerance = value;
	}

	/** Whether the engine may ask {@link #getNextSampleSuggestion} (the owning constraint's sampling setting). */
	final boolean getUseSamplingSuggestion() {
		return m_useSamplingSuggestion;
	}

	final void setUseSamplingSuggestion(boolean value) {
		m_useSamplingSuggestion = value;
	}
}
