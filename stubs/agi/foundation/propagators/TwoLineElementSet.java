// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.propagators;

import java.time.LocalDate;
import java.time.ZoneOffset;

import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.time.JulianDate;

/** The two lines of a NORAD two-line element set (TLE). Immutable. */
public class TwoLineElementSet {
	private final String m_line1;
	private final String m_line2;
	private final JulianDate m_epoch;

	/**
	 * Holds the two lines (leading and trailing blanks removed); throws IllegalArgumentException when they are not
	 * the lines 1 and 2 of a TLE or the epoch cannot be read.
	 */
	public TwoLineElementSet(String line1, String line2) {
		if (line1 == null)
			throw new ArgumentNullException("line1");
		if (line2 == null)
			throw new ArgumentNullException("line2");
		m_line1 = line1.trim();
		m_line2 = line2.trim();
		if (m_line1.length() < 69 || !m_line1.startsWith("1 "))
			throw new IllegalArgumentException("Not line 1 of a two-line element set: '" + m_line1 + "'.");
		if (m_line2.length() < 69 || !m_line2.startsWith("2 "))
			throw new IllegalArgumentException("Not line 2 of a two-line element set: '" + m_line2 + "'.");
		m_epoch = parseEpoch(m_line1);
	}

	public String getLine1() {
		return m_line1;
	}

	public String getLine2() {
		return m_line2;
	}

	/** The epoch of the elements, from columns 19-32 of line 1 (YYDDD.DDDDDDDD, UTC; years 57-99 are 19xx). */
	public JulianDate getEpoch() {
		return m_epoch;
	}

	private static JulianDate parseEpoch(String line1) {
		int year;
		double dayOfYear;
		try {
			year = Integer.parseInt(line1.substring(18, 20).trim());
			dayOfYear = Double.parseDouble(line1.substring(20, 32).trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Cannot read the epoch of the two-line element set: '" + line1 + "'.");
		}
		year += year < 57 ? 2000 : 1900;
		JulianDate startOfYear = new JulianDate(LocalDate.of(year, 1, 1).atStartOfDay().toInstant(ZoneOffset.UTC));
		return startOfYear.addSeconds((dayOfYear - 1.0) * 86400.0);
	}

	@Override
	public String toString() {
		return m_line1 + System.lineSeparator() + m_line2;
	}
}
