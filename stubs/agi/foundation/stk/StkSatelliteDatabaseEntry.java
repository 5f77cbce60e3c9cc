// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.stk;

import agi.foundation.propagators.TwoLineElementSet;

/** A satellite of a {@link StkSatelliteDatabase}. */
public class StkSatelliteDatabaseEntry {
	private final String m_officialName;
	private final TwoLineElementSet m_twoLineElementSet;

	StkSatelliteDatabaseEntry(String officialName, TwoLineElementSet twoLineElementSet) {
		m_officialName = officialName;
		m_twoLineElementSet = twoLineElementSet;
	}

	public String getOfficialName() {
		return m_officialName;
	}

	/** The satellite's elements, or null when the entry has none. */
	public TwoLineElementSet getTwoLineElementSet() {
		return m_twoLineElementSet;
	}
}
