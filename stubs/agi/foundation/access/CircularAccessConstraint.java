// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.access;

import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.HashCode;

/**
 * A constraint satisfied while an angle lies in a circular region, going counterclockwise from a start angle to a
 * stop angle (wrapping through 2π). The default region is the whole circle.
 */
public abstract class CircularAccessConstraint extends AccessConstraint {
	private static final double TWO_PI = 2.0 * Math.PI;

	private double m_startAngle = 0.0;
	private double m_stopAngle = TWO_PI;

	protected CircularAccessConstraint() {
	}

	protected CircularAccessConstraint(CircularAccessConstraint existing, CopyContext context) {
		super(existing, context);
		m_startAngle = existing.m_startAngle;
		m_stopAngle = existing.m_stopAngle;
	}

	/**
	 * Sets the region from {@code start} counterclockwise to {@code stop} (rad). A stop before the start wraps through
	 * 2π; a span of 2π or more is the whole circle.
	 */
	public final void setAngularRegion(double start, double stop) {
		throwIfFrozen();
		m_startAngle = start;
		m_stopAngle = stop;
	}

	/** The start angle, in [0, 2π). */
	public final double getNormalizedStartAngle() {
		return normalize(m_startAngle);
	}

	/** The stop angle, in [0, 2π). */
	public final double getNormalizedStopAngle() {
		return normalize(m_stopAngle);
	}

	/** The width of the region, in [0, 2π]. */
	final double getRegionWidth() {
		double width = m_stopAngle - m_startAngle;
		if (width >= TWO_PI)
			return TWO_PI;
		return normalize(width);
	}

	static double normalize(double angle) {
		double result = angle % TWO_PI;
		if (result < 0.0)
			result += TWO_PI;
		return result >= TWO_PI ? 0.0 : result;
	}

	@Override
	protected final boolean checkForSameDefinition(AccessConstraint other) {
		CircularAccessConstraint o = (CircularAccessConstraint) other;
		return areSameDefinition(m_startAngle, o.m_startAngle) && areSameDefinition(m_stopAngle, o.m_stopAngle)
				&& checkForSameDefinition(o);
	}

	protected abstract boolean checkForSameDefinition(CircularAccessConstraint other);

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_startAngle),
				getDefinitionHashCode(m_stopAngle));
	}

	/** A constraint function on an angle, >= 0 inside the constraint's region. */
	protected abstract static class CircularAccessConstraintEvaluator extends AccessConstraintEvaluator {
		private final double m_centre;
		private final double m_halfWidth;

		protected CircularAccessConstraintEvaluator(EvaluatorGroup group, CircularAccessConstraint constraint) {
			super(group);
			double width = constraint.getRegionWidth();
			m_halfWidth = 0.5 * width;
			m_centre = constraint.getNormalizedStartAngle() + m_halfWidth;
			setUseSamplingSuggestion(constraint.getSampling().getUseFunctionSamplingSuggestion());
		}

		protected CircularAccessConstraintEvaluator(CircularAccessConstraintEvaluator existing, CopyContext context) {
			super(existing, context);
			m_centre = existing.m_centre;
			m_halfWidth = existing.m_halfWidth;
		}

		/**
		 * Half the region's width minus the angle's distance from the region's centre (both on the circle): >= 0 inside
		 * the region, < 0 outside, continuous in the angle.
		 */
		public double getFunctionValueInDomain(double angle) {
			double offset = normalize(angle - m_centre);
			if (offset > Math.PI)
				offset -= TWO_PI;
			return m_halfWidth - Math.abs(offset);
		}
	}
}
