package agi.foundation.access.constraints;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IServiceProvider;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.access.AccessConstraintEvaluator;
import agi.foundation.access.AccessConstraintHelper;
import agi.foundation.access.AccessConstraintSampling;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.ILinkConstraint;
import agi.foundation.access.LinkRole;
import agi.foundation.access.MinimumMaximumAccessConstraint;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.AxesNorthEastDown;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.VectorDisplacement;
import agi.foundation.geometry.VectorEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** 
 * Represents an access condition under which access between a link end and a central body is constrained by the link end's height
 * above a specified central body's horizon.
 * 
 */
public class HeightAboveHorizonConstraint extends MinimumMaximumAccessConstraint implements ILinkConstraint
{
    private CentralBody m_centralBody;
    private IServiceProvider m_constrainedLink;
    @Nonnull
    private LinkRole m_constrainedLinkEnd = LinkRole.getDefault();
    
    /**
     * Initializes a new instance of the HeightAboveHorizonConstraint class.
     */
    public HeightAboveHorizonConstraint()
    {
        // The central body defaults to Earth from the current context's CentralBodiesFacet. No
        // link is set and neither threshold is assigned.
        this(null, LinkRole.getDefault(), CentralBodiesFacet.getFromContext().getEarth(), null, null);
    }

    /**
     * Initializes a new instance of the HeightAboveHorizonConstraint class.
     * @param centralBody The central body whose horizon is being monitored.
     * @param minimumValue The height of the restrained link end that satisfies the constraint.
     */
    public HeightAboveHorizonConstraint(CentralBody centralBody, double minimumValue)
    {
        // A null fifth argument cannot bind to a double parameter, so this reaches the private
        // constructor. The maximum is left as the base class set it.
        this(null, LinkRole.getDefault(), centralBody, minimumValue, null);
    }

    /**
     * Initializes a new instance of the HeightAboveHorizonConstraint class.
     * @param constrainedLink The link that will be constrained by the access computation.
     * @param constrainedLinkEnd Identifies which link end of the restrained link will satisfy the constraint.
     * @param centralBody The central body whose horizon is being monitored.
     * @param minimumValue The height of the restrained link end that satisfies the constraint.
     */
    public HeightAboveHorizonConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd, CentralBody centralBody, double minimumValue)
    {
        this(constrainedLink, constrainedLinkEnd, centralBody, minimumValue, null);
    }

    /**
     * Initializes a new instance of the HeightAboveHorizonConstraint class.
     * @param minimumValue The height of the restrained link end that satisfies the constraint.
     */
    public HeightAboveHorizonConstraint(double minimumValue)
    {
        this(null, LinkRole.getDefault(), CentralBodiesFacet.getFromContext().getEarth(), minimumValue, null);
    }

    /**
     * Initializes a new instance of the HeightAboveHorizonConstraint class.
     * @param constrainedLink The link that will be constrained by the access computation.
     * @param constrainedLinkEnd Identifies which link end of the restrained link will satisfy the constraint.
     * @param minimumValue The height of the restrained link end that satisfies the constraint.
     */
    public HeightAboveHorizonConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd, double minimumValue)
    {
        this(constrainedLink, constrainedLinkEnd, CentralBodiesFacet.getFromContext().getEarth(), minimumValue, null);
    }

    /**
     * Initializes a new instance of the HeightAboveHorizonConstraint class.
     * @param centralBody The central body whose horizon is being monitored.
     * @param minimumValue The height of the restrained link end that satisfies the constraint.
     * @param maximumValue The height of the restrained link end that satisfies the constraint.
     */
    public HeightAboveHorizonConstraint(CentralBody centralBody, double minimumValue, double maximumValue)
    {
        this(null, LinkRole.getDefault(), centralBody, minimumValue, maximumValue);
    }

    /**
     * Initializes a new instance of the HeightAboveHorizonConstraint class.
     * @param constrainedLink The link that will be constrained by the access computation.
     * @param constrainedLinkEnd Identifies which link end of the restrained link will satisfy the constraint.
     * @param centralBody The central body whose horizon is being monitored.
     * @param minimumValue The height of the restrained link end that satisfies the constraint.
     * @param maximumValue The height of the restrained link end that satisfies the constraint.
     */
    public HeightAboveHorizonConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd, CentralBody centralBody, double minimumValue, double maximumValue)
    {
        // The boxing is what selects the private nullable constructor. Passing the raw doubles
        // would pick this same overload and recurse forever.
        this(constrainedLink, constrainedLinkEnd, centralBody, Double.valueOf(minimumValue), Double.valueOf(maximumValue));
    }

    /**
     * Initializes a new instance of the HeightAboveHorizonConstraint class.
     * @param minimumValue The height of the restrained link end that satisfies the constraint.
     * @param maximumValue The height of the restrained link end that satisfies the constraint.
     */
    public HeightAboveHorizonConstraint(double minimumValue, double maximumValue)
    {
        this(null, LinkRole.getDefault(), CentralBodiesFacet.getFromContext().getEarth(), minimumValue, maximumValue);
    }

    /**
     * Initializes a new instance of the HeightAboveHorizonConstraint class.
     * @param constrainedLink The link that will be constrained by the access computation.
     * @param constrainedLinkEnd Identifies which link end of the restrained link will satisfy the constraint.
     * @param minimumValue The height of the restrained link end that satisfies the constraint.
     * @param maximumValue The height of the restrained link end that satisfies the constraint.
     */
    public HeightAboveHorizonConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd, double minimumValue, double maximumValue)
    {
        this(constrainedLink, constrainedLinkEnd, CentralBodiesFacet.getFromContext().getEarth(), minimumValue, maximumValue);
    }

    /**
     * Initializes a new instance of the HeightAboveHorizonConstraint class.
     * @param other The instance to copy.
     * @param context Contains information on how to perform the copy.
     */
    public HeightAboveHorizonConstraint(@Nonnull HeightAboveHorizonConstraint other, @Nonnull CopyContext context)
    {
        super(other, context);

        // The central body and link go through the copy context so it can substitute its own
        // copies. The link end is assigned directly.
        m_centralBody = context.updateReference(other.m_centralBody);
        m_constrainedLink = context.updateReference(other.m_constrainedLink);
        m_constrainedLinkEnd = other.m_constrainedLinkEnd;
    }

    /**
     * A null minimumValue or maximumValue leaves that threshold untouched, so each public
     * constructor sets only the bounds it was given.
     */
    private HeightAboveHorizonConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd, CentralBody centralBody, @Nullable Double minimumValue, @Nullable Double maximumValue)
    {
        ComponentLibrary.getPlatforms().validateLicense();
        setEvaluationOrder(18);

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

    public Object clone(CopyContext context)
    {
        return new HeightAboveHorizonConstraint(this, context);
    }

    @Override
    protected final boolean checkForSameDefinition(MinimumMaximumAccessConstraint obj)
    {
        // The cast yields null for any other type, so the chain below returns false rather than
        // throwing.
        HeightAboveHorizonConstraint other = obj instanceof HeightAboveHorizonConstraint ? (HeightAboveHorizonConstraint)obj : null;

        // The final call has a static argument type of HeightAboveHorizonConstraint, so it goes to
        // the protected overload, not back into this method. Subclasses add their own field
        // comparisons there.
        return other != null && areSameDefinition(m_centralBody, other.m_centralBody)
            && areSameDefinition(m_constrainedLink, other.m_constrainedLink)
            && areSameDefinition(m_constrainedLinkEnd, other.m_constrainedLinkEnd)
            && checkForSameDefinition(other);
    }

    /**
     * Determines whether the specified {@link HeightAboveHorizonConstraint} is equal to this instance.
     * @param other The {@link HeightAboveHorizonConstraint} to compare with this instance.
     * @return <code>true</code> if this {@link HeightAboveHorizonConstraint} instance and <code>other</code> represent
     *         the same definition; otherwise <code>false</code>.
     */
    protected boolean checkForSameDefinition(@Nullable HeightAboveHorizonConstraint other)
    {
        // This requires the exact class. A subclass compares equal only if it overrides this
        // overload.
        return other != null && other.getClass() == HeightAboveHorizonConstraint.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // This hashes the same fields that checkForSameDefinition compares, so equal definitions
        // always hash equally. The fixed seed sets this type apart from others with matching
        // fields.
        return HashCode.combine(-2038707562,
            super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getDefinitionHashCode(m_constrainedLink),
            DefinitionalObject.getDefinitionHashCode(m_constrainedLinkEnd),
            DefinitionalObject.getDefinitionHashCode(m_centralBody));
    }

    /**
     * Enumerates this object's dependencies.
     * @param enumerator The enumerator to use for enumerating the dependencies.
     */
    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);

        // The link is typed only as IServiceProvider, so it goes through the general object path.
        // The link end is not enumerated here.
        enumerator.enumerateAnyObject(m_constrainedLink);
        enumerator.enumerate(m_centralBody);
    }

    /**
     * Gets the central body whose horizon is being monitored.
     *
     */
    public final CentralBody getCentralBody()
    {
        return m_centralBody;
    }
    
    public final void setCentralBody(CentralBody value)
    {
        // The definition hash and equality depend on this field, so it cannot change once the
        // object is frozen. The same rule holds for the other setters.
        throwIfFrozen();
        m_centralBody = value;
    }

    /**
     * Gets the optional link that is being restrained by this constraint.
     *
     * @see #getConstrainedLinkEnd()
     */
    public final IServiceProvider getConstrainedLink()
    {
        return m_constrainedLink;
    }
    
    public final void setConstrainedLink(IServiceProvider value)
    {
        throwIfFrozen();
        m_constrainedLink = value;
    }

    /**
     * Identifies which link end of the restrained link will satisfy the constraint.
     *
     * @see #getConstrainedLink()
     */
    @Nonnull
    public final LinkRole getConstrainedLinkEnd()
    {
        return m_constrainedLinkEnd;
    }
    
    public final void setConstrainedLinkEnd(@Nonnull LinkRole value)
    {
        throwIfFrozen();
        m_constrainedLinkEnd = value;
    }

    @Override
    public String toString()
    {
        return StringHelper.format("HeightAboveHorizonConstraint: MinimumValue: {0:E3}, MinimumTolerance: {1:E3}, MaximumValue: {2:E3}, MaximumTolerance: {3:E3}",
            new Object[] {
                getMinimumValue(),
                getMinimumTolerance(),
                getMaximumValue(),
                getMaximumTolerance()
            });
    }

    /**
	 * Configures the access constraint evaluator, whose functions are added to the query.
	 * @param builder The query builder that receives this constraint's functions.
	 * @param group The evaluator group in which to create evaluators.
	 */
    @Override
    public void buildQueryEvaluator(ConstraintQueryBuilder builder, EvaluatorGroup group)
    {
        if (builder == null)
        {
            throw new ArgumentNullException("builder");
        }
        if (group == null)
        {
            throw new ArgumentNullException("group");
        }
        
        // Both the north-east-down axes and the horizon are built from the central body, so a null
        // value is rejected before any evaluator exists.
        PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");

        // The displacement comes from this constraint's link and link end through the helper. Any
        // failure there surfaces before the thresholds are checked.
        VectorDisplacement displacement = AccessConstraintHelper.getDisplacementVectorForLinkConstraint(this);

        // This check runs only when both bounds are enabled. Equal bounds pass: minimum 100 with
        // maximum 100 is accepted, while minimum 500 with maximum 100 throws.
        if (getIsMaximumEnabled() && getIsMinimumEnabled() && getMaximumValue() < getMinimumValue())
        {
            throw new PropertyInvalidException("MaximumValue", Localization.getMaximumCannotBeLessThanMinimum());
        }

        if (getIsMinimumEnabled())
        {
            // Each enabled bound gets its own constraint function. The two differ only in the
            // boolean passed as isMinimumConstraint.
            builder.addConstraintFunction(group.createEvaluator(new EvaluatorGroup.Callback2<AccessConstraintEvaluator, Boolean, VectorDisplacement>(this, "createEvaluator", new Class[] { EvaluatorGroup.class, boolean.class, VectorDisplacement.class })
                {
                    @Override
                    public AccessConstraintEvaluator invoke(EvaluatorGroup evaluatorGroup, Boolean isMinimumConstraint, VectorDisplacement vector)
                    {
                        return HeightAboveHorizonConstraint.this.createEvaluator(evaluatorGroup, isMinimumConstraint, vector);
                    }
                },
                Boolean.valueOf(true), displacement));
        }

        if (getIsMaximumEnabled())
        {
            builder.addConstraintFunction(group.createEvaluator(new EvaluatorGroup.Callback2<AccessConstraintEvaluator, Boolean, VectorDisplacement>(this, "createEvaluator", new Class[] { EvaluatorGroup.class, boolean.class, VectorDisplacement.class })
                {
                    @Override
                    public AccessConstraintEvaluator invoke(EvaluatorGroup evaluatorGroup, Boolean isMinimumConstraint, VectorDisplacement vector)
                    {
                        return HeightAboveHorizonConstraint.this.createEvaluator(evaluatorGroup, isMinimumConstraint, vector);
                    }
                },
                Boolean.valueOf(false), displacement));
        }
    }

    @Nonnull
    private AccessConstraintEvaluator createEvaluator(@Nonnull EvaluatorGroup group, boolean isMinimumConstraint, @Nonnull VectorDisplacement displacement)
    {
        // The displacement vector is observed in a north-east-down frame at its initial point.  The height above the horizon
        // is the negative of the Z component of this evaluated vector.
        VectorEvaluator evaluator = GeometryTransformer.observeVector(displacement, new AxesNorthEastDown(getCentralBody(), displacement.getInitialPoint()), group);
        
        // The vector evaluator supplies the raw north-east-down vector. The Evaluator turns its Z
        // component into the constraint value.
        return new Evaluator(group, this, isMinimumConstraint, evaluator);
    }

    /**
     * Evaluates the height above the central body's horizon for either the minimum or the maximum threshold of the constraint.
     * If sampling suggestions are enabled, {@link Evaluator#getNextSampleSuggestion(JulianDate)} uses them.
     */
    private static final class Evaluator extends MinimumMaximumAccessConstraint.MinMaxThresholdEvaluator
    {
        private boolean m_isDisposed;

        @Nonnull
        private MotionEvaluator1<Cartesian> m_evaluator;

        @Nullable
        private agi.foundation.Evaluator<JulianDate> m_sampling;

        public Evaluator(@Nonnull EvaluatorGroup group, @Nonnull HeightAboveHorizonConstraint constraint, boolean isMinimumConstraint, @Nonnull MotionEvaluator1<Cartesian> evaluator)
        {
            super(group, constraint, isMinimumConstraint);
            
            if (evaluator == null)
            {
                throw new ArgumentNullException("evaluator");
            }
            
            m_evaluator = evaluator;
            
            if (constraint.getSampling().getUseFunctionSamplingSuggestion())
            {
                // This is created only when the constraint asks for function sampling suggestions.
                // Otherwise m_sampling stays null, and getNextSampleSuggestion returns its input
                // time.
                m_sampling = AccessConstraintSampling.getNextStepFromRelativeMotionEvaluator(constraint, 0.34, group);
            }
        }

        private Evaluator(@Nonnull HeightAboveHorizonConstraint.Evaluator other, @Nonnull CopyContext context)
        {
            super(other, context);
            
            // These fields are first copied by reference and then remapped, so the copy shares
            // evaluators unless the context supplies replacements.
            m_evaluator = other.m_evaluator;
            m_sampling = other.m_sampling;
            updateEvaluatorReferences(context);
        }

        public void updateEvaluatorReferences(CopyContext context)
        {
            m_evaluator = context.updateReference(m_evaluator);
            m_sampling = context.updateReference(m_sampling);
        }

        public Object clone(CopyContext context)
        {
            return new Evaluator(this, context);
        }

        protected void dispose(boolean disposing)
        {
            // The flag makes repeated disposal a no-op. A call with disposing false releases
            // nothing.
            if (!m_isDisposed && disposing)
            {
                m_isDisposed = true;
                
                m_evaluator.close();
                
                // m_sampling is null when sampling suggestions were off at construction.
                if (m_sampling != null)
                {
                    m_sampling.close();
                }
            }
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals)
        {
            // Availability comes from the vector evaluator alone. The sampling evaluator is not
            // consulted.
            return m_evaluator.getAvailabilityIntervals(consideredIntervals);
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate atTime)
        {
            // This matches getAvailabilityIntervals: only the vector evaluator decides
            // availability.
            return m_evaluator.isAvailable(atTime);
        }

        @Override
        public boolean getIsTimeVarying()
        {
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_evaluator, m_sampling);
        }

        @Override
        public boolean getIsThreadSafe()
        {
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_evaluator, m_sampling);
        }

        /**
         * Computes the value of the function at a given date.
         *
         * @param atTime The date and time, as a Julian date, of the evaluation.
         * @return The value of the function at the given date.
         */
        @Override
        public Double evaluate(@Nonnull JulianDate atTime)
        {
            // The Z axis of the north-east-down frame points down, so the height is its negated component.
            double height = -m_evaluator.evaluate(atTime, 1).getValue().getZ();
            // For a north-east-down vector of (100, 50, -2000), the height is 2000. The base class
            // then maps that height to the value tested against the minimum or maximum threshold.
            return getConstraintValueFromFunctionValue(height);
        }

        /**
         * Evaluates the motion of the evaluator at the given {@link JulianDate}.
         * Only the value is computed, regardless of the requested order.
         *
         * @param atTime The date and time, as a Julian date, of the evaluation.
         * @param order The order of function derivatives requested.
         * @return A {@link Motion1} object that contains the function value.
         */
        @Nonnull
        @Override
        public Motion1<Double> evaluate(@Nonnull JulianDate atTime, int order)
        {
            // The requested order is ignored and only the value is returned. Callers asking for
            // derivatives get a single-element result.
            return new Motion1<Double>(new Double[] { this.evaluate(atTime) });
        }

        /**
         * Recommends the next {@link JulianDate} at which an evaluation should be performed.
         *
         * @param atTime The JulianDate at which to begin evaluating.
         * @return A {@link JulianDate} recommended for the next evaluation.
         */
        @Nonnull
        @Override
        public JulianDate getNextSampleSuggestion(@Nonnull JulianDate atTime)
        {
            // If no sampling evaluator exists, or it is unavailable at atTime, the input time is
            // returned unchanged. That leaves the choice of step to the caller.
            if (m_sampling != null && m_sampling.isAvailable(atTime))
            {
                return m_sampling.evaluate(atTime);
            }
            
            return atTime;
        }
    }
}
