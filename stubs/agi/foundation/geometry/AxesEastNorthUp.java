// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.celestial.CentralBody;
import agi.foundation.coordinates.Matrix3By3;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;

/**
 * Axes at a point's geodetic position on a central body: x east, y north, z up along the geodetic normal of the
 * body's ellipsoid.
 */
public class AxesEastNorthUp extends Axes {
	/** North-east-down → east-north-up: (n, e, d) ↦ (e, n, −d). */
	private static final UnitQuaternion FROM_NORTH_EAST_DOWN = UnitQuaternion
			.fromMatrix(new Matrix3By3(0.0, 1.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, -1.0));

	private final CentralBody m_centralBody;
	private final Point m_point;

	public AxesEastNorthUp(CentralBody centralBody, Point point) {
		m_centralBody = centralBody;
		m_point = point;
	}

	protected AxesEastNorthUp(AxesEastNorthUp existing, CopyContext context) {
		super(existing, context);
		m_centralBody = context.updateReference(existing.m_centralBody);
		m_point = context.updateReference(existing.m_point);
	}

	@Override
	public Object clone(CopyContext context) {
		return new AxesEastNorthUp(this, context);
	}

	@Override
	protected final boolean checkForSameDefinition(Axes other) {
		AxesEastNorthUp o = (AxesEastNorthUp) other;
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
		AxesEvaluator northEastDown = new AxesNorthEastDown(m_centralBody, m_point).getEvaluator(group);
		return new Kinematics.AxesFunctionEvaluator(group, true,
				date -> FROM_NORTH_EAST_DOWN.multiply(northEastDown.evaluate(date)));
	}
}
