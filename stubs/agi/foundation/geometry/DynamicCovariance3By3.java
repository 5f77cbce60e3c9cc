// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

/**
 * A position covariance that may change over time, given by its 1-sigma standard deviations along
 * the axes in which it is diagonal.
 */
public abstract class DynamicCovariance3By3 extends DefinitionalObject {
	protected DynamicCovariance3By3() {
	}

	protected DynamicCovariance3By3(DynamicCovariance3By3 existing, CopyContext context) {
		super(existing, context);
	}

	/** The axes in which the covariance is diagonal. */
	public abstract Axes getOrientationAxes();

	/** The 1-sigma standard deviations (m) along the {@link #getOrientationAxes() orientation axes}. */
	public abstract MotionEvaluator1<Cartesian> getStandardDeviationEvaluator(EvaluatorGroup group);

	/**
	 * The semi-axes (m) of the uncertainty ellipsoid along the orientation axes: the standard deviations
	 * times {@code sigma}, with its derivatives by the product rule. Zero sizes are allowed. The
	 * evaluator is available where both the scalar's and the standard deviations' evaluators are.
	 */
	public MotionEvaluator1<Cartesian> getEllipsoidSizeEvaluator(Scalar sigma, EvaluatorGroup group) {
		if (sigma == null)
			throw new ArgumentNullException("sigma");
		if (group == null)
			throw new ArgumentNullException("group");
		return new EllipsoidSizeEvaluator(group, sigma.getEvaluator(group), getStandardDeviationEvaluator(group));
	}

	@Override
	protected final boolean checkForSameDefinition(DefinitionalObject other) {
		return checkForSameDefinition((DynamicCovariance3By3) other);
	}

	protected abstract boolean checkForSameDefinition(DynamicCovariance3By3 other);

	/** sigma(t)·σ(t) and its derivatives; derivatives an input does not supply count as zero. */
	private static final class EllipsoidSizeEvaluator extends MotionEvaluator1<Cartesian> {
		private ScalarEvaluator m_sigma;
		private MotionEvaluator1<Cartesian> m_standardDeviations;

		EllipsoidSizeEvaluator(EvaluatorGroup group, ScalarEvaluator sigma, MotionEvaluator1<Cartesian> standardDeviations) {
			super(group);
			m_sigma = sigma;
			m_standardDeviations = standardDeviations;
		}

		private EllipsoidSizeEvaluator(EllipsoidSizeEvaluator existing, CopyContext context) {
			super(existing, context);
			m_sigma = context.updateReference(existing.m_sigma);
			m_standardDeviations = context.updateReference(existing.m_standardDeviations);
		}

		@Override
		public Object clone(CopyContext context) {
			return new EllipsoidSizeEvaluator(this, context);
		}

		@Override
		public void updateEvaluatorReferences(CopyContext context) {
			m_sigma = context.updateReference(m_sigma);
			m_standardDeviations = context.updateReference(m_standardDeviations);
		}

		@Override
		public Motion1<Cartesian> evaluate(JulianDate date, int order) {
			order = Math.max(0, Math.min(order, 2));
			Motion1<Double> s = m_sigma.evaluate(date, order);
			Motion1<Cartesian> d = m_standardDeviations.evaluate(date, order);
			int resultOrder = Math.min(order, Math.max(s.getOrder(), d.getOrder()));
			Cartesian[] result = new Cartesian[resultOrder + 1];
			for (int n = 0; n <= resultOrder; n++) {
				// Leibniz rule: (s·d)^(n) = sum over k of C(n, k) s^(k) d^(n-k).
				Cartesian sum = Cartesian.getZero();
				for (int k = 0; k <= n; k++) {
					if (k > s.getOrder() || n - k > d.getOrder())
						continue;
					double binomial = k == 0 || k == n ? 1.0 : n;
					sum = sum.add(d.get(n - k).multiply(binomial * s.get(k)));
				}
				result[n] = sum;
			}
			return new Motion1<Cartesian>(result);
		}

		@Override
		public boolean isAvailable(JulianDate date) {
			return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_sigma, m_standardDeviations);
		}

		@Override
		public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
			return EvaluatorHelper.getAvailabilityIntervals(consideredIntervals, m_sigma, m_standardDeviations);
		}

		@Override
		public boolean getIsTimeVarying() {
			return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_sigma, m_standardDeviations);
		}

		@Override
		public boolean getIsThreadSafe() {
			return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_sigma, m_standardDeviations);
		}
	}
}
