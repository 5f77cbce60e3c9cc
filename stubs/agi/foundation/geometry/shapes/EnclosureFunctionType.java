// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry.shapes;

import agi.foundation.compatibility.Enumeration;

/** What the value of an enclosure function means. */
public enum EnclosureFunctionType implements Enumeration {
	/** The value is an angle (rad) between the direction and a cone about the boresight. */
	CONE_ANGLE(0),

	/** Any other function: only its sign (&gt; 0 inside, &lt; 0 outside) is meaningful. */
	OTHER(1);

	private final int m_value;

	private EnclosureFunctionType(int value) {
		m_value = value;
	}

	@Override
	public int getValue() {
		return m_value;
	}

	/** {@link #OTHER}: nothing is assumed about the function. */
	public static EnclosureFunctionType getDefault() {
		return OTHER;
	}
}
