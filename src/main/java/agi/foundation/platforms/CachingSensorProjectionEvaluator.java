/*
 * Wraps a SensorProjectionEvaluator in a CachingEvaluator and forwards evaluation, availability,
 * time-varying and thread-safety queries to that wrapper. The wrapped evaluator's group becomes
 * this evaluator's group. Copies share the template's wrapper until the copy context remaps it,
 * and disposal closes the wrapper.
 */
package agi.foundation.platforms;

import agi.foundation.IEvaluator;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.geometry.shapes.SensorProjection;
import agi.foundation.infrastructure.CachingEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.ICachingEvaluator;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;

@Internal
@Deprecated
public final class CachingSensorProjectionEvaluator extends SensorProjectionEvaluator implements ICachingEvaluator {
    public CachingSensorProjectionEvaluator(@Nonnull final SensorProjectionEvaluator evaluator) {
        super(evaluator.getGroup());
        // The group is read from the wrapped evaluator before it is handed to the cache, so both
        // report the same group.
        this.m_evaluator = new CachingEvaluator<SensorProjection>(evaluator);
    }

    private CachingSensorProjectionEvaluator(
            @Nonnull final CachingSensorProjectionEvaluator copyTemplate,
            @Nonnull final CopyContext copyContext) {
        super(copyTemplate, copyContext);

        // The template's wrapper is assigned first so that the following call has a reference to
        // remap through the copy context.
        this.m_evaluator = copyTemplate.m_evaluator;
        updateEvaluatorReferences(copyContext);
    }

    public void updateEvaluatorReferences(final CopyContext copyContext) {
        m_evaluator = copyContext.updateReference(m_evaluator);
    }

    public Object clone(final CopyContext copyContext) {
        return new CachingSensorProjectionEvaluator(this, copyContext);
    }

    protected void dispose(final boolean disposing) {
        // The wrapper is closed only on explicit disposal (disposing true), not on the finalizer
        // path.
        if (disposing) {
            m_evaluator.close();
        }
    }

    @Override
    public TimeIntervalCollection getAvailabilityIntervals(final TimeIntervalCollection consideredIntervals) {
        return m_evaluator.getAvailabilityIntervals(consideredIntervals);
    }

    @Override
    public boolean isAvailable(@Nonnull final JulianDate date) {
        return m_evaluator.isAvailable(date);
    }

    @Override
    public boolean getIsTimeVarying() {
        return m_evaluator.getIsTimeVarying();
    }

    @Override
    public boolean getIsThreadSafe() {
        return m_evaluator.getIsThreadSafe();
    }

    /**
     * This evaluator already caches, so it serves as its own caching wrapper instead of adding
     * another layer.
     */
    public IEvaluator getCachingWrapper() {
        return this;
    }

    @Override
    public SensorProjection evaluate(@Nonnull final JulianDate date) {
        return m_evaluator.evaluate(date);
    }

    @Nonnull
    private CachingEvaluator<SensorProjection> m_evaluator;

    /**
     * Delegates to the wrapper, so the next evaluate call recomputes instead of returning a stored
     * projection.
     */
    public final void clearCache() {
        m_evaluator.clearCache();
    }
}
