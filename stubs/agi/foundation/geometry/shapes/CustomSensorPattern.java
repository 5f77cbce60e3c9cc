// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry.shapes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ArgumentOutOfRangeException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.UnitSpherical;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.numericalmethods.RealValuedScalarFunction1;

/**
 * The directions inside a polygon on the unit sphere (sensor axes): the vertices in order, joined by great-circle
 * arcs, the last back to the first. Either winding order gives the same pattern: the inside is the side that holds the
 * vertices' mean direction (the boresight +Z if that is ambiguous). Immutable.
 */
public class CustomSensorPattern extends SensorFieldOfView {
	private final List<UnitSpherical> m_directions;
	private final Cartesian[] m_vertices;
	private final int m_insideWinding;
	private final EnclosureDescriptionCollection m_descriptions;

	/** @param directions at least 3 vertices (clock, cone), no two consecutive ones opposite. */
	public CustomSensorPattern(Iterable<UnitSpherical> directions) {
		if (directions == null)
			throw new ArgumentNullException("directions");
		List<UnitSpherical> list = new ArrayList<UnitSpherical>();
		for (UnitSpherical direction : directions) {
			if (direction == null)
				throw new ArgumentNullException("directions");
			list.add(direction);
		}
		if (list.size() < 3)
			throw new ArgumentOutOfRangeException("directions", "A pattern needs at least 3 directions.");
		m_directions = Collections.unmodifiableList(list);
		m_vertices = new Cartesian[list.size()];
		Cartesian sum = Cartesian.getZero();
		for (int i = 0; i < m_vertices.length; i++) {
			m_vertices[i] = BoundaryEdge.toCartesian(list.get(i));
			sum = sum.add(m_vertices[i]);
		}
		int winding = sum.getMagnitude() > 1e-9 ? winding(sum.multiply(1.0 / sum.getMagnitude())) : 0;
		if (winding == 0)
			winding = winding(new Cartesian(0.0, 0.0, 1.0));
		m_insideWinding = winding != 0 ? winding : 1;
		m_descriptions = new EnclosureDescriptionCollection(Arrays.asList(new EnclosureDescription(
				new RealValuedScalarFunction1<Cartesian>() {
					@Override
					public double invoke(Cartesian v) {
						return signedAngleToBoundary(v);
					}
				}, EnclosureFunctionType.OTHER)));
	}

	protected CustomSensorPattern(CustomSensorPattern existing, CopyContext context) {
		super(existing, context);
		m_directions = existing.m_directions;
		m_vertices = existing.m_vertices;
		m_insideWinding = existing.m_insideWinding;
		m_descriptions = existing.m_descriptions;
	}

	@Override
	public Object clone(CopyContext context) {
		return new CustomSensorPattern(this, context);
	}

	/** The vertices, in order. */
	public final List<UnitSpherical> getDirections() {
		return m_directions;
	}

	@Override
	public EnclosureDescriptionCollection getEnclosureDescriptions() {
		return m_descriptions;
	}

	@Override
	List<List<BoundaryEdge>> getBoundaryLoops() {
		List<BoundaryEdge> loop = new ArrayList<BoundaryEdge>();
		for (int i = 0; i < m_vertices.length; i++) {
			Cartesian start = m_vertices[i], end = m_vertices[(i + 1) % m_vertices.length];
			if (BoundaryEdge.angle(start, end) > 0.0) {
				loop.add(BoundaryEdge.greatArc(start, end));
			}
		}
		return Arrays.asList(loop);
	}

	/** The angle (rad) from the direction of v to the nearest edge: &gt; 0 inside, &lt; 0 outside. */
	private double signedAngleToBoundary(Cartesian v) {
		double magnitude = v.getMagnitude();
		if (!(magnitude > 0.0) || Double.isInfinite(magnitude))
			return Double.NaN;
		Cartesian u = v.multiply(1.0 / magnitude);
		double distance = Double.POSITIVE_INFINITY;
		for (int i = 0; i < m_vertices.length; i++) {
			distance = Math.min(distance, angleToArc(u, m_vertices[i], m_vertices[(i + 1) % m_vertices.length]));
		}
		return winding(u) == m_insideWinding ? distance : -distance;
	}

	/** The angle from the unit vector u to the shorter great-circle arc from a to b. */
	private static double angleToArc(Cartesian u, Cartesian a, Cartesian b) {
		double toEnds = Math.min(BoundaryEdge.angle(u, a), BoundaryEdge.angle(u, b));
		Cartesian n = a.cross(b);
		double length = n.getMagnitude();
		if (!(length > 0.0))
			return toEnds;
		n = n.multiply(1.0 / length);
		double sine = u.dot(n);
		Cartesian p = u.subtract(n.multiply(sine));
		if (a.cross(p).dot(n) >= 0.0 && p.cross(b).dot(n) >= 0.0 && p.getMagnitude() > 0.0)
			return Math.min(toEnds, Math.asin(Math.min(1.0, Math.abs(sine))));
		return toEnds;
	}

	/** How many times the polygon winds about the unit vector u (right-handed about u): 0 or ±1. */
	private int winding(Cartesian u) {
		Cartesian helper = Math.abs(u.getX()) < 0.9 ? new Cartesian(1.0, 0.0, 0.0) : new Cartesian(0.0, 1.0, 0.0);
		Cartesian e1 = helper.subtract(u.multiply(u.dot(helper)));
		e1 = e1.multiply(1.0 / e1.getMagnitude());
		Cartesian e2 = u.cross(e1);
		double total = 0.0;
		double previous = Math.atan2(m_vertices[m_vertices.length - 1].dot(e2),
				m_vertices[m_vertices.length - 1].dot(e1));
		for (Cartesian vertex : m_vertices) {
			double azimuth = Math.atan2(vertex.dot(e2), vertex.dot(e1));
			double step = azimuth - previous;
			step -= 2.0 * Math.PI * Math.floor((step + Math.PI) / (2.0 * Math.PI));
			total += step;
			previous = azimuth;
		}
		return (int) Math.round(total / (2.0 * Math.PI));
	}

	@Override
	protected boolean checkForSameDefinition(DefinitionalObject other) {
		return collectionItemsAreSameDefinition(m_directions, ((CustomSensorPattern) other).m_directions);
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return agi.foundation.infrastructure.HashCode.combine(super.computeCurrentDefinitionHashCode(),
				getCollectionHashCode(m_directions));
	}
}
