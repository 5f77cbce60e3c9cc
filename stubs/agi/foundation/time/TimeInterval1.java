// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.time;

import java.util.Objects;

/**
 * A closed interval of time [start, stop] carrying a piece of data. Immutable (the data is held by reference).
 */
public final class TimeInterval1<T> {
	private final JulianDate m_start;
	private final JulianDate m_stop;
	private final T m_data;

	public TimeInterval1(JulianDate start, JulianDate stop, T data) {
		m_start = Objects.requireNonNull(start, "start");
		m_stop = Objects.requireNonNull(stop, "stop");
		m_data = data;
	}

	public JulianDate getStart() {
		return m_start;
	}

	public JulianDate getStop() {
		return m_stop;
	}

	public T getData() {
		return m_data;
	}

	public boolean contains(JulianDate date) {
		return m_start.isLessThanOrEqual(date) && date.isLessThanOrEqual(m_stop);
	}

	/** The same interval without the data. */
	public TimeInterval removeData() {
		return new TimeInterval(m_start, m_stop);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TimeInterval1)) {
			return false;
		}
		TimeInterval1<?> other = (TimeInterval1<?>) obj;
		return m_start.equals(other.m_start) && m_stop.equals(other.m_stop) && Objects.equals(m_data, other.m_data);
	}

	@Override
	public int hashCode() {
		return Objects.hash(m_start, m_stop, m_data);
	}

	@Override
	public String toString() {
		return "[" + m_start + ", " + m_stop + "]: " + m_data;
	}
}
