// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.coordinates;

import java.util.Arrays;

/**
 * A 3 by 3 matrix. Immutable. Indices of {@link #get(int, int)} are zero-based.
 */
public final class Matrix3By3 {
	/** Row-major elements. */
	private final double[] m_elements;

	public Matrix3By3(double m11, double m12, double m13,
			double m21, double m22, double m23,
			double m31, double m32, double m33) {
		m_elements = new double[] { m11, m12, m13, m21, m22, m23, m31, m32, m33 };
	}

	/** The matrix M with M·v_from = v_to for the change of axes q (see {@link UnitQuaternion}). */
	public Matrix3By3(UnitQuaternion q) {
		double w = q.getW(), x = q.getX(), y = q.getY(), z = q.getZ();
		m_elements = new double[] {
				1.0 - 2.0 * (y * y + z * z), 2.0 * (x * y - w * z), 2.0 * (x * z + w * y),
				2.0 * (x * y + w * z), 1.0 - 2.0 * (x * x + z * z), 2.0 * (y * z - w * x),
				2.0 * (x * z - w * y), 2.0 * (y * z + w * x), 1.0 - 2.0 * (x * x + y * y) };
	}

	/** The element at the zero-based row and column. */
	public double get(int row, int column) {
		if (row < 0 || row > 2 || column < 0 || column > 2) {
			throw new IndexOutOfBoundsException("row " + row + ", column " + column);
		}
		return m_elements[3 * row + column];
	}

	public Matrix3By3 transpose() {
		double[] e = m_elements;
		return new Matrix3By3(e[0], e[3], e[6], e[1], e[4], e[7], e[2], e[5], e[8]);
	}

	/** The product this·other. */
	public Matrix3By3 multiply(Matrix3By3 other) {
		double[] r = new double[9];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				double sum = 0.0;
				for (int k = 0; k < 3; k++) {
					sum += m_elements[3 * i + k] * other.m_elements[3 * k + j];
				}
				r[3 * i + j] = sum;
			}
		}
		return new Matrix3By3(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8]);
	}

	/** The product matrix·vector. */
	public static Cartesian multiply(Matrix3By3 matrix, Cartesian vector) {
		return multiply(matrix, vector.getX(), vector.getY(), vector.getZ());
	}

	/** The product matrix·vector. */
	public static Cartesian multiply(Matrix3By3 matrix, UnitCartesian vector) {
		return multiply(matrix, vector.getX(), vector.getY(), vector.getZ());
	}

	private static Cartesian multiply(Matrix3By3 matrix, double x, double y, double z) {
		double[] e = matrix.m_elements;
		return new Cartesian(
				e[0] * x + e[1] * y + e[2] * z,
				e[3] * x + e[4] * y + e[5] * z,
				e[6] * x + e[7] * y + e[8] * z);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Matrix3By3 && Arrays.equals(m_elements, ((Matrix3By3) obj).m_elements);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(m_elements);
	}

	@Override
	public String toString() {
		double[] e = m_elements;
		return "[" + e[0] + ", " + e[1] + ", " + e[2] + "; " + e[3] + ", " + e[4] + ", " + e[5] + "; "
				+ e[6] + ", " + e[7] + ", " + e[8] + "]";
	}
}
