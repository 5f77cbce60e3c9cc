// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.celestial.CentralBody;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;

/**
 * Axes at a point's geodetic position on a central body: x north, y east, z down along the geodetic normal of the
 * body's ellipsoid.
 */
public class AxesNorthEastDown extends Axes {
	private final CentralBody m_centralBody;
	private final Point m_point;

	public AxesNorthEastDown(CentralBody centralBody, Point point) {
		m_centralBody = centralBody;
		m_point = point;
	}

	protected AxesNorthEastDown(AxesNorthEastDown existing, CopyContext context) {
		super(existing, context);
		m_centralBody = context.updateReference(existing.m_centralBody);
		m_point = context.updateReference(existing.m_point);
	}

	@Override
	public Object clone(CopyContext context) {
		return new AxesNorthEastDown(this, context);
	}

	@Override
	protected final boolean checkForSameDefinition(Axes other) {
		AxesNorthEastDown o = (AxesNorthEastDown) other;
		return areSameDefinition(m_centralBody, o.m_centralBody) && areSameDefinition(m_point, o.m_point);
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_centralBody),
				getDefinitionHashCode(m_point));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_centralBody);
		enumerator.enumerate(m_point);
	}

	@Override
	public AxesEvaluator getEvaluator(EvaluatorGroup group) {
		ReferenceFrame fixedFrame = m_centralBody.getFixedFrame();
		PointEvaluator point = GeometryTransformer.observePoint(m_point, fixedFrame, group);
		AxesEvaluator fixedAxes = fixedFrame.getAxes().getEvaluator(group);
		Ellipsoid shape = m_centralBody.getShape();
		// Root → fixed, then fixed → north-east-down.
		return new Kinematics.AxesFunctionEvaluator(group, true,
				date -> shape.northEastDownTransformation(point.evaluate(date)).multiply(fixedAxes.evaluate(date)));
	}
}
