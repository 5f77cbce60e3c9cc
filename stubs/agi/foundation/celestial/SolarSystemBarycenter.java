// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.celestial;

import agi.foundation.geometry.Axes;
import agi.foundation.geometry.ReferenceFrame;

/** The solar system barycentre, taken to be the Sun's centre (the planets' pull on the Sun is ignored). */
public final class SolarSystemBarycenter {
	private final ReferenceFrame m_inertialFrame;

	SolarSystemBarycenter(SunCentralBody sun) {
		m_inertialFrame = new ReferenceFrame(sun.getCenterOfMassPoint(), Axes.getRoot());
		m_inertialFrame.freeze();
	}

	public String getName() {
		return "Solar System Barycenter";
	}

	/** The frame centred at the barycentre with the root (inertial) axes. */
	public ReferenceFrame getInertialFrame() {
		return m_inertialFrame;
	}
}
