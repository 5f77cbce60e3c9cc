package agi.foundation.platforms;

import agi.foundation.ComponentLibrary;
import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.geometry.shapes.SensorProjection;
import agi.foundation.infrastructure.CopyContext;

import javax.annotation.Nonnull;

/**
 * Resolves the value of a {@link SensorProjection} .
 */
public abstract class SensorProjectionEvaluator extends
		Evaluator<SensorProjection> {
	/**
	 * Creates a new instance of the {@link SensorProjectionEvaluator} class
	 * that will be bound to a group.
	 */
	protected SensorProjectionEvaluator(@Nonnull EvaluatorGroup group) {
		super(group);
		ComponentLibrary.getPlatforms().validateLicense();
	}

	/**
	 * Creates a deep copy of another sensor projection evaluator.
	 */
	protected SensorProjectionEvaluator(
			@Nonnull SensorProjectionEvaluator sensorProjectionEvaluator,
			@Nonnull CopyContext context) {
		super(sensorProjectionEvaluator, context);
	}
}
