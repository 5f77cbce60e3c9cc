/*
 * Projects a fixed sensor field of view onto an ellipsoid at each requested time, placing it with
 * the pose from a reference frame evaluator and applying the stored projection options. Only the
 * frame is time dependent here, so availability, thread safety and time variation all come from
 * that evaluator. getCachingWrapper wraps the instance in a CachingSensorProjectionEvaluator.
 */
package agi.internal.agi.foundation.platforms.agi.foundation.platforms;

import agi.foundation.EvaluatorGroup;
import agi.foundation.IEvaluator;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.KinematicTransformation;
import agi.foundation.geometry.ReferenceFrameEvaluator;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.SensorFieldOfView;
import agi.foundation.geometry.shapes.SensorProjection;
import agi.foundation.geometry.shapes.SensorProjectionOptions;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.platforms.SensorProjectionEvaluator;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

/**
 * An implementation of the <see cref="SensorProjectionEvaluator"/>.
 */
@Internal
public final class SensorProjectionEvaluatorImplementation extends SensorProjectionEvaluator
{
    private ReferenceFrameEvaluator m_evaluator;
    private Ellipsoid m_shape;
    /**
     * Unlike the frame, the field of view is a plain value rather than an evaluator, so the same
     * shape is projected at every time.
     */
    private SensorFieldOfView m_fovVolume;
    private SensorProjectionOptions m_projectionOptions;

    /**
     * Initializes a new instance of the {@link SensorProjectionEvaluatorImplementation} class.
     * @param group The group in which to create evaluators.
     * @param evaluator The {@link ReferenceFrameEvaluator} that represents the position and orientation of the sensor.
     * @param shape The shape
     * @param fovVolume The field of view shape.
     * @param projectionOptions The projection options.
     */
    @Internal
    public SensorProjectionEvaluatorImplementation(EvaluatorGroup group, ReferenceFrameEvaluator evaluator, Ellipsoid shape, SensorFieldOfView fovVolume, SensorProjectionOptions projectionOptions)
    {
        super(group);
        m_evaluator = evaluator;
        m_shape = shape;
        m_fovVolume = fovVolume;

        // With null options the field stays null and null is passed to getProjection. Otherwise a
        // clone made in a fresh copy context is kept instead of the caller's instance.
        if (projectionOptions != null)
        {
            m_projectionOptions = (SensorProjectionOptions)projectionOptions.clone(new CopyContext());
        }
    }

    private SensorProjectionEvaluatorImplementation(SensorProjectionEvaluatorImplementation copyFrom, CopyContext context)
    {
        super(copyFrom, context);
        m_evaluator = copyFrom.m_evaluator;
        m_shape = context.updateReference(copyFrom.m_shape);
        // The field of view, shape and options are updated through the context as plain objects,
        // while the frame evaluator is handled by updateEvaluatorReferences.
        m_fovVolume = context.updateReference(copyFrom.m_fovVolume);
        m_projectionOptions = context.updateReference(copyFrom.m_projectionOptions);

        updateEvaluatorReferences(context);
    }

    public void updateEvaluatorReferences(CopyContext context)
    {
        m_evaluator = context.updateReference(m_evaluator);
    }

    @Override
    public SensorProjection evaluate( JulianDate time)
    {
        // When the frame has no value at this time, an empty projection is returned without
        // evaluating the frame.
        if (!m_evaluator.isAvailable(time))
        {
            return new SensorProjection();
        }

        // Order 0 asks only for the transformation itself, with no rates, since the projection
        // needs only the current pose.
        KinematicTransformation transformation = m_evaluator.evaluate(time, 0);
        return m_fovVolume.getProjection(m_shape, transformation, m_projectionOptions);
    }

    public boolean isAvailable(JulianDate time)
    {
        return m_evaluator.isAvailable(time);
    }

    public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals)
    {
        return m_evaluator.getAvailabilityIntervals(consideredIntervals);
    }

    public boolean getIsThreadSafe()
    {
        return m_evaluator.getIsThreadSafe();
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new SensorProjectionEvaluatorImplementation(this, context);
    }

    @Override
    public IEvaluator getCachingWrapper()
    {
        // Wrap this evaluator in a caching evaluator.
        return new CachingSensorProjectionEvaluator(this);
    }

    @Override
    protected void dispose(boolean disposing)
    {
        if (disposing)
        {
            // Only the frame evaluator is closed; the shape, field of view and options are not
            // evaluators and are left alone.
            m_evaluator.close();
        }
    }

    @Override
    public boolean getIsTimeVarying()
    {
        return m_evaluator.getIsTimeVarying();
    }
}
