// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.celestial;

import agi.foundation.EvaluatorGroup;
import agi.foundation.coordinates.UnitCartesian;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.AxesEvaluator;
import agi.foundation.geometry.Kinematics;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;

/**
 * The Earth: the WGS84 ellipsoid; the inertial frame is the root frame; the fixed axes turn about the root Z axis by
 * the Greenwich mean sidereal angle (IAU 1982, the date taken as UT1; no precession, nutation or polar motion).
 */
final class EarthCentralBody extends CentralBody {
	private static final double SEMIMAJOR_AXIS = 6378137.0;
	private static final double FLATTENING = 1.0 / 298.257223563;

	private final Ellipsoid m_shape = new Ellipsoid(SEMIMAJOR_AXIS, SEMIMAJOR_AXIS, SEMIMAJOR_AXIS * (1.0 - FLATTENING));
	private final ReferenceFrame m_fixedFrame;

	EarthCentralBody() {
		m_fixedFrame = new ReferenceFrame(ReferenceFrame.getRoot().getOrigin(), new FixedAxes());
		m_fixedFrame.freeze();
	}

	@Override
	public String getName() {
		return "Earth";
	}

	@Override
	public Ellipsoid getShape() {
		return m_shape;
	}

	@Override
	public ReferenceFrame getFixedFrame() {
		return m_fixedFrame;
	}

	@Override
	public ReferenceFrame getInertialFrame() {
		return ReferenceFrame.getRoot();
	}

	@Override
	public Point getCenterOfMassPoint() {
		return ReferenceFrame.getRoot().getOrigin();
	}

	/** The Greenwich mean sidereal angle (rad, in [0, 2pi)) at the date, IAU 1982. */
	static double greenwichMeanSiderealAngle(JulianDate date) {
		double seconds = date.getSecondsSinceJ2000();
		double t = seconds / (86400.0 * 36525.0);
		// 876600 h per century is exactly one second of sidereal time per second elapsed.
		double gmst = 67310.54841 + seconds + t * (8640184.812866 + t * (0.093104 - 6.2e-6 * t));
		double fraction = gmst / 86400.0 - Math.floor(gmst / 86400.0);
		return 2.0 * Math.PI * fraction;
	}

	/** The Earth-fixed axes: the root axes turned about Z by the sidereal angle. */
	private static final class FixedAxes extends Axes {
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
			return new Kinematics.AxesFunctionEvaluator(group, true,
					date -> UnitQuaternion.fromAxisAngle(UnitCartesian.getUnitZ(), greenwichMeanSiderealAngle(date)));
		}
	}
}
