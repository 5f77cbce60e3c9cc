// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry.shapes;

import agi.foundation.Trig;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;

/**
 * The shortest path on the surface of an ellipsoid between two points (Vincenty's formulae on the spheroid with the
 * ellipsoid's polar semi-axis c and equatorial radius (a + b) / 2). Heights are ignored: computed points have height
 * 0. Headings (azimuths) are in radians clockwise from north. Immutable.
 */
public class EllipsoidGeodesic {
	private static final double CONVERGENCE = 1e-13;

	private final double m_a;
	private final double m_b;
	private final double m_f;
	private final Cartographic m_start;
	private final Cartographic m_end;
	private final double m_distance;
	private final double m_initialHeading;

	/** The inverse problem: the geodesic from {@code start} to {@code end}. Coincident points give distance 0. */
	public EllipsoidGeodesic(Ellipsoid ellipsoid, Cartographic start, Cartographic end) {
		Cartesian radii = ellipsoid.getRadii();
		m_a = 0.5 * (radii.getX() + radii.getY());
		m_b = radii.getZ();
		m_f = (m_a - m_b) / m_a;
		m_start = surface(start);
		m_end = surface(end);
		double[] result = inverse(m_start, m_end);
		m_distance = result[0];
		m_initialHeading = result[1];
	}

	/** The direct problem: the geodesic leaving {@code start} at {@code heading} for {@code distance} metres. */
	public EllipsoidGeodesic(Ellipsoid ellipsoid, Cartographic start, double heading, double distance) {
		Cartesian radii = ellipsoid.getRadii();
		m_a = 0.5 * (radii.getX() + radii.getY());
		m_b = radii.getZ();
		m_f = (m_a - m_b) / m_a;
		m_start = surface(start);
		m_initialHeading = heading;
		m_distance = distance;
		m_end = direct(distance);
	}

	private static Cartographic surface(Cartographic c) {
		return new Cartographic(Trig.negativePiToPi(c.getLongitude()), c.getLatitude(), 0.0);
	}

	/** The length (m) of the geodesic. */
	public final double getSurfaceDistance() {
		return m_distance;
	}

	/** The heading at the start point. */
	public final double getInitialHeading() {
		return m_initialHeading;
	}

	/** The end point (height 0). */
	public final Cartographic getFinalPoint() {
		return m_end;
	}

	/** The heading at a point on the geodesic (the initial heading at the start point). */
	public final double heading(Cartographic pointOnGeodesic) {
		Cartographic point = surface(pointOnGeodesic);
		double[] result = inverse(m_start, point);
		if (result[0] == 0.0) {
			return m_initialHeading;
		}
		return result[2];
	}

	/** The point at the given fraction of the length from the start (height 0). */
	public final Cartographic interpolateUsingFraction(double fraction) {
		if (fraction == 0.0) {
			return m_start;
		}
		if (fraction == 1.0) {
			return m_end;
		}
		return direct(fraction * m_distance);
	}

	/**
	 * Vincenty's inverse formulae: { distance, initial heading, final heading }. Where the fixed-point iteration on
	 * the auxiliary longitude difference lambda does not converge (nearly antipodal points), lambda is found by
	 * bisection on [|L|, pi]; for points antipodal on the auxiliary sphere, the Clairaut constant is solved for
	 * instead.
	 */
	private double[] inverse(Cartographic p1, Cartographic p2) {
		double lonDiff = Trig.getSmallSpan(p1.getLongitude(), p2.getLongitude());
		double u1 = Math.atan2((1.0 - m_f) * Math.sin(p1.getLatitude()), Math.cos(p1.getLatitude()));
		double u2 = Math.atan2((1.0 - m_f) * Math.sin(p2.getLatitude()), Math.cos(p2.getLatitude()));
		if (Double.isNaN(lonDiff + u1 + u2)) {
			return new double[] { Double.NaN, Double.NaN, Double.NaN };
		}
		double[] u = { Math.sin(u1), Math.cos(u1), Math.sin(u2), Math.cos(u2) };
		double lambda = lonDiff;
		double[] st = null;
		boolean converged = false;
		for (int iteration = 0; iteration < 100; iteration++) {
			st = state(lambda, lonDiff, u);
			if (st[0] == 0.0 && st[1] > 0.0) {
				// Coincident points.
				return new double[] { 0.0, 0.0, 0.0 };
			}
			double next = st[6];
			if (!(Math.abs(next) <= Math.PI) || !(st[4] >= 0.0)) {
				break;
			}
			boolean done = Math.abs(next - lambda) < CONVERGENCE;
			lambda = next;
			if (done) {
				converged = true;
				st = state(lambda, lonDiff, u);
				break;
			}
		}
		double sign = lonDiff < 0.0 ? -1.0 : 1.0;
		if (!converged && state(sign * Math.PI, lonDiff, u)[0] > 1e-14) {
			// h(x) = sign·Λ(sign·x) − x is >= 0 at x = |L| and |L| − pi <= 0 at x = pi.
			double lo = Math.abs(lonDiff), hi = Math.PI;
			for (int iteration = 0; iteration < 200 && hi - lo > 1e-15; iteration++) {
				double mid = 0.5 * (lo + hi);
				double h = sign * state(sign * mid, lonDiff, u)[6] - mid;
				if (h >= 0.0) {
					lo = mid;
				} else {
					hi = mid;
				}
			}
			lambda = sign * 0.5 * (lo + hi);
			st = state(lambda, lonDiff, u);
			converged = !Double.isNaN(st[6]);
		}
		if (!converged) {
			// Antipodal on the auxiliary sphere: sigma = pi, and pi = |L| + (1 − C)·f·sinα·pi fixes sinα.
			double sinAlpha = 0.0;
			for (int iteration = 0; iteration < 20; iteration++) {
				double cos2Alpha = 1.0 - sinAlpha * sinAlpha;
				double c = m_f / 16.0 * cos2Alpha * (4.0 + m_f * (4.0 - 3.0 * cos2Alpha));
				sinAlpha = m_f == 0.0 ? 0.0 : (Math.PI - Math.abs(lonDiff)) / ((1.0 - c) * m_f * Math.PI);
				sinAlpha = Math.min(Math.abs(sinAlpha), u[1]);
			}
			double cos2Alpha = 1.0 - sinAlpha * sinAlpha;
			double distance = m_b * seriesA(uSquared(cos2Alpha)) * Math.PI;
			double sinAlpha1 = u[1] > 0.0 ? Math.min(1.0, sinAlpha / u[1]) : 0.0;
			double h1 = Math.asin(sinAlpha1);
			if (u1 + u2 < 0.0 || (u[1] == 0.0 && u1 > 0.0)) {
				h1 = Math.PI - h1;
			}
			h1 *= sign;
			return new double[] { distance, Trig.zeroToTwoPi(h1), Trig.zeroToTwoPi(Math.PI - h1) };
		}
		double distance = length(st[2], st[0], st[1], st[5], st[4]);
		double sinLambda = Math.sin(lambda), cosLambda = Math.cos(lambda);
		double h1 = Math.atan2(u[3] * sinLambda, u[1] * u[2] - u[0] * u[3] * cosLambda);
		double h2 = Math.atan2(u[1] * sinLambda, -u[0] * u[3] + u[1] * u[2] * cosLambda);
		return new double[] { distance, Trig.zeroToTwoPi(h1), Trig.zeroToTwoPi(h2) };
	}

	/**
	 * For a trial lambda: { sinσ, cosσ, σ, sinα, cos²α, cos2σm, next lambda }, with
	 * u = { sinU1, cosU1, sinU2, cosU2 }.
	 */
	private double[] state(double lambda, double lonDiff, double[] u) {
		double sinLambda = Math.sin(lambda), cosLambda = Math.cos(lambda);
		double t1 = u[3] * sinLambda;
		double t2 = u[1] * u[2] - u[0] * u[3] * cosLambda;
		double sinSigma = Math.sqrt(t1 * t1 + t2 * t2);
		double cosSigma = u[0] * u[2] + u[1] * u[3] * cosLambda;
		double sigma = Math.atan2(sinSigma, cosSigma);
		double sinAlpha = u[1] * u[3] * sinLambda / sinSigma;
		double cos2Alpha = 1.0 - sinAlpha * sinAlpha;
		double cos2SigmaM = cos2Alpha != 0.0 ? cosSigma - 2.0 * u[0] * u[2] / cos2Alpha : 0.0;
		double c = m_f / 16.0 * cos2Alpha * (4.0 + m_f * (4.0 - 3.0 * cos2Alpha));
		double next = lonDiff + (1.0 - c) * m_f * sinAlpha
				* (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1.0 + 2.0 * cos2SigmaM * cos2SigmaM)));
		return new double[] { sinSigma, cosSigma, sigma, sinAlpha, cos2Alpha, cos2SigmaM, next };
	}

	private double uSquared(double cos2Alpha) {
		return cos2Alpha * (m_a * m_a - m_b * m_b) / (m_b * m_b);
	}

	private static double seriesA(double u2) {
		return 1.0 + u2 / 16384.0 * (4096.0 + u2 * (-768.0 + u2 * (320.0 - 175.0 * u2)));
	}

	private static double seriesB(double u2) {
		return u2 / 1024.0 * (256.0 + u2 * (-128.0 + u2 * (74.0 - 47.0 * u2)));
	}

	private static double deltaSigma(double b, double sinSigma, double cosSigma, double cos2SigmaM) {
		return b * sinSigma * (cos2SigmaM + b / 4.0 * (cosSigma * (-1.0 + 2.0 * cos2SigmaM * cos2SigmaM)
				- b / 6.0 * cos2SigmaM * (-3.0 + 4.0 * sinSigma * sinSigma) * (-3.0 + 4.0 * cos2SigmaM * cos2SigmaM)));
	}

	private double length(double sigma, double sinSigma, double cosSigma, double cos2SigmaM, double cos2Alpha) {
		double u2 = uSquared(cos2Alpha);
		double b = seriesB(u2);
		return m_b * seriesA(u2) * (sigma - deltaSigma(b, sinSigma, cosSigma, cos2SigmaM));
	}

	/** Vincenty's direct formulae: the point at the given distance from the start along the initial heading. */
	private Cartographic direct(double distance) {
		double alpha1 = m_initialHeading;
		double sinAlpha1 = Math.sin(alpha1), cosAlpha1 = Math.cos(alpha1);
		double u1 = Math.atan2((1.0 - m_f) * Math.sin(m_start.getLatitude()), Math.cos(m_start.getLatitude()));
		double sinU1 = Math.sin(u1), cosU1 = Math.cos(u1);
		double sigma1 = Math.atan2(sinU1, cosU1 * cosAlpha1);
		double sinAlpha = cosU1 * sinAlpha1;
		double cos2Alpha = 1.0 - sinAlpha * sinAlpha;
		double u2 = uSquared(cos2Alpha);
		double a = seriesA(u2), b = seriesB(u2);
		double sigma0 = distance / (m_b * a);
		double sigma = sigma0;
		double sinSigma = Math.sin(sigma), cosSigma = Math.cos(sigma), cos2SigmaM = Math.cos(2.0 * sigma1 + sigma);
		for (int iteration = 0; iteration < 100; iteration++) {
			sinSigma = Math.sin(sigma);
			cosSigma = Math.cos(sigma);
			cos2SigmaM = Math.cos(2.0 * sigma1 + sigma);
			double next = sigma0 + deltaSigma(b, sinSigma, cosSigma, cos2SigmaM);
			boolean done = Math.abs(next - sigma) < CONVERGENCE;
			sigma = next;
			if (done || Double.isNaN(next)) {
				break;
			}
		}
		sinSigma = Math.sin(sigma);
		cosSigma = Math.cos(sigma);
		cos2SigmaM = Math.cos(2.0 * sigma1 + sigma);
		double tmp = sinU1 * sinSigma - cosU1 * cosSigma * cosAlpha1;
		double latitude = Math.atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosAlpha1,
				(1.0 - m_f) * Math.sqrt(sinAlpha * sinAlpha + tmp * tmp));
		double lambda = Math.atan2(sinSigma * sinAlpha1, cosU1 * cosSigma - sinU1 * sinSigma * cosAlpha1);
		double c = m_f / 16.0 * cos2Alpha * (4.0 + m_f * (4.0 - 3.0 * cos2Alpha));
		double l = lambda - (1.0 - c) * m_f * sinAlpha
				* (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1.0 + 2.0 * cos2SigmaM * cos2SigmaM)));
		return new Cartographic(Trig.negativePiToPi(m_start.getLongitude() + l), latitude, 0.0);
	}
}
