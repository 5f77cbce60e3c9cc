// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.coordinates;

import java.util.Objects;

/**
 * A three-dimensional vector (x, y, z). Immutable.
 */
public final class Cartesian {
	private static final Cartesian s_zero = new Cartesian(0.0, 0.0, 0.0);
	private static final Cartesian s_undefined = new Cartesian(Double.NaN, Double.NaN, Double.NaN);

	private final double m_x;
	private final double m_y;
	private final double m_z;

	/** The zero vector. */
	public Cartesian() {
		this(0.0, 0.0, 0.0);
	}

	public Cartesian(double x, double y, double z) {
		m_x = x;
		m_y = y;
		m_z = z;
	}

	public static Cartesian getZero() {
		return s_zero;
	}

	/** A vector of NaNs. */
	public static Cartesian getUndefined() {
		return s_undefined;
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

	public double getMagnitude() {
		return Math.sqrt(getMagnitudeSquared());
	}

	public double getMagnitudeSquared() {
		return m_x * m_x + m_y * m_y + m_z * m_z;
	}

	public boolean getHasZeroMagnitude() {
		return m_x == 0.0 && m_y == 0.0 && m_z == 0.0;
	}

	/** True if any component is NaN. */
	public boolean getIsUndefined() {
		return Double.isNaN(m_x) || Double.isNaN(m_y) || Double.isNaN(m_z);
	}

	/** The unit vector in this direction; a zero vector gives a UnitCartesian of NaNs. */
	public UnitCartesian normalize() {
		return new UnitCartesian(m_x, m_y, m_z);
	}

	/** The unit vector in this direction; writes the magnitude into {@code magnitude[0]}. */
	public UnitCartesian normalize(double[] magnitude) {
		magnitude[0] = getMagnitude();
		return new UnitCartesian(m_x, m_y, m_z);
	}

	public double dot(Cartesian other) {
		return m_x * other.m_x + m_y * other.m_y + m_z * other.m_z;
	}

	public Cartesian cross(Cartesian other) {
		return new Cartesian(
				m_y * other.m_z - m_z * other.m_y,
				m_z * other.m_x - m_x * other.m_z,
				m_x * other.m_y - m_y * other.m_x);
	}

	public Cartesian add(Cartesian other) {
		return new Cartesian(m_x + other.m_x, m_y + other.m_y, m_z + other.m_z);
	}

	public Cartesian subtract(Cartesian other) {
		return new Cartesian(m_x - other.m_x, m_y - other.m_y, m_z - other.m_z);
	}

	public Cartesian multiply(double scalar) {
		return new Cartesian(m_x * scalar, m_y * scalar, m_z * scalar);
	}

	public Cartesian negate() {
		return new Cartesian(-m_x, -m_y, -m_z);
	}

	/** The components of this vector in the "to" axes of the rotation (see {@link UnitQuaternion}). */
	public Cartesian rotate(UnitQuaternion rotation) {
		return Matrix3By3.multiply(new Matrix3By3(rotation), this);
	}

	public static Cartesian add(Cartesian left, Cartesian right) {
		return left.add(right);
	}

	public static Cartesian subtract(Cartesian left, Cartesian right) {
		return left.subtract(right);
	}

	public static Cartesian multiply(Cartesian vector, double scalar) {
		return vector.multiply(scalar);
	}

	public static Cartesian divide(Cartesian vector, double scalar) {
		return new Cartesian(vector.m_x / scalar, vector.m_y / scalar, vector.m_z / scalar);
	}

	public static Cartesian toCartesian(UnitCartesian unit) {
		return new Cartesian(unit.getX(), unit.getY(), unit.getZ());
	}

	/** Null-safe value equality. */
	public static boolean equals(Cartesian left, Cartesian right) {
		return Objects.equals(left, right);
	}

	public static boolean notEquals(Cartesian left, Cartesian right) {
		return !Objects.equals(left, right);
	}

	/** Exact component-wise equality (NaN equals nothing). */
	public boolean equalsType(Cartesian other) {
		return other != null && m_x == other.m_x && m_y == other.m_y && m_z == other.m_z;
	}

	/** True if every component differs by at most epsilon. */
	public boolean equalsEpsilon(Cartesian other, double epsilon) {
		return other != null
				&& Math.abs(m_x - other.m_x) <= epsilon
				&& Math.abs(m_y - other.m_y) <= epsilon
				&& Math.abs(m_z - other.m_z) <= epsilon;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Cartesian)) {
			return false;
		}
		Cartesian other = (Cartesian) obj;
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
