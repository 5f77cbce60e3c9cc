// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.coordinates;

import agi.foundation.Motion1;

/**
 * Azimuth, elevation (rad) and range (m) of a vector. Immutable.
 * <p>
 * Convention, for a vector (x, y, z) in north-east-down-like axes: azimuth = atan2(y, x) in [0, 2pi) (from +x toward
 * +y), elevation = atan2(−z, √(x² + y²)), range = |v|.
 */
public final class AzimuthElevationRange {
	private final double m_azimuth;
	private final double m_elevation;
	private final double m_range;

	public AzimuthElevationRange(double azimuth, double elevation, double range) {
		m_azimuth = azimuth;
		m_elevation = elevation;
		m_range = range;
	}

	public double getAzimuth() {
		return m_azimuth;
	}

	public double getElevation() {
		return m_elevation;
	}

	public double getRange() {
		return m_range;
	}

	/**
	 * Converts a Cartesian motion to azimuth, elevation and range and their derivatives. The result has
	 * min(order, motion.getOrder()) derivatives; orders above 2 are not supported. Element n of the result holds the
	 * n-th derivatives of (azimuth, elevation, range); derivatives are undefined where x = y = 0.
	 */
	public static Motion1<AzimuthElevationRange> convertMotion(Motion1<Cartesian> motion, int order) {
		if (order < 0 || order > 2) {
			throw new IllegalArgumentException("order must be 0, 1 or 2: " + order);
		}
		int n = Math.min(order, motion.getOrder());
		Cartesian p = motion.getValue();
		double x = p.getX();
		double y = p.getY();
		double z = p.getZ();
		double rho2 = x * x + y * y;
		double rho = Math.sqrt(rho2);
		double r2 = rho2 + z * z;
		double r = Math.sqrt(r2);

		double azimuth = Math.atan2(y, x);
		if (azimuth < 0.0) {
			azimuth += 2.0 * Math.PI;
		}
		if (azimuth >= 2.0 * Math.PI) {
			azimuth = 0.0;
		}
		AzimuthElevationRange[] result = new AzimuthElevationRange[n + 1];
		result[0] = new AzimuthElevationRange(azimuth, Math.atan2(-z, rho), r);
		if (n == 0) {
			return new Motion1<AzimuthElevationRange>(result);
		}

		Cartesian v = motion.get(1);
		double vx = v.getX();
		double vy = v.getY();
		double vz = v.getZ();
		double azimuthNumerator = x * vy - y * vx;
		double rho2Dot = 2.0 * (x * vx + y * vy);
		double rhoDot = (x * vx + y * vy) / rho;
		double elevationNumerator = z * rhoDot - rho * vz;
		double r2Dot = 2.0 * (x * vx + y * vy + z * vz);
		double rDot = 0.5 * r2Dot / r;
		result[1] = new AzimuthElevationRange(azimuthNumerator / rho2, elevationNumerator / r2, rDot);
		if (n == 1) {
			return new Motion1<AzimuthElevationRange>(result);
		}

		Cartesian a = motion.get(2);
		double ax = a.getX();
		double ay = a.getY();
		double az = a.getZ();
		double azimuthNumeratorDot = x * ay - y * ax;
		double azimuthDotDot = (azimuthNumeratorDot * rho2 - azimuthNumerator * rho2Dot) / (rho2 * rho2);
		double rhoDotDot = (vx * vx + vy * vy + x * ax + y * ay - rhoDot * rhoDot) / rho;
		double elevationNumeratorDot = z * rhoDotDot - rho * az;
		double elevationDotDot = (elevationNumeratorDot * r2 - elevationNumerator * r2Dot) / (r2 * r2);
		double rDotDot = (vx * vx + vy * vy + vz * vz + x * ax + y * ay + z * az - rDot * rDot) / r;
		result[2] = new AzimuthElevationRange(azimuthDotDot, elevationDotDot, rDotDot);
		return new Motion1<AzimuthElevationRange>(result);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AzimuthElevationRange)) {
			return false;
		}
		AzimuthElevationRange other = (AzimuthElevationRange) obj;
		return Double.compare(m_azimuth, other.m_azimuth) == 0 && Double.compare(m_elevation, other.m_elevation) == 0
				&& Double.compare(m_range, other.m_range) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * (31 * Double.hashCode(m_azimuth) + Double.hashCode(m_elevation)) + Double.hashCode(m_range);
	}

	@Override
	public String toString() {
		return "azimuth " + m_azimuth + ", elevation " + m_elevation + ", range " + m_range;
	}
}
