// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry.shapes;

import agi.foundation.compatibility.ArgumentOutOfRangeException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.Matrix3By3;
import agi.foundation.coordinates.UnitCartesian;
import agi.foundation.coordinates.UnitQuaternion;

/**
 * An ellipsoid centred at the origin with semi-axes a, b, c (m) along x, y, z. Zero semi-axes are allowed (a
 * degenerate, flat or point-like ellipsoid); the geodetic members need positive semi-axes. Immutable; value equality.
 */
public class Ellipsoid {
	private final double m_a;
	private final double m_b;
	private final double m_c;

	/** The unit sphere. */
	public Ellipsoid() {
		this(1.0, 1.0, 1.0);
	}

	public Ellipsoid(double a, double b, double c) {
		check(a, "a");
		check(b, "b");
		check(c, "c");
		m_a = a;
		m_b = b;
		m_c = c;
	}

	/** Semi-axes (x, y, z) from the components of {@code radii}. */
	public Ellipsoid(Cartesian radii) {
		this(radii.getX(), radii.getY(), radii.getZ());
	}

	private static void check(double value, String name) {
		if (!(value >= 0.0) || Double.isInfinite(value)) {
			throw new ArgumentOutOfRangeException(name, "A semi-axis length must be finite and >= 0.");
		}
	}

	/** The semi-axis lengths along x, y, z. */
	public final Cartesian getRadii() {
		return new Cartesian(m_a, m_b, m_c);
	}

	/** The largest semi-axis length. */
	public final double getSemimajorAxisLength() {
		return Math.max(m_a, Math.max(m_b, m_c));
	}

	/** The smallest semi-axis length. */
	public final double getSemiminorAxisLength() {
		return Math.min(m_a, Math.min(m_b, m_c));
	}

	/** The point at the given geodetic longitude, latitude and height. */
	public final Cartesian cartographicToCartesian(Cartographic cartographic) {
		double cosLat = Math.cos(cartographic.getLatitude());
		double nx = cosLat * Math.cos(cartographic.getLongitude());
		double ny = cosLat * Math.sin(cartographic.getLongitude());
		double nz = Math.sin(cartographic.getLatitude());
		// The surface point whose normal is n is S·n / |E·n| with E = diag(a, b, c), S = E².
		double k = Math.sqrt(m_a * m_a * nx * nx + m_b * m_b * ny * ny + m_c * m_c * nz * nz);
		double h = cartographic.getHeight();
		return new Cartesian(m_a * m_a * nx / k + h * nx, m_b * m_b * ny / k + h * ny, m_c * m_c * nz / k + h * nz);
	}

	/**
	 * The geodetic longitude, latitude and height of a point: the latitude and longitude are those of the surface
	 * normal at the closest surface point, the height the signed distance to it. Non-finite input gives NaNs.
	 */
	public final Cartographic cartesianToCartographic(Cartesian position) {
		double[] y = { position.getX(), position.getY(), position.getZ() };
		if (!isFinite(y)) {
			return new Cartographic(Double.NaN, Double.NaN, Double.NaN);
		}
		double[] foot = closestSurfacePoint(y);
		double nx = foot[0] / (m_a * m_a);
		double ny = foot[1] / (m_b * m_b);
		double nz = foot[2] / (m_c * m_c);
		double norm = Math.sqrt(nx * nx + ny * ny + nz * nz);
		nx /= norm;
		ny /= norm;
		nz /= norm;
		double height = (y[0] - foot[0]) * nx + (y[1] - foot[1]) * ny + (y[2] - foot[2]) * nz;
		return new Cartographic(Math.atan2(ny, nx), Math.atan2(nz, Math.hypot(nx, ny)), height);
	}

	/** The outward normal normalize(x/a², y/b², z/c²) at a point on the surface. */
	public final UnitCartesian surfaceNormalMotion(Cartesian position) {
		return new UnitCartesian(position.getX() / (m_a * m_a), position.getY() / (m_b * m_b),
				position.getZ() / (m_c * m_c));
	}

	/**
	 * The change of axes from this ellipsoid's (fixed) axes to the north-east-down axes at the point, whose geodetic
	 * latitude and longitude define the directions.
	 */
	public final UnitQuaternion northEastDownTransformation(Cartesian position) {
		Cartographic c = cartesianToCartographic(position);
		double sinLat = Math.sin(c.getLatitude()), cosLat = Math.cos(c.getLatitude());
		double sinLon = Math.sin(c.getLongitude()), cosLon = Math.cos(c.getLongitude());
		// Rows: north, east, down (in fixed components), so M·v_fixed = v_ned.
		return UnitQuaternion.fromMatrix(new Matrix3By3(
				-sinLat * cosLon, -sinLat * sinLon, cosLat,
				-sinLon, cosLon, 0.0,
				-cosLat * cosLon, -cosLat * sinLon, -sinLat));
	}

	/** The geodesic distance (m) on the surface between the two points; heights are ignored. */
	public final double surfaceDistance(Cartographic start, Cartographic end) {
		return new EllipsoidGeodesic(this, start, end).getSurfaceDistance();
	}

	/** See {@link #getDegreeOfObstruction(Cartesian, Cartesian, double[])}. */
	public final double getDegreeOfObstruction(Cartesian from, Cartesian to) {
		return getDegreeOfObstruction(from, to, new double[1]);
	}

	/**
	 * A dimensionless, continuous measure of how far the segment from-to stays clear of the ellipsoid. With space
	 * scaled by (1/a, 1/b, 1/c), so that the ellipsoid is the unit sphere, the value is |p|² − 1 at the point p of the
	 * segment closest to the centre, plus, when p is an end, the squared distance from that end to the closest point
	 * of the whole line: &gt;= 0 when the segment stays outside, 0 at grazing, &lt; 0 when it passes through. An end
	 * on the surface that sees the other end at scaled elevation e above its horizon gives sin²e (−sin²e below it).
	 * Symmetric in the two ends.
	 *
	 * @param distance receives the distance (m) from {@code from} along the segment to that closest point.
	 */
	public final double getDegreeOfObstruction(Cartesian from, Cartesian to, double[] distance) {
		if (from.getIsUndefined() || to.getIsUndefined()) {
			distance[0] = Double.NaN;
			return Double.NaN;
		}
		double x0 = from.getX() / m_a, y0 = from.getY() / m_b, z0 = from.getZ() / m_c;
		double dx = to.getX() / m_a - x0, dy = to.getY() / m_b - y0, dz = to.getZ() / m_c - z0;
		double dd = dx * dx + dy * dy + dz * dz;
		double t = dd > 0.0 ? -(x0 * dx + y0 * dy + z0 * dz) / dd : 0.0;
		boolean atEnd = !(t > 0.0 && t < 1.0);
		// Past an end, the squared distance along the line to that end is added, so that a surface end that sees
		// the other end above its horizon gives a value that grows with the elevation rather than a flat 0.
		double beyond = t < 0.0 ? t : (t > 1.0 ? t - 1.0 : 0.0);
		t = Math.max(0.0, Math.min(1.0, t));
		double px = x0 + t * dx, py = y0 + t * dy, pz = z0 + t * dz;
		double value = px * px + py * py + pz * pz - 1.0 + beyond * beyond * dd;
		if (atEnd && value < 0.0 && value > -1e-12) {
			value = 0.0;
		}
		distance[0] = t * to.subtract(from).getMagnitude();
		return value;
	}

	/**
	 * The signed distance (m) from the point (relative to the centre, in this ellipsoid's axes) to the surface:
	 * positive outside, the negative distance to the surface inside.
	 */
	public final double pointSeparationDistance(Cartesian point) {
		return separation(point, new double[9], new double[0][], new double[3]);
	}

	/** See {@link #ellipsoidSeparationDistance(Ellipsoid, Cartesian, Matrix3By3, Cartesian[], Cartesian[])}. */
	public final double ellipsoidSeparationDistance(Ellipsoid other, Cartesian displacement, Matrix3By3 rotation) {
		return ellipsoidSeparationDistance(other, displacement, rotation, new Cartesian[1], new Cartesian[1]);
	}

	/**
	 * The minimum distance (m) between the surfaces of this ellipsoid (centre at the origin, in its own axes) and
	 * {@code other}, or minus the penetration depth (the shortest translation that separates them) when they
	 * overlap; so the value is &lt;= 0 on overlap. Zero semi-axes are allowed.
	 *
	 * @param displacement the centre of {@code other} in this ellipsoid's axes.
	 * @param rotation M with M·v_this = v_other: it takes the components of a vector in this ellipsoid's axes to its
	 *            components in the other's axes (the matrix of the UnitQuaternion for the change of axes from this
	 *            ellipsoid's axes to the other's).
	 * @param pointOnThis receives the closest point of this ellipsoid, relative to its centre, in its axes.
	 * @param pointOnOther receives the closest point of {@code other}, relative to its centre, in its axes.
	 */
	public final double ellipsoidSeparationDistance(Ellipsoid other, Cartesian displacement, Matrix3By3 rotation,
			Cartesian[] pointOnThis, Cartesian[] pointOnOther) {
		// S_B = Mᵀ·diag(a², b², c²)·M: the shape of the other ellipsoid in this one's axes.
		double[] e2 = { other.m_a * other.m_a, other.m_b * other.m_b, other.m_c * other.m_c };
		double[] sb = new double[9];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				double sum = 0.0;
				for (int k = 0; k < 3; k++) {
					sum += rotation.get(k, i) * e2[k] * rotation.get(k, j);
				}
				sb[3 * i + j] = sum;
			}
		}
		// The other ellipsoid's axes in this one's components are the rows of M.
		double[][] starts = new double[3][3];
		for (int k = 0; k < 3; k++) {
			for (int i = 0; i < 3; i++) {
				starts[k][i] = rotation.get(k, i);
			}
		}
		double[] u = new double[3];
		double result = separation(displacement, sb, starts, u);
		double[] sa = { m_a * m_a * u[0], m_b * m_b * u[1], m_c * m_c * u[2] };
		double na = Math.sqrt(sa[0] * u[0] + sa[1] * u[1] + sa[2] * u[2]);
		pointOnThis[0] = na > 0.0 ? new Cartesian(sa[0] / na, sa[1] / na, sa[2] / na) : Cartesian.getZero();
		Cartesian w = Matrix3By3.multiply(rotation, new Cartesian(u[0], u[1], u[2]));
		double bx = e2[0] * w.getX(), by = e2[1] * w.getY(), bz = e2[2] * w.getZ();
		double nb = Math.sqrt(bx * w.getX() + by * w.getY() + bz * w.getZ());
		pointOnOther[0] = nb > 0.0 ? new Cartesian(-bx / nb, -by / nb, -bz / nb) : Cartesian.getZero();
		return result;
	}

	/**
	 * Signed distance between this ellipsoid and the set d + {x : xᵀ·S_B⁻¹·x &lt;= 1} (S_B symmetric, in this
	 * ellipsoid's axes): the maximum over unit u of g(u) = u·d − h_A(u) − h_B(−u), with support functions
	 * h_A(u) = sqrt(uᵀ·S_A·u), h_B(−u) = sqrt(uᵀ·S_B·u). Positive: the distance; negative: minus the penetration
	 * depth. Maximised by Newton's method on the sphere from several starts (d, ± this ellipsoid's axes, ± the given
	 * unit vectors). Writes the optimal u into {@code best}.
	 */
	private double separation(Cartesian displacement, double[] sb, double[][] starts, double[] best) {
		double[] d = { displacement.getX(), displacement.getY(), displacement.getZ() };
		double[] sa = { m_a * m_a, 0, 0, 0, m_b * m_b, 0, 0, 0, m_c * m_c };
		if (!isFinite(d) || !isFinite(sb)) {
			best[0] = best[1] = best[2] = Double.NaN;
			return Double.NaN;
		}
		double scale = Math.sqrt(dot(d, d)) + getSemimajorAxisLength() + Math.sqrt(Math.abs(sb[0] + sb[4] + sb[8]));
		if (scale == 0.0) {
			best[0] = 1.0;
			best[1] = best[2] = 0.0;
			return 0.0;
		}
		double bestValue = Double.NEGATIVE_INFINITY;
		double dn = Math.sqrt(dot(d, d));
		if (dn > 0.0) {
			double[] u = { d[0] / dn, d[1] / dn, d[2] / dn };
			bestValue = maximize(u, d, sa, sb, scale);
			System.arraycopy(u, 0, best, 0, 3);
			if (bestValue > 0.0) {
				// A positive local maximum is the global one (g is concave and positively homogeneous).
				return bestValue;
			}
		}
		for (int k = 0; k < 6 + 2 * starts.length; k++) {
			double[] u = new double[3];
			if (k < 6) {
				u[k / 2] = (k % 2 == 0) ? 1.0 : -1.0;
			} else {
				double sign = (k % 2 == 0) ? 1.0 : -1.0;
				for (int i = 0; i < 3; i++) {
					u[i] = sign * starts[(k - 6) / 2][i];
				}
			}
			double value = maximize(u, d, sa, sb, scale);
			if (value > bestValue) {
				bestValue = value;
				System.arraycopy(u, 0, best, 0, 3);
			}
		}
		return bestValue;
	}

	private static double g(double[] u, double[] d, double[] sa, double[] sb) {
		return dot(u, d) - Math.sqrt(Math.max(0.0, quad(sa, u))) - Math.sqrt(Math.max(0.0, quad(sb, u)));
	}

	/** Newton's method (with a Levenberg shift and backtracking) on the unit sphere; u is updated in place. */
	private static double maximize(double[] u, double[] d, double[] sa, double[] sb, double scale) {
		double value = g(u, d, sa, sb);
		double[] grad = new double[3];
		double[] hess = new double[9];
		double[] e1 = new double[3];
		double[] e2 = new double[3];
		double[] trial = new double[3];
		for (int iteration = 0; iteration < 100; iteration++) {
			for (int i = 0; i < 3; i++) {
				grad[i] = d[i];
			}
			java.util.Arrays.fill(hess, 0.0);
			addNormTerm(sa, u, grad, hess);
			addNormTerm(sb, u, grad, hess);
			tangentBasis(u, e1, e2);
			double g1 = dot(e1, grad), g2 = dot(e2, grad);
			double gn = Math.hypot(g1, g2);
			if (!(gn > 1e-14 * scale)) {
				break;
			}
			double lambda = dot(u, grad);
			double h11 = bilinear(hess, e1, e1) - lambda;
			double h12 = bilinear(hess, e1, e2);
			double h22 = bilinear(hess, e2, e2) - lambda;
			double maxEig = 0.5 * (h11 + h22) + Math.sqrt(0.25 * (h11 - h22) * (h11 - h22) + h12 * h12);
			if (!(maxEig < -1e-12 * scale)) {
				double shift = maxEig + gn + 1e-12 * scale;
				h11 -= shift;
				h22 -= shift;
			}
			double det = h11 * h22 - h12 * h12;
			double x1 = (-g1 * h22 + g2 * h12) / det;
			double x2 = (-g2 * h11 + g1 * h12) / det;
			double step = Math.hypot(x1, x2);
			if (!(step > 0.0)) {
				break;
			}
			if (step > 0.5) {
				x1 *= 0.5 / step;
				x2 *= 0.5 / step;
				step = 0.5;
			}
			boolean accepted = false;
			double trialValue = value;
			for (int k = 0; k < 40 && !accepted; k++) {
				for (int i = 0; i < 3; i++) {
					trial[i] = u[i] + x1 * e1[i] + x2 * e2[i];
				}
				double n = Math.sqrt(dot(trial, trial));
				for (int i = 0; i < 3; i++) {
					trial[i] /= n;
				}
				trialValue = g(trial, d, sa, sb);
				if (trialValue >= value) {
					accepted = true;
				} else {
					x1 *= 0.5;
					x2 *= 0.5;
					step *= 0.5;
				}
			}
			if (!accepted) {
				break;
			}
			System.arraycopy(trial, 0, u, 0, 3);
			value = trialValue;
			if (step < 1e-15) {
				break;
			}
		}
		return value;
	}

	/** Subtracts the gradient and Hessian of sqrt(uᵀ·S·u) from grad and hess. */
	private static void addNormTerm(double[] s, double[] u, double[] grad, double[] hess) {
		double[] su = new double[3];
		for (int i = 0; i < 3; i++) {
			su[i] = s[3 * i] * u[0] + s[3 * i + 1] * u[1] + s[3 * i + 2] * u[2];
		}
		double n = Math.sqrt(Math.max(0.0, dot(su, u)));
		if (!(n > 1e-300)) {
			return;
		}
		for (int i = 0; i < 3; i++) {
			grad[i] -= su[i] / n;
			for (int j = 0; j < 3; j++) {
				hess[3 * i + j] -= s[3 * i + j] / n - su[i] * su[j] / (n * n * n);
			}
		}
	}

	private static void tangentBasis(double[] u, double[] e1, double[] e2) {
		// e1: the unit vector orthogonal to u in the plane of u and the axis least aligned with u.
		int axis = Math.abs(u[0]) <= Math.abs(u[1]) ? (Math.abs(u[0]) <= Math.abs(u[2]) ? 0 : 2)
				: (Math.abs(u[1]) <= Math.abs(u[2]) ? 1 : 2);
		double[] a = new double[3];
		a[axis] = 1.0;
		double p = dot(a, u);
		for (int i = 0; i < 3; i++) {
			e1[i] = a[i] - p * u[i];
		}
		double n = Math.sqrt(dot(e1, e1));
		for (int i = 0; i < 3; i++) {
			e1[i] /= n;
		}
		e2[0] = u[1] * e1[2] - u[2] * e1[1];
		e2[1] = u[2] * e1[0] - u[0] * e1[2];
		e2[2] = u[0] * e1[1] - u[1] * e1[0];
	}

	private static double dot(double[] x, double[] y) {
		return x[0] * y[0] + x[1] * y[1] + x[2] * y[2];
	}

	private static double quad(double[] s, double[] u) {
		return bilinear(s, u, u);
	}

	private static double bilinear(double[] s, double[] x, double[] y) {
		double sum = 0.0;
		for (int i = 0; i < 3; i++) {
			sum += x[i] * (s[3 * i] * y[0] + s[3 * i + 1] * y[1] + s[3 * i + 2] * y[2]);
		}
		return sum;
	}

	private static boolean isFinite(double[] values) {
		for (double v : values) {
			if (!Double.isFinite(v)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The point of the surface closest to y (Eberly's method: the root of F(s) = Σ (e_i·y_i / (s + e_i² − e_n²))² − 1
	 * in the first octant, with the axes sorted by decreasing length; degenerate cases handled separately).
	 */
	private double[] closestSurfacePoint(double[] y) {
		double[] radii = { m_a, m_b, m_c };
		Integer[] order = { 0, 1, 2 };
		java.util.Arrays.sort(order, (i, j) -> Double.compare(radii[j], radii[i]));
		double[] e = new double[3];
		double[] z = new double[3];
		for (int k = 0; k < 3; k++) {
			e[k] = radii[order[k]];
			z[k] = Math.abs(y[order[k]]);
		}
		double[] x = new double[3];
		if (z[2] > 0.0) {
			if (z[1] > 0.0) {
				if (z[0] > 0.0) {
					solve(e, z, x, new int[] { 0, 1, 2 });
				} else {
					x[0] = 0.0;
					closest2(e, z, x, 1, 2);
				}
			} else {
				x[1] = 0.0;
				if (z[0] > 0.0) {
					closest2(e, z, x, 0, 2);
				} else {
					x[0] = 0.0;
					x[2] = e[2];
				}
			}
		} else {
			double d0 = e[0] * e[0] - e[2] * e[2], d1 = e[1] * e[1] - e[2] * e[2];
			double n0 = e[0] * z[0], n1 = e[1] * z[1];
			boolean done = false;
			if (n0 < d0 && n1 < d1) {
				double q0 = n0 / d0, q1 = n1 / d1;
				double disc = 1.0 - q0 * q0 - q1 * q1;
				if (disc > 0.0) {
					x[0] = e[0] * q0;
					x[1] = e[1] * q1;
					x[2] = e[2] * Math.sqrt(disc);
					done = true;
				}
			}
			if (!done) {
				x[2] = 0.0;
				closest2(e, z, x, 0, 1);
			}
		}
		double[] result = new double[3];
		for (int k = 0; k < 3; k++) {
			result[order[k]] = Math.copySign(x[k], y[order[k]]);
		}
		return result;
	}

	/** The two-dimensional problem in the axes i (longer) and j. */
	private static void closest2(double[] e, double[] z, double[] x, int i, int j) {
		if (z[j] > 0.0) {
			if (z[i] > 0.0) {
				solve(e, z, x, new int[] { i, j });
			} else {
				x[i] = 0.0;
				x[j] = e[j];
			}
		} else {
			double d = e[i] * e[i] - e[j] * e[j];
			double n = e[i] * z[i];
			if (n < d) {
				double q = n / d;
				x[i] = e[i] * q;
				x[j] = e[j] * Math.sqrt(1.0 - q * q);
			} else {
				x[i] = e[i];
				x[j] = 0.0;
			}
		}
	}

	/** Safeguarded Newton iteration for the root s &gt; 0; the last index has the shortest axis and z &gt; 0. */
	private static void solve(double[] e, double[] z, double[] x, int[] axes) {
		int last = axes[axes.length - 1];
		double en2 = e[last] * e[last];
		double lo = e[last] * z[last];
		double hi = 0.0;
		for (int k : axes) {
			hi += e[k] * z[k] * e[k] * z[k];
		}
		hi = Math.sqrt(hi);
		double s = Math.sqrt(lo * hi);
		for (int iteration = 0; iteration < 200 && hi > lo; iteration++) {
			double f = -1.0, df = 0.0;
			for (int k : axes) {
				double r = e[k] * z[k] / (s + e[k] * e[k] - en2);
				f += r * r;
				df -= 2.0 * r * r / (s + e[k] * e[k] - en2);
			}
			if (f == 0.0) {
				break;
			}
			if (f > 0.0) {
				lo = s;
			} else {
				hi = s;
			}
			double next = s - f / df;
			if (!(next > lo && next < hi) || (iteration % 3 == 2 && hi > 2.0 * lo)) {
				next = Math.sqrt(lo * hi);
			}
			if (Math.abs(next - s) <= 4e-16 * s) {
				s = next;
				break;
			}
			s = next;
		}
		for (int k : axes) {
			x[k] = e[k] * e[k] * z[k] / (s + e[k] * e[k] - en2);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Ellipsoid)) {
			return false;
		}
		Ellipsoid other = (Ellipsoid) obj;
		return Double.compare(m_a, other.m_a) == 0 && Double.compare(m_b, other.m_b) == 0
				&& Double.compare(m_c, other.m_c) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * (31 * Double.hashCode(m_a) + Double.hashCode(m_b)) + Double.hashCode(m_c);
	}

	@Override
	public String toString() {
		return "Ellipsoid(" + m_a + ", " + m_b + ", " + m_c + ")";
	}
}
