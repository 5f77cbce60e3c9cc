// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;

/** The point at the tip of a vector placed at an initial point. */
public class PointVectorToPoint extends Point {
	private final Vector m_vector;
	private final Point m_initialPoint;

	public PointVectorToPoint(Vector vector, Point initialPoint) {
		m_vector = vector;
		m_initialPoint = initialPoint;
	}

	protected PointVectorToPoint(PointVectorToPoint existing, CopyContext context) {
		super(existing, context);
		m_vector = context.updateReference(existing.m_vector);
		m_initialPoint = context.updateReference(existing.m_initialPoint);
	}

	@Override
	public Object clone(CopyContext context) {
		return new PointVectorToPoint(this, context);
	}

	@Override
	protected final boolean checkForSameDefinition(Point other) {
		PointVectorToPoint o = (PointVectorToPoint) other;
		return areSameDefinition(m_vector, o.m_vector) && areSameDefinition(m_initialPoint, o.m_initialPoint);
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_vector),
				getDefinitionHashCode(m_initialPoint));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_vector);
		enumerator.enumerate(m_initialPoint);
	}

	@Override
	public PointEvaluator getEvaluator(EvaluatorGroup group) {
		PointEvaluator initial = m_initialPoint.getEvaluator(group);
		VectorEvaluator vector = m_vector.getEvaluator(group);
		return new Kinematics.PointFunctionEvaluator(group, ReferenceFrame.getRoot(), true,
				date -> Kinematics.positionInRoot(initial, date).add(vector.evaluate(date)));
	}
}
