// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.coordinates;

/**
 * A direction as clock angle (from +X toward +Y, rad) and cone angle (from +Z, rad). Immutable.
 */
public final class UnitSpherical {
	private final double m_clock;
	private final double m_cone;

	public UnitSpherical(double clock, double cone) {
		m_clock = clock;
		m_cone = cone;
	}

	public double getClock() {
		return m_clock;
	}

	public double getCone() {
		return m_cone;
	}

	public UnitCartesian toUnitCartesian() {
		double sinCone = Math.sin(m_cone);
		return new UnitCartesian(sinCone * Math.cos(m_clock), sinCone * Math.sin(m_clock), Math.cos(m_cone));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnitSpherical)) {
			return false;
		}
		UnitSpherical other = (UnitSpherical) obj;
		return Double.compare(m_clock, other.m_clock) == 0 && Double.compare(m_cone, other.m_cone) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(m_clock) + Double.hashCode(m_cone);
	}

	@Override
	public String toString() {
		return "clock " + m_clock + ", cone " + m_cone;
	}
}
