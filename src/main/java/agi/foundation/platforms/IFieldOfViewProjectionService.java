/*
 * Declares a service that supplies evaluators projecting a sensor field of view onto a central
 * body. Projection options may be null, and each method returns a non-null evaluator.
 */
package agi.foundation.platforms;

import agi.foundation.EvaluatorGroup;
import agi.foundation.celestial.CentralBody;
import agi.foundation.geometry.shapes.SensorProjectionOptions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface IFieldOfViewProjectionService
{
    @Nonnull
    SensorProjectionEvaluator getSensorProjectionEvaluator(
            @Nonnull CentralBody centralBody,
            @Nullable SensorProjectionOptions options);

    /**
     * Overload that also takes an evaluator group for building the evaluator.
     */
    @Nonnull
    SensorProjectionEvaluator getSensorProjectionEvaluator(
            @Nonnull CentralBody centralBody,
            @Nullable SensorProjectionOptions options,
            @Nonnull EvaluatorGroup group);
}
