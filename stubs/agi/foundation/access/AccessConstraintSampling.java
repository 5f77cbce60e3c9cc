// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.access;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

/**
 * How the access engine samples a constraint's functions, and helpers that suggest the next sample from the rate at
 * which a line of sight turns.
 */
public class AccessConstraintSampling {
	private final AccessConstraint m_owner;
	private boolean m_useFunctionSamplingSuggestion = true;

	AccessConstraintSampling(AccessConstraint owner) {
		m_owner = owner;
	}

	AccessConstraintSampling(AccessConstraint owner, AccessConstraintSampling existing) {
		m_owner = owner;
		m_useFunctionSamplingSuggestion = existing.m_useFunctionSamplingSuggestion;
	}

	/** Whether the engine steps by the functions' own sampling suggestions (default true). */
	public final boolean getUseFunctionSamplingSuggestion() {
		return m_useFunctionSamplingSuggestion;
	}

	/** Throws when the owning constraint is frozen. */
	public final void setUseFunctionSamplingSuggestion(boolean value) {
		if (m_owner != null)
			m_owner.throwIfFrozenForSampling();
		m_useFunctionSamplingSuggestion = value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AccessConstraintSampling
				&& m_useFunctionSamplingSuggestion == ((AccessConstraintSampling) obj).m_useFunctionSamplingSuggestion;
	}

	@Override
	public int hashCode() {
		return Boolean.hashCode(m_useFunctionSamplingSuggestion);
	}

	/**
	 * The date at which the line of sight of the constraint's link (from the constrained end to the other end, in the
	 * root axes) has turned by about {@code angle} (rad), from its current rate.
	 */
	public static Evaluator<JulianDate> getNextStepFromRelativeMotionEvaluator(ILinkConstraint constraint, double angle,
			EvaluatorGroup group) {
		if (group == null)
			throw new ArgumentNullException("group");
		return new RelativeMotionEvaluator(group,
				AccessConstraintHelper.getDisplacementVectorForLinkConstraint(constraint).getEvaluator(group), angle);
	}

	/**
	 * The date at which the direction to {@code target}, seen from the frame's origin in the frame's axes, has turned
	 * by about {@code angle} (rad), from its current rate.
	 */
	public static Evaluator<JulianDate> getNextStepFromRelativeMotionEvaluator(ReferenceFrame observer, Point target,
			double angle, EvaluatorGroup group) {
		if (observer == null)
			throw new ArgumentNullException("observer");
		if (target == null)
			throw new ArgumentNullException("target");
		if (group == null)
			throw new ArgumentNullException("group");
		return new RelativeMotionEvaluator(group, GeometryTransformer.observePoint(target, observer, group), angle);
	}

	/**
	 * {@code date + angle / ω} with ω = |r × ṙ| / |r|², the turning rate of the relative position r;
	 * {@link JulianDate#getMaxValue()} when ω is (about) zero, and {@code date} itself (no suggestion) when the
	 * motion has no first derivative or r is zero.
	 */
	public static JulianDate getNextStepFromRelativeMotion(JulianDate date, Motion1<Cartesian> relativeMotion, double angle) {
		if (date == null)
			throw new ArgumentNullException("date");
		if (relativeMotion == null || relativeMotion.getOrder() < 1)
			return date;
		Cartesian r = relativeMotion.getValue();
		Cartesian v = relativeMotion.getFirstDerivative();
		double r2 = r.getMagnitudeSquared();
		if (!(r2 > 0.0) || !Double.isFinite(r2))
			return date;
		double omega = r.cross(v).getMagnitude() / r2;
		double step = Math.abs(angle) / omega;
		if (!(step < Duration.getMaxValue().getTotalSeconds()))
			return JulianDate.getMaxValue();
		return date.addClamped(Duration.fromSeconds(step));
	}

	/** Evaluates {@link #getNextStepFromRelativeMotion} on a relative position or vector. */
	private static final class RelativeMotionEvaluator extends Evaluator<JulianDate> {
		private MotionEvaluator1<Cartesian> m_relative;
		private final double m_angle;

		RelativeMotionEvaluator(EvaluatorGroup group, MotionEvaluator1<Cartesian> relative, double angle) {
			super(group);
			m_relative = relative;
			m_angle = angle;
		}

		private RelativeMotionEvaluator(RelativeMotionEvaluator existing, CopyContext context) {
			super(existing, context);
			m_relative = context.updateReference(existing.m_relative);
			m_angle = existing.m_angle;
		}

		@Override
		public Object clone(CopyContext context) {
			return new RelativeMotionEvaluator(this, context);
		}

		@Override
		public void updateEvaluatorReferences(CopyContext context) {
			m_relative = context.updateReference(m_relative);
		}

		@Override
		public JulianDate evaluate(JulianDate date) {
			return getNextStepFromRelativeMotion(date, m_relative.evaluate(date, 1), m_angle);
		}

		@Override
		public boolean isAvailable(JulianDate date) {
			return m_relative.isAvailable(date);
		}

		@Override
		public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
			return m_relative.getAvailabilityIntervals(consideredIntervals);
		}

		@Override
		public boolean getIsTimeVarying() {
			return m_relative.getIsTimeVarying();
		}

		@Override
		public boolean getIsThreadSafe() {
			return m_relative.getIsThreadSafe();
		}

		@Override
		protected void dispose(boolean disposing) {
			if (disposing)
				m_relative.close();
		}
	}
}
