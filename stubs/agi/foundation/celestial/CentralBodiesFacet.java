// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.celestial;

/** The central bodies known to the stand-in: the Earth, the Sun and the solar system barycentre. */
public final class CentralBodiesFacet {
	private static final CentralBodiesFacet s_instance = new CentralBodiesFacet();

	private final EarthCentralBody m_earth;
	private final SunCentralBody m_sun;
	private final SolarSystemBarycenter m_solarSystemBarycenter;

	private CentralBodiesFacet() {
		m_earth = new EarthCentralBody();
		m_sun = new SunCentralBody();
		m_solarSystemBarycenter = new SolarSystemBarycenter(m_sun);
	}

	/** The one shared instance. */
	public static CentralBodiesFacet getFromContext() {
		// One instance serves the whole process here, while the library takes the facet from the
		// current calculation context.
		return s_instance;
	}

	public CentralBody getEarth() {
		return m_earth;
	}

	public CentralBody getSun() {
		return m_sun;
	}

	public SolarSystemBarycenter getSolarSystemBarycenter() {
		return m_solarSystemBarycenter;
	}

	/** The body named "Earth" or "Sun" (ignoring case), or null for any other name. */
	public CentralBody getByName(String name) {
		if (m_earth.getName().equalsIgnoreCase(name))
			return m_earth;
		if (m_sun.getName().equalsIgnoreCase(name))
			return m_sun;
		return null;
	}
}
