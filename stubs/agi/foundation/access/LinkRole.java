// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.access;

import agi.foundation.compatibility.Enumeration;

/** The end of a link. */
public enum LinkRole implements Enumeration {
	TRANSMITTER(0),
	RECEIVER(1);

	private final int m_value;

	LinkRole(int value) {
		m_value = value;
	}

	@Override
	public int getValue() {
		return m_value;
	}

	/** {@link #TRANSMITTER}. */
	public static LinkRole getDefault() {
		return TRANSMITTER;
	}
}
