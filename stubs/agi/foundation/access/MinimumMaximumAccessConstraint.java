// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.access;

import agi.foundation.EvaluatorGroup;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.HashCode;

/**
 * A constraint on a function value with an optional minimum and an optional maximum. Both bounds start disabled;
 * setting a bound enables it. A disabled minimum reports 0 and a disabled maximum +∞.
 */
public abstract class MinimumMaximumAccessConstraint extends AccessConstraint {
	/** The root-finding tolerance of each bound, in the function's unit. */
	private static final double DEFAULT_TOLERANCE = 1e-6;

	private double m_minimumValue;
	private double m_maximumValue = Double.POSITIVE_INFINITY;
	private boolean m_isMinimumEnabled;
	private boolean m_isMaximumEnabled;
	/**
	 * Both tolerances are fixed here and have no setter, whereas the library lets them be set.
	 */
	private final double m_minimumTolerance = DEFAULT_TOLERANCE;
	private final double m_maximumTolerance = DEFAULT_TOLERANCE;

	protected MinimumMaximumAccessConstraint() {
	}

	protected MinimumMaximumAccessConstraint(MinimumMaximumAccessConstraint existing, CopyContext context) {
		super(existing, context);
		m_minimumValue = existing.m_minimumValue;
		m_maximumValue = existing.m_maximumValue;
		m_isMinimumEnabled = existing.m_isMinimumEnabled;
		m_isMaximumEnabled = existing.m_isMaximumEnabled;
	}

	/** The minimum, or 0 when it is disabled. */
	public final double getMinimumValue() {
		return m_isMinimumEnabled ? m_minimumValue : 0.0;
	}

	/** Sets and enables the minimum. */
	public final void setMinimumValue(double value) {
		throwIfFrozen();
		m_minimumValue = value;
		m_isMinimumEnabled = true;
	}

	/** The maximum, or +∞ when it is disabled. */
	public final double getMaximumValue() {
		return m_isMaximumEnabled ? m_maximumValue : Double.POSITIVE_INFINITY;
	}

	/** Sets and enables the maximum. */
	public final void setMaximumValue(double value) {
		throwIfFrozen();
		m_maximumValue = value;
		m_isMaximumEnabled = true;
	}

	public final boolean getIsMinimumEnabled() {
		return m_isMinimumEnabled;
	}

	public final boolean getIsMaximumEnabled() {
		return m_isMaximumEnabled;
	}

	/** The root-finding tolerance on the function value near the minimum (1e-6 in the function's unit). */
	public final double getMinimumTolerance() {
		return m_minimumTolerance;
	}

	/** The root-finding tolerance on the function value near the maximum (1e-6 in the function's unit). */
	public final double getMaximumTolerance() {
		return m_maximumTolerance;
	}

	/** Compares the bounds, their flags and tolerances, then delegates. */
	@Override
	protected final boolean checkForSameDefinition(AccessConstraint other) {
		MinimumMaximumAccessConstraint o = (MinimumMaximumAccessConstraint) other;
		return m_isMinimumEnabled == o.m_isMinimumEnabled && m_isMaximumEnabled == o.m_isMaximumEnabled
				&& areSameDefinition(getMinimumValue(), o.getMinimumValue())
				&& areSameDefinition(getMaximumValue(), o.getMaximumValue())
				&& areSameDefinition(m_minimumTolerance, o.m_minimumTolerance)
				&& areSameDefinition(m_maximumTolerance, o.m_maximumTolerance) && checkForSameDefinition(o);
	}

	protected abstract boolean checkForSameDefinition(MinimumMaximumAccessConstraint other);

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_isMinimumEnabled),
				getDefinitionHashCode(m_isMaximumEnabled), getDefinitionHashCode(getMinimumValue()),
				getDefinitionHashCode(getMaximumValue()), getDefinitionHashCode(m_minimumTolerance),
				getDefinitionHashCode(m_maximumTolerance));
	}

	/**
	 * A constraint function for one bound: {@code f − minimum} for the minimum, {@code maximum − f} for the maximum
	 * (>= 0 when satisfied, larger is better). The bounds are read from the owner when it is created.
	 */
	protected abstract static class MinMaxThresholdEvaluator extends AccessConstraintEvaluator {
		private final boolean m_isMinimum;
		private final double m_threshold;

		protected MinMaxThresholdEvaluator(EvaluatorGroup group, MinimumMaximumAccessConstraint owner, boolean isMinimum) {
			super(group);
			if (owner == null)
				throw new ArgumentNullException("owner");
			m_isMinimum = isMinimum;
			m_threshold = isMinimum ? owner.getMinimumValue() : owner.getMaximumValue();
			setTolerance(isMinimum ? owner.getMinimumTolerance() : owner.getMaximumTolerance());
			setUseSamplingSuggestion(owner.getSampling().getUseFunctionSamplingSuggestion());
		}

		protected MinMaxThresholdEvaluator(MinMaxThresholdEvaluator existing, CopyContext context) {
			super(existing, context);
			m_isMinimum = existing.m_isMinimum;
			m_threshold = existing.m_threshold;
		}

		/** {@code isMinimum ? f − minimum : maximum − f}. */
		public final double getConstraintValueFromFunctionValue(double functionValue) {
			return m_isMinimum ? functionValue - m_threshold : m_threshold - functionValue;
		}
	}
}
