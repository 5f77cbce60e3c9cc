// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One boundary of a {@link SensorProjection}: a chain of curve segments, with the boundaries of its holes. */
public class SensorProjectionBoundary {
	private final List<Curve> m_segments;
	private final List<SensorProjectionBoundary> m_holes;

	/** Null stands for none. */
	public SensorProjectionBoundary(Iterable<Curve> boundaryCurveSegments, Iterable<SensorProjectionBoundary> holes) {
		m_segments = copy(boundaryCurveSegments);
		m_holes = copy(holes);
	}

	public final List<Curve> getBoundaryCurveSegments() {
		return m_segments;
	}

	public final List<SensorProjectionBoundary> getHoles() {
		return m_holes;
	}

	static <T> List<T> copy(Iterable<T> items) {
		List<T> list = new ArrayList<T>();
		if (items != null) {
			for (T item : items) {
				list.add(item);
			}
		}
		return Collections.unmodifiableList(list);
	}
}
