// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.access;

import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.time.TimeIntervalCollection;

/** The result of an access computation: the times when every constraint is satisfied. Immutable. */
public class AccessQueryResult {
	private final TimeIntervalCollection m_satisfactionIntervals;

	AccessQueryResult(TimeIntervalCollection satisfactionIntervals) {
		if (satisfactionIntervals == null)
			throw new ArgumentNullException("satisfactionIntervals");
		m_satisfactionIntervals = copy(satisfactionIntervals);
	}

	/** A copy of the intervals where every constraint is satisfied. */
	public final TimeIntervalCollection getSatisfactionIntervals() {
		return copy(m_satisfactionIntervals);
	}

	private static TimeIntervalCollection copy(TimeIntervalCollection intervals) {
		return new TimeIntervalCollection().union(intervals);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AccessQueryResult
				&& m_satisfactionIntervals.equals(((AccessQueryResult) obj).m_satisfactionIntervals);
	}

	@Override
	public int hashCode() {
		return m_satisfactionIntervals.hashCode();
	}

	@Override
	public String toString() {
		return "AccessQueryResult: " + m_satisfactionIntervals;
	}
}
