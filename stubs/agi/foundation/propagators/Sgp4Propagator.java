// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.propagators;

import agi.foundation.compatibility.ArgumentNullException;

/**
 * Propagates a two-line element set with SGP4/SDP4; the propagation itself is done by the predict4java library
 * (com.github.davidmoten:predict4java).
 */
public class Sgp4Propagator {
	private final TwoLineElementSet m_twoLineElementSet;

	/** Throws IllegalArgumentException when predict4java cannot read the elements. */
	public Sgp4Propagator(TwoLineElementSet twoLineElementSet) {
		if (twoLineElementSet == null)
			throw new ArgumentNullException("twoLineElementSet");
		m_twoLineElementSet = twoLineElementSet;
		PropagatorPoint.createSatellite(twoLineElementSet);
	}

	/** A point that moves along the propagated orbit, defined in the Earth's fixed frame. */
	public PropagatorPoint createPoint() {
		return new PropagatorPoint(m_twoLineElementSet);
	}
}
