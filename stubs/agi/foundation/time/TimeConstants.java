// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.time;

/**
 * Time constants.
 */
public final class TimeConstants {
	private TimeConstants() {}

	/** 2000-01-01T12:00:00 (treated as UTC). */
	public static final JulianDate J2000 = new JulianDate(0.0);
}
