// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.coordinates;

/**
 * A rotation, as a quaternion w + xi + yj + zk of unit norm. Immutable.
 * <p>
 * Convention (used by every rotation in these stand-ins): a UnitQuaternion q describes a change of axes from the
 * "from" axes to the "to" axes. {@code v.rotate(q)} (Cartesian or UnitCartesian) takes the components of a vector in
 * the from-axes and gives the components of the same vector in the to-axes; {@code new Matrix3By3(q)} is the matrix M
 * with M·v_from = v_to, and {@code KinematicTransformation} uses that same matrix. In quaternion algebra
 * v_to = q·v_from·q* (Hamilton product), so M is the usual rotation matrix of q.
 * {@link #multiply(UnitQuaternion) a.multiply(b)} is the Hamilton product a·b and means "b first, then a":
 * {@code v.rotate(a.multiply(b))} equals {@code v.rotate(b).rotate(a)}.
 * {@link #fromAxisAngle(UnitCartesian, double)} gives the to-axes as the from-axes turned by the angle about the axis,
 * so the components of a vector fixed in space turn by minus the angle: q = (cos(angle/2), -axis·sin(angle/2)).
 */
public final class UnitQuaternion {
	private static final UnitQuaternion s_identity = new UnitQuaternion();

	private final double m_w;
	private final double m_x;
	private final double m_y;
	private final double m_z;

	/** The identity rotation. */
	public UnitQuaternion() {
		m_w = 1.0;
		m_x = 0.0;
		m_y = 0.0;
		m_z = 0.0;
	}

	/** Normalises (w, x, y, z); a zero quaternion gives NaNs. */
	public UnitQuaternion(double w, double x, double y, double z) {
		double norm = Math.sqrt(w * w + x * x + y * y + z * z);
		m_w = w / norm;
		m_x = x / norm;
		m_y = y / norm;
		m_z = z / norm;
	}

	public static UnitQuaternion getIdentity() {
		return s_identity;
	}

	public double getW() {
		return m_w;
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

	/** The to-axes are the from-axes turned by {@code angle} (rad, right-handed) about {@code axis}. */
	public static UnitQuaternion fromAxisAngle(UnitCartesian axis, double angle) {
		double s = -Math.sin(angle / 2.0);
		return new UnitQuaternion(Math.cos(angle / 2.0), axis.getX() * s, axis.getY() * s, axis.getZ() * s);
	}

	/** The rotation whose from-to matrix ({@link Matrix3By3#Matrix3By3(UnitQuaternion)}) is m; w &gt;= 0. */
	public static UnitQuaternion fromMatrix(Matrix3By3 m) {
		double m11 = m.get(0, 0), m12 = m.get(0, 1), m13 = m.get(0, 2);
		double m21 = m.get(1, 0), m22 = m.get(1, 1), m23 = m.get(1, 2);
		double m31 = m.get(2, 0), m32 = m.get(2, 1), m33 = m.get(2, 2);
		double trace = m11 + m22 + m33;
		double w, x, y, z;
		if (trace > 0.0) {
			double s = 2.0 * Math.sqrt(1.0 + trace);
			w = 0.25 * s;
			x = (m32 - m23) / s;
			y = (m13 - m31) / s;
			z = (m21 - m12) / s;
		} else if (m11 > m22 && m11 > m33) {
			double s = 2.0 * Math.sqrt(1.0 + m11 - m22 - m33);
			w = (m32 - m23) / s;
			x = 0.25 * s;
			y = (m12 + m21) / s;
			z = (m13 + m31) / s;
		} else if (m22 > m33) {
			double s = 2.0 * Math.sqrt(1.0 + m22 - m11 - m33);
			w = (m13 - m31) / s;
			x = (m12 + m21) / s;
			y = 0.25 * s;
			z = (m23 + m32) / s;
		} else {
			double s = 2.0 * Math.sqrt(1.0 + m33 - m11 - m22);
			w = (m21 - m12) / s;
			x = (m13 + m31) / s;
			y = (m23 + m32) / s;
			z = 0.25 * s;
		}
		if (w < 0.0) {
			return new UnitQuaternion(-w, -x, -y, -z);
		}
		return new UnitQuaternion(w, x, y, z);
	}

	/** Hamilton product this·other: apply {@code other} first, then this. */
	public UnitQuaternion multiply(UnitQuaternion other) {
		double w = m_w * other.m_w - m_x * other.m_x - m_y * other.m_y - m_z * other.m_z;
		double x = m_w * other.m_x + m_x * other.m_w + m_y * other.m_z - m_z * other.m_y;
		double y = m_w * other.m_y - m_x * other.m_z + m_y * other.m_w + m_z * other.m_x;
		double z = m_w * other.m_z + m_x * other.m_y - m_y * other.m_x + m_z * other.m_w;
		return new UnitQuaternion(w, x, y, z);
	}

	/** The inverse change of axes (to → from). */
	public UnitQuaternion conjugate() {
		return new UnitQuaternion(m_w, -m_x, -m_y, -m_z);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnitQuaternion)) {
			return false;
		}
		UnitQuaternion other = (UnitQuaternion) obj;
		return Double.compare(m_w, other.m_w) == 0 && Double.compare(m_x, other.m_x) == 0
				&& Double.compare(m_y, other.m_y) == 0 && Double.compare(m_z, other.m_z) == 0;
	}

	@Override
	public int hashCode() {
		int result = Double.hashCode(m_w);
		result = 31 * result + Double.hashCode(m_x);
		result = 31 * result + Double.hashCode(m_y);
		return 31 * result + Double.hashCode(m_z);
	}

	@Override
	public String toString() {
		return m_w + ", " + m_x + ", " + m_y + ", " + m_z;
	}
}
