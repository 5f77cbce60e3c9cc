// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.access;

import java.util.ArrayList;
import java.util.List;

import agi.foundation.IServiceProvider;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeInterval;
import agi.foundation.time.TimeIntervalCollection;

/**
 * Collects the constraint functions of an access query (a constraint holds where all its functions are >= 0) and
 * computes the access: the times when every added function is satisfied.
 */
public class ConstraintQueryBuilder {
	/** The step used when a function makes no sampling suggestion (s). */
	private static final double DEFAULT_STEP = 60.0;
	/** The longest step between two samples of a function (s). */
	private static final double MAXIMUM_STEP = 300.0;
	/** The shortest step between two samples of a function (s). */
	private static final double MINIMUM_STEP = 0.1;
	/** The crossing times are found to within this (s). */
	private static final double TIME_TOLERANCE = 1e-3;

	private final List<AccessConstraintEvaluator> m_functions = new ArrayList<AccessConstraintEvaluator>();
	private final List<IServiceProvider> m_timeObservers = new ArrayList<IServiceProvider>();
	private IServiceProvider m_inputTimeObserver;

	/** Adds a function evaluated on the clock of the current {@link #getInputTimeObserver() input time observer}. */
	public void addConstraintFunction(AccessConstraintEvaluator function) {
		addConstraintFunction(function, m_inputTimeObserver);
	}

	/** Adds a function whose input time is the clock of {@code timeObserver} (a link participant, or null). */
	public void addConstraintFunction(AccessConstraintEvaluator function, IServiceProvider timeObserver) {
		if (function == null)
			throw new ArgumentNullException("function");
		m_functions.add(function);
		m_timeObservers.add(timeObserver);
	}

	/** The participant on whose clock the functions being built are evaluated (default null: the query's clock). */
	public final IServiceProvider getInputTimeObserver() {
		return m_inputTimeObserver;
	}

	public final void setInputTimeObserver(IServiceProvider value) {
		m_inputTimeObserver = value;
	}

	/**
	 * The access engine: the times in {@code interval} when every added function is available and >= 0 (the whole
	 * interval when no function was added). Each function is sampled over each of its availability intervals (as it
	 * reports them) within the query, from their starts, stepping by its
	 * {@link AccessConstraintEvaluator#getNextSampleSuggestion sampling suggestion} when it is later than the sample
	 * and the owning constraint's sampling allows it, else by 60 s; steps are kept between 0.1 s and 300 s, and at
	 * most half the interval (so that an interval left short by the functions before still has three samples). A change
	 * of satisfaction between two samples is bisected until the value is within the function's tolerance of zero or
	 * the bracket is under 1 ms. Where three samples on one side turn back toward the other side, the extremum between
	 * the outer two is searched (golden section, to 1 ms) for a change that starts and ends between samples. All
	 * functions are evaluated on one clock (the time observers are recorded only).
	 */
	public AccessQueryResult computeAccess(TimeInterval interval) {
		if (interval == null)
			throw new ArgumentNullException("interval");
		if (interval.getIsEmpty())
			return new AccessQueryResult(new TimeIntervalCollection());
		if (interval.getStart().equals(JulianDate.getMinValue()) || interval.getStop().equals(JulianDate.getMaxValue()))
			throw new IllegalArgumentException("The access interval must be finite.");
		TimeIntervalCollection result = new TimeIntervalCollection(interval);
		for (AccessConstraintEvaluator function : m_functions) {
			if (result.getIsEmpty())
				break;
			TimeIntervalCollection satisfied = new TimeIntervalCollection();
			for (TimeInterval available : getAvailability(function, result))
				satisfied = satisfied.union(computeSatisfaction(function, available.getStart(), available.getStop()));
			result = result.intersect(satisfied);
		}
		return new AccessQueryResult(result);
	}

	/** The function's availability within the considered intervals (all of them when it reports none). */
	private static TimeIntervalCollection getAvailability(AccessConstraintEvaluator function, TimeIntervalCollection considered) {
		TimeIntervalCollection available = function.getAvailabilityIntervals(considered);
		return available != null ? considered.intersect(available) : considered;
	}

	/** The satisfaction of one function over [start, stop], sampled as described in {@link #computeAccess}. */
	private static TimeIntervalCollection computeSatisfaction(AccessConstraintEvaluator function, JulianDate start, JulianDate stop) {
		TimeIntervalCollection result = new TimeIntervalCollection();
		JulianDate date = start;
		Sample sample = new Sample(function, date);
		JulianDate satisfiedSince = sample.satisfied ? date : null;
		JulianDate previousDate = null;
		Sample previous = null;
		double longestStep = 0.5 * start.secondsDifference(stop);
		while (date.isLessThan(stop)) {
			JulianDate next = date.addSeconds(Math.min(longestStep, nextStep(function, date, sample)));
			if (next.isGreaterThan(stop))
				next = stop;
			Sample nextSample = new Sample(function, next);
			double sign = sample.satisfied ? -1.0 : 1.0;
			if (previous != null && previous.satisfied == sample.satisfied && nextSample.satisfied == sample.satisfied
					&& sign * sample.value > sign * previous.value && sign * sample.value >= sign * nextSample.value) {
				// The samples turn back toward the other side: look for a change hidden between them.
				JulianDate other = findChangeNearExtremum(function, previousDate, sample.satisfied, next);
				if (other != null) {
					JulianDate first = findCrossing(function, previousDate, sample.satisfied, other);
					JulianDate second = findCrossing(function, other, !sample.satisfied, next);
					if (sample.satisfied) {
						result.add(new TimeInterval(satisfiedSince, first));
						satisfiedSince = second;
					} else {
						result.add(new TimeInterval(first, second));
					}
				}
			}
			if (nextSample.satisfied != sample.satisfied) {
				JulianDate crossing = findCrossing(function, date, sample.satisfied, next);
				if (nextSample.satisfied) {
					satisfiedSince = crossing;
				} else {
					result.add(new TimeInterval(satisfiedSince, crossing));
					satisfiedSince = null;
				}
			}
			previousDate = date;
			previous = sample;
			date = next;
			sample = nextSample;
		}
		if (satisfiedSince != null)
			result.add(new TimeInterval(satisfiedSince, stop));
		return result;
	}

	private static double nextStep(AccessConstraintEvaluator function, JulianDate date, Sample sample) {
		double step = DEFAULT_STEP;
		if (function.getUseSamplingSuggestion() && sample.available) {
			JulianDate suggestion = function.getNextSampleSuggestion(date);
			if (suggestion != null && suggestion.isGreaterThan(date))
				step = date.secondsDifference(suggestion);
		}
		return Math.max(MINIMUM_STEP, Math.min(MAXIMUM_STEP, step));
	}

	/**
	 * Golden-section search of [a, b] for the extremum of the value toward the other side of {@code satisfied}:
	 * returns the first date found whose satisfaction differs from {@code satisfied}, or null when there is none.
	 */
	private static JulianDate findChangeNearExtremum(AccessConstraintEvaluator function, JulianDate a, boolean satisfied, JulianDate b) {
		double sign = satisfied ? -1.0 : 1.0;
		double ratio = 0.5 * (Math.sqrt(5.0) - 1.0);
		double low = 0.0, high = a.secondsDifference(b);
		double x1 = high - ratio * high, x2 = ratio * high;
		Sample s1 = new Sample(function, a.addSeconds(x1)), s2 = new Sample(function, a.addSeconds(x2));
		while (true) {
			if (s1.satisfied != satisfied)
				return a.addSeconds(x1);
			if (s2.satisfied != satisfied)
				return a.addSeconds(x2);
			if (high - low <= TIME_TOLERANCE)
				return null;
			if (sign * s1.value > sign * s2.value) {
				high = x2;
				x2 = x1;
				s2 = s1;
				x1 = high - ratio * (high - low);
				s1 = new Sample(function, a.addSeconds(x1));
			} else {
				low = x1;
				x1 = x2;
				s1 = s2;
				x2 = low + ratio * (high - low);
				s2 = new Sample(function, a.addSeconds(x2));
			}
		}
	}

	/**
	 * Bisects [a, b], where satisfaction changes from {@code satisfiedAtA}, and returns the crossing: a date where the
	 * value is within tolerance of zero, or else the satisfied end of the final bracket.
	 */
	private static JulianDate findCrossing(AccessConstraintEvaluator function, JulianDate a, boolean satisfiedAtA, JulianDate b) {
		double tolerance = function.getTolerance();
		while (a.secondsDifference(b) > TIME_TOLERANCE) {
			JulianDate middle = a.addSeconds(0.5 * a.secondsDifference(b));
			Sample sample = new Sample(function, middle);
			if (sample.available && Math.abs(sample.value) <= tolerance)
				return middle;
			if (sample.satisfied == satisfiedAtA)
				a = middle;
			else
				b = middle;
		}
		return satisfiedAtA ? a : b;
	}

	/** A function's availability, value and satisfaction at a date. */
	private static final class Sample {
		final boolean available;
		final double value;
		final boolean satisfied;

		Sample(AccessConstraintEvaluator function, JulianDate date) {
			available = function.isAvailable(date);
			Double result = available ? function.evaluate(date) : null;
			value = result != null ? result : Double.NaN;
			satisfied = available && value >= 0.0;
		}
	}
}
