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
import agi.foundation.coordinates.AzimuthElevationRange;
import agi.foundation.geometry.VectorDisplacement;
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
 * A type of access constraint that restricts the rate of change of the elevation angle of one object as seen from another, meaning
 * the elevation angle rate either must be above a certain threshold rate or below a certain threshold rate.
 */
public class ElevationAngleRateConstraint extends MinimumMaximumAccessConstraint implements ILinkConstraint
{
	//#region Constructors
	/** 
	 Initializes a new instance of the <see cref="ElevationAngleRateConstraint"/> class.
	 Minimum and maximum values can be specified separately through {@link #setMinimumValue } and {@link #setMaximumValue }.
	*/
	public ElevationAngleRateConstraint()
	{
		// The default constructor uses the Earth from the current context's central bodies facet
		// and sets no thresholds.
		this(null, LinkRole.getDefault(), CentralBodiesFacet.getFromContext().getEarth(), null, null);
	}
	/** 
	 Initializes a new instance of the <see cref="ElevationAngleRateConstraint"/> class.  This is a convenience constructor for {@link ElevationAngleRateConstraint#ElevationAngleRateConstraint(CentralBody, double, double) }.
	 
	 @param centralBody The central body used in calculating the elevation angle.
	 @param minimumValue The minimum value of this constraint.
	*/
	public ElevationAngleRateConstraint(CentralBody centralBody, double minimumValue)
	{
		this(null, agi.foundation.access.LinkRole.getDefault(), centralBody, Double.valueOf(minimumValue), null);
	}
	/** 
	 Initializes a new instance of the <see cref="ElevationAngleRateConstraint"/> class.  This is a convenience constructor for {@link ElevationAngleRateConstraint#ElevationAngleRateConstraint(CentralBody, double, double) }.
	 
	 @param constrainedLink The object that performs the role specified by <paramref name="constrainedLinkEnd" /> and for which the constraint is being evaluated.
	 @param constrainedLinkEnd The role performed by the <paramref name="constrainedLink" /> object during the evaluation of the constraint.
	 @param centralBody The central body used in calculating the elevation angle.
	 @param minimumValue The minimum value of this constraint.
	*/
	public ElevationAngleRateConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd, CentralBody centralBody, double minimumValue)
	{
		this(constrainedLink, constrainedLinkEnd, centralBody, (Double)minimumValue, null);
	}
	/** 
	 Initializes a new instance of the <see cref="ElevationAngleRateConstraint"/> class.  This is a convenience constructor for {@link ElevationAngleRateConstraint#ElevationAngleRateConstraint(CentralBody, double, double) }.  
	 
	 @param minimumValue The minimum value of this constraint.
	*/
	public ElevationAngleRateConstraint(double minimumValue)
	{
		this(null, agi.foundation.access.LinkRole.getDefault(), CentralBodiesFacet.getFromContext().getEarth(), Double.valueOf(minimumValue), null);
	}
	/** 
	 Initializes a new instance of the <see cref="ElevationAngleRateConstraint"/> class.  This is a convenience constructor for {@link ElevationAngleRateConstraint#ElevationAngleRateConstraint(CentralBody, double, double) }.
	 
	 @param constrainedLink The object that performs the role specified by <paramref name="constrainedLinkEnd" /> and for which the constraint is being evaluated.
	 @param constrainedLinkEnd The role performed by the <paramref name="constrainedLink" /> object during the evaluation of the constraint.
	 @param minimumValue The minimum value of this constraint.
	*/
	public ElevationAngleRateConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd, double minimumValue)
	{
		this(constrainedLink, constrainedLinkEnd, CentralBodiesFacet.getFromContext().getEarth(), Double.valueOf(minimumValue), null);
	}
	/** 
	 Initializes a new instance of the <see cref="ElevationAngleRateConstraint"/> class.  This is a convenience constructor for {@link ElevationAngleRateConstraint#ElevationAngleRateConstraint(CentralBody, double, double) }.  
	 
	 @param centralBody The central body used in calculating the elevation angle.
	 @param minimumValue The minimum value of this constraint.
	 @param maximumValue The maximum value of this constraint.
	*/
	public ElevationAngleRateConstraint(CentralBody centralBody, double minimumValue, double maximumValue)
	{
		this(null, agi.foundation.access.LinkRole.getDefault(), centralBody, minimumValue, maximumValue);
	}
	/** 
	 Initializes a new instance of the <see cref="ElevationAngleRateConstraint"/> class.
	 
	 @param constrainedLink The object that performs the role specified by <paramref name="constrainedLinkEnd" /> and for which the constraint is being evaluated.
	 @param constrainedLinkEnd The role performed by the <paramref name="constrainedLink" /> object during the evaluation of the constraint.
	 @param centralBody The central body used in calculating the elevation angle.
	 @param minimumValue The minimum value of this constraint.
	 @param maximumValue The maximum value of this constraint.
	*/
	public ElevationAngleRateConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd, CentralBody centralBody, double minimumValue, double maximumValue)
	{
		this(constrainedLink, constrainedLinkEnd, centralBody, new Double(minimumValue), new Double(maximumValue));
	}
	/** 
	 Initializes a new instance of the <see cref="ElevationAngleRateConstraint"/> class.
	 
	 @param minimumValue The minimum value of this constraint.
	 @param maximumValue The maximum value of this constraint.
	*/
	public ElevationAngleRateConstraint(double minimumValue, double maximumValue)
	{
		this(null, LinkRole.getDefault(), CentralBodiesFacet.getFromContext().getEarth(), minimumValue, maximumValue);
	}
	/** 
	 Initializes a new instance of the <see cref="ElevationAngleRateConstraint"/> class.
	 
	 @param constrainedLink The object that performs the role specified by <paramref name="constrainedLinkEnd" /> and for which the constraint is being evaluated.
	 @param constrainedLinkEnd The role performed by the <paramref name="constrainedLink" /> object during the evaluation of the constraint.
	 @param minimumValue The minimum value of this constraint.
	 @param maximumValue The maximum value of this constraint.
	*/
	public ElevationAngleRateConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd, double minimumValue, double maximumValue)
	{
		this(constrainedLink, constrainedLinkEnd, CentralBodiesFacet.getFromContext().getEarth(), minimumValue, maximumValue);
	}
	//#endregion
	
	//#region Cloning
	
	/** 
	 Initializes a new instance of the <see cref="ElevationAngleRateConstraint"/> class.
	 
	 @param value The value to clone.
	 @param context Contains state information used in cloning the object.
	*/
	protected ElevationAngleRateConstraint(@Nonnull ElevationAngleRateConstraint value, @Nonnull CopyContext context)
	{
		super(value, context);
		// Both references are remapped through the copy context, so a deep copy points at the
		// copied central body and link, not the originals.
		m_centralBody = context.updateReference(value.m_centralBody);
		m_constrainedLink = context.updateReference(value.m_constrainedLink);
		// The role is taken as it is. Only the central body and the link are remapped through the
		// copy context.
		m_constrainedLinkEnd = value.m_constrainedLinkEnd;
	}
	
	
	/**
	 * Every public constructor ends here. A null bound leaves that threshold unset, so the forms
	 * without a maximum enable only the minimum, and the no-argument form enables neither.
	 */
	private ElevationAngleRateConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd, CentralBody centralBody, @Nullable Double minimumValue, @Nullable Double maximumValue)
	{
		// The license check runs before any field is set, so an unlicensed construction fails
		// without producing a partly built object.
		ComponentLibrary.getPlatforms().validateLicense();
		setEvaluationOrder(22);
		m_constrainedLink = constrainedLink;
		m_constrainedLinkEnd = constrainedLinkEnd;
		m_centralBody = centralBody;
		
		if (minimumValue != null) {
			setMinimumValue(minimumValue);
		}
		if (maximumValue != null) {
			setMaximumValue(maximumValue);
		}
	}
	@Override
	public Object clone(CopyContext context) {
		return new ElevationAngleRateConstraint(this, context);
	}
	//#endregion
	
	//#region Equality
	
	@Override
	protected final boolean checkForSameDefinition(MinimumMaximumAccessConstraint obj)
	{
		ElevationAngleRateConstraint other = obj instanceof ElevationAngleRateConstraint ? (ElevationAngleRateConstraint)obj : null;
		// The overload taking this class is called last, so the central body, link and role are
		// compared before the exact-class check.
		return (other != null)
				&& areSameDefinition(m_centralBody, other.m_centralBody)
				 && areSameDefinition(m_constrainedLink, other.m_constrainedLink) && areSameDefinition(m_constrainedLinkEnd, other.m_constrainedLinkEnd)
				 && checkForSameDefinition(other);
	}
	/** 
	 Checks to see if this object is equal to the provided object by checking the immutable properties.
	 
	 @param other Object to check for equality.
	 @return True if the objects are equal, false otherwise.
	*/
	protected boolean checkForSameDefinition(ElevationAngleRateConstraint other)
	{
		// This requires the exact class, so an instance of a subclass never matches unless that
		// subclass overrides this method.
		return (other != null)
				&& other.getClass() == ElevationAngleRateConstraint.class;
	}
	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		// These must be the same fields that checkForSameDefinition compares, so that equal
		// definitions always produce equal hash codes.
		return HashCode.combine(939013641, super.computeCurrentDefinitionHashCode()
				, DefinitionalObject.getDefinitionHashCode(m_centralBody)
				, DefinitionalObject.getDefinitionHashCode(m_constrainedLink), DefinitionalObject.getDefinitionHashCode(m_constrainedLinkEnd));
	}
	//#endregion
	
	/** 
	 Indicates this object maintains references to the objects it depends on.
	 
	 @param enumerator The enumerator to pass the dependencies to.
	*/
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_centralBody);
		// The link is typed only as IServiceProvider, so it goes through enumerateAnyObject. The
		// role is not enumerated as a dependency.
		enumerator.enumerateAnyObject(m_constrainedLink);
	}
	/** 
	 Gets the central body used in calculating the elevation angle.
	*/
	public final CentralBody getCentralBody()
	{
		return m_centralBody;
	}
	public final void setCentralBody(CentralBody value)
	{
		// Each setter throws once the object is frozen, so the definition cannot change after it
		// has been frozen.
		throwIfFrozen();
		m_centralBody = value;
	}
	private CentralBody m_centralBody;
	/** 
	 Gets the object that performs the role specified by {@link #getConstrainedLinkEnd } and for which the constraint is being evaluated.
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
	private IServiceProvider m_constrainedLink;
	/**
	 * Every constructor assigns this field, so the initializer only matters as a fallback value.
	 */
	private @Nonnull LinkRole m_constrainedLinkEnd = agi.foundation.access.LinkRole.getDefault();
	/** 
	 Gets the role performed by the object specified by {@link #getConstrainedLink } during the evaluation of the constraint.
	*/
	public final @Nonnull LinkRole getConstrainedLinkEnd()
	{
		return m_constrainedLinkEnd;
	}
	public final void setConstrainedLinkEnd(@Nonnull LinkRole value)
	{
		throwIfFrozen();
		m_constrainedLinkEnd = value;
	}
	/** 
	 Returns a string representation of the object.
	 
	 @return The string representation of the object.
	*/
	public String toString()
	{
		return StringHelper.format("ElevationAngleRateConstraint: MinimumValue: {0:E3}, MinimumTolerance: {1:E3}, MaximumValue: {2:E3}, MaximumTolerance: {3:E3}", getMinimumValue(), getMinimumTolerance(), getMaximumValue(), getMaximumTolerance());
	}
	
	//#region Constraint evaluation
	
	/** 
	 Builds the evaluators for the enabled minimum and maximum thresholds and adds them to the builder.
	 
	 @param builder The builder receiving the constraint functions.
	 @param group The group to add dependencies for returning evaluators.
	*/
	public void buildQueryEvaluator(ConstraintQueryBuilder builder, EvaluatorGroup group)
	{
		// Argument checks.
		if (builder == null)
		{
			throw new ArgumentNullException("builder");
		}

		if (group == null )
		{
			throw new ArgumentNullException("group");
		}

		// Validation.
		PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");

		// Get the displacement vector for this type of link constraint...
		final VectorDisplacement displacementVectorForLinkConstraint = 	AccessConstraintHelper.getDisplacementVectorForLinkConstraint(this);

		// Validation continued.
		if (getIsMaximumEnabled() && getIsMinimumEnabled())
		{
			// Equal bounds pass this check; only a maximum strictly below the minimum is rejected,
			// and only when both thresholds are enabled.
			if (getMaximumValue() < getMinimumValue())
			{
				throw new PropertyInvalidException("MaximumValue", Localization.getMaximumCannotBeLessThanMinimum());
			}
		}
		if (getIsMinimumEnabled())
		{
			// True selects the minimum threshold in createEvaluator and Evaluator.
			final Boolean minimum = true;
			// The method name and parameter types passed here describe createEvaluator; keep them
			// matching if that method's signature changes.
			builder.addConstraintFunction(group.createEvaluator(new EvaluatorGroup.Callback2<AccessConstraintEvaluator, Boolean, VectorDisplacement>(this, "createEvaluator", EvaluatorGroup.class, boolean.class, VectorDisplacement.class) 
			{
				@Override
				public AccessConstraintEvaluator invoke(EvaluatorGroup group, Boolean minimum, VectorDisplacement displacementVector)
				{
					return ElevationAngleRateConstraint.this.createEvaluator(group, minimum, displacementVector);
				}
			}, minimum, displacementVectorForLinkConstraint));
		}
		if (getIsMaximumEnabled())
		{
			// False selects the maximum threshold. Each enabled threshold adds its own separate
			// constraint function.
			Boolean minimum = false;
			builder.addConstraintFunction(group.createEvaluator(new EvaluatorGroup.Callback2<AccessConstraintEvaluator, Boolean, VectorDisplacement>(this, "createEvaluator", EvaluatorGroup.class, boolean.class, VectorDisplacement.class) 
			{
				@Override
				public AccessConstraintEvaluator invoke(EvaluatorGroup group, Boolean minimum, VectorDisplacement displacementVector)
				{
					return ElevationAngleRateConstraint.this.createEvaluator(group, minimum, displacementVector);
				}
			}, minimum, displacementVectorForLinkConstraint));
		}
	}
	private @Nonnull AccessConstraintEvaluator createEvaluator(@Nonnull EvaluatorGroup evaluatorGroup, boolean minimum, @Nonnull VectorDisplacement displacement)
	{
		// The central body must be non-null here; buildQueryEvaluator validates it before this is
		// reached.
		MotionEvaluator1<AzimuthElevationRange> azimuthElevationRangeEvaluator = getCentralBody().getAzimuthElevationRangeEvaluator(displacement, evaluatorGroup);
		return new Evaluator(evaluatorGroup, this, minimum, azimuthElevationRangeEvaluator);
	}
	//#endregion
	
	//#region Evaluator
	
	private static final class Evaluator extends MinMaxThresholdEvaluator
	{
		private boolean m_isDisposed;

		private @Nonnull MotionEvaluator1<AzimuthElevationRange> m_azimuthElevationRangeEvaluator;
		private @Nullable agi.foundation.Evaluator<JulianDate> m_sampling;
		public Evaluator(@Nonnull EvaluatorGroup evaluatorGroup, @Nonnull ElevationAngleRateConstraint constraint, boolean minimum, @Nonnull MotionEvaluator1<AzimuthElevationRange> azimuthElevationRangeEvaluator)
		{
			super(evaluatorGroup, constraint, minimum);
			if (azimuthElevationRangeEvaluator == null)
			{
				throw new ArgumentNullException("azimuthElevationRangeEvaluator");
			}
			m_azimuthElevationRangeEvaluator = azimuthElevationRangeEvaluator;
			// A sampling evaluator exists only when the function sampling suggestion is enabled;
			// otherwise it stays null and the null checks below apply.
			if (constraint.getSampling().getUseFunctionSamplingSuggestion())
			{
				m_sampling = AccessConstraintSampling.getNextStepFromRelativeMotionEvaluator(constraint, .34, evaluatorGroup);
			}
		}
		private Evaluator(@Nonnull Evaluator value, @Nonnull CopyContext context)
		{
			super(value, context);
			m_azimuthElevationRangeEvaluator = value.m_azimuthElevationRangeEvaluator;
			m_sampling = value.m_sampling;
			// The fields are first copied by reference and then remapped through the context, so a
			// clone shares evaluators only where the context chooses to keep them.
			updateEvaluatorReferences(context);
		}
		public void updateEvaluatorReferences(CopyContext context)
		{
			m_azimuthElevationRangeEvaluator = context.updateReference(m_azimuthElevationRangeEvaluator);
			m_sampling = context.updateReference(m_sampling);
		}

		public Object clone(CopyContext context) {
			return new Evaluator(this, context);
		}

		protected void dispose(boolean disposing)
		{
			// The flag makes repeated disposal a no-op. A call with disposing false releases
			// nothing.
			if (!m_isDisposed && disposing)
			{
				m_isDisposed = true;
				m_azimuthElevationRangeEvaluator.close();
				// The sampling evaluator is optional, so it is closed only if it was created.
				if (m_sampling != null)
				{
					m_sampling.close();
				}
			}
		}
		public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals)
		{
			// Availability follows only the azimuth-elevation-range evaluator. The sampling
			// evaluator is not consulted.
			return m_azimuthElevationRangeEvaluator.getAvailabilityIntervals(consideredIntervals);
		}
		public boolean isAvailable(@Nonnull JulianDate time)
		{
			return m_azimuthElevationRangeEvaluator.isAvailable(time);
		}
		public boolean getIsTimeVarying()
		{
			// The sampling evaluator may be null and is passed alongside the main evaluator
			// unchanged.
			return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_azimuthElevationRangeEvaluator, m_sampling);
		}
		public boolean getIsThreadSafe()
		{
			return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_azimuthElevationRangeEvaluator, m_sampling);
		}
		@Override
		public Double evaluate(@Nonnull JulianDate time)
		{
			// The first derivative of the elevation is the elevation angle rate.
			Motion1<AzimuthElevationRange> motion = m_azimuthElevationRangeEvaluator.evaluate(time, 1);
			// The motion is evaluated to order one because the elevation component of its first
			// derivative is the elevation angle rate. The plain elevation value is not used.
			double elevationRate = motion.getFirstDerivative().getElevation();
			// The raw rate is converted relative to whichever threshold this evaluator checks,
			// minimum or maximum, as chosen at construction.
			return getConstraintValueFromFunctionValue(elevationRate);
		}
		@Override
		public @Nonnull Motion1<Double> evaluate(@Nonnull JulianDate time, int order)
		{
			// The requested order is ignored: only the value is returned, with no derivatives,
			// even when a caller asks for order one or higher.
			return new Motion1<Double>(evaluate(time));
		}

		@Override
		public @Nonnull JulianDate getNextSampleSuggestion(@Nonnull JulianDate start)
		{
			// With no sampling evaluator, or one not available at the start time, the start time
			// itself is returned, giving no step beyond it.
			if (m_sampling != null && m_sampling.isAvailable(start))
			{
				return m_sampling.evaluate(start);
			}
			return start;
		}
	}
	//#endregion
}
