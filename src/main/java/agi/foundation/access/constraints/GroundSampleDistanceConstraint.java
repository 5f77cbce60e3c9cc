package agi.foundation.access.constraints;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IServiceProvider;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.TypeLiteral;
import agi.foundation.access.AccessConstraintEvaluator;
import agi.foundation.access.AccessConstraintHelper;
import agi.foundation.access.AccessConstraintSampling;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.ILinkConstraint;
import agi.foundation.access.ILinkService;
import agi.foundation.access.LinkHelper;
import agi.foundation.access.LinkRole;
import agi.foundation.access.MinimumMaximumAccessConstraint;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.Enumeration;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.coordinates.AzimuthElevationRange;
import agi.foundation.geometry.VectorDisplacement;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ServiceHelper;
import agi.foundation.platforms.IDetectorPitchService;
import agi.foundation.platforms.IFocalLengthService;
import agi.foundation.platforms.ImagingDeviceExtension;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Constrains the minimum or maximum value, or both, of the Ground Sample Distance (GSD) seen by an imaging device at one end of a link,
 * computed from the device's detector pitch and focal length and its azimuth, elevation and range relative to a central body.
 */
public class GroundSampleDistanceConstraint extends MinimumMaximumAccessConstraint implements ILinkConstraint
{
    /**
     * Initializes a new instance of the GroundSampleDistanceConstraint class.
     */
    public GroundSampleDistanceConstraint()
    {
        // Both bounds are null, so neither bound is set here; the central body defaults to Earth
        // from the current context.
        this(null, LinkRole.getDefault(), CentralBodiesFacet.getFromContext().getEarth(), null, null);
    }

    /**
     * Initializes a new instance of the GroundSampleDistanceConstraint class with a specified central body and minimum value.
     * @param centralBody The <see cref="CentralBody" />.
     * @param minimumValue Minimum value of this constraint.
     */
    public GroundSampleDistanceConstraint(CentralBody centralBody, double minimumValue)
    {
        // The null maximum leaves the maximum unset, and this routes to the private constructor
        // because null cannot be passed as a double.
        this(null, LinkRole.getDefault(), centralBody, minimumValue, null);
    }

    /**
     * Initializes a new instance of the GroundSampleDistanceConstraint class with a specified central body and minimum value.
     * @param constrainedLink The link that is to be constrained.
     * @param constrainedLinkEnd The end of the specified link that is to be constrained.
     * @param centralBody The <see cref="CentralBody" />.
     * @param minimumValue Minimum value of this constraint.
     */
    public GroundSampleDistanceConstraint(IServiceProvider constrainedLink,
                                          @Nonnull LinkRole constrainedLinkEnd,
                                          CentralBody centralBody,
                                          double minimumValue)
    {
        this(constrainedLink, constrainedLinkEnd, centralBody, minimumValue, null);
    }

    /**
     * Initializes a new instance of the GroundSampleDistanceConstraint class with the specified minimum value.
     * This constructor defaults to calculating the ground sample distance on Earth.
     * @param minimumValue The minimum value.
     */
    public GroundSampleDistanceConstraint(double minimumValue)
    {
        this(null, LinkRole.getDefault(), CentralBodiesFacet.getFromContext().getEarth(), minimumValue, null);
    }

    /**
     * Initializes a new instance of the GroundSampleDistanceConstraint class with the specified minimum value.
     * This constructor defaults to calculating the ground sample distance on Earth.
     * @param constrainedLink The link that is to be constrained.
     * @param constrainedLinkEnd The end of the specified link that is to be constrained.
     * @param minimumValue The minimum value.
     */
    public GroundSampleDistanceConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd, double minimumValue)
    {
        this(constrainedLink, constrainedLinkEnd, CentralBodiesFacet.getFromContext().getEarth(), minimumValue, null);
    }

    /**
     * Initializes a new instance of the GroundSampleDistanceConstraint class with a specified and central body and minimum and maximum values.
     * @param centralBody The <see cref="CentralBody" />.
     * @param minimumValue Minimum value of this constraint.
     * @param maximumValue Maximum value of this constraint.
     */
    public GroundSampleDistanceConstraint(CentralBody centralBody, double minimumValue, double maximumValue)
    {
        this(null, LinkRole.getDefault(), centralBody, minimumValue, maximumValue);
    }

    /**
     * Initializes a new instance of the GroundSampleDistanceConstraint class with a specified and central body and minimum and maximum values.
     * @param constrainedLink The link that is to be constrained.
     * @param constrainedLinkEnd The end of the specified link to be constrained.
     * @param centralBody The <see cref="CentralBody" />.
     * @param minimumValue Minimum value of this constraint.
     * @param maximumValue Maximum value of this constraint.
     */
    public GroundSampleDistanceConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd, CentralBody centralBody, double minimumValue, double maximumValue)
    {
        // Boxing both bounds makes this call resolve to the private constructor; passing plain
        // doubles would pick this same constructor and fail to compile as recursive.
        this(constrainedLink, constrainedLinkEnd, centralBody, new Double(minimumValue), new Double(maximumValue));
    }

    /**
     * Initializes a new instance of the GroundSampleDistanceConstraint class with specified minimum and maximum values.
     * This constructor defaults to calculating the ground sample distance on Earth.
     * @param minimumValue Minimum value of this constraint.
     * @param maximumValue Maximum value of this constraint.
     */
    public GroundSampleDistanceConstraint(double minimumValue, double maximumValue)
    {
        this(null, LinkRole.getDefault(), CentralBodiesFacet.getFromContext().getEarth(), minimumValue, maximumValue);
    }

    /**
     * Initializes a new instance of the GroundSampleDistanceConstraint class with specified minimum and maximum values.
     * This constructor defaults to calculating the ground sample distance on Earth.
     * @param constrainedLink The link that is to be constrained.
     * @param constrainedLinkEnd The end of the specified link to be constrained.
     * @param minimumValue Minimum value of this constraint.
     * @param maximumValue Maximum value of this constraint.
     */
    public GroundSampleDistanceConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd, double minimumValue, double maximumValue)
    {
        this(constrainedLink, constrainedLinkEnd, CentralBodiesFacet.getFromContext().getEarth(), minimumValue, maximumValue);
    }

    /**
     * Initializes a new instance of the GroundSampleDistanceConstraint class.
     * @param from The instance to copy.
     * @param context A helper class used during copying to map instances in a cloned object graph to their
     * corresponding clones.
     */
    protected GroundSampleDistanceConstraint(@Nonnull GroundSampleDistanceConstraint from, @Nonnull CopyContext context)
    {
        super(from, context);
        // Shared references go through the copy context so that objects cloned in the same graph
        // point at each other's clones; the link end is copied as is.
        m_centralBody = context.updateReference(from.m_centralBody);
        m_constrainedLink = context.updateReference(from.m_constrainedLink);
        m_constrainedLinkEnd = from.m_constrainedLinkEnd;
    }

    /**
     * A null bound is skipped, so that bound keeps whatever the base class sets; the public
     * overloads pass null for any bound they do not take.
     */
    private GroundSampleDistanceConstraint(IServiceProvider constrainedLink,
                                           @Nonnull LinkRole constrainedLinkEnd,
                                           CentralBody centralBody,
                                           @Nullable Double minimumValue,
                                           @Nullable Double maximumValue)
    {
        ComponentLibrary.getPlatforms().validateLicense();
        setEvaluationOrder(20);

        m_constrainedLink = constrainedLink;
        m_constrainedLinkEnd = constrainedLinkEnd;
        m_centralBody = centralBody;

        if (minimumValue != null)
        {
            setMinimumValue(minimumValue);
        }

        if (maximumValue != null)
        {
            setMaximumValue(maximumValue);
        }
    }

    /**
     * Copies this instance of GroundSampleDistanceConstraint and returns a new instance.
     * @param context The clone context which supports mapping for circular references and relationships.
     * @return A copy of this instance.
     */
    @Override
    public Object clone(CopyContext context)
    {
        return new GroundSampleDistanceConstraint(this, context);
    }

    /**
     * Returns a value indicating whether or not this object has the same definition as another object.
     * @param otherDefinitionalObject The other object.
     * @return A value indicating whether or not this object has the same definition as another object.
     */
    @Override
    protected final boolean checkForSameDefinition(MinimumMaximumAccessConstraint otherDefinitionalObject)
    {
        GroundSampleDistanceConstraint other = (otherDefinitionalObject instanceof GroundSampleDistanceConstraint) ? (GroundSampleDistanceConstraint)otherDefinitionalObject : null;
        return other != null &&
                areSameDefinition(m_centralBody, other.m_centralBody) &&
                areSameDefinition(m_constrainedLink, other.m_constrainedLink) &&
                areSameDefinition(m_constrainedLinkEnd, other.m_constrainedLinkEnd) &&
                checkForSameDefinition(other);
    }

    /**
     * Returns a value indicating whether or not this object has the same definition as another object.
     * Derived classes should override this method and follow the pattern established in DefinitionalObject.
     * @param other The other object.
     * @return A value indicating whether or not this object has the same definition as another object.
     */
    protected boolean checkForSameDefinition(GroundSampleDistanceConstraint other)
    {
        // The exact-class test means a subclass that does not override this method never matches a
        // plain instance.
        return other != null && other.getClass() == GroundSampleDistanceConstraint.class;
    }

    /**
     * Gets the current definition hash code.
     * @return The current definition hash code.
     */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // The hash covers the same fields as checkForSameDefinition; both must change together so
        // equal definitions keep equal hashes.
        return HashCode.combine(961878962,
                                super.computeCurrentDefinitionHashCode(),
                                DefinitionalObject.getDefinitionHashCode(m_constrainedLink),
                                DefinitionalObject.getDefinitionHashCode(m_constrainedLinkEnd),
                                DefinitionalObject.getDefinitionHashCode(m_centralBody));
    }

    /**
     * Enumerates objects on which this object depends.
     * @param enumerator A DependencyEnumerator that enumerates the dependent objects.
     */
    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        // The link is typed as IServiceProvider, so it is enumerated through enumerateAnyObject
        // rather than enumerate.
        enumerator.enumerateAnyObject(m_constrainedLink);
        enumerator.enumerate(m_centralBody);
    }

    /**
     * Gets the central body for this constraint.
     * @return The <see cref="CentralBody" />.
     */
    public final CentralBody getCentralBody()
    {
        return m_centralBody;
    }

    /**
     * Sets the central body for this constraint.
     * @param value The central body.
     */
    public final void setCentralBody(CentralBody value)
    {
        throwIfFrozen();

        m_centralBody = value;
    }
    private CentralBody m_centralBody;

    /**
     * Gets the constrained link.
     * @return The link to constrain.
     */
    public final IServiceProvider getConstrainedLink()
    {
        return m_constrainedLink;
    }

    /**
     * Sets the constrained link.
     * @param value The link to constrain.
     */
    public final void setConstrainedLink(IServiceProvider value)
    {
        throwIfFrozen();

        m_constrainedLink = value;
    }
    private IServiceProvider m_constrainedLink;

    /**
     * Gets the constrained link end.
     * @return The link participant to constrain.
     */
    @Nonnull
    public final LinkRole getConstrainedLinkEnd()
    {
        return m_constrainedLinkEnd;
    }

    /**
     * Sets the constrained link end.
     * @param value The link participant to constrain.
     */
    public final void setConstrainedLinkEnd(@Nonnull LinkRole value)
    {
        throwIfFrozen();

        m_constrainedLinkEnd = value;
    }
    @Nonnull
    private LinkRole m_constrainedLinkEnd = LinkRole.getDefault();

    /**
     * Returns a textual representation of this object.
     * @return The string representation.
     */
    @Override
    public String toString()
    {
        return StringHelper.format("GroundSampleDistanceConstraint: MinimumValue: {0:E3}, MinimumTolerance: {1:E3}, MaximumValue: {2:E3}, MaximumTolerance: {3:E3}",
                                new Object[]{
                                getMinimumValue(),
                                getMinimumTolerance(),
                                getMaximumValue(),
                                getMaximumTolerance()});
    }

    /**
     * Builds the query evaluator function for this constraint.
     * @param builder The query builder.
     * @param group Group used for evaluator construction.
     */
    @Override
    public void buildQueryEvaluator(ConstraintQueryBuilder builder, EvaluatorGroup group)
    {
        if (builder == null) throw new ArgumentNullException("builder");
        if (group == null) throw new ArgumentNullException("group");

        // The central body must be set before building, because createEvaluator asks it for the
        // azimuth-elevation-range evaluator.
        PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");

        // Detector pitch and focal length are read from the constrained end itself, while
        // positions are sourced from the opposite end below.
        IServiceProvider linkParticipant = AccessConstraintHelper.getConstrainedLinkEnd(this);
        final IDetectorPitchService detectorPitchService = ServiceHelper.getService(new TypeLiteral<IDetectorPitchService>() {}, linkParticipant, Localization.getIDetectorPitchServiceUnavailable());
        final IFocalLengthService focalLengthService = ServiceHelper.getService(new TypeLiteral<IFocalLengthService>() {}, linkParticipant, Localization.getIFocalLengthServiceUnavailable());

        // The detector-pitch-to-focal-length ratio is computed once per build and shared by every
        // evaluator; for example, a pitch of 1e-5 and a focal length of 0.5 give 2e-5.
        final double focalConstant = detectorPitchService.getDetectorPitch() / focalLengthService.getFocalLength();

        // A zero focal length with a nonzero pitch divides to infinity, which is reported as a
        // focal-length error instead of producing infinite ground sample distances later.
        if (Double.isInfinite(focalConstant))
        {
            throw new ArithmeticException(Localization.getFocalLengthMustNotBeZero());
        }

        ILinkService linkService = LinkHelper.getLinkService(getConstrainedLink());
        LinkRole otherEnd = LinkHelper.getOppositeLinkEnd(getConstrainedLinkEnd());
        IServiceProvider otherEndPositionSource = LinkHelper.getParticipantByRole(linkService, otherEnd);
        final VectorDisplacement displacement;

        // Either branch yields the constrained end's position relative to the opposite end, so
        // azimuth, elevation and range describe the constrained end as seen from the other
        // participant.
        if (otherEnd == LinkRole.TRANSMITTER)
        {
            displacement = linkService.getReceiverDisplacementRelativeToTransmitter();
        }
        else
        {
            displacement = linkService.getTransmitterDisplacementRelativeToReceiver();
        }

        if (getIsMinimumEnabled() || getIsMaximumEnabled())
        {
            // This extra evaluator is added once when either bound is enabled. It yields raw
            // elevation, not ground sample distance, and the Evaluator constructor treats it as a
            // minimum threshold with a tolerance of 1e-8.
            builder.addConstraintFunction(group.createEvaluator(new EvaluatorGroup.Callback3<AccessConstraintEvaluator, EvaluatorType, Double, VectorDisplacement>(this, "createEvaluator", new Class[]{EvaluatorGroup.class, EvaluatorType.class, double.class, VectorDisplacement.class})
            {
                public AccessConstraintEvaluator invoke(EvaluatorGroup evaluatorGroup, @Nonnull EvaluatorType evaluatorType, Double focalConstant, VectorDisplacement displacement)
                {
                    return GroundSampleDistanceConstraint.this.createEvaluator(evaluatorGroup, evaluatorType, focalConstant, displacement);
                }
            }, EvaluatorType.ELEVATION_ANGLE, focalConstant, displacement), otherEndPositionSource);
        }

        // Bounds are checked only when the query is built, not in the setters, so an inverted pair
        // is accepted until then; equal bounds pass.
        if (getIsMaximumEnabled() && getIsMinimumEnabled() && getMaximumValue() < getMinimumValue())
        { //If the minimum is higher than the maximum.
            throw new PropertyInvalidException("MaximumValue", Localization.getMaximumCannotBeLessThanMinimum());
        }

        if (getIsMinimumEnabled())
        {
            // A negative minimum is rejected only while the minimum is enabled.
            if (getMinimumValue() < 0)
            {
                throw new PropertyInvalidException("MinimumValue", Localization.getMinimumCannotBeLessThanZero());
            }

            builder.addConstraintFunction(group.createEvaluator(new EvaluatorGroup.Callback3<AccessConstraintEvaluator, EvaluatorType, Double, VectorDisplacement>(this, "createEvaluator", new Class[]{EvaluatorGroup.class, EvaluatorType.class, double.class, VectorDisplacement.class})
            {
                public AccessConstraintEvaluator invoke(EvaluatorGroup evaluatorGroup, @Nonnull EvaluatorType evaluatorType, Double focalConstant, VectorDisplacement displacement)
                {
                    return GroundSampleDistanceConstraint.this.createEvaluator(evaluatorGroup, evaluatorType, focalConstant, displacement);
                }
            }, EvaluatorType.MINIMUM, focalConstant, displacement), otherEndPositionSource);
        }

        if (getIsMaximumEnabled())
        {
            builder.addConstraintFunction(group.createEvaluator(new EvaluatorGroup.Callback3<AccessConstraintEvaluator, EvaluatorType, Double, VectorDisplacement>(this, "createEvaluator", new Class[]{EvaluatorGroup.class, EvaluatorType.class, double.class, VectorDisplacement.class})
            {
                public AccessConstraintEvaluator invoke(EvaluatorGroup evaluatorGroup, @Nonnull EvaluatorType evaluatorType, Double focalConstant, VectorDisplacement displacement)
                {
                    return GroundSampleDistanceConstraint.this.createEvaluator(evaluatorGroup, evaluatorType, focalConstant, displacement);
                }
            }, EvaluatorType.MAXIMUM, focalConstant, displacement), otherEndPositionSource);
        }
    }

    @Nonnull
    private final AccessConstraintEvaluator createEvaluator(@Nonnull EvaluatorGroup evaluatorGroup, @Nonnull EvaluatorType evaluatorType, double focalConstant, @Nonnull VectorDisplacement displacement)
    {
        // Each evaluator gets its own azimuth-elevation-range evaluator created within the given
        // group, built from the displacement chosen in buildQueryEvaluator.
        MotionEvaluator1<AzimuthElevationRange> azElRangeEval = getCentralBody().getAzimuthElevationRangeEvaluator(displacement, evaluatorGroup);

        return new Evaluator(evaluatorGroup, this, evaluatorType, focalConstant, azElRangeEval);
    }

    /**
     * Enumeration of the evaluator type.
     */
    private enum EvaluatorType implements Enumeration
    {
        MINIMUM(0),
        MAXIMUM(1),
        ELEVATION_ANGLE(2);

        private final int value;

        EvaluatorType(int value)
        {
            this.value = value;
        }

        public int getValue() { return value; }

        @Nonnull
        public static EvaluatorType getFromValue(int value)
        {
            // The integer cases must match the values given to the constants above.
            switch (value)
            {
                case 0:
                    return MINIMUM;
                case 1:
                    return MAXIMUM;
                case 2:
                    return ELEVATION_ANGLE;
                default:
                    throw new IllegalArgumentException("Undefined enum value.");
            }
        }

        @Nonnull
        public static EvaluatorType getDefault()
        {
            return MINIMUM;
        }
    }

    // Evaluates a MinMaxThreshold function
    private static final class Evaluator extends MinMaxThresholdEvaluator
    {
        private double m_focalConstant;
        private boolean m_isElevationAngle;
        private boolean m_isDisposed;

        @Nonnull
        private MotionEvaluator1<AzimuthElevationRange> m_azimuthElevationRangeEvaluator;
        @Nullable
        private agi.foundation.Evaluator<JulianDate> m_sampling;

        // Every type except MAXIMUM, including ELEVATION_ANGLE, is evaluated as a minimum threshold.
        public Evaluator(@Nonnull EvaluatorGroup evaluatorGroup, @Nonnull GroundSampleDistanceConstraint constraint, @Nonnull EvaluatorType evaluatorType, double focalConstant, @Nonnull MotionEvaluator1<AzimuthElevationRange> azimuthElevationRangeEvaluator)
        {
            super(evaluatorGroup, constraint, evaluatorType != EvaluatorType.MAXIMUM);

            if (azimuthElevationRangeEvaluator == null) throw new ArgumentNullException("azimuthElevationRangeEvaluator");

            m_focalConstant = focalConstant;
            m_azimuthElevationRangeEvaluator = azimuthElevationRangeEvaluator;
            m_isElevationAngle = evaluatorType == EvaluatorType.ELEVATION_ANGLE;

            // A sampling evaluator exists only when the constraint's sampling asks for function
            // suggestions; otherwise m_sampling stays null and getNextSampleSuggestion falls back
            // to the given date.
            if (constraint.getSampling().getUseFunctionSamplingSuggestion())
            {
                m_sampling = AccessConstraintSampling.getNextStepFromRelativeMotionEvaluator(constraint, 0.34, evaluatorGroup);
            }
            if (evaluatorType == EvaluatorType.ELEVATION_ANGLE)
            {
                // Only the elevation evaluator overrides the tolerance; minimum and maximum
                // evaluators keep the base-class tolerance.
                setTolerance(1e-8);
            }
        }

        private Evaluator(@Nonnull Evaluator existingEvaluator, @Nonnull CopyContext context)
        {
            super(existingEvaluator, context);

            m_focalConstant = existingEvaluator.m_focalConstant;
            // These fields are copied as is and then remapped by updateEvaluatorReferences, so the
            // clone uses the copy context's counterparts.
            m_azimuthElevationRangeEvaluator = existingEvaluator.m_azimuthElevationRangeEvaluator;
            m_sampling = existingEvaluator.m_sampling;
            m_isElevationAngle = existingEvaluator.m_isElevationAngle;

            updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context)
        {
            m_azimuthElevationRangeEvaluator = context.updateReference(m_azimuthElevationRangeEvaluator);
            // m_sampling may be null here, when function sampling suggestions were not enabled.
            m_sampling = context.updateReference(m_sampling);
        }

        @Override
        public Object clone(CopyContext context)
        {
            return new Evaluator(this, context);
        }

        protected void dispose(boolean disposing)
        {
            // Disposal runs at most once, and only on the explicit path; when disposing is false
            // nothing is closed.
            if (m_isDisposed || !disposing)
            {
                return;
            }

            m_isDisposed = true;
            m_azimuthElevationRangeEvaluator.close();
            // m_sampling is null when function sampling suggestions are off, so it is closed only
            // if it was created.
            if (m_sampling != null)
            {
                m_sampling.close();
            }
        }

        /**
         * Returns the time intervals during which this function is available.
         * @param consideredIntervals The time interval in which to find availability.
         * @return The time intervals during which this function is available.
         */
        @Override
        public TimeIntervalCollection getAvailabilityIntervals(final TimeIntervalCollection consideredIntervals)
        {
            // Availability is taken entirely from the azimuth-elevation-range evaluator; the
            // sampling evaluator does not narrow it.
            return m_azimuthElevationRangeEvaluator.getAvailabilityIntervals(consideredIntervals);
        }

        /**
         * Returns a value indicating whether the function is available on the specified date.
         * @param date The date.
         * @return true if the function is available on the specified date.
         */
        @Override
        public boolean isAvailable(@Nonnull final JulianDate date)
        {
            return m_azimuthElevationRangeEvaluator.isAvailable(date);
        }

        /**
         * Gets a value indicating whether the evaluator is time-varying.
         * @return If false, then the value of this function is constant for all time.
         */
        @Override
        public boolean getIsTimeVarying()
        {
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_azimuthElevationRangeEvaluator, m_sampling);
        }

        /**
         * Gets a value indicating whether this Evaluator is thread safe.
         * @return true if this Evaluator is thread safe, otherwise false.
         */
        @Override
        public boolean getIsThreadSafe()
        {
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_azimuthElevationRangeEvaluator, m_sampling);
        }

        // Evaluates the function at a single date
        @Override
        public Double evaluate(@Nonnull final JulianDate date)
        {
            AzimuthElevationRange azimuthElevation = m_azimuthElevationRangeEvaluator.evaluate(date);

            // Elevation evaluators return the angle directly and skip both the ground sample
            // distance computation and the constraint-value conversion.
            if (m_isElevationAngle)
            {
                return azimuthElevation.getElevation();
            }

            final double functionValue = ImagingDeviceExtension.computeGroundSampleDistance(azimuthElevation, m_focalConstant);

            return getConstraintValueFromFunctionValue(functionValue);
        }

        @Nonnull
        @Override
        public Motion1<Double> evaluate(@Nonnull final JulianDate date, int derivativeOrder)
        {
            // The returned motion always holds only the value, whatever derivativeOrder is
            // requested.
            return new Motion1<Double>(new Double[]{ evaluate(date) });
        }

        /**
         * Returns the next suggested JulianDate at which to sample this function, starting at the given date.
         * @param date The date from which to find the next sample.
         * @return The suggested next sample time.
         */
        @Nonnull
        @Override
        public JulianDate getNextSampleSuggestion(@Nonnull JulianDate date)
        {
            // When no sampling evaluator exists or it is unavailable at this date, the same date
            // is returned.
            if (m_sampling != null && m_sampling.isAvailable(date))
            {
                return m_sampling.evaluate(date);
            }

            return date;
        }
    }
}
