// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.celestial.CentralBody;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Matrix3By3;
import agi.foundation.coordinates.UnitCartesian;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;

/**
 * Axes of a point's motion in a central body's inertial frame: x along the velocity, z along r × v (the orbit
 * normal), y = z × x.
 */
public class AxesVelocityOrbitNormal extends Axes {
	private final Point m_point;
	private final CentralBody m_centralBody;

	public AxesVelocityOrbitNormal(Point point, CentralBody centralBody) {
		m_point = point;
		m_centralBody = centralBody;
	}

	protected AxesVelocityOrbitNormal(AxesVelocityOrbitNormal existing, CopyContext context) {
		super(existing, context);
		m_point = context.updateReference(existing.m_point);
		m_centralBody = context.updateReference(existing.m_centralBody);
	}

	@Override
	public Object clone(CopyContext context) {
		return new AxesVelocityOrbitNormal(this, context);
	}

	@Override
	protected final boolean checkForSameDefinition(Axes other) {
		AxesVelocityOrbitNormal o = (AxesVelocityOrbitNormal) other;
		return areSameDefinition(m_point, o.m_point) && areSameDefinition(m_centralBody, o.m_centralBody);
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_point),
				getDefinitionHashCode(m_centralBody));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_point);
		enumerator.enumerate(m_centralBody);
	}

	@Override
	public AxesEvaluator getEvaluator(EvaluatorGroup group) {
		ReferenceFrame inertialFrame = m_centralBody.getInertialFrame();
		PointEvaluator point = GeometryTransformer.observePoint(m_point, inertialFrame, group);
		AxesEvaluator inertialAxes = inertialFrame.getAxes().getEvaluator(group);
		return new Kinematics.AxesFunctionEvaluator(group, true, date -> {
			Motion1<Cartesian> motion = point.evaluate(date, 1);
			UnitCartesian x = motion.getFirstDerivative().normalize();
			UnitCartesian z = motion.getValue().cross(motion.getFirstDerivative()).normalize();
			Cartesian y = z.cross(x);
			// Rows: the new axes in inertial components, so M·v_inertial = v_new.
			Matrix3By3 matrix = new Matrix3By3(x.getX(), x.getY(), x.getZ(), y.getX(), y.getY(), y.getZ(), z.getX(),
					z.getY(), z.getZ());
			return UnitQuaternion.fromMatrix(matrix).multiply(inertialAxes.evaluate(date));
		});
	}
}
