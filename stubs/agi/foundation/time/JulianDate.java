// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.time;

import java.time.DateTimeException;
import java.time.Instant;

/**
 * An instant in time, stored as seconds since J2000 (2000-01-01T12:00:00, treated as UTC; time standards and leap
 * seconds are ignored). Immutable.
 */
public final class JulianDate implements Comparable<JulianDate> {
	/** Unix epoch second of J2000 (2000-01-01T12:00:00Z). */
	private static final long J2000_EPOCH_SECOND = 946728000L;
	private static final double LIMIT = 1e300;
	private static final JulianDate s_maxValue = new JulianDate(LIMIT);
	private static final JulianDate s_minValue = new JulianDate(-LIMIT);

	private final double m_seconds;

	JulianDate(double secondsSinceJ2000) {
		m_seconds = secondsSinceJ2000;
	}

	public JulianDate(Instant instant) {
		this((double) (instant.getEpochSecond() - J2000_EPOCH_SECOND) + instant.getNano() * 1e-9);
	}

	/**
	 * Converts to an {@link Instant} (to the precision of the stored double, about 0.1 microsecond near the present);
	 * throws {@link DateTimeException} if this date is outside the range of Instant.
	 */
	public Instant toInstant() {
		if (!isInstantRepresentable()) {
			throw new DateTimeException("JulianDate out of the range of java.time.Instant: " + m_seconds);
		}
		double whole = Math.floor(m_seconds);
		long nanos = Math.round((m_seconds - whole) * 1e9);
		long seconds = (long) whole;
		if (nanos >= 1000000000L) {
			seconds += 1;
			nanos -= 1000000000L;
		}
		return Instant.ofEpochSecond(seconds + J2000_EPOCH_SECOND, nanos);
	}

	private boolean isInstantRepresentable() {
		return m_seconds >= Instant.MIN.getEpochSecond() - J2000_EPOCH_SECOND + 1.0
				&& m_seconds <= Instant.MAX.getEpochSecond() - J2000_EPOCH_SECOND - 1.0;
	}

	public static JulianDate getMaxValue() {
		return s_maxValue;
	}

	public static JulianDate getMinValue() {
		return s_minValue;
	}

	public double getSecondsSinceJ2000() {
		return m_seconds;
	}

	public JulianDate addSeconds(double seconds) {
		return new JulianDate(m_seconds + seconds);
	}

	public JulianDate add(Duration duration) {
		return addSeconds(duration.getTotalSeconds());
	}

	/** Adds the duration, saturating at {@link #getMaxValue()} / {@link #getMinValue()}. */
	public JulianDate addClamped(Duration duration) {
		double result = m_seconds + duration.getTotalSeconds();
		if (result >= LIMIT) {
			return s_maxValue;
		}
		if (result <= -LIMIT) {
			return s_minValue;
		}
		return new JulianDate(result);
	}

	/** Returns this - other. */
	public Duration subtract(JulianDate other) {
		return Duration.fromSeconds(m_seconds - other.m_seconds);
	}

	/** Returns other - this, in seconds. */
	public double secondsDifference(JulianDate other) {
		return other.m_seconds - m_seconds;
	}

	@Override
	public int compareTo(JulianDate other) {
		return Double.compare(m_seconds, other.m_seconds);
	}

	public boolean isLessThan(JulianDate other) {
		return m_seconds < other.m_seconds;
	}

	public boolean isGreaterThan(JulianDate other) {
		return m_seconds > other.m_seconds;
	}

	public boolean isLessThanOrEqual(JulianDate other) {
		return m_seconds <= other.m_seconds;
	}

	public boolean isGreaterThanOrEqual(JulianDate other) {
		return m_seconds >= other.m_seconds;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof JulianDate && Double.compare(m_seconds, ((JulianDate) obj).m_seconds) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(m_seconds);
	}

	@Override
	public String toString() {
		if (isInstantRepresentable()) {
			return toInstant().toString();
		}
		return "JulianDate(" + m_seconds + " s since J2000)";
	}
}
