// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.Rectangular;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/** The convex hull of a set of points in the plane (Andrew's monotone chain). Immutable. */
public class TwoDimensionalConvexHull {
	/** Counterclockwise, without collinear points; these are the input instances. */
	private final List<Rectangular> m_vertices;

	public TwoDimensionalConvexHull(Iterable<Rectangular> points) {
		if (points == null) {
			throw new ArgumentNullException("points");
		}
		List<Rectangular> sorted = new ArrayList<>(new LinkedHashSet<Rectangular>(toList(points)));
		sorted.sort(Comparator.comparingDouble(Rectangular::getX).thenComparingDouble(Rectangular::getY));
		if (sorted.size() < 3) {
			m_vertices = Collections.unmodifiableList(sorted);
			return;
		}
		Rectangular[] hull = new Rectangular[2 * sorted.size()];
		int k = 0;
		for (Rectangular p : sorted) {
			while (k >= 2 && turn(hull[k - 2], hull[k - 1], p) <= 0.0) {
				k--;
			}
			hull[k++] = p;
		}
		for (int i = sorted.size() - 2, lower = k + 1; i >= 0; i--) {
			Rectangular p = sorted.get(i);
			while (k >= lower && turn(hull[k - 2], hull[k - 1], p) <= 0.0) {
				k--;
			}
			hull[k++] = p;
		}
		List<Rectangular> vertices = new ArrayList<>();
		for (int i = 0; i < k - 1; i++) {
			vertices.add(hull[i]);
		}
		m_vertices = Collections.unmodifiableList(vertices);
	}

	private static List<Rectangular> toList(Iterable<Rectangular> points) {
		List<Rectangular> list = new ArrayList<>();
		for (Rectangular p : points) {
			list.add(p);
		}
		return list;
	}

	private static double turn(Rectangular o, Rectangular a, Rectangular b) {
		return (a.getX() - o.getX()) * (b.getY() - o.getY()) - (a.getY() - o.getY()) * (b.getX() - o.getX());
	}

	/** The hull's corners, counterclockwise; they are the Rectangular instances that were passed in. */
	public Iterable<Rectangular> getHullVertices() {
		return m_vertices;
	}

	/** The signed distance from the point to the hull's boundary: &lt; 0 inside, &gt; 0 outside. */
	public double distanceFromHull(Rectangular point) {
		int n = m_vertices.size();
		if (n == 0) {
			return Double.POSITIVE_INFINITY;
		}
		if (n == 1) {
			return Math.hypot(point.getX() - m_vertices.get(0).getX(), point.getY() - m_vertices.get(0).getY());
		}
		double distance = Double.POSITIVE_INFINITY;
		boolean inside = n >= 3;
		for (int i = 0; i < n; i++) {
			Rectangular a = m_vertices.get(i), b = m_vertices.get((i + 1) % n);
			distance = Math.min(distance, segmentDistance(point, a, b));
			if (turn(a, b, point) <= 0.0) {
				inside = false;
			}
		}
		return inside ? -distance : distance;
	}

	private static double segmentDistance(Rectangular p, Rectangular a, Rectangular b) {
		double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
		double length2 = dx * dx + dy * dy;
		double t = length2 > 0.0 ? ((p.getX() - a.getX()) * dx + (p.getY() - a.getY()) * dy) / length2 : 0.0;
		t = Math.max(0.0, Math.min(1.0, t));
		return Math.hypot(p.getX() - a.getX() - t * dx, p.getY() - a.getY() - t * dy);
	}
}
