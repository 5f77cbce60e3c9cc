package agi.foundation.access.constraints;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IServiceProvider;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.access.AccessConstraintEvaluator;
import agi.foundation.access.AccessConstraintHelper;
import agi.foundation.access.CircularAccessConstraint;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.ILinkConstraint;
import agi.foundation.access.LinkRole;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.coordinates.AzimuthElevationRange;
import agi.foundation.geometry.VectorDisplacement;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Defines an azimuth angle constraint between two objects.
 */
public class AzimuthAngleConstraint extends CircularAccessConstraint implements ILinkConstraint {
    /**
    Creates a new instance of the AzimuthAngleConstraint class.
    */
    public AzimuthAngleConstraint() {
        // This creates an instance with no link, the default link role, Earth from the current
        // context and no angles, so the region stays at its default.
        this(null, LinkRole.getDefault(), CentralBodiesFacet.getFromContext().getEarth(), null, null);
    }

    /**
    Creates a new instance of the AzimuthAngleConstraint class.
    @param centralBody The central body over which to compute the azimuth angle.
    @param startAngle The start angle.
    @param stopAngle The stop angle.
    */
    public AzimuthAngleConstraint(CentralBody centralBody, double startAngle, double stopAngle) {
        this(null, LinkRole.getDefault(), centralBody, startAngle, stopAngle);
    }

    /**
    Creates a new instance of the AzimuthAngleConstraint class.
    @param constrainedLink The link to check for adherence to this constraint.
    @param role The role of object to take the measurement from.
    @param centralBody The central body over which to compute the azimuth angle.
    @param startAngle The start angle.
    @param stopAngle The stop angle.
    */
    public AzimuthAngleConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole role, CentralBody centralBody, double startAngle, double stopAngle) {
        // Boxing the angles selects the private constructor. With primitive arguments, this call
        // would resolve to this same constructor.
        this(constrainedLink, role, centralBody, new Double(startAngle), new Double(stopAngle));
    }

    /**
    Creates a new instance of the AzimuthAngleConstraint class.
    @param startAngle The start angle.
    @param stopAngle The stop angle.
    */
    public AzimuthAngleConstraint(double startAngle, double stopAngle) {
        this(null, LinkRole.getDefault(), CentralBodiesFacet.getFromContext().getEarth(), startAngle, stopAngle);
    }

    /**
    Creates a new instance of the AzimuthAngleConstraint class.
    @param constrainedLink The link to check for adherence to this constraint.
    @param role The role of object to take the measurement from.
    @param startAngle The start angle.
    @param stopAngle The stop angle.
    */
    public AzimuthAngleConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole role, double startAngle, double stopAngle) {
        this(constrainedLink, role, CentralBodiesFacet.getFromContext().getEarth(), startAngle, stopAngle);
    }

    // Initializes a new instance of the AzimuthAngleConstraint class.
    private AzimuthAngleConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole linkRole,
                                   CentralBody centralBody, @Nullable Double startAngle, @Nullable Double stopAngle) {
        ComponentLibrary.getPlatforms().validateLicense();
        // Every public constructor ends up here, so each instance passes the license check and
        // gets the same evaluation order.
        setEvaluationOrder(20);

        m_constrainedLink = constrainedLink;
        m_constrainedLinkEnd = linkRole;
        m_centralBody = centralBody;

        // The angular region is set only when both angles are given, so constructors that pass
        // null keep the base class's default region.
        if (startAngle != null && stopAngle != null) {
            setAngularRegion(startAngle, stopAngle);
        }
    }

    /**
    A protected constructor that is used by the Clone method mechanism.
    @param original The instance to copy.
    @param context The context used to copy the instance.
    */
    protected AzimuthAngleConstraint(@Nonnull AzimuthAngleConstraint original, @Nonnull CopyContext context) {
        super(original, context);
        // The central body and link are referenced objects and go through the context. The link
        // end is copied directly.
        m_centralBody = context.updateReference(original.m_centralBody);
        m_constrainedLink = context.updateReference(original.m_constrainedLink);
        m_constrainedLinkEnd = original.m_constrainedLinkEnd;
    }

    public Object clone(CopyContext context) {
        return new AzimuthAngleConstraint(this, context);
    }

    /**
    Determines whether the other specified instance has the same definition as the current instance.
    @param other The other instance to compare the current instance to.
    @return true if the other instance has the same definition as the current instance; false otherwise.
    */
    @Override
    protected final boolean checkForSameDefinition(CircularAccessConstraint other) {
        AzimuthAngleConstraint target = (other instanceof AzimuthAngleConstraint) ? (AzimuthAngleConstraint)other : null;
        // All three fields are compared before delegating to the overridable overload, which lets
        // derived classes add their own checks.
        return target != null && areSameDefinition(m_centralBody, target.m_centralBody) && areSameDefinition(m_constrainedLink, target.m_constrainedLink) &&
            areSameDefinition(m_constrainedLinkEnd, target.m_constrainedLinkEnd) && checkForSameDefinition(target);
    }

    /**
    Determines whether the other specified instance has the same definition as the current instance.
    @param other The other instance to compare the current instance to.
    @return true if the other instance has the same definition as the current instance; false otherwise.
    */
    protected boolean checkForSameDefinition(AzimuthAngleConstraint other) {
        // This requires the exact class, so a subclass that does not override this overload never
        // compares equal.
        return other != null && other.getClass() == AzimuthAngleConstraint.class;
    }

    /**
    Gets the integer hash code which combines the definition of the instance with the specified list of definitions.
    @return The current definition hash code.
    */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        // This hashes the same fields compared in checkForSameDefinition, so equal definitions
        // produce equal hash codes. Keep both lists in step when adding a field.
        return HashCode.combine(new int []{
            143313870,  // class type identifier
            super.computeCurrentDefinitionHashCode(),
            getDefinitionHashCode(m_constrainedLink),
            getDefinitionHashCode(m_constrainedLinkEnd),
            getDefinitionHashCode(m_centralBody)
        });
    }

    /**
    Enumerates the dependencies of this object.
    @param dependencies The enumerator to be used.
    */
    @Override
    public void enumerateDependencies(DependencyEnumerator dependencies) {
        super.enumerateDependencies(dependencies);
        dependencies.enumerateAnyObject(m_constrainedLink);
        // The central body is an object dependency alongside the link, while the link end is a
        // plain value.
        dependencies.enumerate(m_centralBody);
    }

    private CentralBody m_centralBody;

    /** Gets the central body over which to compute the azimuth angle.
     */
    public final CentralBody getCentralBody() {
        return m_centralBody;
    }
    /** Sets the central body over which to compute the azimuth angle.
     */
    public final void setCentralBody(CentralBody value) {
        throwIfFrozen();
        m_centralBody = value;
    }
    /** Gets the link to check for adherence to this constraint.
     */
    public final IServiceProvider getConstrainedLink() {
        return m_constrainedLink;
    }
    /** Sets the link to check for adherence to this constraint.
     */
    public final void setConstrainedLink(IServiceProvider value) {
        throwIfFrozen();
        m_constrainedLink = value;
    }
    private IServiceProvider m_constrainedLink;
    /** Gets the end of the link to check for adherence to this constraint.
     */
    @Nonnull
    public final LinkRole getConstrainedLinkEnd() {
        return m_constrainedLinkEnd;
    }
    /** Sets the end of the link to check for adherence to this constraint.
     */
    public final void setConstrainedLinkEnd(@Nonnull LinkRole value) {
        throwIfFrozen();
        m_constrainedLinkEnd = value;
    }
    @Nonnull
    private LinkRole m_constrainedLinkEnd = LinkRole.getDefault();

    /**
    Returns a string representation of the current AzimuthAngleConstraint.
    @return A string representation of the current AzimuthAngleConstraint.
    */
    @Override
    public String toString() {
        return StringHelper.format("AzimuthAngleConstraint: NormalizedStartAngle: {0:E3}, NormalizedStopAngle: {1:E3}", getNormalizedStartAngle(), getNormalizedStopAngle());
    }

    @Override
    public void buildQueryEvaluator(ConstraintQueryBuilder builder, EvaluatorGroup evaluatorGroup) {
        if (evaluatorGroup == null) {
            throw new ArgumentNullException("group");
        }

        if (builder == null) {
            throw new ArgumentNullException("builder");
        }
        // The central body supplies the azimuth-elevation-range evaluator, so it must be set
        // before evaluators are built.
        PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");

        // A single evaluator covers the whole circular region, rather than one per bound as in
        // minimum/maximum constraints.
        builder.addConstraintFunction(evaluatorGroup.createEvaluator(new EvaluatorGroup.Callback0<AccessConstraintEvaluator>(this, "createEvaluator", new Class[] {EvaluatorGroup.class}) {
            @Override
            public AccessConstraintEvaluator invoke(EvaluatorGroup evaluatorGroup) {
                return AzimuthAngleConstraint.this.createEvaluator(evaluatorGroup);
            }
        }));
    }

    @Nonnull private AccessConstraintEvaluator createEvaluator(EvaluatorGroup evaluatorGroup) {
        VectorDisplacement displacement = AccessConstraintHelper.getDisplacementVectorForLinkConstraint(this);
        MotionEvaluator1<AzimuthElevationRange> azimuthElevationRangeEvaluator = getCentralBody().getAzimuthElevationRangeEvaluator(displacement, evaluatorGroup);
        return new Evaluator(evaluatorGroup, this, azimuthElevationRangeEvaluator);
    }

    /**
    A derived evaluator used to compute the azimuth constraint.
    */
    private static final class Evaluator extends CircularAccessConstraintEvaluator {
        public Evaluator(@Nonnull EvaluatorGroup evaluatorGroup, @Nonnull AzimuthAngleConstraint constraint, @Nonnull MotionEvaluator1<AzimuthElevationRange> azimuthElevationRangeEvaluator) {
            super(evaluatorGroup, constraint);
            if (azimuthElevationRangeEvaluator == null) {
                throw new ArgumentNullException("azimuthElevationRangeEvaluator");
            }
            m_azimuthElevationRangeEvaluator = azimuthElevationRangeEvaluator;
        }

        private Evaluator(@Nonnull Evaluator original, @Nonnull CopyContext context) {
            super(original, context);
            m_azimuthElevationRangeEvaluator = original.m_azimuthElevationRangeEvaluator;
            // The child evaluator is remapped through the context, so the copy refers to whatever
            // the context supplies rather than to the original's.
            updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context) {
            m_azimuthElevationRangeEvaluator = context.updateReference(m_azimuthElevationRangeEvaluator);
        }

        @Override
        public Object clone(CopyContext context) {
            return new Evaluator(this, context);
        }

        /**
        Called when the evaluator is being disposed.
        @param disposing Whether the underlying evaluator should be released.
        */
        @Override
        protected void dispose(boolean disposing) {
            // The flag turns repeated disposal into a no-op. The child is closed only when
            // disposing is true.
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                m_azimuthElevationRangeEvaluator.close();
            }
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return m_azimuthElevationRangeEvaluator.getAvailabilityIntervals(consideredIntervals);
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return m_azimuthElevationRangeEvaluator.isAvailable(date);
        }

        @Override
        public boolean getIsTimeVarying() {
            return m_azimuthElevationRangeEvaluator.getIsTimeVarying();
        }

        @Override
        public boolean getIsThreadSafe() {
            return m_azimuthElevationRangeEvaluator.getIsThreadSafe();
        }

        @Override
        public Double evaluate(@Nonnull JulianDate date) {
            AzimuthElevationRange aer = m_azimuthElevationRangeEvaluator.evaluate(date);
            // The raw azimuth goes through the base class's domain mapping before being compared
            // against the angular region.
            return getFunctionValueInDomain(aer.getAzimuth());
        }

        @Override
        @Nonnull
        public Motion1<Double> evaluate(@Nonnull JulianDate date, int derivative) {
            return new Motion1<Double>(new Double[] { evaluate(date) });
        }

        @Override
        @Nonnull
        public JulianDate getNextSampleSuggestion(@Nonnull JulianDate date) {
            // Step ahead by the time the azimuth needs to change by the maximum step angle at its current rate.

            final double maximumAnglePerSampleStep = 0.34;

            Motion1<AzimuthElevationRange> aerAngleRate = this.m_azimuthElevationRangeEvaluator.evaluate(date, 1);
            // Without a first derivative there is no rate to divide by, so the current date is
            // returned with no step ahead.
            if (aerAngleRate.getOrder() < 1) {
                return date;
            }

            // This is the time the azimuth needs to move 0.34 at its current rate. A rate of 0.01
            // per second gives 34 seconds. A zero rate yields infinity, which fails the comparison
            // below and returns the maximum date. The absolute value makes a decreasing azimuth
            // step forward too.
            double secondsToNextSample = Math.abs(maximumAnglePerSampleStep / aerAngleRate.get(1).getAzimuth());
            double maxDurationRequired = Duration.getMaxValue().getTotalSeconds();

            //If the time is so large that we have a problem, just return Maximum and be done with it.
            if (secondsToNextSample < maxDurationRequired) {
                // addClamped keeps a date near the upper limit from overflowing when the step is
                // added.
                return date.addClamped(Duration.fromSeconds(secondsToNextSample));
            } else {
                return JulianDate.getMaxValue();
            }
        }

        @Nonnull
        private MotionEvaluator1<AzimuthElevationRange> m_azimuthElevationRangeEvaluator;
        private boolean m_isDisposed;
    }
}
