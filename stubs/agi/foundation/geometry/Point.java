// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;

/** A point that may move over time. */
public abstract class Point extends DefinitionalObject {
	protected Point() {
	}

	protected Point(Point existing, CopyContext context) {
		super(existing, context);
	}

	public abstract PointEvaluator getEvaluator(EvaluatorGroup group);

	@Override
	protected final boolean checkForSameDefinition(DefinitionalObject other) {
		return checkForSameDefinition((Point) other);
	}

	protected abstract boolean checkForSameDefinition(Point other);
}
