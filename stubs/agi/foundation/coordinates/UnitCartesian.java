// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.coordinates;

/**
 * A vector of unit length. Immutable.
 */
public final class UnitCartesian {
	private static final UnitCartesian s_unitX = new UnitCartesian(1.0, 0.0, 0.0, true);
	private static final UnitCartesian s_unitY = new UnitCartesian(0.0, 1.0, 0.0, true);
	private static final UnitCartesian s_unitZ = new UnitCartesian(0.0, 0.0, 1.0, true);

	private final double m_x;
	private final double m_y;
	private final double m_z;

	/** The unit Z vector. */
	public UnitCartesian() {
		this(0.0, 0.0, 1.0, true);
	}

	/** Normalises (x, y, z); a zero vector gives NaNs. */
	public UnitCartesian(double x, double y, double z) {
		double magnitude = Math.sqrt(x * x + y * y + z * z);
		m_x = x / magnitude;
		m_y = y / magnitude;
		m_z = z / magnitude;
	}

	private UnitCartesian(double x, double y, double z, boolean normalized) {
		m_x = x;
		m_y = y;
		m_z = z;
	}

	public static UnitCartesian getUnitX() {
		return s_unitX;
	}

	public static UnitCartesian getUnitY() {
		return s_unitY;
	}

	public static UnitCartesian getUnitZ() {
		return s_unitZ;
	}

	public double getX() {
		return m_x;
	}

	public double getY() {
		return m_y;
	}

	public double getZ() {
		return m_z;
	}

	public double dot(Cartesian other) {
		return m_x * other.getX() + m_y * other.getY() + m_z * other.getZ();
	}

	public Cartesian cross(UnitCartesian other) {
		return new Cartesian(
				m_y * other.m_z - m_z * other.m_y,
				m_z * other.m_x - m_x * other.m_z,
				m_x * other.m_y - m_y * other.m_x);
	}

	public Cartesian multiply(double scalar) {
		return new Cartesian(m_x * scalar, m_y * scalar, m_z * scalar);
	}

	public static Cartesian multiply(double scalar, UnitCartesian unit) {
		return unit.multiply(scalar);
	}

	/** The opposite direction. */
	public UnitCartesian invert() {
		return new UnitCartesian(-m_x, -m_y, -m_z, true);
	}

	/** The angle to the other direction, in [0, pi]. */
	public double angleBetween(UnitCartesian other) {
		double cross = cross(other).getMagnitude();
		double dot = m_x * other.m_x + m_y * other.m_y + m_z * other.m_z;
		return Math.atan2(cross, dot);
	}

	/** The components of this direction in the "to" axes of the rotation (see {@link UnitQuaternion}). */
	public UnitCartesian rotate(UnitQuaternion rotation) {
		Cartesian rotated = Matrix3By3.multiply(new Matrix3By3(rotation), this);
		return new UnitCartesian(rotated.getX(), rotated.getY(), rotated.getZ());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnitCartesian)) {
			return false;
		}
		UnitCartesian other = (UnitCartesian) obj;
		return Double.compare(m_x, other.m_x) == 0 && Double.compare(m_y, other.m_y) == 0
				&& Double.compare(m_z, other.m_z) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * (31 * Double.hashCode(m_x) + Double.hashCode(m_y)) + Double.hashCode(m_z);
	}

	@Override
	public String toString() {
		return m_x + ", " + m_y + ", " + m_z;
	}
}
