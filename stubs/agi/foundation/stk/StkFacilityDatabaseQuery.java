// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.stk;

/** Selects the entries of a {@link StkFacilityDatabase} by name (exact, ignoring case); a null name selects all. */
public class StkFacilityDatabaseQuery {
	private String m_facilityName;

	public StkFacilityDatabaseQuery() {
	}

	public String getFacilityName() {
		return m_facilityName;
	}

	public void setFacilityName(String value) {
		m_facilityName = value;
	}
}
