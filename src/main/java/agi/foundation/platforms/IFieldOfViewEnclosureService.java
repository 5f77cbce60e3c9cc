/*
 * Declares a service that supplies boolean evaluators telling whether a given point lies within a
 * field of view.
 */
package agi.foundation.platforms;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.geometry.Point;

import javax.annotation.Nonnull;

public interface IFieldOfViewEnclosureService
{
    @Nonnull
    Evaluator<Boolean> getPointIsInFieldOfViewEvaluator(@Nonnull Point point);

    /**
     * Same query, but the evaluator is built with the supplied evaluator group.
     */
    @Nonnull
    Evaluator<Boolean> getPointIsInFieldOfViewEvaluator(@Nonnull Point point, @Nonnull EvaluatorGroup group);
}
