// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.coordinates;

/**
 * A longitude/latitude box (rad). The longitude range runs eastward from west to east, so west &gt; east means it
 * crosses the antimeridian; west = −pi, east = pi covers all longitudes. Immutable.
 */
public final class CartographicExtent {
	private static final double TWO_PI = 2.0 * Math.PI;

	private final double m_west;
	private final double m_south;
	private final double m_east;
	private final double m_north;

	public CartographicExtent(double west, double south, double east, double north) {
		m_west = west;
		m_south = south;
		m_east = east;
		m_north = north;
	}

	public double getWestLongitude() {
		return m_west;
	}

	public double getSouthLatitude() {
		return m_south;
	}

	public double getEastLongitude() {
		return m_east;
	}

	public double getNorthLatitude() {
		return m_north;
	}

	/** True if the point is inside the extent or on its edge; longitudes are compared modulo 2pi. */
	public boolean isInsideExtent(double longitude, double latitude) {
		if (latitude < m_south || latitude > m_north) {
			return false;
		}
		double width = m_east - m_west;
		if (width >= TWO_PI) {
			return true;
		}
		if (width < 0.0) {
			width += TWO_PI;
		}
		double offset = (longitude - m_west) % TWO_PI;
		if (offset < 0.0) {
			offset += TWO_PI;
		}
		return offset <= width;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CartographicExtent)) {
			return false;
		}
		CartographicExtent other = (CartographicExtent) obj;
		return Double.compare(m_west, other.m_west) == 0 && Double.compare(m_south, other.m_south) == 0
				&& Double.compare(m_east, other.m_east) == 0 && Double.compare(m_north, other.m_north) == 0;
	}

	@Override
	public int hashCode() {
		int result = Double.hashCode(m_west);
		result = 31 * result + Double.hashCode(m_south);
		result = 31 * result + Double.hashCode(m_east);
		return 31 * result + Double.hashCode(m_north);
	}

	@Override
	public String toString() {
		return "west " + m_west + ", south " + m_south + ", east " + m_east + ", north " + m_north;
	}
}
