/*
 * Suggests the next time to sample a displacement vector, choosing it so that the range (the
 * vector's length) reaches a target placed relative to a band between a minimum and a maximum
 * range. The public type only holds settings. getEvaluator asks an EvaluatorGroup to build a
 * RangeSamplingEvaluator through createEvaluator, which validates the settings and resolves the
 * vector, optionally observed in chosen axes. Each evaluation reads the vector with up to two
 * derivatives and picks a desired range change from which side of the band the range is on and
 * whether it is shrinking. It then clamps that change and hands it to getNextStepBasedOnTarget.
 * That static method projects velocity and acceleration onto the position direction and solves a
 * quadratic for the time at which the range changes by the requested amount.
 */
package agi.foundation.access.constraints;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.UnsupportedCaseException;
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
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;

/**
 * Nothing is computed until getEvaluator is called, and the evaluator copies every setting when it
 * is built, so later setter calls do not affect an evaluator that already exists.
 */
@Deprecated
@Internal
public class TimeSamplingRange
{

    //
    //Construction

    public TimeSamplingRange() {
        // Double.MAX_VALUE makes the step cap, MaximumRange times this fraction, effectively
        // unbounded; with MaximumRange above 1 the product overflows to infinity, and Math.min
        // then never limits the change.
        setMaximumFractionalRangeChange(Double.MAX_VALUE);
        // With 0.2, targets are placed 20% of the band width, or of a bound, beyond or inside an
        // edge, as traced in RangeSamplingEvaluator.evaluate.
        setBoundaryApproachFraction(.2);
        // Floor on each requested range change, so a target equal to the current range still
        // yields a nonzero step.
        setMinimumAllowableChange(1e-08);
    }

    //
    //Properties

    public final Axes getObserveDisplacementInAxes() {
        return observeDisplacementInAxes;
    }
    public final void setObserveDisplacementInAxes(Axes value) {
        observeDisplacementInAxes = value;
    }
    private Axes observeDisplacementInAxes;

    /**
     * Multiplied by MaximumRange when the evaluator is built, giving the largest range change
     * allowed per step; it must be non-negative by then.
     */
    public final double getMaximumFractionalRangeChange() {
        return maximumFractionalRangeChange;
    }
    public final void setMaximumFractionalRangeChange(double value) {
        maximumFractionalRangeChange = value;
    }
    private double maximumFractionalRangeChange;

    /**
     * Used without validation by every target formula in evaluate.
     */
    public final double getBoundaryApproachFraction() {
        return boundaryApproachFraction;
    }
    public final void setBoundaryApproachFraction(double value) {
        boundaryApproachFraction = value;
    }
    private double boundaryApproachFraction;

    /**
     * Upper edge of the band; it and MinimumRange default to zero, must be non-negative, and
     * MaximumRange may not be below MinimumRange when an evaluator is built.
     */
    public final double getMaximumRange() {
        return maximumRange;
    }
    public final void setMaximumRange(double maximumRange) {
        this.maximumRange = maximumRange;
    }
    private double maximumRange;

    public final double getMinimumRange() {
        return minimumRange;
    }
    public final void setMinimumRange(double minimumRange) {
        this.minimumRange = minimumRange;
    }
    private double minimumRange;

    /**
     * Lower clamp on each requested range change; must be non-negative when an evaluator is built.
     */
    public final double getMinimumAllowableChange() {
        return minimumAllowableChange;
    }
    public final void setMinimumAllowableChange(double minimumAllowableChange) {
        this.minimumAllowableChange = minimumAllowableChange;
    }
    private double minimumAllowableChange;

    /**
     * The vector whose magnitude is sampled; createEvaluator reads it in both branches, so it is
     * needed before an evaluator is built.
     */
    public final Vector getDisplacementVector() {
        return displacementVector;
    }
    public final void setDisplacementVector(Vector value) {
        displacementVector = value;
    }
    private Vector displacementVector;

    //
    //Methods

    @Nonnull
    public final Evaluator<JulianDate> getEvaluator(@Nonnull EvaluatorGroup group) {
        if (group == null)
            throw new ArgumentNullException("group");

        // The group builds the evaluator by invoking this callback, which forwards to the private
        // createEvaluator; the name and parameter types passed identify that factory to the group.
        return group.createEvaluator(new EvaluatorGroup.Callback0<Evaluator<JulianDate>>(this, "createEvaluator", new Class<?>[] { EvaluatorGroup.class }) {
            @Override
            public Evaluator<JulianDate> invoke(EvaluatorGroup evaluatorGroup) {
                return TimeSamplingRange.this.createEvaluator(evaluatorGroup);
            }
        });
    }

    @Nonnull
    private Evaluator<JulianDate> createEvaluator(@Nonnull EvaluatorGroup group) {
        // Settings are checked here, at build time, not in the setters, so invalid values surface
        // only when an evaluator is requested.
        PropertyInvalidException.validateNonNegative(getMinimumRange(), "MinimumRange");
        PropertyInvalidException.validateNonNegative(getMaximumRange(), "MaximumRange");
        PropertyInvalidException.validateNonNegative(getMinimumAllowableChange(), "MinimumAllowableChange");
        PropertyInvalidException.validateNonNegative(getMaximumFractionalRangeChange(), "MaximumFractionalRangeChange");

        // Equal bounds are allowed; only a maximum strictly below the minimum is rejected.
        if (getMaximumRange() < getMinimumRange())
            throw new PropertyInvalidException("MaximumRange", Localization.getMaximumCannotBeLessThanMinimum());

        VectorEvaluator vector;
        if (getObserveDisplacementInAxes() != null)
            vector = GeometryTransformer.observeVector(getDisplacementVector(), getObserveDisplacementInAxes(), group);
        else
            vector = getDisplacementVector().getEvaluator(group);

        return new RangeSamplingEvaluator(group,
                                          vector,
                                          getMaximumFractionalRangeChange(),
                                          getBoundaryApproachFraction(),
                                          getMaximumRange(),
                                          getMinimumRange(),
                                          getMinimumAllowableChange());
    }

    /**
     * Evaluator whose value is the suggested next sample date, not a range; it closes the vector
     * evaluator it was given when disposed.
     */
    private static final class RangeSamplingEvaluator extends Evaluator<JulianDate>
    {

        public RangeSamplingEvaluator(@Nonnull EvaluatorGroup group,
                                      @Nonnull VectorEvaluator evaluator,
                                      double maximumFractionalRangeChange,
                                      double boundaryApproachFraction,
                                      double maximumRange,
                                      double minimumRange,
                                      double minimumAllowableChange) {
            super(group);
            // The per-step cap is stored as an absolute distance: MaximumRange 100 with fraction
            // 0.5 gives 50. A MaximumRange of 0 gives a cap of 0, so every step falls back to the
            // minimum allowable change.
            m_maximumAllowableChange = maximumRange * maximumFractionalRangeChange;
            m_minimumAllowableChange = minimumAllowableChange;
            m_evaluator = evaluator;
            m_boundaryApproachFraction = boundaryApproachFraction;
            m_maximumRange = maximumRange;
            m_minimumRange = minimumRange;
        }

        private RangeSamplingEvaluator(@Nonnull RangeSamplingEvaluator original, @Nonnull CopyContext context) {
            super(original, context);

            m_evaluator = original.m_evaluator;
            m_boundaryApproachFraction = original.m_boundaryApproachFraction;
            m_maximumRange = original.m_maximumRange;
            m_minimumRange = original.m_minimumRange;
            m_maximumAllowableChange = original.m_maximumAllowableChange;
            m_minimumAllowableChange = original.m_minimumAllowableChange;
            // Fields are copied first, and then the vector evaluator is swapped for its
            // counterpart in the copy context.
            updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context) {
            m_evaluator = context.updateReference(m_evaluator);
        }

        @Override
        public Object clone(CopyContext context) {
            return new RangeSamplingEvaluator(this, context);
        }

        @Override
        protected void dispose(boolean disposing) {
            // The flag makes a repeated dispose a no-op, so this evaluator closes the vector
            // evaluator once.
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                m_evaluator.close();
            }
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            // Availability, time variance and thread safety all come from the vector evaluator,
            // the only time-dependent input.
            return m_evaluator.getAvailabilityIntervals(consideredIntervals);
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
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

        @Nonnull
        @Override
        public JulianDate evaluate(@Nonnull JulianDate date) {
            // Order 2 asks for value, velocity and acceleration; the result may carry fewer, so
            // its order is checked before each derivative is read.
            Motion1<Cartesian> value = m_evaluator.evaluate(date, 2);
            // Without a velocity no rate-based step can be formed, so the same date is returned as
            // the suggestion.
            if (value.getOrder() == 0)
                return date;

            Cartesian vector = value.getValue();
            Cartesian vectorRate = value.getFirstDerivative();

            // A range counts as shrinking when the vector is nonzero and its rate has a negative
            // component along it; a zero vector is never shrinking and falls to the second group
            // with a range of 0.
            boolean approachingBoundary = vector.getMagnitude() > 0 && vectorRate.dot(vector) < 0;
            double referenceValue = vector.getMagnitude();
            // Each branch below overwrites this; it stays MAX_VALUE only if no comparison matches,
            // as with a NaN range, and the clamp then limits it.
            double nextReferenceValue = Double.MAX_VALUE;
            // For a shrinking range inside the band, the target is (1 - fraction) times the
            // minimum: min 10, fraction 0.2, range 50 gives 8 - 50 = -42. Below the minimum, the
            // value is fraction times the width plus the minimum plus the range: max 100, min 10,
            // range 5 gives 18 + 10 + 5 = 33.
            if (approachingBoundary) {
                // Shrinking from above the band, the target lies inside it, (1 - fraction) of the
                // width above the minimum: min 0, max 100, fraction 0.2, range 150 gives 80 - 150
                // = -70, a drop of 70.
                if (referenceValue > m_maximumRange)
                    nextReferenceValue = (1 - m_boundaryApproachFraction) * (m_maximumRange - m_minimumRange) + m_minimumRange - referenceValue;
                else if (referenceValue >= m_minimumRange && referenceValue <= m_maximumRange)
                    nextReferenceValue = (1 - m_boundaryApproachFraction) * m_minimumRange - referenceValue;
                else if (referenceValue < m_minimumRange)
                    nextReferenceValue = m_boundaryApproachFraction * (m_maximumRange - m_minimumRange) + m_minimumRange + referenceValue;
            } else {
                // A growing or zero range aims past the far edge. Inside the band the target is (1
                // + fraction) times the maximum: max 100, range 50 gives 120 - 50 = 70. Below the
                // minimum the target is fraction of the width above the minimum: min 10, range 5
                // gives 18 + 10 - 5 = 23. Above the maximum the change is the range minus (1 -
                // fraction) times the maximum, 150 - 80 = 70, possibly reduced below.
                if (referenceValue > m_maximumRange) {
                    // The full velocity magnitude, not its radial part, serves as the speed in the
                    // stopping estimate.
                    double magnitude = vectorRate.getMagnitude();
                    UnitCartesian uVec = vector.normalize();
                    //Calculate a distance target that is a tiny bit larger than the actual boundary,
                    //so that we don't wind up with a sampling distance of zero.
                    nextReferenceValue = referenceValue - (1 - m_boundaryApproachFraction) * m_maximumRange;

                    //If the vehicle is accelerating toward the boundary, take that into account
                    //to reduce the next step by the best estimate we can of where we be just before we cross the boundary.
                    if (value.getOrder() > 1) {
                        Cartesian accel = value.getSecondDerivative();
                        // Acceleration component along the position direction; a negative value
                        // pulls back toward the origin.
                        double parallelAccel = accel.dot(Cartesian.toCartesian(uVec));
                        if (parallelAccel < 0) {
                            // Under constant acceleration the speed reaches zero after
                            // -speed/accel, and the distance covered by then is t(speed + accel
                            // t/2): speed 10 and accel -2 give t = 5 and distance 5 * (10 - 5) =
                            // 25, so a base change of 70 is cut to 25.
                            double timeAtZeroSpeed = -magnitude / parallelAccel;
                            double distanceAtZeroSpeed = timeAtZeroSpeed * (magnitude + .5 * parallelAccel * timeAtZeroSpeed);
                            nextReferenceValue = Math.min(nextReferenceValue, distanceAtZeroSpeed);
                        }
                    }
                } else if (referenceValue >= m_minimumRange && referenceValue <= m_maximumRange)
                    nextReferenceValue = (1 + m_boundaryApproachFraction) * m_maximumRange - referenceValue;
                else if (referenceValue < m_minimumRange)
                    nextReferenceValue = m_boundaryApproachFraction * (m_maximumRange - m_minimumRange) + m_minimumRange - referenceValue;
            }

            // The sign is kept apart so that the clamp works on the magnitude alone.
            double sign = nextReferenceValue < 0 ? -1 : 1;
            // The magnitude is clamped to [minimum allowable, cap], with max applied last, so the
            // minimum wins if the cap is below it: -70 with a cap of 50 gives 50 with sign -1.
            double nextChange = Math.max(Math.min(Math.abs(nextReferenceValue), m_maximumAllowableChange), m_minimumAllowableChange);

            // getNextStepBasedOnTarget solves for a radial displacement equal to minus its third
            // argument, so the change is negated here: -(50 * -1) = 50 requests a range change of
            // -50.
            return getNextStepBasedOnTarget(date, value, -(nextChange * sign));
        }

        @Nonnull
        private VectorEvaluator m_evaluator;
        private double m_boundaryApproachFraction;
        private double m_maximumRange;
        private double m_minimumRange;
        /**
         * Absolute cap, MaximumRange times the fractional change.
         */
        private double m_maximumAllowableChange;
        private double m_minimumAllowableChange;
        private boolean m_isDisposed;
    }

    /**
     * Returns the date plus the time t at which vt + at²/2 equals -positionTarget, where v and a
     * are the velocity and acceleration along the position direction. The input date comes back
     * when there is no real root and no positive turning time; the maximum date comes back when
     * the time reaches the largest Duration or no positive time is found among two roots.
     */
    @Nonnull
    public static JulianDate getNextStepBasedOnTarget(@Nonnull JulianDate date, @Nonnull Motion1<Cartesian> position, double positionTarget) {
        JulianDate result = date;
        UnitCartesian uVec;
        double parallelVel;
        double parallelAccel;
        // At a zero position the direction is undefined, so the magnitudes stand in for the
        // components along it.
        if (position.getValue().getHasZeroMagnitude()) {
            double velMag = position.getOrder() > 0 ? position.getFirstDerivative().getMagnitude() : 0;
            double accelMag = position.getOrder() > 1 ? position.getSecondDerivative().getMagnitude() : 0;
            //If we're at zero vector, we can't know the direction of velocity, we can only give an upper bound.  The only way this is decreasing from zero would be if it's decelerating, and the deceleration is already in the opposite direction.
            parallelVel = velMag;
            parallelAccel = accelMag;
            if (parallelAccel > 0) {
                //If we've got a no zero velocity, we have both parallel and perpendicular acceleration.  But we may have no velocity and have an acceleration.  Since we have an acceleration value, we MUST have a direction we need to use, which in this case will have to be the whole value.
                //We're only concerned with parallel acceleration, which equals the entire acceleration vector dotted with the velocity direction.
                //But we only know direction for the velocity if it has magnitude!
                if (velMag > 0) {
                    double sign = position.getFirstDerivative().dot(position.getSecondDerivative()) < 0 ? -1 : 1;
                    parallelAccel *= sign;
                }
            }
        } else {
            double[] mag = new double[1];
            // Projecting onto the unit position vector gives the velocity and acceleration
            // components along the direction of the range.
            uVec = position.getValue().normalize(mag);
            parallelVel = position.getOrder() > 0 ? position.getFirstDerivative().dot(Cartesian.toCartesian(uVec)) : 0;
            parallelAccel = position.getOrder() > 1 ? position.getSecondDerivative().dot(Cartesian.toCartesian(uVec)) : 0;
        }

        double linearCoefficient = parallelVel;
        double quadraticCoefficient = parallelAccel * .5;
        // Coefficients are given in descending order, at²/2 + vt + positionTarget = 0, so a root
        // is a time at which the displacement along the position direction equals -positionTarget.
        QuadraticRealPolynomial polynomial = new QuadraticRealPolynomial(quadraticCoefficient, linearCoefficient, positionTarget);
        double[] roots = polynomial.realRoots();
        switch (roots.length) {
            case 0:
                //Without a real root the target is never reached; step to the time at which the parallel velocity goes to zero.
                if (parallelAccel != 0) {
                    // For example, v = -10 and a = 2 give 5 seconds.
                    double time = -linearCoefficient / parallelAccel;
                    if (time > 0) {
                        // Times at or beyond the largest Duration are not added to the date; the
                        // maximum date is returned instead.
                        result = time < s_maxSeconds ? date.addSeconds(time) : JulianDate.getMaxValue();
                    }
                }
                break;
            case 1: {
                // A lone root is used by its magnitude, so a negative root still gives a forward
                // step of the same length.
                double minimumTime = Math.abs(roots[0]);
                result = minimumTime < s_maxSeconds ? date.addSeconds(minimumTime) : JulianDate.getMaxValue();
                break;
            }
            case 2: {
                double minimumTime;
                //In a one half squared rule set, two possible times for a given distance value mean either 1) we're moving toward it, and overshoot it, or 2) we're moving away from it and come back because of acceleration.
                //So we would normally takes the minimum time.
                //But if both times are positive, we're taking the minimum of positive roots to get the first (smallest) positive root.
                if (roots[0] > 0 && roots[1] > 0)
                    minimumTime = Math.min(roots[0], roots[1]);
                else
                    minimumTime = Math.max(roots[0], roots[1]);

                result = minimumTime < s_maxSeconds && minimumTime > 0 ? date.addSeconds(minimumTime) : JulianDate.getMaxValue();
                break;
            }
            default:
                // A quadratic has at most two real roots, so any other count is reported as an
                // unsupported case.
                throw new UnsupportedCaseException();
        }
        return result;
    }

    /**
     * Upper limit, in seconds, on a step that is added to a date; longer steps map to the maximum
     * date.
     */
    private static double s_maxSeconds = Duration.getMaxValue().getTotalSeconds();

}
