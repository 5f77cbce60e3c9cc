// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.celestial.CentralBody;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;

/** A point fixed at a geodetic position on a central body, in the body's fixed frame. */
public class PointCartographic extends Point {
	private final CentralBody m_centralBody;
	private final Cartographic m_location;

	public PointCartographic(CentralBody centralBody, Cartographic location) {
		m_centralBody = centralBody;
		m_location = location;
	}

	protected PointCartographic(PointCartographic existing, CopyContext context) {
		super(existing, context);
		m_centralBody = context.updateReference(existing.m_centralBody);
		m_location = existing.m_location;
	}

	@Override
	public Object clone(CopyContext context) {
		return new PointCartographic(this, context);
	}

	@Override
	protected final boolean checkForSameDefinition(Point other) {
		PointCartographic o = (PointCartographic) other;
		return areSameDefinition(m_centralBody, o.m_centralBody) && areSameDefinition(m_location, o.m_location);
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_centralBody),
				getDefinitionHashCode(m_location));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_centralBody);
	}

	@Override
	public PointEvaluator getEvaluator(EvaluatorGroup group) {
		Cartesian position = m_centralBody.getShape().cartographicToCartesian(m_location);
		return new Kinematics.PointFunctionEvaluator(group, m_centralBody.getFixedFrame(), false, date -> position);
	}
}
