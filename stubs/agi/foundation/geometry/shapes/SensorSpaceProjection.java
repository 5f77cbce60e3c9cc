// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry.shapes;

import agi.foundation.compatibility.Enumeration;

/** How the parts of a sensor's boundary that miss the central body are projected into space. */
public enum SensorSpaceProjection implements Enumeration {
	/** Onto the sphere of the options' radius about the sensor's origin. */
	PROJECT_TO_RADIUS(0);

	private final int m_value;

	private SensorSpaceProjection(int value) {
		m_value = value;
	}

	@Override
	public int getValue() {
		return m_value;
	}

	public static SensorSpaceProjection getDefault() {
		return PROJECT_TO_RADIUS;
	}
}
