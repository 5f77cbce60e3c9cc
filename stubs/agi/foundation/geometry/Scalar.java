// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;

/** A scalar that may change over time. */
public abstract class Scalar extends DefinitionalObject {
	protected Scalar() {
	}

	protected Scalar(Scalar existing, CopyContext context) {
		super(existing, context);
	}

	public abstract ScalarEvaluator getEvaluator(EvaluatorGroup group);

	/** A scalar that keeps the given value. */
	public static Scalar toScalar(double value) {
		return new Kinematics.ConstantScalar(value);
	}

	@Override
	protected final boolean checkForSameDefinition(DefinitionalObject other) {
		return checkForSameDefinition((Scalar) other);
	}

	protected abstract boolean checkForSameDefinition(Scalar other);
}
