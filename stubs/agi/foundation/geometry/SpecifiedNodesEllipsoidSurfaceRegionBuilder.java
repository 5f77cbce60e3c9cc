// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.Trig;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ArgumentOutOfRangeException;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.CartographicExtent;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.EllipsoidComplexSurfaceCurve;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;
import agi.foundation.geometry.shapes.EllipsoidSurfaceRegion;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the region whose boundary runs through the given nodes in order, with geodesic edges, closing back to the
 * first node. Of the two sides of the boundary the region is the smaller one.
 */
public class SpecifiedNodesEllipsoidSurfaceRegionBuilder {
	private final Ellipsoid m_ellipsoid;
	private final List<Cartographic> m_nodes;

	/** At least three distinct nodes; a last node equal to the first is dropped. */
	public SpecifiedNodesEllipsoidSurfaceRegionBuilder(Ellipsoid ellipsoid, Iterable<Cartographic> nodes) {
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
		if (list.size() > 1 && sameDirection(list.get(0), list.get(list.size() - 1))) {
			list.remove(list.size() - 1);
		}
		if (list.size() < 3) {
			throw new ArgumentOutOfRangeException("nodes", "A region needs at least three distinct nodes.");
		}
		m_ellipsoid = ellipsoid;
		m_nodes = Collections.unmodifiableList(list);
	}

	public EllipsoidSurfaceRegion getEllipsoidSurfaceRegion() {
		return new Region(m_ellipsoid, m_nodes);
	}

	private static boolean sameDirection(Cartographic a, Cartographic b) {
		return a.getLatitude() == b.getLatitude()
				&& Trig.negativePiToPi(a.getLongitude()) == Trig.negativePiToPi(b.getLongitude());
	}

	/**
	 * The region. Its geometry is worked on the sphere of geodetic directions n(lon, lat): the boundary is densified
	 * along the geodesics and its pieces treated as great-circle arcs between those directions.
	 */
	private static final class Region extends EllipsoidSurfaceRegion {
		private static final double DENSIFY = 0.01;

		private final Ellipsoid m_ellipsoid;
		private final List<Cartographic> m_nodes;
		private final EllipsoidComplexSurfaceCurve m_boundary;
		/** Unit directions of the densified boundary, without the repeated first point. */
		private final double[][] m_vertices;
		/** +1 if the region lies left of the boundary's direction of travel (seen from outside), -1 if right. */
		private final double m_sense;

		Region(Ellipsoid ellipsoid, List<Cartographic> nodes) {
			m_ellipsoid = ellipsoid;
			m_nodes = nodes;
			List<Cartographic> closed = new ArrayList<>(nodes);
			closed.add(nodes.get(0));
			m_boundary = EllipsoidComplexSurfaceCurve.createGeodesic(ellipsoid, closed);
			List<double[]> vertices = new ArrayList<>();
			for (Cartographic point : m_boundary.getDiscretePoints(DENSIFY)) {
				double[] v = direction(point);
				if (vertices.isEmpty() || angle(v, vertices.get(vertices.size() - 1)) > 1e-12) {
					vertices.add(v);
				}
			}
			while (vertices.size() > 1 && angle(vertices.get(0), vertices.get(vertices.size() - 1)) <= 1e-12) {
				vertices.remove(vertices.size() - 1);
			}
			m_vertices = vertices.toArray(new double[0][]);
			// Gauss-Bonnet: the area on the left is 2pi minus the sum of the (left-positive) turning angles.
			double turning = 0.0;
			int n = m_vertices.length;
			for (int i = 0; i < n; i++) {
				double[] p = m_vertices[(i + n - 1) % n], v = m_vertices[i], q = m_vertices[(i + 1) % n];
				double[] in = cross(cross(p, v), v);
				double[] out = cross(cross(v, q), v);
				turning += Math.atan2(dot(v, cross(in, out)), dot(in, out));
			}
			m_sense = turning >= 0.0 ? 1.0 : -1.0;
		}

		@Override
		public Ellipsoid getReferenceSurface() {
			return m_ellipsoid;
		}

		@Override
		public EllipsoidSurfaceCurve getBoundaryCurve() {
			return m_boundary;
		}

		/** The length-weighted mean direction of the boundary. */
		@Override
		public Cartographic getCentroid() {
			double[] sum = new double[3];
			int n = m_vertices.length;
			for (int i = 0; i < n; i++) {
				double[] a = m_vertices[i], b = m_vertices[(i + 1) % n];
				double length = angle(a, b);
				for (int k = 0; k < 3; k++) {
					sum[k] += length * (a[k] + b[k]);
				}
			}
			return toCartographic(sum);
		}

		@Override
		public CartographicExtent computeCartographicExtent() {
			boolean northInside = isInside(new double[] { 0.0, 0.0, 1.0 });
			boolean southInside = isInside(new double[] { 0.0, 0.0, -1.0 });
			double minZ = 1.0, maxZ = -1.0;
			double lonStart = Math.atan2(m_vertices[0][1], m_vertices[0][0]);
			double unwrapped = 0.0, minLon = 0.0, maxLon = 0.0;
			int n = m_vertices.length;
			for (int i = 0; i < n; i++) {
				double[] a = m_vertices[i], b = m_vertices[(i + 1) % n];
				minZ = Math.min(minZ, a[2]);
				maxZ = Math.max(maxZ, a[2]);
				// The highest and lowest points of the great circle, if they lie on the arc.
				double[] normal = cross(a, b);
				double nn = Math.sqrt(dot(normal, normal));
				if (nn > 0.0) {
					for (int k = 0; k < 3; k++) {
						normal[k] /= nn;
					}
					double[] top = { -normal[2] * normal[0], -normal[2] * normal[1], 1.0 - normal[2] * normal[2] };
					double tn = Math.sqrt(dot(top, top));
					if (tn > 0.0) {
						for (int s = -1; s <= 1; s += 2) {
							double[] c = { s * top[0] / tn, s * top[1] / tn, s * top[2] / tn };
							if (dot(cross(a, c), normal) >= 0.0 && dot(cross(c, b), normal) >= 0.0) {
								minZ = Math.min(minZ, c[2]);
								maxZ = Math.max(maxZ, c[2]);
							}
						}
					}
				}
				unwrapped += Trig.getSmallSpan(Math.atan2(a[1], a[0]), Math.atan2(b[1], b[0]));
				minLon = Math.min(minLon, unwrapped);
				maxLon = Math.max(maxLon, unwrapped);
			}
			double south = southInside ? -Math.PI / 2.0 : Math.asin(Math.max(-1.0, minZ));
			double north = northInside ? Math.PI / 2.0 : Math.asin(Math.min(1.0, maxZ));
			if (northInside || southInside || maxLon - minLon >= 2.0 * Math.PI - 1e-12) {
				return new CartographicExtent(-Math.PI, south, Math.PI, north);
			}
			return new CartographicExtent(Trig.negativePiToPi(lonStart + minLon), south,
					Trig.negativePiToPi(lonStart + maxLon), north);
		}

		/** Plus (inside) or minus (outside) the angle (rad) between the point's direction and the boundary. */
		@Override
		public double checkPointInsideRegion(Cartographic point) {
			double[] p = direction(point);
			double distance = Double.POSITIVE_INFINITY;
			int n = m_vertices.length;
			for (int i = 0; i < n; i++) {
				distance = Math.min(distance, arcDistance(p, m_vertices[i], m_vertices[(i + 1) % n]));
			}
			if (Double.isNaN(distance)) {
				return Double.NaN;
			}
			if (distance == 0.0) {
				return 0.0;
			}
			return isInside(p) ? distance : -distance;
		}

		/**
		 * By the winding number: the sum of the angles the edges subtend at p is 2pi·sense inside, 0 or -2pi·sense
		 * outside.
		 */
		private boolean isInside(double[] p) {
			double sum = 0.0;
			int n = m_vertices.length;
			for (int i = 0; i < n; i++) {
				double[] a = m_vertices[i], b = m_vertices[(i + 1) % n];
				sum += Math.atan2(dot(p, cross(a, b)), dot(a, b) - dot(a, p) * dot(b, p));
			}
			return m_sense * sum > Math.PI;
		}

		/** The angle from p to the shorter great-circle arc a-b. */
		private static double arcDistance(double[] p, double[] a, double[] b) {
			double endpoints = Math.min(angle(p, a), angle(p, b));
			double[] normal = cross(a, b);
			double nn = Math.sqrt(dot(normal, normal));
			if (!(nn > 0.0)) {
				return endpoints;
			}
			for (int k = 0; k < 3; k++) {
				normal[k] /= nn;
			}
			double offPlane = dot(p, normal);
			double[] c = { p[0] - offPlane * normal[0], p[1] - offPlane * normal[1], p[2] - offPlane * normal[2] };
			double inPlane = Math.sqrt(dot(c, c));
			if (inPlane > 0.0 && dot(cross(a, c), normal) >= 0.0 && dot(cross(c, b), normal) >= 0.0) {
				return Math.min(endpoints, Math.atan2(Math.abs(offPlane), inPlane));
			}
			return endpoints;
		}

		private static double[] direction(Cartographic c) {
			double cosLat = Math.cos(c.getLatitude());
			return new double[] { cosLat * Math.cos(c.getLongitude()), cosLat * Math.sin(c.getLongitude()),
					Math.sin(c.getLatitude()) };
		}

		private static Cartographic toCartographic(double[] v) {
			return new Cartographic(Math.atan2(v[1], v[0]), Math.atan2(v[2], Math.hypot(v[0], v[1])), 0.0);
		}

		private static double angle(double[] a, double[] b) {
			double[] c = cross(a, b);
			return Math.atan2(Math.sqrt(dot(c, c)), dot(a, b));
		}

		private static double dot(double[] a, double[] b) {
			return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
		}

		private static double[] cross(double[] a, double[] b) {
			return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Region)) {
				return false;
			}
			Region other = (Region) obj;
			return m_ellipsoid.equals(other.m_ellipsoid) && m_nodes.equals(other.m_nodes);
		}

		@Override
		public int hashCode() {
			return 31 * m_ellipsoid.hashCode() + m_nodes.hashCode();
		}
	}
}
