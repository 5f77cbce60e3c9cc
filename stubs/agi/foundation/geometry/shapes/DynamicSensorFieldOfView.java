// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry.shapes;

import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;

/** A sensor field of view that changes with time. */
public abstract class DynamicSensorFieldOfView extends DefinitionalObject {
	protected DynamicSensorFieldOfView() {
	}

	protected DynamicSensorFieldOfView(DynamicSensorFieldOfView existing, CopyContext context) {
		super(existing, context);
	}

	/** A field of view whose enclosure descriptions have the same number and kinds as at any time, or null. */
	public abstract SensorFieldOfView getRepresentativeFieldOfView();

	/** An evaluator of the field of view at a date (its value may be null). */
	public abstract DynamicSensorFieldOfViewEvaluator getEvaluator(EvaluatorGroup group);
}
