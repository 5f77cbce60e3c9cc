// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;

/** A vector with constant components in a set of axes. */
public class VectorFixed extends Vector {
	private final Axes m_axes;
	private final Cartesian m_components;

	public VectorFixed(Axes axes, Cartesian components) {
		m_axes = axes;
		m_components = components;
	}

	protected VectorFixed(VectorFixed existing, CopyContext context) {
		super(existing, context);
		m_axes = context.updateReference(existing.m_axes);
		m_components = existing.m_components;
	}

	@Override
	public Object clone(CopyContext context) {
		return new VectorFixed(this, context);
	}

	@Override
	protected final boolean checkForSameDefinition(Vector other) {
		VectorFixed o = (VectorFixed) other;
		return areSameDefinition(m_axes, o.m_axes) && areSameDefinition(m_components, o.m_components);
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_axes),
				getDefinitionHashCode(m_components));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_axes);
	}

	@Override
	public VectorEvaluator getEvaluator(EvaluatorGroup group) {
		AxesEvaluator axes = m_axes.getEvaluator(group);
		// This stub rotates the fixed components into the root axes on every evaluation, while the
		// library's evaluator returns them unchanged in the vector's own axes.
		return new Kinematics.VectorFunctionEvaluator(group, date -> m_components.rotate(axes.evaluate(date).conjugate()));
	}
}
