package agi.foundation.access.constraints;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IServiceProvider;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.Trig;
import agi.foundation.TypeLiteral;
import agi.foundation.access.AccessConstraintEvaluator;
import agi.foundation.access.AccessConstraintHelper;
import agi.foundation.access.AccessConstraintSampling;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.ILinkConstraint;
import agi.foundation.access.LinkRole;
import agi.foundation.access.MinimumMaximumAccessConstraint;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.coordinates.AzimuthElevationRange;
import agi.foundation.geometry.VectorDisplacement;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ServiceHelper;
import agi.foundation.terrain.IAzimuthElevationMask;
import agi.foundation.terrain.IAzimuthElevationMaskService;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Constrains access based on the elevation of the line of sight above the
 * {@link IAzimuthElevationMask azimuth elevation mask} of the constrained link end.
 * The constraint value is the elevation of the line of sight minus the maximum obscured
 * elevation of the mask at the same azimuth and range.
 */
public class AzimuthElevationMaskConstraint extends MinimumMaximumAccessConstraint implements ILinkConstraint {
	
    private IServiceProvider m_constrainedLink;

    /**
     * Initializes a new instance of the AzimuthElevationMaskConstraint class.
     */
    public AzimuthElevationMaskConstraint()
    {
    	// The minimum defaults to 0.0, meaning the sight line must be at or above the mask. The
    	// maximum is left at the base class setting.
    	this(null, LinkRole.getDefault(), 0.0, null);
    }

    /**
     * Initializes a new instance of the AzimuthElevationMaskConstraint class.
     * @param constrainedLink The link to constrain.
     * @param constrainedLinkEnd The end of the link to constrain.
     */
    public AzimuthElevationMaskConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd)
    {
    	this(constrainedLink, constrainedLinkEnd, 0.0, null);
    }

    /**
     * Initializes a new instance of the AzimuthElevationMaskConstraint class.
     * @param minimumValue The minimum elevation above the mask, in radians.
     */
    public AzimuthElevationMaskConstraint(double minimumValue)
    {
    	this(null, LinkRole.getDefault(), minimumValue, null);
    }

    /**
     * Initializes a new instance of the AzimuthElevationMaskConstraint class.
     * @param constrainedLink The link to constrain.
     * @param constrainedLinkEnd The end of the link to constrain.
     * @param minimumValue The minimum elevation above the mask, in radians.
     */
    public AzimuthElevationMaskConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd, double minimumValue)
    {
    	this(constrainedLink, constrainedLinkEnd, minimumValue, null);
    }

    /**
     * Initializes a new instance of the AzimuthElevationMaskConstraint class.
     * @param minimumValue The minimum elevation above the mask, in radians.
     * @param maximumValue The maximum elevation above the mask, in radians.
     */
    public AzimuthElevationMaskConstraint(double minimumValue, double maximumValue)
    {
    	this(null, LinkRole.getDefault(), minimumValue, maximumValue);
    }

    /**
     * Initializes a new instance of the AzimuthElevationMaskConstraint class.
     * @param constrainedLink The link to constrain.
     * @param constrainedLinkEnd The end of the link to constrain.
     * @param minimumValue The minimum elevation above the mask, in radians.
     * @param maximumValue The maximum elevation above the mask, in radians.
     */
    public AzimuthElevationMaskConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd, double minimumValue, double maximumValue)
    {
    	// Boxing sends this call to the private constructor so that both bounds are set. A null
    	// bound there would mean the base class value is left alone.
    	this(constrainedLink, constrainedLinkEnd, new Double(minimumValue), new Double(maximumValue));
    }

    /**
     * Initializes a new instance of the AzimuthElevationMaskConstraint class as a clone of an existing instance.
     * @param source The source from which to initialize the new instance.
     * @param context The context for the copy operation.
     */
    protected AzimuthElevationMaskConstraint(@Nonnull AzimuthElevationMaskConstraint source, @Nonnull CopyContext context)
    {
    	super(source, context);

    	// The link is remapped through the copy context, so a copied object graph points at its
    	// own copy of the link. The link end is assigned directly.
    	m_constrainedLink = context.updateReference(source.m_constrainedLink);
        m_constrainedLinkEnd = source.m_constrainedLinkEnd;
    }

	/**
	 * Every public constructor ends here. A null bound leaves the base class value untouched,
	 * while a non-null bound is applied through the normal setter.
	 */
	private AzimuthElevationMaskConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd, @Nullable Double minimumValue, @Nullable Double maximumValue) {
		// Ensure there is a valid platforms license.
		ComponentLibrary.getPlatforms().validateLicense();
		
		setEvaluationOrder(50);

		m_constrainedLink = constrainedLink;
        m_constrainedLinkEnd = constrainedLinkEnd;

        if (minimumValue != null) {
        	setMinimumValue(minimumValue);
        }
        
        if (maximumValue != null) {
        	setMaximumValue(maximumValue);
        }
	}

	// <summary>Clones this instance.</summary>
    // <param name="context">Context for the clone operation.  Allows clone operation to support arbitrary object graphs.</param>
    // <returns>The cloned instance.</returns>
    @Override public Object clone(CopyContext context)
    {
        return new AzimuthElevationMaskConstraint(this, context);
    }

    // <summary>
    // Compares two instances of this type to see if they represent the same definition.
    // This allows different instances of the same definition to be used side-by-side
    // by the Engine.
    // </summary>
    //
    // <param name="other">Instance to compare to.</param>
    //
    // <returns>True if these instances represent the same definition.</returns>
    @Override protected final boolean checkForSameDefinition(MinimumMaximumAccessConstraint other)
    {
        // Any other constraint type becomes null here, so the comparison returns false rather than
        // throwing.
        AzimuthElevationMaskConstraint otherConstraint = (other instanceof AzimuthElevationMaskConstraint ? (AzimuthElevationMaskConstraint)other : null);

        return ((otherConstraint != null) &&
            DefinitionalObject.areSameDefinition(m_constrainedLink, otherConstraint.m_constrainedLink) &&
            DefinitionalObject.areSameDefinition(m_constrainedLinkEnd, otherConstraint.m_constrainedLinkEnd) &&
            checkForSameDefinition(otherConstraint));
    }

    /**
     * Compares two instances of this type to see if they represent the same definition.
     * This allows different instances of the same definition to be used side-by-side
     * by the software.
     * @param other The instance to compare to.
     * @return true if these instances represent the same definition.
     */
    protected boolean checkForSameDefinition(AzimuthElevationMaskConstraint other)
    {
        // This is an exact class check, so a subclass instance never matches here unless the
        // subclass overrides this method.
        return ((other != null) && other.getClass() == AzimuthElevationMaskConstraint.class);
    }

    // <summary>
    // Gets the definition hash code for the current instance without using the cache.
    // Two instances of this type that represent the same definition will 
    // produce the same hash code.
    // </summary>
    // <returns>The definition hash code.</returns>
    @Override protected int computeCurrentDefinitionHashCode()
    {
        // This must stay in step with checkForSameDefinition. The link and the link end both feed
        // the hash, just as both are compared.
        return HashCode.combine(-1671405756 /*AzimuthElevationMaskConstraint*/,
            super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getDefinitionHashCode(m_constrainedLink),
            DefinitionalObject.getDefinitionHashCode(m_constrainedLinkEnd));
    }

    // <summary>Provides ability to easily enumerate object dependencies.</summary>
    //
    // <param name="dependencyEnumerator">
    // The DependencyEnumerator to use to enumerate dependent objects.
    // </param>
    @Override public void enumerateDependencies(DependencyEnumerator dependencyEnumerator) {
        super.enumerateDependencies(dependencyEnumerator);
        dependencyEnumerator.enumerateAnyObject(m_constrainedLink);
    }

    /**
     * Gets the link to which this constraint is applied.  The {@link #getConstrainedLinkEnd() constrained link end}
     * indicates which end of the link is constrained and therefore which azimuth elevation mask is used.
     * @return The link to constrain.
     */
    public final IServiceProvider getConstrainedLink()
    {
        return m_constrainedLink;
    }

    /**
     * Sets the link to which this constraint is applied.  The {@link #getConstrainedLinkEnd() constrained link end}
     * indicates which end of the link is constrained and therefore which azimuth elevation mask is used.
     */
    public final void setConstrainedLink(IServiceProvider value)
    {
    	// Changes are rejected once the object is frozen.
    	throwIfFrozen();
        m_constrainedLink = value;
    }

    /**
     * Every constructor overwrites this initial value, so it is only a fallback.
     */
    private @Nonnull LinkRole m_constrainedLinkEnd = LinkRole.getDefault();

    /**
     * Gets the end of the link that is constrained.  The {@link IAzimuthElevationMask azimuth elevation mask}
     * is obtained from this end of the link.
     * @return The end of the link to constrain.
     */
    public final @Nonnull LinkRole getConstrainedLinkEnd()
    {
        return m_constrainedLinkEnd;
    }

    /**
     * Sets the end of the link that is constrained.  The {@link IAzimuthElevationMask azimuth elevation mask}
     * is obtained from this end of the link.
     */
    public final void setConstrainedLinkEnd(@Nonnull LinkRole value)
    {
    	// Changes are rejected once the object is frozen.
    	throwIfFrozen();
        m_constrainedLinkEnd = value;
    }

    // <summary>
    // Returns a String that represents this AzimuthElevationMaskConstraint.
    // </summary>
    //
    // <returns>A String that represents this AzimuthElevationMaskConstraint.</returns>
    @Override public String toString() {
        // Only the bounds and tolerances are shown. The link and the link end do not appear in
        // this text.
        return StringHelper.format(
            "AzimuthElevationMaskConstraint: MinimumValue: {0:E3}, MinimumTolerance: {1:E3}, MaximumValue: {2:E3}, MaximumTolerance: {3:E3}",
            getMinimumValue(), getMinimumTolerance(), getMaximumValue(), getMaximumTolerance());
    }

    /**
     * Builds the evaluator by adding any new constraint functions to the current builder based on the current constraint.
     * @param queryBuilder The query builder representing the evaluator being constructed.
     * @param cache The cache used for building the evaluator.
     * @throws PropertyInvalidException Thrown if the constraint is improperly configured.
     */
    public void buildQueryEvaluator(ConstraintQueryBuilder queryBuilder, EvaluatorGroup cache) {
        if (queryBuilder == null)
        {
            throw new ArgumentNullException("builder");
        }
        if (cache == null)
        {
            throw new ArgumentNullException("group");
        }

        IServiceProvider constrainedLinkEnd = AccessConstraintHelper.getConstrainedLinkEnd(this);

        // The mask is taken from the constrained end of the link. Having no mask is a
        // configuration error, reported before any evaluator is built.
        IAzimuthElevationMask mask = ServiceHelper.getService(new TypeLiteral<IAzimuthElevationMaskService>(){}, constrainedLinkEnd).getMask();
        if (mask == null)
        {
            throw new IllegalStateException(Localization.getConstrainedLinkEndDoesNotHaveAzElMask());
        }

        // Verify that the maximum value isn't less than the minimum value.
        if (this.getIsMaximumEnabled() && this.getIsMinimumEnabled() && (this.getMaximumValue() < this.getMinimumValue()))
        {
            throw new PropertyInvalidException("MaximumValue", Localization.getMaximumCannotBeLessThanMinimum());
        }

        // Verify that the minimum value is not less than -90 degrees.
        if (this.getIsMinimumEnabled())
        {
            // A minimum of exactly -PI/2 (-90 degrees) is allowed. Anything lower is rejected.
            if (getMinimumValue() < -(Math.PI / 2.0))
            {
                throw new PropertyInvalidException("MinimumValue", Localization.getElevationCannotBeLessThanNinety());
            }

            EvaluatorGroup.Callback2<AccessConstraintEvaluator, Boolean, IAzimuthElevationMask> function = new EvaluatorGroup.Callback2<AccessConstraintEvaluator, Boolean, IAzimuthElevationMask>(this, "createEvaluator", new Class<?>[] {EvaluatorGroup.class, boolean.class, IAzimuthElevationMask.class}) {
				@Override
				public AccessConstraintEvaluator invoke(EvaluatorGroup factory, Boolean isMinimum, IAzimuthElevationMask mask) {
					return createEvaluator(factory, isMinimum, mask);
				}
            };
            // Passing true builds the evaluator for the minimum bound.
            queryBuilder.addConstraintFunction(cache.createEvaluator(function, true, mask));
        }

        // Verify that the maximum value is not greater than 90 degrees.
        if (this.getIsMaximumEnabled())
        {
            // A maximum of exactly PI/2 (90 degrees) is allowed. Anything higher is rejected.
            if (getMaximumValue() > Math.PI / 2.0)
            {
                throw new PropertyInvalidException("MaximumValue", Localization.getElevationCannotBeGreaterThanNinety());
            }

            EvaluatorGroup.Callback2<AccessConstraintEvaluator, Boolean, IAzimuthElevationMask> function = new EvaluatorGroup.Callback2<AccessConstraintEvaluator, Boolean, IAzimuthElevationMask>(this, "createEvaluator", new Class<?>[] {EvaluatorGroup.class, boolean.class, IAzimuthElevationMask.class}) {
				@Override
				public AccessConstraintEvaluator invoke(EvaluatorGroup factory, Boolean isMinimum, IAzimuthElevationMask mask) {
					return createEvaluator(factory, isMinimum, mask);
				}
            };
            // Passing false builds the evaluator for the maximum bound.
            queryBuilder.addConstraintFunction(cache.createEvaluator(function, false, mask));
        }
    }

    /**
     * Creates an evaluator to the constraint.
     * @param cache The cache used for building the evaluator.
     * @param isMinimum True if this is a minimum constraint; otherwise, false.
     * @param mask The mask to used in evaluating the constraint.
     * @return An evaluator for the constraint.
     */
    private final @Nonnull AccessConstraintEvaluator createEvaluator(@Nonnull EvaluatorGroup cache, boolean isMinimum, @Nonnull IAzimuthElevationMask mask)
    {
        // Create an evaluator for the azimuth, elevation and range in the mask's central body.
        VectorDisplacement vector = AccessConstraintHelper.getDisplacementVectorForLinkConstraint(this);
        // Azimuth, elevation and range are measured in the mask's central body, so they are in the
        // frame the mask lookup expects.
        MotionEvaluator1<AzimuthElevationRange> azelRangeEvaluator =
            mask.getCentralBody().getAzimuthElevationRangeEvaluator(vector, cache);

        // Each call makes a new evaluator, one for each enabled bound.
        return new Evaluator(cache, this, isMinimum, azelRangeEvaluator, mask);
    }

    /**
     * Handles evaluation of the minimum or maximum constraint measure for the {@link AzimuthElevationMaskConstraint} for the specified time.
     */
    private static final class Evaluator extends MinimumMaximumAccessConstraint.MinMaxThresholdEvaluator {
        
    	private @Nonnull IAzimuthElevationMask m_mask;
        private boolean m_isDisposed;
        private @Nonnull MotionEvaluator1<AzimuthElevationRange> m_azimuthElevationRangeEvaluator;
        private @Nullable agi.foundation.Evaluator<JulianDate> m_sampling;

        /**
         * Initializes a new instance of the Evaluator class.
         * @param factory The evaluator factory with the other evaluators that make up the evaluation tree.
         * @param constraint The constraint the evaluator belongs to.
         * @param isMinimum True if this is for the minimum constraint; otherwise, false.
         * @param azimuthElevationRangeEvaluator The evaluator of the azimuth, elevation and range of the line of sight.
         * @param mask The mask to be used by the constraint.
         */
        public Evaluator(@Nonnull EvaluatorGroup factory, @Nonnull AzimuthElevationMaskConstraint constraint, boolean isMinimum,
            @Nonnull MotionEvaluator1<AzimuthElevationRange> azimuthElevationRangeEvaluator, @Nonnull IAzimuthElevationMask mask) {
            super(factory, constraint, isMinimum);
        	
            if (azimuthElevationRangeEvaluator == null)
            {
                throw new ArgumentNullException("azimuthElevationRangeEvaluator");
            }

            // A sampling evaluator is created only when the constraint's sampling asks for
            // function suggestions. Otherwise m_sampling stays null and sample suggestions pass
            // through unchanged.
            if (constraint.getSampling().getUseFunctionSamplingSuggestion())
            {
                m_sampling =        
                	AccessConstraintSampling.getNextStepFromRelativeMotionEvaluator(constraint, 0.068, factory);
            }

            m_azimuthElevationRangeEvaluator = azimuthElevationRangeEvaluator;
            m_mask = mask;
        }
        

        /**
         * The base copy is made first. The evaluator fields are then copied as they are and
         * remapped by updateEvaluatorReferences, while the mask is remapped here.
         */
        private Evaluator(@Nonnull Evaluator source, @Nonnull CopyContext context) {
        	super(source, context);
        	
            m_mask = context.updateReference(source.m_mask);

            m_azimuthElevationRangeEvaluator = source.m_azimuthElevationRangeEvaluator;
            m_sampling = source.m_sampling;
            
            updateEvaluatorReferences(context);
        }

        /**
         * Only the two evaluators are remapped here. The mask is handled in the copy constructor.
         */
        @Override public void updateEvaluatorReferences(CopyContext context) {
            m_azimuthElevationRangeEvaluator = context.updateReference(m_azimuthElevationRangeEvaluator);
            m_sampling = context.updateReference(m_sampling);
        }

       // <summary>Clones this instance.</summary>
        // <param name="context">Context for the clone operation.  Allows clone operation to support arbitrary object graphs.</param>
        // <returns>The cloned instance.</returns>
        @Override public Object clone(CopyContext context) {
            return new Evaluator(this, context);
        }

        /**
         * The flag makes repeated disposal close the evaluators only once. The mask is not closed
         * here.
         */
        @Override protected void dispose(boolean disposing) {
            if (!m_isDisposed && disposing)
            {
                m_isDisposed = true;
                m_azimuthElevationRangeEvaluator.close();
                if (m_sampling != null)
                {
                    // m_sampling exists only when function sampling suggestions were requested.
                    m_sampling.close();
                }
            }
        }

        /**
         * Availability follows the azimuth-elevation-range evaluator alone. The sampling evaluator
         * is not consulted.
         */
        @Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return m_azimuthElevationRangeEvaluator.getAvailabilityIntervals(consideredIntervals);
        }

        /**
         * Availability follows the azimuth-elevation-range evaluator alone. The sampling evaluator
         * is not consulted.
         */
        @Override public boolean isAvailable(@Nonnull JulianDate julianDate) {
            return m_azimuthElevationRangeEvaluator.isAvailable(julianDate);
        }

        @Override public boolean getIsTimeVarying() {
            // The sampling evaluator is included because it also drives the sample suggestions.
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_azimuthElevationRangeEvaluator, m_sampling);
        }

        @Override public boolean getIsThreadSafe() {
            // Both evaluators must be thread safe for this evaluator to report thread safety.
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_azimuthElevationRangeEvaluator, m_sampling);
        }

        /**
         * Evaluates an access constraint at a specific time.
         */
        @Override public Double evaluate(@Nonnull JulianDate julianDate) {
            // One derivative is requested, but only the value is used.
            AzimuthElevationRange azelrange = m_azimuthElevationRangeEvaluator.evaluate(julianDate, 1).getValue();

            // The mask is looked up with the azimuth normalized to the range 0 to 2*PI.
            double azimuth = Trig.zeroToTwoPi(azelrange.getAzimuth());
            double elevation = azelrange.getElevation();

            // The constraint value is the line-of-sight elevation minus the highest obscured
            // elevation of the mask at that azimuth and range. For example, an elevation of 0.30
            // rad over a mask height of 0.10 rad gives 0.20 rad, and a sight line below the mask
            // gives a negative value.
            return getConstraintValueFromFunctionValue(elevation - m_mask.getMaximumObscuredElevation(azimuth, azelrange.getRange()));
        }

        /**
         * Evaluates an access constraint at a specific time.
         */
        @Override public @Nonnull Motion1<Double> evaluate(@Nonnull JulianDate julianDate, int numberOfDerivatives) {
            // Only the value is returned. No derivatives are supplied, whatever
            // numberOfDerivatives asks for.
            return new Motion1<Double>(evaluate(julianDate));
        }

        /**
         * Returns the next suggested sample for evaluating the constraint.
         */
        @Override public @Nonnull JulianDate getNextSampleSuggestion(@Nonnull JulianDate suggestedSample) {
            // The sampling evaluator is used only where it is available. Elsewhere the caller's
            // own suggestion is returned unchanged.
            if ((m_sampling != null) && m_sampling.isAvailable(suggestedSample))
            {
                // Apply the preferred stepsize at the suggestedSample, and use this time as the next sample.
                return m_sampling.evaluate(suggestedSample);
            }

            return suggestedSample;
        }
    }
}
