// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.stk;

/**
 * Selects the entries of a {@link StkSatelliteDatabase} by official name (exact, ignoring case); a null name selects
 * all.
 */
public class StkSatelliteDatabaseQuery {
	private String m_officialName;

	public StkSatelliteDatabaseQuery() {
	}

	public String getOfficialName() {
		return m_officialName;
	}

	public void setOfficialName(String value) {
		m_officialName = value;
	}
}
