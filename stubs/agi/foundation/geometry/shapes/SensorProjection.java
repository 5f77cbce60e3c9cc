// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry.shapes;

import java.util.List;

/**
 * The projection of a sensor's boundary: surface boundaries are curves on the central body's ellipsoid (body-fixed
 * positions, m); space boundaries are the parts that miss it, relative to the sensor origin in sensor axes (m).
 */
public class SensorProjection {
	private final List<SensorProjectionBoundary> m_surfaceBoundaries;
	private final List<SensorProjectionBoundary> m_spaceBoundaries;

	/** An empty projection. */
	public SensorProjection() {
		this(null, null);
	}

	/** Null stands for none. */
	public SensorProjection(Iterable<SensorProjectionBoundary> surfaceBoundaries,
			Iterable<SensorProjectionBoundary> spaceBoundaries) {
		m_surfaceBoundaries = SensorProjectionBoundary.copy(surfaceBoundaries);
		m_spaceBoundaries = SensorProjectionBoundary.copy(spaceBoundaries);
	}

	public final List<SensorProjectionBoundary> getSurfaceBoundaries() {
		return m_surfaceBoundaries;
	}

	public final List<SensorProjectionBoundary> getSpaceBoundaries() {
		return m_spaceBoundaries;
	}
}
