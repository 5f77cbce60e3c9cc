/*
 * Projects a sensor field of view that can change over time onto an ellipsoid. For each time it
 * evaluates the sensor's reference frame and the field-of-view evaluator, then asks the resulting
 * field of view for its projection onto the stored shape using the stored options. Availability,
 * thread safety and time variation combine both evaluators, and getCachingWrapper wraps the
 * instance in a CachingSensorProjectionEvaluator. Copies share the evaluators and shape unless the
 * copy context maps them to new instances.
 */
package agi.internal.agi.foundation.platforms.agi.foundation.platforms;

import agi.foundation.EvaluatorGroup;
import agi.foundation.IEvaluator;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.KinematicTransformation;
import agi.foundation.geometry.ReferenceFrameEvaluator;
import agi.foundation.geometry.shapes.DynamicSensorFieldOfViewEvaluator;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.SensorFieldOfView;
import agi.foundation.geometry.shapes.SensorProjection;
import agi.foundation.geometry.shapes.SensorProjectionOptions;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.platforms.SensorProjectionEvaluator;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

/**
 * An implementation of <see cref="SensorProjectionEvaluator"/> that dynamically calculates its values based on other evaluators.
 */
@Internal
public final class DynamicSensorProjectionEvaluatorImplementation extends SensorProjectionEvaluator
{
    /**
     * Gives the sensor's position and orientation; evaluate samples it only at order 0, with no
     * derivatives.
     */
    private ReferenceFrameEvaluator m_evaluator;
    private DynamicSensorFieldOfViewEvaluator m_fovVolumeEvaluator;
    private Ellipsoid m_shape;
    private SensorProjectionOptions m_projectionOptions;

    /**
     * Initializes a new instance of the {@link DynamicSensorProjectionEvaluatorImplementation} class.
     * @param group The group in which to create evaluators.
     * @param evaluator The {@link ReferenceFrameEvaluator} that represents the position and orientation of the sensor.
     * @param shape The shape
     * @param fovVolumeEvaluator The field of view shape evaluator.
     * @param projectionOptions The projection options.
     */
    @Internal
    public DynamicSensorProjectionEvaluatorImplementation(EvaluatorGroup group, ReferenceFrameEvaluator evaluator, Ellipsoid shape, DynamicSensorFieldOfViewEvaluator fovVolumeEvaluator, SensorProjectionOptions projectionOptions)
    {
        super(group);
        m_evaluator = evaluator;
        m_shape = shape;
        m_fovVolumeEvaluator = fovVolumeEvaluator;
        // A null argument leaves the options null, and null is then passed on to each projection.
        // Otherwise the evaluator keeps its own clone made in a fresh copy context rather than the
        // caller's instance.
        if (projectionOptions != null)
        {
            m_projectionOptions = (SensorProjectionOptions)projectionOptions.clone(new CopyContext());
        }
    }

    private DynamicSensorProjectionEvaluatorImplementation(DynamicSensorProjectionEvaluatorImplementation copyFrom, CopyContext context)
    {
        super(copyFrom, context);
        m_evaluator = copyFrom.m_evaluator;
        m_shape = context.updateReference(copyFrom.m_shape);
        m_fovVolumeEvaluator = copyFrom.m_fovVolumeEvaluator;

        // The shape and options go through the context just like the evaluators, so a context that
        // maps them gives the copy the replacements.
        m_projectionOptions = context.updateReference(copyFrom.m_projectionOptions);
        updateEvaluatorReferences(context);
    }

    public void updateEvaluatorReferences(CopyContext context)
    {
        m_evaluator = context.updateReference(m_evaluator);
        m_fovVolumeEvaluator = context.updateReference(m_fovVolumeEvaluator);
    }

    @Override
    public SensorProjection evaluate(JulianDate time)
    {
        if (!m_evaluator.isAvailable(time))
        {
            // An unavailable frame yields an empty projection, and neither evaluator is called.
            return new SensorProjection();
        }

        KinematicTransformation transformation = m_evaluator.evaluate(time, 0);
        SensorFieldOfView fovVolume = m_fovVolumeEvaluator.evaluate(time);
        if (fovVolume == null)
        {
            // A null field of view at this time also yields an empty projection, so callers get an
            // object rather than null.
            return new SensorProjection();
        }

        return fovVolume.getProjection(m_shape, transformation, m_projectionOptions);
    }

    public boolean isAvailable(JulianDate time)
    {
        return m_evaluator.isAvailable(time) && m_fovVolumeEvaluator.isAvailable(time);
    }

    public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals)
    {
        // Available only where both evaluators are, so the intervals are intersected; for example,
        // frame intervals of 0 to 10 s and field-of-view intervals of 5 to 20 s give 5 to 10 s.
        return m_evaluator.getAvailabilityIntervals(consideredIntervals).intersect(m_fovVolumeEvaluator.getAvailabilityIntervals(consideredIntervals));
    }

    public boolean getIsThreadSafe()
    {
        // Reported thread safe only when both the frame and the field-of-view evaluators are.
        return m_evaluator.getIsThreadSafe() && m_fovVolumeEvaluator.getIsThreadSafe();
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new DynamicSensorProjectionEvaluatorImplementation(this, context);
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
            m_evaluator.close();
            // Both evaluators are closed because this instance holds both of them.
            m_fovVolumeEvaluator.close();
        }
    }

    @Override
    public boolean getIsTimeVarying()
    {
        // Time varying when either the frame or the field of view changes with time.
        return m_evaluator.getIsTimeVarying() || m_fovVolumeEvaluator.getIsTimeVarying();
    }
}
