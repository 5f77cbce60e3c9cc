// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.coordinates;

/**
 * A two-dimensional vector (x, y). Immutable.
 */
public final class Rectangular {
	private final double m_x;
	private final double m_y;

	public Rectangular(double x, double y) {
		m_x = x;
		m_y = y;
	}

	public double getX() {
		return m_x;
	}

	public double getY() {
		return m_y;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Rectangular)) {
			return false;
		}
		Rectangular other = (Rectangular) obj;
		return Double.compare(m_x, other.m_x) == 0 && Double.compare(m_y, other.m_y) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(m_x) + Double.hashCode(m_y);
	}

	@Override
	public String toString() {
		return m_x + ", " + m_y;
	}
}
