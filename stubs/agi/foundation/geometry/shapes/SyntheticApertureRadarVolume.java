// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry.shapes;

import java.util.List;

import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;

/**
 * A radar's volume: the directions between an inner cone (the excluded region about the boresight +Z) and an outer
 * cone, all clock angles. Immutable.
 */
public class SyntheticApertureRadarVolume extends SensorFieldOfView {
	private final double m_innerHalfAngle;
	private final double m_outerHalfAngle;
	private final EnclosureDescriptionCollection m_descriptions;

	/** @param innerHalfAngle 0 &lt;= inner &lt; outer &lt;= π (rad). */
	public SyntheticApertureRadarVolume(double innerHalfAngle, double outerHalfAngle) {
		ComplexConic.checkHalfAngles(innerHalfAngle, outerHalfAngle);
		m_innerHalfAngle = innerHalfAngle;
		m_outerHalfAngle = outerHalfAngle;
		m_descriptions = ComplexConic.descriptions(innerHalfAngle, outerHalfAngle, 0.0, 2.0 * Math.PI);
	}

	protected SyntheticApertureRadarVolume(SyntheticApertureRadarVolume existing, CopyContext context) {
		super(existing, context);
		m_innerHalfAngle = existing.m_innerHalfAngle;
		m_outerHalfAngle = existing.m_outerHalfAngle;
		m_descriptions = existing.m_descriptions;
	}

	@Override
	public Object clone(CopyContext context) {
		return new SyntheticApertureRadarVolume(this, context);
	}

	/** The half-angle (rad) of the outer cone. */
	public final double getOuterHalfAngle() {
		return m_outerHalfAngle;
	}

	@Override
	public EnclosureDescriptionCollection getEnclosureDescriptions() {
		return m_descriptions;
	}

	@Override
	List<List<BoundaryEdge>> getBoundaryLoops() {
		return ComplexConic.loops(m_innerHalfAngle, m_outerHalfAngle, 0.0, 2.0 * Math.PI);
	}

	@Override
	protected boolean checkForSameDefinition(DefinitionalObject other) {
		SyntheticApertureRadarVolume o = (SyntheticApertureRadarVolume) other;
		return areSameDefinition(m_innerHalfAngle, o.m_innerHalfAngle)
				&& areSameDefinition(m_outerHalfAngle, o.m_outerHalfAngle);
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_innerHalfAngle),
				getDefinitionHashCode(m_outerHalfAngle));
	}
}
