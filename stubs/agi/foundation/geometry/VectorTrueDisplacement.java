// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;

/** The geometric vector from one point to another at the same instant (no light time). */
public class VectorTrueDisplacement extends VectorDisplacement {
	private final Point m_initialPoint;
	private final Point m_finalPoint;

	public VectorTrueDisplacement(Point initialPoint, Point finalPoint) {
		m_initialPoint = initialPoint;
		m_finalPoint = finalPoint;
	}

	protected VectorTrueDisplacement(VectorTrueDisplacement existing, CopyContext context) {
		super(existing, context);
		m_initialPoint = context.updateReference(existing.m_initialPoint);
		m_finalPoint = context.updateReference(existing.m_finalPoint);
	}

	@Override
	public Object clone(CopyContext context) {
		return new VectorTrueDisplacement(this, context);
	}

	@Override
	public Point getInitialPoint() {
		return m_initialPoint;
	}

	@Override
	public Point getFinalPoint() {
		return m_finalPoint;
	}

	@Override
	protected final boolean checkForSameDefinition(Vector other) {
		VectorTrueDisplacement o = (VectorTrueDisplacement) other;
		return areSameDefinition(m_initialPoint, o.m_initialPoint) && areSameDefinition(m_finalPoint, o.m_finalPoint);
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_initialPoint),
				getDefinitionHashCode(m_finalPoint));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_initialPoint);
		enumerator.enumerate(m_finalPoint);
	}

	@Override
	public VectorEvaluator getEvaluator(EvaluatorGroup group) {
		PointEvaluator initial = m_initialPoint.getEvaluator(group);
		PointEvaluator last = m_finalPoint.getEvaluator(group);
		return new Kinematics.VectorFunctionEvaluator(group,
				date -> Kinematics.positionInRoot(last, date).subtract(Kinematics.positionInRoot(initial, date)));
	}
}
