// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.KinematicTransformation;
import agi.foundation.coordinates.Matrix3By3;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

/** Observes points, vectors, axes and frames in other frames and axes. */
public final class GeometryTransformer {
	private GeometryTransformer() {
	}

	/** The point's position relative to the frame's origin, in the frame's axes, with derivatives as seen in the frame. */
	public static PointEvaluator observePoint(Point point, ReferenceFrame frame, EvaluatorGroup group) {
		PointEvaluator pointEvaluator = point.getEvaluator(group);
		PointEvaluator originEvaluator = frame.getOrigin().getEvaluator(group);
		AxesEvaluator axesEvaluator = frame.getAxes().getEvaluator(group);
		return new Kinematics.PointFunctionEvaluator(group, frame, true,
				date -> pointEvaluator.evaluateInRoot(date).subtract(originEvaluator.evaluateInRoot(date))
						.rotate(axesEvaluator.evaluate(date)));
	}

	/** The vector's components in the axes, with derivatives as seen in those axes. */
	public static VectorEvaluator observeVector(Vector vector, Axes axes, EvaluatorGroup group) {
		VectorEvaluator vectorEvaluator = vector.getEvaluator(group);
		AxesEvaluator axesEvaluator = axes.getEvaluator(group);
		return new Kinematics.VectorFunctionEvaluator(group,
				date -> vectorEvaluator.evaluate(date).rotate(axesEvaluator.evaluate(date)));
	}

	public static VectorEvaluator observeVector(Vector vector, Axes axes) {
		return observeVector(vector, axes, new EvaluatorGroup());
	}

	/** The rotation q from one set of axes to another: v_from.rotate(q) = v_to. */
	public static AxesEvaluator getAxesTransformation(Axes from, Axes to, EvaluatorGroup group) {
		AxesEvaluator fromEvaluator = from.getEvaluator(group);
		AxesEvaluator toEvaluator = to.getEvaluator(group);
		return new Kinematics.AxesFunctionEvaluator(group, true,
				date -> toEvaluator.evaluate(date).multiply(fromEvaluator.evaluate(date).conjugate()));
	}

	public static AxesEvaluator getAxesTransformation(Axes from, Axes to) {
		return getAxesTransformation(from, to, new EvaluatorGroup());
	}

	/** The transformation of positions from one frame to the other: transform(p_from) = p_to. */
	public static ReferenceFrameEvaluator getReferenceFrameTransformation(ReferenceFrame from, ReferenceFrame to,
			EvaluatorGroup group) {
		return new FrameTransformationEvaluator(group, observePoint(to.getOrigin(), from, group),
				getAxesTransformation(from.getAxes(), to.getAxes(), group));
	}

	private static final class FrameTransformationEvaluator extends ReferenceFrameEvaluator {
		private final PointEvaluator m_translation;
		private final AxesEvaluator m_rotation;

		FrameTransformationEvaluator(EvaluatorGroup group, PointEvaluator translation, AxesEvaluator rotation) {
			super(group);
			m_translation = translation;
			m_rotation = rotation;
		}

		private FrameTransformationEvaluator(FrameTransformationEvaluator existing, CopyContext context) {
			super(existing, context);
			m_translation = existing.m_translation;
			m_rotation = existing.m_rotation;
		}

		@Override
		public Object clone(CopyContext context) {
			return new FrameTransformationEvaluator(this, context);
		}

		@Override
		public KinematicTransformation evaluate(JulianDate date, int order) {
			Cartesian[] translation = { Cartesian.getZero(), Cartesian.getZero(), Cartesian.getZero() };
			Cartesian[] rotation = { Cartesian.getZero(), Cartesian.getZero() };
			var translationMotion = m_translation.evaluate(date, Math.min(order, 2));
			for (int i = 0; i <= translationMotion.getOrder(); i++)
				translation[i] = translationMotion.get(i);
			if (order >= 1) {
				// Angular velocity and its rate come from central differences of the rotation over
				// Kinematics.STEP. In the library, axes evaluators supply their own rotational
				// derivatives, and the frame transformation takes its rates from those.
				var rotationMotion = Kinematics.differentiate(this::angularVelocity, date, Math.min(order - 1, 1));
				for (int i = 0; i <= rotationMotion.getOrder(); i++)
					rotation[i] = rotationMotion.get(i);
			}
			return new KinematicTransformation(translation[0], translation[1], translation[2], m_rotation.evaluate(date),
					rotation[0], rotation[1]);
		}

		/** ω of the target axes relative to the source axes, in the target axes: [ω×] = −(dR/dt)·Rᵀ. */
		private Cartesian angularVelocity(JulianDate date) {
			Matrix3By3 after = new Matrix3By3(m_rotation.evaluate(date.addSeconds(Kinematics.STEP)));
			Matrix3By3 before = new Matrix3By3(m_rotation.evaluate(date.addSeconds(-Kinematics.STEP)));
			Matrix3By3 transpose = new Matrix3By3(m_rotation.evaluate(date)).transpose();
			Matrix3By3 w1 = after.multiply(transpose);
			Matrix3By3 w2 = before.multiply(transpose);
			double scale = -0.5 / Kinematics.STEP;
			return new Cartesian(scale * (w1.get(2, 1) - w2.get(2, 1)), scale * (w1.get(0, 2) - w2.get(0, 2)),
					scale * (w1.get(1, 0) - w2.get(1, 0)));
		}

		/**
		 * This evaluator reports that it is always available, always time-varying and never
		 * thread-safe, whatever its translation and rotation evaluators report. In the library,
		 * these flags are taken from the evaluators it combines.
		 */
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
			return true;
		}

		@Override
		public boolean getIsThreadSafe() {
			return false;
		}
	}
}
