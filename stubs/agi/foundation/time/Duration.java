// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.time;

/**
 * A span of time in seconds. Immutable.
 */
public final class Duration implements Comparable<Duration> {
	private static final Duration s_maxValue = new Duration(1e300);
	private static final Duration s_zero = new Duration(0.0);

	private final double m_seconds;

	private Duration(double seconds) {
		m_seconds = seconds;
	}

	public static Duration fromSeconds(double seconds) {
		return new Duration(seconds);
	}

	public static Duration getMaxValue() {
		return s_maxValue;
	}

	public static Duration getZero() {
		return s_zero;
	}

	public double getTotalSeconds() {
		return m_seconds;
	}

	@Override
	public int compareTo(Duration other) {
		return Double.compare(m_seconds, other.m_seconds);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Duration && Double.compare(m_seconds, ((Duration) obj).m_seconds) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(m_seconds);
	}

	@Override
	public String toString() {
		return m_seconds + " s";
	}
}
