// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;

/** A set of axes that may turn over time. */
public abstract class Axes extends DefinitionalObject {
	protected Axes() {
	}

	protected Axes(Axes existing, CopyContext context) {
		super(existing, context);
	}

	public abstract AxesEvaluator getEvaluator(EvaluatorGroup group);

	/** The root (inertial) axes, in which every {@link AxesEvaluator} gives its rotation. */
	public static Axes getRoot() {
		return Kinematics.ROOT_AXES;
	}

	@Override
	protected final boolean checkForSameDefinition(DefinitionalObject other) {
		return checkForSameDefinition((Axes) other);
	}

	protected abstract boolean checkForSameDefinition(Axes other);
}
