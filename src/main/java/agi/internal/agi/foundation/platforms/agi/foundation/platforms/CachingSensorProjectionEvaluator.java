/*
 * Adds caching to a sensor projection evaluator by wrapping the given uncached evaluator in a
 * CachingEvaluator. Every call is forwarded to that wrapper, including evaluation, availability,
 * thread safety, time variation, cache clearing and disposal. Copies share the wrapper unless the
 * copy context maps it to another instance.
 */
package agi.internal.agi.foundation.platforms.agi.foundation.platforms;

import agi.foundation.IEvaluator;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.geometry.shapes.SensorProjection;
import agi.foundation.infrastructure.CachingEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.ICachingEvaluator;
import agi.foundation.platforms.SensorProjectionEvaluator;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

/**
 * A caching implementation of the <see cref="SensorProjectionEvaluator"/>.
 */
@Internal
public final class CachingSensorProjectionEvaluator extends SensorProjectionEvaluator implements ICachingEvaluator
{
    /**
     * Set by both constructors and used by every member, so evaluation, availability and cleanup
     * all go through this one wrapper.
     */
    private CachingEvaluator<SensorProjection> m_evaluator;

    /**
     * Initializes a new instance of the {@link CachingSensorProjectionEvaluator} class.
     * @param evaluator This should be an uncached version of the {@link SensorProjectionEvaluator}.
     */
    public CachingSensorProjectionEvaluator(SensorProjectionEvaluator evaluator)
    {
        // Takes its group from the wrapped evaluator, so the caching evaluator sits in the same
        // evaluator group as the one it wraps.
        super(evaluator.getGroup());
        m_evaluator = new CachingEvaluator<SensorProjection>(evaluator);
    }

    private CachingSensorProjectionEvaluator(CachingSensorProjectionEvaluator copyFrom, CopyContext context)
    {
        super(copyFrom, context);
        // Registers this copy for the original before any references are updated, so a later
        // lookup of the original in the same context yields this copy and not a second one.
        context.addObjectMapping(copyFrom, this);

        m_evaluator = copyFrom.m_evaluator;

        updateEvaluatorReferences(context);
    }

    public void updateEvaluatorReferences(CopyContext context)
    {
        m_evaluator = context.updateReference(m_evaluator);
    }

    @Override
    public SensorProjection evaluate(JulianDate time)
    {
        return m_evaluator.evaluate(time);
    }

    public IEvaluator getCachingWrapper()
    {
        // This evaluator is already the caching form, so it returns itself instead of adding
        // another wrapper layer.
        return this;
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
        return new CachingSensorProjectionEvaluator(this, context);
    }

    public final void clearCache()
    {
        // Forwards to the wrapper, which holds the cached results; this class keeps no cached
        // state of its own.
        m_evaluator.clearCache();
    }

    protected void dispose(boolean disposing)
    {
        if (disposing)
        {
            // Closing the wrapper is the only cleanup done, and nothing is closed when disposing
            // is false.
            m_evaluator.close();
        }
    }

    public boolean getIsTimeVarying()
    {
        return m_evaluator.getIsTimeVarying();
    }
}
