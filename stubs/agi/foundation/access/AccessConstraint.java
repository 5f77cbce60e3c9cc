// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.access;

import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;

/**
 * A condition on one or more objects. It adds to a {@link ConstraintQueryBuilder} functions that are >= 0 when the
 * condition holds.
 */
public abstract class AccessConstraint extends DefinitionalObject {
	private int m_evaluationOrder;
	private final AccessConstraintSampling m_sampling;

	protected AccessConstraint() {
		m_sampling = new AccessConstraintSampling(this);
	}

	protected AccessConstraint(AccessConstraint existing, CopyContext context) {
		super(existing, context);
		m_evaluationOrder = existing.m_evaluationOrder;
		m_sampling = new AccessConstraintSampling(this, existing.m_sampling);
	}

	/** An ordering hint: constraints with lower values are cheaper and may be evaluated first. */
	public final int getEvaluationOrder() {
		return m_evaluationOrder;
	}

	public final void setEvaluationOrder(int value) {
		throwIfFrozen();
		m_evaluationOrder = value;
	}

	/** The sampling settings of this constraint. */
	public final AccessConstraintSampling getSampling() {
		return m_sampling;
	}

	final void throwIfFrozenForSampling() {
		throwIfFrozen();
	}

	/** Compares the evaluation order and sampling, then delegates to {@link #checkForSameDefinition(AccessConstraint)}. */
	@Override
	protected final boolean checkForSameDefinition(DefinitionalObject other) {
		AccessConstraint o = (AccessConstraint) other;
		return m_evaluationOrder == o.m_evaluationOrder && m_sampling.equals(o.m_sampling) && checkForSameDefinition(o);
	}

	protected abstract boolean checkForSameDefinition(AccessConstraint other);

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), m_evaluationOrder, m_sampling.hashCode());
	}

	/** Adds this constraint's functions to the builder, creating their evaluators in the group. */
	public abstract void buildQueryEvaluator(ConstraintQueryBuilder builder, EvaluatorGroup group);
}
