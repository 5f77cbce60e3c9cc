package agi.internal.agi.foundation.platforms.agi.foundation.access.constraints;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.UnitCartesian;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Vector;
import agi.foundation.geometry.VectorEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.numericalmethods.QuadraticRealPolynomial;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

/**
 * Calculates a step size to limit the change in the distance between an
 * evaluator and the origin.
 */
@Internal
public class TimeSamplingRange
{
    private Vector m_vector;
    /**
     * Multiplies the current range to cap the range change of a single step. At range 1000 the
     * default allows a change of up to 99,999,000.
     */
    private double m_maximumFractionalChange = 99999.0;
    /**
     * Multiplies the distance to the boundary before the caps are applied. With the default, a
     * boundary 100 away gives a target change of 120.
     */
    private double m_boundaryApproachFraction = 1.2;
    private double m_maximumRange;
    private double m_minimumRange;
    /**
     * Lower bound on the target range change, so no step is computed for less than this, even
     * right at a boundary.
     */
    private double m_rangeTolerance = 0.00000001;

    /**
     * Gets the maximum fraction of the starting range that is allowed to change in a single step. Restricting this value increases execution time but reduces error.
     *
     * @return The maximum fraction of the starting range that is allowed to
     * change in a single step. The default value is 99999.0.
     *
     */
    public final double getMaximumFractionalRangeChange()
    {
        return m_maximumFractionalChange;
    }

    /**
     * Sets the maximum fraction of the starting range that is allowed to change in a single step. Restricting this value increases execution time but reduces error.
     *
     * @param value The maximum fraction of the starting range that is allowed to
     * change in a single step.
     *
     */
    public final void setMaximumFractionalRangeChange( double value)
    {
        m_maximumFractionalChange = value;
    }

    /**
     * Gets the approach factor used to stop short of a goal so as to avoid overshoot on rapid changes.
     *
     * @return The approach factor used to stop short of a goal so as to avoid
     * overshoot on rapid changes. The default value is 1.2.
     *
     */
    public final double getBoundaryApproachFraction()
    {
        return m_boundaryApproachFraction;
    }

    /**
     * Sets the approach factor used to stop short of a goal so as to avoid overshoot on rapid changes.
     *
     * @param value The approach factor used to stop short of a goal so as to avoid
     * overshoot on rapid changes.
     *
     */
    public final void setBoundaryApproachFraction( double value)
    {
        m_boundaryApproachFraction = value;
    }

    /**
     * Gets the maximum distance from the origin.
     *
     * @return The maximum distance from the origin. The default value is 0.
     */
    public final double getMaximumRange()
    {
        return m_maximumRange;
    }

    /**
     * Sets the maximum distance from the origin.
     *
     * @param value The maximum distance from the origin.
     */
    public final void setMaximumRange( double value)
    {
        m_maximumRange = value;
    }

    /**
     * Gets the minimum distance from the origin.
     *
     * @return The minimum distance from the origin. The default value is 0.
     */
    public final double getMinimumRange()
    {
        return m_minimumRange;
    }

    /**
     * Sets the minimum distance from the origin.
     *
     * @param value The minimum distance from the origin.
     */
    public final void setMinimumRange( double value)
    {
        m_minimumRange = value;
    }

    /**
     * Gets the smallest range change used for a single step. Smaller values take longer to compute but are more accurate.
     *
     * @return The smallest range change used for a single step. The default value is 1e-8.
     *
     */
    public final double getRangeTolerance()
    {
        return m_rangeTolerance;
    }

    /**
     * Sets the smallest range change used for a single step. Smaller values take longer to compute but are more accurate.
     *
     * @param value The smallest range change used for a single step.
     *
     */
    public final void setRangeTolerance( double value)
    {
        m_rangeTolerance = value;
    }

    /**
     * Gets the vector from which to measure distance.
     *
     * @return The vector from which to measure distance. The default value is null.
     */
    public final Vector getDisplacementVector()
    {
        return m_vector;
    }

    /**
     * Sets the vector from which to measure distance.
     *
     * @param value The vector from which to measure distance.
     */
    public final void setDisplacementVector( Vector value)
    {
        m_vector = value;
    }

    /**
     * Gets an evaluator using the specified <see cref="EvaluatorGroup" />.
     *
     * @param group The <see cref="EvaluatorGroup" /> used to create the <see
     * cref="Evaluator" />.
     *
     * @return The <see cref="Evaluator" /> created using the specified <see
     * cref="EvaluatorGroup" />.
     *
     * @throws ArgumentNullException If the <paramref name="group" /> is null.
     *
     */
    public final Evaluator<JulianDate> getEvaluator(EvaluatorGroup group)
    {
        if (group == null)
        {
            throw new ArgumentNullException("group");
        }

        return group.createEvaluator(
                new EvaluatorGroup.Callback0<Evaluator<JulianDate>>(this,"createEvaluator",EvaluatorGroup.class) {
                    public Evaluator<JulianDate> invoke(EvaluatorGroup group) { return createEvaluator(group); }
                }
        );
    }

    /**
     * The settings are passed by value, so setter calls made after this do not affect evaluators
     * already created. The vector and its derivatives are observed in the root axes.
     */
    private Evaluator<JulianDate> createEvaluator(EvaluatorGroup group)
    {
        VectorEvaluator vectorEvaluator = GeometryTransformer.observeVector(m_vector, Axes.getRoot(), group);
        return new RangeSamplingEvaluator(group, vectorEvaluator, m_maximumFractionalChange, m_boundaryApproachFraction, m_maximumRange, m_minimumRange, m_rangeTolerance);
    }

    /**
     * Computes the time of the next step based on the specified motion and the desired range change.
     *
     * @param time The time which has been stepped to.
     *
     * @param channel The motion of the displacement used for the calculation.
     *
     * @param rangeChange The desired maximum range change.
     *
     * @return A time of the next step.
     *
     *
     */
    public static JulianDate getNextStepBasedOnRange(JulianDate time, Motion1<Cartesian> channel, double rangeChange)
    {
        // Models the range as R + Ṙt + ½R̈t² and solves for the time at which it has changed by
        // |rangeChange|. The sign of rangeChange is ignored.
        double absoluteRangeChange = Math.abs(rangeChange);

        // Without derivatives or with a zero position, return the same time as a degenerate case.
        if ((channel.getOrder() == 0) || (Cartesian.equals(channel.getValue(), Cartesian.getZero())))
        {
            // A zero-length step: the caller gets the same time back.
            return time;
        }
        else
        {
            // Velocity and Acceleration based approach
            Cartesian acceleration = Cartesian.getZero();
            // With only a first derivative the acceleration stays zero. The range acceleration is
            // then still nonzero whenever the velocity has a transverse part.
            if (channel.getOrder() >= 2)
            {
                acceleration = channel.getSecondDerivative();
            }

            Cartesian velocity = channel.getFirstDerivative();
            Cartesian position = channel.getValue();

            double currentRange = 0.0;
            // The magnitude of the position is returned through the array.
            double[] refCurrentRange = new double[1];
            UnitCartesian radialDirection = position.normalize(refCurrentRange);
            currentRange = refCurrentRange[0];

            double radialRate = radialDirection.dot(velocity);
            // The velocity component perpendicular to the position, divided by the range.
            Cartesian transverse = Cartesian.divide(Cartesian.subtract(velocity, UnitCartesian.multiply(radialRate, radialDirection)), currentRange);

            // Equals (|v|² − Ṙ²)/R + u·a, the second derivative of the range.
            double rangeChangeRate = transverse.dot(velocity)+ radialDirection.dot(acceleration);

            // With zero range acceleration the change is linear: Δ = 100 at a range rate of −5
            // gives a 20 s step. If the range rate is also zero, the range does not change and the
            // time is returned unchanged.
            if (rangeChangeRate == 0.0)
            {
                if (radialRate == 0.0)
                {
                    return time;
                }

                return time.addSeconds(absoluteRangeChange / Math.abs(radialRate));
            }

            double stepForward = 1.0;

            // Flipping both signs when moving inward makes the quadratic measure range change
            // along the direction of travel. After this, radialRate is nonnegative and a positive
            // root is a forward step.
            if (radialRate < 0.0)
            {
                stepForward = -1.0;
            }

            radialRate = radialRate * stepForward;
            rangeChangeRate = rangeChangeRate * stepForward;

            // Solves ½·R̈·t² + Ṙ·t − Δ = 0 for t.
            QuadraticRealPolynomial quadratic = new QuadraticRealPolynomial(0.5 * rangeChangeRate, radialRate, -absoluteRangeChange);
            double[] deltas = quadratic.realRoots();

            // The range rate grows along the direction of travel. For Δ > 0 the roots have
            // opposite signs, and the larger one is the forward step.
            if (rangeChangeRate > 0.0)
            {
                // The radial range rate is increasing, use the larger root.
                double delta = Math.max(deltas[0], deltas[1]);
                return time.addSeconds(delta);
            }

            // The radial range rate is decreasing, use the smallest candidate step.
            double alternativeDelta = radialRate / Math.abs(rangeChangeRate);
            if (deltas.length == 1)
            {
                alternativeDelta = Math.min(alternativeDelta, deltas[0]);
            }
            else if (deltas.length == 2)
            {
                alternativeDelta = Math.min(alternativeDelta, Math.min(deltas[0], deltas[1]));
            }
            return time.addSeconds(alternativeDelta);
        }
    }

    /**
     * Evaluator that computes the next sampling time from the range to the origin.
     */
    private static final class RangeSamplingEvaluator extends Evaluator<JulianDate>
    {
        private VectorEvaluator m_evaluator;
        private double m_maximumFractionalChange;
        private double m_boundaryApproachFraction;
        private double m_maximumRange;
        private double m_minimumRange;
        private double m_rangeTolerance;

        public RangeSamplingEvaluator(EvaluatorGroup group, VectorEvaluator evaluator, final double maximumFractionalChange, final double boundaryApproachFraction, final double maximumRange, final double minimumRange, final double rangeTolerance)
        {
            super(group);
            m_evaluator = evaluator;
            m_maximumFractionalChange = maximumFractionalChange;
            m_boundaryApproachFraction = boundaryApproachFraction;
            m_maximumRange = maximumRange;
            m_minimumRange = minimumRange;
            m_rangeTolerance = rangeTolerance;
        }

        private RangeSamplingEvaluator(RangeSamplingEvaluator copyFrom, CopyContext context)
        {
            super(copyFrom, context);
            m_evaluator = copyFrom.m_evaluator;
            m_maximumFractionalChange = copyFrom.m_maximumFractionalChange;
            m_boundaryApproachFraction = copyFrom.m_boundaryApproachFraction;
            m_maximumRange = copyFrom.m_maximumRange;
            m_minimumRange = copyFrom.m_minimumRange;
            m_rangeTolerance = copyFrom.m_rangeTolerance;

            updateEvaluatorReferences(context);
        }

        public void updateEvaluatorReferences(CopyContext context)
        {
            m_evaluator = context.updateReference(m_evaluator);
        }

        @Override
        public JulianDate evaluate(JulianDate time)
        {
            // Only first order is requested, so acceleration is zero in the step calculation
            // unless the evaluator returns more.
            Motion1<Cartesian> channel = m_evaluator.evaluate(time, 1);
            // Without a velocity no step can be chosen, so the same time is returned.
            if (channel.getOrder() == 0)
            {
                return time;
            }

            double currentRange = channel.getValue().getMagnitude();
            double maxRangeChange = currentRange * m_maximumFractionalChange;
            // Stays at MAX_VALUE when moving outward at or beyond the maximum range, for example
            // with the default maximum of 0. The scaling below turns it into infinity, and the
            // fractional cap then replaces it.
            double rangeChange = Double.MAX_VALUE;

            // Smallest range change allowed for a step.
            double allowedChange = m_rangeTolerance;

            // A dot product of exactly zero (tangential motion) counts as outward.
            boolean movingInward = channel.getValue().dot(channel.getFirstDerivative()) < 0.0;

            if ((!movingInward) && (m_maximumRange >= currentRange))
            {
                rangeChange = m_maximumRange - currentRange;
            }

            if (movingInward)
            {
                if (currentRange >= m_minimumRange)
                {
                    rangeChange = currentRange - m_minimumRange;
                }
                else
                {
                    // Already inside the minimum range.
                    rangeChange = currentRange + m_minimumRange;
                }
            }

            rangeChange = rangeChange * m_boundaryApproachFraction;

            // Caps at the fractional change, then raises to the tolerance, so the tolerance wins
            // over both. Example: range 1000, fraction 0.1, boundary 500 away: 500 × 1.2 = 600,
            // capped to 100.
            rangeChange = Math.max(Math.min(rangeChange, maxRangeChange), allowedChange);

            return TimeSamplingRange.getNextStepBasedOnRange(time, channel, rangeChange);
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
            return new RangeSamplingEvaluator(this, context);
        }

        @Override
        protected void dispose(boolean disposing)
        {
            if (disposing && m_evaluator != null)
            {
                m_evaluator.close();
            }
        }

        @Override
        public boolean getIsTimeVarying()
        {
            return m_evaluator.getIsTimeVarying();
        }
    }
}
