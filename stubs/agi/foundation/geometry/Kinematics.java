// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import java.util.function.Function;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

/**
 * The stand-in's own geometry kernel (not a class of the library): the root frame, and evaluators
 * given by a value function of time, always available, whose derivatives are central differences.
 */
public final class Kinematics {
	private Kinematics() {
	}

	/** The time step of the central differences, in seconds. */
	public static final double STEP = 1.0;

	static final Point ROOT_POINT = new RootPoint();
	static final Axes ROOT_AXES = new RootAxes();
	static final ReferenceFrame ROOT_FRAME = new ReferenceFrame(ROOT_POINT, ROOT_AXES);

	static boolean isRoot(ReferenceFrame frame) {
		return frame == ROOT_FRAME || frame.getOrigin() == ROOT_POINT && frame.getAxes() == ROOT_AXES;
	}

	/** The position of the point evaluated by the evaluator, in the root frame. */
	public static Cartesian positionInRoot(PointEvaluator evaluator, JulianDate date) {
		return evaluator.evaluateInRoot(date);
	}

	/** The value of the function at the date and its derivatives up to {@code order} (at most 2). */
	public static Motion1<Cartesian> differentiate(Function<JulianDate, Cartesian> function, JulianDate date, int order) {
		Cartesian value = function.apply(date);
		if (order <= 0)
			return new Motion1<Cartesian>(value);
		Cartesian after = function.apply(date.addSeconds(STEP));
		Cartesian before = function.apply(date.addSeconds(-STEP));
		Cartesian first = after.subtract(before).multiply(0.5 / STEP);
		if (order == 1)
			return new Motion1<Cartesian>(value, first);
		Cartesian second = after.subtract(value.multiply(2.0)).add(before).multiply(1.0 / (STEP * STEP));
		return new Motion1<Cartesian>(value, first, second);
	}

	/** The scalar function's value and its derivatives up to {@code order} (at most 2). */
	public static Motion1<Double> differentiateScalar(Function<JulianDate, Double> function, JulianDate date, int order) {
		Motion1<Cartesian> motion = differentiate(d -> new Cartesian(function.apply(d), 0.0, 0.0), date, order);
		Double[] values = new Double[motion.getOrder() + 1];
		for (int i = 0; i < values.length; i++)
			values[i] = motion.get(i).getX();
		return new Motion1<Double>(values);
	}

	private static TimeIntervalCollection restrict(TimeIntervalCollection consideredIntervals) {
		return consideredIntervals != null ? consideredIntervals : TimeIntervalCollection.getInfinite();
	}

	/** A point whose position in a frame is a function of time. */
	public static class PointFunctionEvaluator extends PointEvaluator {
		private final ReferenceFrame m_frame;
		private final Function<JulianDate, Cartesian> m_position;
		private final boolean m_isTimeVarying;

		public PointFunctionEvaluator(EvaluatorGroup group, ReferenceFrame frame, boolean isTimeVarying,
				Function<JulianDate, Cartesian> position) {
			super(group);
			m_frame = frame;
			m_position = position;
			m_isTimeVarying = isTimeVarying;
		}

		private PointFunctionEvaluator(PointFunctionEvaluator existing, CopyContext context) {
			super(existing, context);
			m_frame = existing.m_frame;
			m_position = existing.m_position;
			m_isTimeVarying = existing.m_isTimeVarying;
		}

		@Override
		public Object clone(CopyContext context) {
			return new PointFunctionEvaluator(this, context);
		}

		@Override
		public Motion1<Cartesian> evaluate(JulianDate date, int order) {
			return differentiate(m_position, date, m_isTimeVarying ? order : 0);
		}

		@Override
		public TimeIntervalCollection1<ReferenceFrame> getDefinedInIntervals() {
			return createConstantDefinedIn(m_frame);
		}

		@Override
		public boolean isAvailable(JulianDate date) {
			return true;
		}

		@Override
		public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
			return restrict(consideredIntervals);
		}

		@Override
		public boolean getIsTimeVarying() {
			return m_isTimeVarying;
		}

		@Override
		public boolean getIsThreadSafe() {
			return false;
		}
	}

	/** Axes whose rotation from the root axes is a function of time. */
	public static class AxesFunctionEvaluator extends AxesEvaluator {
		private final Function<JulianDate, UnitQuaternion> m_rotation;
		private final boolean m_isTimeVarying;

		public AxesFunctionEvaluator(EvaluatorGroup group, boolean isTimeVarying, Function<JulianDate, UnitQuaternion> rotation) {
			super(group);
			m_rotation = rotation;
			m_isTimeVarying = isTimeVarying;
		}

		private AxesFunctionEvaluator(AxesFunctionEvaluator existing, CopyContext context) {
			super(existing, context);
			m_rotation = existing.m_rotation;
			m_isTimeVarying = existing.m_isTimeVarying;
		}

		@Override
		public Object clone(CopyContext context) {
			return new AxesFunctionEvaluator(this, context);
		}

		/** The rotation only: the axes' rates come from differences of the rotation where needed. */
		@Override
		public Motion1<UnitQuaternion> evaluate(JulianDate date, int order) {
			// The order argument is ignored here, unlike the library's axes evaluators, which
			// return angular velocity and its derivatives up to the requested order.
			return new Motion1<UnitQuaternion>(m_rotation.apply(date));
		}

		@Override
		public boolean isAvailable(JulianDate date) {
			return true;
		}

		@Override
		public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
			return restrict(consideredIntervals);
		}

		@Override
		public boolean getIsTimeVarying() {
			return m_isTimeVarying;
		}

		@Override
		public boolean getIsThreadSafe() {
			return false;
		}
	}

	/** A vector whose components are a function of time. */
	public static class VectorFunctionEvaluator extends VectorEvaluator {
		private final Function<JulianDate, Cartesian> m_vector;

		public VectorFunctionEvaluator(EvaluatorGroup group, Function<JulianDate, Cartesian> vector) {
			super(group);
			m_vector = vector;
		}

		private VectorFunctionEvaluator(VectorFunctionEvaluator existing, CopyContext context) {
			super(existing, context);
			m_vector = existing.m_vector;
		}

		@Override
		public Object clone(CopyContext context) {
			return new VectorFunctionEvaluator(this, context);
		}

		@Override
		public Motion1<Cartesian> evaluate(JulianDate date, int order) {
			return differentiate(m_vector, date, order);
		}

		@Override
		public boolean isAvailable(JulianDate date) {
			return true;
		}

		@Override
		public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
			return restrict(consideredIntervals);
		}

		@Override
		public boolean getIsTimeVarying() {
			return true;
		}

		@Override
		public boolean getIsThreadSafe() {
			return false;
		}
	}

	/** A scalar that is a function of time. */
	public static class ScalarFunctionEvaluator extends ScalarEvaluator {
		private final Function<JulianDate, Double> m_scalar;
		private final boolean m_isTimeVarying;

		public ScalarFunctionEvaluator(EvaluatorGroup group, boolean isTimeVarying, Function<JulianDate, Double> scalar) {
			super(group);
			m_scalar = scalar;
			m_isTimeVarying = isTimeVarying;
		}

		private ScalarFunctionEvaluator(ScalarFunctionEvaluator existing, CopyContext context) {
			super(existing, context);
			m_scalar = existing.m_scalar;
			m_isTimeVarying = existing.m_isTimeVarying;
		}

		@Override
		public Object clone(CopyContext context) {
			return new ScalarFunctionEvaluator(this, context);
		}

		@Override
		public Motion1<Double> evaluate(JulianDate date, int order) {
			return differentiateScalar(m_scalar, date, m_isTimeVarying ? order : 0);
		}

		@Override
		public boolean isAvailable(JulianDate date) {
			return true;
		}

		@Override
		public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
			return restrict(consideredIntervals);
		}

		@Override
		public boolean getIsTimeVarying() {
			return m_isTimeVarying;
		}

		@Override
		public boolean getIsThreadSafe() {
			return false;
		}
	}

	private static final class RootPoint extends Point {
		@Override
		public Object clone(CopyContext context) {
			return this;
		}

		@Override
		protected boolean checkForSameDefinition(Point other) {
			return other == this;
		}

		@Override
		public PointEvaluator getEvaluator(EvaluatorGroup group) {
			return new PointFunctionEvaluator(group, ROOT_FRAME, false, date -> Cartesian.getZero());
		}
	}

	private static final class RootAxes extends Axes {
		@Override
		public Object clone(CopyContext context) {
			return this;
		}

		@Override
		protected boolean checkForSameDefinition(Axes other) {
			return other == this;
		}

		@Override
		public AxesEvaluator getEvaluator(EvaluatorGroup group) {
			return new AxesFunctionEvaluator(group, false, date -> UnitQuaternion.getIdentity());
		}
	}

	static final class ConstantScalar extends Scalar {
		private final double m_value;

		ConstantScalar(double value) {
			m_value = value;
		}

		@Override
		public Object clone(CopyContext context) {
			return new ConstantScalar(m_value);
		}

		@Override
		protected boolean checkForSameDefinition(Scalar other) {
			return DefinitionalObject.areSameDefinition(m_value, ((ConstantScalar) other).m_value);
		}

		@Override
		protected int computeCurrentDefinitionHashCode() {
			return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_value));
		}

		@Override
		public ScalarEvaluator getEvaluator(EvaluatorGroup group) {
			return new ScalarFunctionEvaluator(group, false, date -> m_value);
		}
	}
}
