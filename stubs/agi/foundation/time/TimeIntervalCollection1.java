// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * A list of closed intervals carrying data, kept sorted by start time. Intervals are not merged.
 */
public final class TimeIntervalCollection1<T> implements Iterable<TimeInterval1<T>> {
	private final ArrayList<TimeInterval1<T>> m_intervals = new ArrayList<>();

	public TimeIntervalCollection1() {}

	public TimeIntervalCollection1(TimeIntervalCollection1<T> existing) {
		m_intervals.addAll(existing.m_intervals);
	}

	/** Inserts the interval after every interval whose start is not later than its start. */
	public void add(TimeInterval1<T> interval) {
		int i = m_intervals.size();
		while (i > 0 && m_intervals.get(i - 1).getStart().isGreaterThan(interval.getStart())) {
			i--;
		}
		m_intervals.add(i, interval);
	}

	public int size() {
		return m_intervals.size();
	}

	public TimeInterval1<T> get(int index) {
		return m_intervals.get(index);
	}

	public boolean contains(JulianDate date) {
		return findIntervalContainingDate(date) != null;
	}

	/** The first interval containing the date, or null if none does. */
	public TimeInterval1<T> findIntervalContainingDate(JulianDate date) {
		for (TimeInterval1<T> interval : m_intervals) {
			if (interval.contains(date)) {
				return interval;
			}
		}
		return null;
	}

	/** The times covered by these intervals, merged, without the data. */
	public TimeIntervalCollection removeData() {
		TimeIntervalCollection result = new TimeIntervalCollection();
		for (TimeInterval1<T> interval : m_intervals) {
			result.add(interval.removeData());
		}
		return result;
	}

	@Override
	public Iterator<TimeInterval1<T>> iterator() {
		return Collections.unmodifiableList(m_intervals).iterator();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TimeIntervalCollection1 && m_intervals.equals(((TimeIntervalCollection1<?>) obj).m_intervals);
	}

	@Override
	public int hashCode() {
		return m_intervals.hashCode();
	}

	@Override
	public String toString() {
		return m_intervals.toString();
	}
}
