// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;

/** A vector that may change over time. */
public abstract class Vector extends DefinitionalObject {
	protected Vector() {
	}

	protected Vector(Vector existing, CopyContext context) {
		super(existing, context);
	}

	public abstract VectorEvaluator getEvaluator(EvaluatorGroup group);

	@Override
	protected final boolean checkForSameDefinition(DefinitionalObject other) {
		return checkForSameDefinition((Vector) other);
	}

	protected abstract boolean checkForSameDefinition(Vector other);
}
