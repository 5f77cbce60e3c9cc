// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.stk;

/** Selects the entries of a {@link StkCityDatabase} by name (exact, ignoring case); a null name selects all. */
public class StkCityDatabaseQuery {
	private String m_cityName;

	public StkCityDatabaseQuery() {
	}

	public String getCityName() {
		return m_cityName;
	}

	public void setCityName(String value) {
		m_cityName = value;
	}
}
