// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;

/** The magnitude of a vector. */
public class VectorMagnitude extends Scalar {
	private final Vector m_vector;

	public VectorMagnitude(Vector vector) {
		m_vector = vector;
	}

	protected VectorMagnitude(VectorMagnitude existing, CopyContext context) {
		super(existing, context);
		m_vector = context.updateReference(existing.m_vector);
	}

	@Override
	public Object clone(CopyContext context) {
		return new VectorMagnitude(this, context);
	}

	@Override
	protected final boolean checkForSameDefinition(Scalar other) {
		return areSameDefinition(m_vector, ((VectorMagnitude) other).m_vector);
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_vector));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_vector);
	}

	@Override
	public ScalarEvaluator getEvaluator(EvaluatorGroup group) {
		VectorEvaluator vector = m_vector.getEvaluator(group);
		return new Kinematics.ScalarFunctionEvaluator(group, true, date -> vector.evaluate(date).getMagnitude());
	}
}
