// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.stk;

/** A city of a {@link StkCityDatabase}; the latitude and longitude are geodetic, in radians. */
public class StkCityDatabaseEntry {
	private final String m_cityName;
	private final String m_centralBodyName;
	private final double m_latitude;
	private final double m_longitude;

	StkCityDatabaseEntry(String cityName, String centralBodyName, double latitude, double longitude) {
		m_cityName = cityName;
		m_centralBodyName = centralBodyName;
		m_latitude = latitude;
		m_longitude = longitude;
	}

	public String getCityName() {
		return m_cityName;
	}

	public String getCentralBodyName() {
		return m_centralBodyName;
	}

	public double getLatitude() {
		return m_latitude;
	}

	public double getLongitude() {
		return m_longitude;
	}
}
