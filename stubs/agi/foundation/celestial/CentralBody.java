// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.celestial;

import java.util.function.BiFunction;
import java.util.function.Function;

import agi.foundation.EvaluatorGroup;
import agi.foundation.IEvaluator;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.coordinates.AzimuthElevationRange;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Kinematics;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.VectorDisplacement;
import agi.foundation.geometry.VectorEvaluator;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

/**
 * A natural body with a shape, a body-fixed frame and an inertial frame. The bodies are singletons: a copy is the
 * body itself, and two bodies have the same definition only when they are the same object.
 */
public abstract class CentralBody extends DefinitionalObject {
	protected CentralBody() {
	}

	public abstract String getName();

	/** The shape, in the body-fixed axes, centred at the centre of mass. */
	public abstract Ellipsoid getShape();

	/** The body-centred, body-fixed (rotating) frame. */
	public abstract ReferenceFrame getFixedFrame();

	/** The body-centred frame with non-rotating axes. */
	public abstract ReferenceFrame getInertialFrame();

	public abstract Point getCenterOfMassPoint();

	@Override
	public final Object clone(CopyContext context) {
		return this;
	}

	@Override
	protected final boolean checkForSameDefinition(DefinitionalObject other) {
		return other == this;
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), getName().hashCode());
	}

	/**
	 * The geodetic longitude, latitude and height of the point with respect to {@link #getShape()}, in the fixed
	 * frame; the derivatives are central differences of the three values (the longitude unwrapped).
	 */
	public final MotionEvaluator1<Cartographic> observeCartographicPoint(Point point, EvaluatorGroup group) {
		PointEvaluator fixed = GeometryTransformer.observePoint(point, getFixedFrame(), group);
		Ellipsoid shape = getShape();
		Function<JulianDate, Cartographic> function = date -> shape.cartesianToCartographic(fixed.evaluate(date));
		return new FunctionEvaluator<Cartographic>(group, point.getEvaluator(group),
				(date, order) -> differentiateCartographic(function, date, order));
	}

	/**
	 * The final point of the displacement seen from its initial point, in the north-east-down axes at the initial
	 * point's geodetic position on this body: azimuth from north toward east, elevation above the geodetic horizontal,
	 * range; with up to two derivatives, as seen in those (moving) axes.
	 */
	public final MotionEvaluator1<AzimuthElevationRange> getAzimuthElevationRangeEvaluator(VectorDisplacement displacement,
			EvaluatorGroup group) {
		ReferenceFrame fixedFrame = getFixedFrame();
		PointEvaluator initial = GeometryTransformer.observePoint(displacement.getInitialPoint(), fixedFrame, group);
		VectorEvaluator vector = GeometryTransformer.observeVector(displacement, fixedFrame.getAxes(), group);
		Ellipsoid shape = getShape();
		Function<JulianDate, Cartesian> northEastDown = date -> vector.evaluate(date)
				.rotate(shape.northEastDownTransformation(initial.evaluate(date)));
		return new FunctionEvaluator<AzimuthElevationRange>(group, displacement.getEvaluator(group), (date, order) -> {
			int n = Math.max(0, Math.min(order, 2));
			return AzimuthElevationRange.convertMotion(Kinematics.differentiate(northEastDown, date, n), n);
		});
	}

	private static Motion1<Cartographic> differentiateCartographic(Function<JulianDate, Cartographic> function,
			JulianDate date, int order) {
		Cartographic value = function.apply(date);
		if (order <= 0)
			return new Motion1<Cartographic>(value);
		double h = Kinematics.STEP;
		Cartographic after = function.apply(date.addSeconds(h));
		Cartographic before = function.apply(date.addSeconds(-h));
		double forwardLongitude = wrap(after.getLongitude() - value.getLongitude());
		double backwardLongitude = wrap(value.getLongitude() - before.getLongitude());
		Cartographic first = new Cartographic((forwardLongitude + backwardLongitude) * 0.5 / h,
				(after.getLatitude() - before.getLatitude()) * 0.5 / h,
				(after.getHeight() - before.getHeight()) * 0.5 / h);
		if (order == 1)
			return new Motion1<Cartographic>(value, first);
		Cartographic second = new Cartographic((forwardLongitude - backwardLongitude) / (h * h),
				(after.getLatitude() - 2.0 * value.getLatitude() + before.getLatitude()) / (h * h),
				(after.getHeight() - 2.0 * value.getHeight() + before.getHeight()) / (h * h));
		return new Motion1<Cartographic>(value, first, second);
	}

	/** The angle brought into [-pi, pi). */
	private static double wrap(double angle) {
		return angle - 2.0 * Math.PI * Math.floor((angle + Math.PI) / (2.0 * Math.PI));
	}

	/** An evaluator given by a function of the date and order, available where its source evaluator is. */
	private static final class FunctionEvaluator<T> extends MotionEvaluator1<T> {
		private final IEvaluator m_source;
		private final BiFunction<JulianDate, Integer, Motion1<T>> m_function;

		FunctionEvaluator(EvaluatorGroup group, IEvaluator source, BiFunction<JulianDate, Integer, Motion1<T>> function) {
			super(group);
			m_source = source;
			m_function = function;
		}

		private FunctionEvaluator(FunctionEvaluator<T> existing, CopyContext context) {
			super(existing, context);
			m_source = existing.m_source;
			m_function = existing.m_function;
		}

		@Override
		public Object clone(CopyContext context) {
			return new FunctionEvaluator<T>(this, context);
		}

		@Override
		public Motion1<T> evaluate(JulianDate date, int order) {
			return m_function.apply(date, order);
		}

		@Override
		public boolean isAvailable(JulianDate date) {
			return m_source.isAvailable(date);
		}

		@Override
		public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
			return m_source.getAvailabilityIntervals(consideredIntervals);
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
