// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.time;

/**
 * Something that is available (defined) only at some times.
 */
public interface IAvailability {
	boolean isAvailable(JulianDate date);

	/** The intervals, within the considered ones, on which this is available. */
	TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals);
}
