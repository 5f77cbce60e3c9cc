// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.coordinates;

import java.util.Objects;

/**
 * The transformation of positions (and its motion) from a source frame to a target frame. Immutable.
 * <p>
 * Convention: {@code translation} is the origin of the target frame expressed in the source axes, and
 * {@code translationalVelocity} / {@code translationalAcceleration} are its first and second time derivatives in the
 * source axes. {@code rotation} is the change of axes source → target (see {@link UnitQuaternion}); R =
 * {@code new Matrix3By3(rotation)}, so {@link #transform(Cartesian) transform}(p) = R·(p − translation).
 * {@code rotationalVelocity} ω is the angular velocity of the target axes relative to the source axes, expressed in
 * the target axes (so dR/dt·v = −ω × (R·v)), and {@code rotationalAcceleration} is its time derivative.
 */
public final class KinematicTransformation {
	private final Cartesian m_translation;
	private final Cartesian m_translationalVelocity;
	private final Cartesian m_translationalAcceleration;
	private final UnitQuaternion m_rotation;
	private final Cartesian m_rotationalVelocity;
	private final Cartesian m_rotationalAcceleration;

	public KinematicTransformation(Cartesian translation, Cartesian translationalVelocity,
			Cartesian translationalAcceleration, UnitQuaternion rotation, Cartesian rotationalVelocity,
			Cartesian rotationalAcceleration) {
		m_translation = Objects.requireNonNull(translation, "translation");
		m_translationalVelocity = Objects.requireNonNull(translationalVelocity, "translationalVelocity");
		m_translationalAcceleration = Objects.requireNonNull(translationalAcceleration, "translationalAcceleration");
		m_rotation = Objects.requireNonNull(rotation, "rotation");
		m_rotationalVelocity = Objects.requireNonNull(rotationalVelocity, "rotationalVelocity");
		m_rotationalAcceleration = Objects.requireNonNull(rotationalAcceleration, "rotationalAcceleration");
	}

	public Cartesian getTranslation() {
		return m_translation;
	}

	public Cartesian getTranslationalVelocity() {
		return m_translationalVelocity;
	}

	public Cartesian getTranslationalAcceleration() {
		return m_translationalAcceleration;
	}

	public UnitQuaternion getRotation() {
		return m_rotation;
	}

	public Cartesian getRotationalVelocity() {
		return m_rotationalVelocity;
	}

	public Cartesian getRotationalAcceleration() {
		return m_rotationalAcceleration;
	}

	/** A position given in the source frame, expressed in the target frame: R·(p − translation). */
	public Cartesian transform(Cartesian position) {
		return Matrix3By3.multiply(new Matrix3By3(m_rotation), position.subtract(m_translation));
	}

	/**
	 * The transformation from the target frame back to the source frame, under the convention in the class comment:
	 * with t, v, a the translation and its derivatives, ω, α the rotational velocity and acceleration and u = R·t,
	 * the inverse has translation −u, velocity ω × u − R·v, acceleration α × u − ω × (ω × u) + 2 ω × (R·v) − R·a,
	 * rotation q*, rotational velocity −Rᵀ·ω and rotational acceleration −Rᵀ·α.
	 */
	public KinematicTransformation invert() {
		Matrix3By3 r = new Matrix3By3(m_rotation);
		Matrix3By3 rt = r.transpose();
		Cartesian w = m_rotationalVelocity;
		Cartesian u = Matrix3By3.multiply(r, m_translation);
		Cartesian rv = Matrix3By3.multiply(r, m_translationalVelocity);
		Cartesian ra = Matrix3By3.multiply(r, m_translationalAcceleration);
		Cartesian velocity = w.cross(u).subtract(rv);
		Cartesian acceleration = m_rotationalAcceleration.cross(u)
				.subtract(w.cross(w.cross(u)))
				.add(w.cross(rv).multiply(2.0))
				.subtract(ra);
		return new KinematicTransformation(u.negate(), velocity, acceleration, m_rotation.conjugate(),
				Matrix3By3.multiply(rt, w).negate(), Matrix3By3.multiply(rt, m_rotationalAcceleration).negate());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof KinematicTransformation)) {
			return false;
		}
		KinematicTransformation other = (KinematicTransformation) obj;
		return m_translation.equals(other.m_translation)
				&& m_translationalVelocity.equals(other.m_translationalVelocity)
				&& m_translationalAcceleration.equals(other.m_translationalAcceleration)
				&& m_rotation.equals(other.m_rotation)
				&& m_rotationalVelocity.equals(other.m_rotationalVelocity)
				&& m_rotationalAcceleration.equals(other.m_rotationalAcceleration);
	}

	@Override
	public int hashCode() {
		return Objects.hash(m_translation, m_translationalVelocity, m_translationalAcceleration, m_rotation,
				m_rotationalVelocity, m_rotationalAcceleration);
	}

	@Override
	public String toString() {
		return "translation (" + m_translation + "), velocity (" + m_translationalVelocity + "), acceleration ("
				+ m_translationalAcceleration + "), rotation (" + m_rotation + "), rotational velocity ("
				+ m_rotationalVelocity + "), rotational acceleration (" + m_rotationalAcceleration + ")";
	}
}
