// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;

/** The velocity of a point as seen in a reference frame (components in the root axes, like every vector). */
public class VectorVelocity extends Vector {
	private final Point m_point;
	private final ReferenceFrame m_frame;

	public VectorVelocity(Point point, ReferenceFrame frame) {
		m_point = point;
		m_frame = frame;
	}

	protected VectorVelocity(VectorVelocity existing, CopyContext context) {
		super(existing, context);
		m_point = context.updateReference(existing.m_point);
		m_frame = context.updateReference(existing.m_frame);
	}

	@Override
	public Object clone(CopyContext context) {
		return new VectorVelocity(this, context);
	}

	@Override
	protected final boolean checkForSameDefinition(Vector other) {
		VectorVelocity o = (VectorVelocity) other;
		return areSameDefinition(m_point, o.m_point) && areSameDefinition(m_frame, o.m_frame);
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_point),
				getDefinitionHashCode(m_frame));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_point);
		enumerator.enumerate(m_frame);
	}

	@Override
	public VectorEvaluator getEvaluator(EvaluatorGroup group) {
		PointEvaluator point = GeometryTransformer.observePoint(m_point, m_frame, group);
		AxesEvaluator axes = m_frame.getAxes().getEvaluator(group);
		// This stub undoes the frame's axes rotation so the velocity comes out in the root axes,
		// while the library's VectorVelocity expresses it in the frame's own axes.
		return new Kinematics.VectorFunctionEvaluator(group,
				date -> point.evaluate(date, 1).getFirstDerivative().rotate(axes.evaluate(date).conjugate()));
	}
}
