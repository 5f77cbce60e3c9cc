// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.coordinates;

/**
 * A position as longitude (rad), latitude (rad) and height (m). Immutable.
 */
public final class Cartographic {
	private final double m_longitude;
	private final double m_latitude;
	private final double m_height;

	/** Longitude, latitude and height all zero. */
	public Cartographic() {
		this(0.0, 0.0, 0.0);
	}

	public Cartographic(double longitude, double latitude, double height) {
		m_longitude = longitude;
		m_latitude = latitude;
		m_height = height;
	}

	public double getLongitude() {
		return m_longitude;
	}

	public double getLatitude() {
		return m_latitude;
	}

	public double getHeight() {
		return m_height;
	}

	/** Exact component-wise equality (NaN equals nothing). */
	public boolean equalsType(Cartographic other) {
		return other != null && m_longitude == other.m_longitude && m_latitude == other.m_latitude
				&& m_height == other.m_height;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Cartographic)) {
			return false;
		}
		Cartographic other = (Cartographic) obj;
		return Double.compare(m_longitude, other.m_longitude) == 0 && Double.compare(m_latitude, other.m_latitude) == 0
				&& Double.compare(m_height, other.m_height) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * (31 * Double.hashCode(m_longitude) + Double.hashCode(m_latitude)) + Double.hashCode(m_height);
	}

	@Override
	public String toString() {
		return m_longitude + ", " + m_latitude + ", " + m_height;
	}
}
