// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry.shapes;

import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ArgumentOutOfRangeException;
import agi.foundation.coordinates.Cartographic;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A chain of geodesic arcs through a list of nodes, in order. Immutable; value equality. */
public class EllipsoidComplexSurfaceCurve extends EllipsoidSurfaceCurve {
	private final Ellipsoid m_ellipsoid;
	private final List<Cartographic> m_nodes;

	private EllipsoidComplexSurfaceCurve(Ellipsoid ellipsoid, List<Cartographic> nodes) {
		m_ellipsoid = ellipsoid;
		m_nodes = nodes;
	}

	/** The chain of geodesics on {@code ellipsoid} through {@code nodes} in order. */
	public static EllipsoidComplexSurfaceCurve createGeodesic(Ellipsoid ellipsoid, Iterable<Cartographic> nodes) {
		if (ellipsoid == null) {
			throw new ArgumentNullException("ellipsoid");
		}
		if (nodes == null) {
			throw new ArgumentNullException("nodes");
		}
		List<Cartographic> list = new ArrayList<>();
		for (Cartographic node : nodes) {
			list.add(node);
		}
		return new EllipsoidComplexSurfaceCurve(ellipsoid, Collections.unmodifiableList(list));
	}

	/**
	 * The nodes, with points on each geodesic arc between them at equal spacing; heights are interpolated linearly
	 * between the nodes.
	 */
	@Override
	public List<Cartographic> getDiscretePoints(double granularity) {
		if (!(granularity > 0.0)) {
			throw new ArgumentOutOfRangeException("granularity", "The granularity must be greater than zero.");
		}
		List<Cartographic> points = new ArrayList<>();
		if (m_nodes.isEmpty()) {
			return points;
		}
		points.add(m_nodes.get(0));
		double radius = m_ellipsoid.getSemiminorAxisLength();
		for (int i = 1; i < m_nodes.size(); i++) {
			Cartographic start = m_nodes.get(i - 1);
			Cartographic end = m_nodes.get(i);
			EllipsoidGeodesic geodesic = new EllipsoidGeodesic(m_ellipsoid, start, end);
			double segments = Math.ceil(geodesic.getSurfaceDistance() / radius / granularity);
			int count = segments >= 1.0 ? (int) Math.min(segments, Integer.MAX_VALUE - 1) : 1;
			for (int j = 1; j < count; j++) {
				double fraction = (double) j / count;
				Cartographic p = geodesic.interpolateUsingFraction(fraction);
				double height = start.getHeight() + fraction * (end.getHeight() - start.getHeight());
				points.add(new Cartographic(p.getLongitude(), p.getLatitude(), height));
			}
			points.add(end);
		}
		return points;
	}

	/** The first node. */
	@Override
	public Cartographic getInitialPoint() {
		if (m_nodes.isEmpty()) {
			throw new IllegalStateException("The curve has no points.");
		}
		return m_nodes.get(0);
	}

	/** The last node. */
	@Override
	public Cartographic getFinalPoint() {
		if (m_nodes.isEmpty()) {
			throw new IllegalStateException("The curve has no points.");
		}
		return m_nodes.get(m_nodes.size() - 1);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EllipsoidComplexSurfaceCurve)) {
			return false;
		}
		EllipsoidComplexSurfaceCurve other = (EllipsoidComplexSurfaceCurve) obj;
		return m_ellipsoid.equals(other.m_ellipsoid) && m_nodes.equals(other.m_nodes);
	}

	@Override
	public int hashCode() {
		return 31 * m_ellipsoid.hashCode() + m_nodes.hashCode();
	}
}
