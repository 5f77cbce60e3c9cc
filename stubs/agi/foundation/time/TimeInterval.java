// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.time;

import java.util.Objects;

/**
 * A closed interval of time [start, stop]; empty when stop is before start. Immutable.
 */
public final class TimeInterval {
	private final JulianDate m_start;
	private final JulianDate m_stop;

	public TimeInterval(JulianDate start, JulianDate stop) {
		m_start = Objects.requireNonNull(start, "start");
		m_stop = Objects.requireNonNull(stop, "stop");
	}

	/** From {@link JulianDate#getMinValue()} to {@link JulianDate#getMaxValue()}. */
	public static TimeInterval getInfinite() {
		return new TimeInterval(JulianDate.getMinValue(), JulianDate.getMaxValue());
	}

	public JulianDate getStart() {
		return m_start;
	}

	public JulianDate getStop() {
		return m_stop;
	}

	public boolean getIsEmpty() {
		return m_stop.isLessThan(m_start);
	}

	public boolean contains(JulianDate date) {
		return m_start.isLessThanOrEqual(date) && date.isLessThanOrEqual(m_stop);
	}

	/** The same interval carrying the given data. */
	public <T> TimeInterval1<T> addData(T data) {
		return new TimeInterval1<T>(m_start, m_stop, data);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TimeInterval)) {
			return false;
		}
		TimeInterval other = (TimeInterval) obj;
		return m_start.equals(other.m_start) && m_stop.equals(other.m_stop);
	}

	@Override
	public int hashCode() {
		return 31 * m_start.hashCode() + m_stop.hashCode();
	}

	@Override
	public String toString() {
		return "[" + m_start + ", " + m_stop + "]";
	}
}
