// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A set of times held as a sorted list of disjoint, non-touching, non-empty closed intervals.
 */
public final class TimeIntervalCollection implements Iterable<TimeInterval> {
	private final ArrayList<TimeInterval> m_intervals = new ArrayList<>();

	public TimeIntervalCollection() {}

	public TimeIntervalCollection(TimeInterval interval) {
		add(interval);
	}

	/** A new collection holding {@link TimeInterval#getInfinite()}. */
	public static TimeIntervalCollection getInfinite() {
		return new TimeIntervalCollection(TimeInterval.getInfinite());
	}

	/** Adds an interval, merging it with any it overlaps or touches. Empty intervals are ignored. */
	public void add(TimeInterval interval) {
		if (interval.getIsEmpty()) {
			return;
		}
		JulianDate start = interval.getStart();
		JulianDate stop = interval.getStop();
		int i = 0;
		// skip the intervals entirely before the new one
		while (i < m_intervals.size() && m_intervals.get(i).getStop().isLessThan(start)) {
			i++;
		}
		// absorb the ones overlapping or touching it
		while (i < m_intervals.size() && m_intervals.get(i).getStart().isLessThanOrEqual(stop)) {
			TimeInterval existing = m_intervals.remove(i);
			if (existing.getStart().isLessThan(start)) {
				start = existing.getStart();
			}
			if (existing.getStop().isGreaterThan(stop)) {
				stop = existing.getStop();
			}
		}
		m_intervals.add(i, new TimeInterval(start, stop));
	}

	/** A new collection covering the times in this or the other collection. */
	public TimeIntervalCollection union(TimeIntervalCollection other) {
		TimeIntervalCollection result = new TimeIntervalCollection();
		result.m_intervals.addAll(m_intervals);
		for (TimeInterval interval : other.m_intervals) {
			result.add(interval);
		}
		return result;
	}

	/** A new collection covering the times in both this and the other collection. */
	public TimeIntervalCollection intersect(TimeIntervalCollection other) {
		TimeIntervalCollection result = new TimeIntervalCollection();
		List<TimeInterval> a = m_intervals;
		List<TimeInterval> b = other.m_intervals;
		int i = 0;
		int j = 0;
		while (i < a.size() && j < b.size()) {
			TimeInterval x = a.get(i);
			TimeInterval y = b.get(j);
			JulianDate start = x.getStart().isGreaterThan(y.getStart()) ? x.getStart() : y.getStart();
			JulianDate stop = x.getStop().isLessThan(y.getStop()) ? x.getStop() : y.getStop();
			if (start.isLessThanOrEqual(stop)) {
				// intervals of each input are disjoint, so the pieces come out sorted and disjoint
				result.m_intervals.add(new TimeInterval(start, stop));
			}
			if (x.getStop().isLessThan(y.getStop())) {
				i++;
			} else {
				j++;
			}
		}
		return result;
	}

	public boolean contains(JulianDate date) {
		for (TimeInterval interval : m_intervals) {
			if (interval.contains(date)) {
				return true;
			}
			if (date.isLessThan(interval.getStart())) {
				return false;
			}
		}
		return false;
	}

	public boolean getIsEmpty() {
		return m_intervals.isEmpty();
	}

	public int size() {
		return m_intervals.size();
	}

	public TimeInterval get(int index) {
		return m_intervals.get(index);
	}

	/** Start of the first interval; throws {@link IllegalStateException} when empty. */
	public JulianDate getStart() {
		if (m_intervals.isEmpty()) {
			throw new IllegalStateException("The collection is empty.");
		}
		return m_intervals.get(0).getStart();
	}

	/** Stop of the last interval; throws {@link IllegalStateException} when empty. */
	public JulianDate getStop() {
		if (m_intervals.isEmpty()) {
			throw new IllegalStateException("The collection is empty.");
		}
		return m_intervals.get(m_intervals.size() - 1).getStop();
	}

	@Override
	public Iterator<TimeInterval> iterator() {
		return Collections.unmodifiableList(m_intervals).iterator();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TimeIntervalCollection && m_intervals.equals(((TimeIntervalCollection) obj).m_intervals);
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
