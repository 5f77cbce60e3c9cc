// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.stk;

/**
 * A facility of a {@link StkFacilityDatabase}; the latitude and longitude are geodetic, in radians, the altitude is
 * the height above the central body's ellipsoid, in metres.
 */
public class StkFacilityDatabaseEntry {
	private final String m_facilityName;
	private final String m_centralBodyName;
	private final double m_latitude;
	private final double m_longitude;
	private final double m_altitude;

	StkFacilityDatabaseEntry(String facilityName, String centralBodyName, double latitude, double longitude,
			double altitude) {
		m_facilityName = facilityName;
		m_centralBodyName = centralBodyName;
		m_latitude = latitude;
		m_longitude = longitude;
		m_altitude = altitude;
	}

	public String getFacilityName() {
		return m_facilityName;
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

	public double getAltitude() {
		return m_altitude;
	}
}
