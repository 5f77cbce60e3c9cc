// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.celestial;

import agi.foundation.EvaluatorGroup;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.Kinematics;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;

/**
 * The Sun: a sphere of radius 696000 km whose centre follows the low-precision solar position of the Astronomical
 * Almanac (about 0.01 degree), in the root axes taken as the mean equator of date; its frames have the root axes.
 */
final class SunCentralBody extends CentralBody {
	private static final double RADIUS = 696000.0e3;
	private static final double ASTRONOMICAL_UNIT = 149597870700.0;

	private final Ellipsoid m_shape = new Ellipsoid(RADIUS, RADIUS, RADIUS);
	private final Point m_center = new CenterPoint();
	private final ReferenceFrame m_frame;

	SunCentralBody() {
		m_frame = new ReferenceFrame(m_center, Axes.getRoot());
		m_frame.freeze();
	}

	@Override
	public String getName() {
		return "Sun";
	}

	@Override
	public Ellipsoid getShape() {
		return m_shape;
	}

	@Override
	public ReferenceFrame getFixedFrame() {
		return m_frame;
	}

	@Override
	public ReferenceFrame getInertialFrame() {
		return m_frame;
	}

	@Override
	public Point getCenterOfMassPoint() {
		return m_center;
	}

	/** The Sun's position (m) relative to the Earth's centre, in the root axes. */
	static Cartesian position(JulianDate date) {
		double n = date.getSecondsSinceJ2000() / 86400.0;
		double meanLongitude = Math.toRadians(280.460 + 0.9856474 * n);
		double meanAnomaly = Math.toRadians(357.528 + 0.9856003 * n);
		double longitude = meanLongitude + Math.toRadians(1.915 * Math.sin(meanAnomaly) + 0.020 * Math.sin(2.0 * meanAnomaly));
		double distance = (1.00014 - 0.01671 * Math.cos(meanAnomaly) - 0.00014 * Math.cos(2.0 * meanAnomaly))
				* ASTRONOMICAL_UNIT;
		double obliquity = Math.toRadians(23.439 - 0.0000004 * n);
		double cosLongitude = Math.cos(longitude);
		double sinLongitude = Math.sin(longitude);
		return new Cartesian(distance * cosLongitude, distance * Math.cos(obliquity) * sinLongitude,
				distance * Math.sin(obliquity) * sinLongitude);
	}

	/** The Sun's centre of mass. */
	private static final class CenterPoint extends Point {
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
			return new Kinematics.PointFunctionEvaluator(group, ReferenceFrame.getRoot(), true, SunCentralBody::position);
		}
	}
}
