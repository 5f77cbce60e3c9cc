// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

/** A covariance with constant standard deviations along a set of axes; zero standard deviations mean "certain". */
public class ConstantCovariance3By3 extends DynamicCovariance3By3 {
	private final Cartesian m_standardDeviations;
	private final Axes m_axes;

	/**
	 * @param standardDeviations The 1-sigma standard deviations (m) along the axes, each >= 0.
	 * @param axes The axes in which the covariance is diagonal.
	 */
	public ConstantCovariance3By3(Cartesian standardDeviations, Axes axes) {
		if (standardDeviations == null)
			throw new ArgumentNullException("standardDeviations");
		if (axes == null)
			throw new ArgumentNullException("axes");
		double x = standardDeviations.getX();
		double y = standardDeviations.getY();
		double z = standardDeviations.getZ();
		if (!(x >= 0.0 && y >= 0.0 && z >= 0.0 && Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)))
			throw new IllegalArgumentException("The standard deviations must be finite numbers >= 0.");
		// Adding 0.0 turns -0.0 into 0.0, so that a zero covariance equals Cartesian.getZero().
		m_standardDeviations = new Cartesian(x + 0.0, y + 0.0, z + 0.0);
		m_axes = axes;
	}

	protected ConstantCovariance3By3(ConstantCovariance3By3 existing, CopyContext context) {
		super(existing, context);
		m_standardDeviations = existing.m_standardDeviations;
		m_axes = context.updateReference(existing.m_axes);
	}

	@Override
	public Object clone(CopyContext context) {
		return new ConstantCovariance3By3(this, context);
	}

	@Override
	public Axes getOrientationAxes() {
		return m_axes;
	}

	@Override
	public MotionEvaluator1<Cartesian> getStandardDeviationEvaluator(EvaluatorGroup group) {
		if (group == null)
			throw new ArgumentNullException("group");
		return new ConstantEvaluator(group, m_standardDeviations);
	}

	@Override
	protected boolean checkForSameDefinition(DynamicCovariance3By3 other) {
		ConstantCovariance3By3 o = (ConstantCovariance3By3) other;
		return areSameDefinition(m_standardDeviations, o.m_standardDeviations) && areSameDefinition(m_axes, o.m_axes);
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_standardDeviations),
				getDefinitionHashCode(m_axes));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_axes);
	}

	/** A constant value with zero derivatives, always available. */
	private static final class ConstantEvaluator extends MotionEvaluator1<Cartesian> {
		private final Cartesian m_value;

		ConstantEvaluator(EvaluatorGroup group, Cartesian value) {
			super(group);
			m_value = value;
		}

		private ConstantEvaluator(ConstantEvaluator existing, CopyContext context) {
			super(existing, context);
			m_value = existing.m_value;
		}

		@Override
		public Object clone(CopyContext context) {
			return new ConstantEvaluator(this, context);
		}

		@Override
		public Motion1<Cartesian> evaluate(JulianDate date, int order) {
			Cartesian[] values = new Cartesian[Math.max(0, Math.min(order, 2)) + 1];
			values[0] = m_value;
			for (int i = 1; i < values.length; i++)
				values[i] = Cartesian.getZero();
			return new Motion1<Cartesian>(values);
		}

		@Override
		public boolean isAvailable(JulianDate date) {
			return true;
		}

		@Override
		public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
			return consideredIntervals != null ? consideredIntervals : TimeIntervalCollection.getInfinite();
		}

		@Override
		public boolean getIsTimeVarying() {
			return false;
		}

		@Override
		public boolean getIsThreadSafe() {
			return true;
		}
	}
}
