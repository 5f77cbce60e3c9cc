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
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointVectorToPoint;
import agi.foundation.geometry.VectorDisplacement;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.EllipsoidGeodesic;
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
 * An access constraint that is determined by the geodesic surface distance on a {@link CentralBody} between the two ends of the constrained link.
 */
public class SurfaceDistanceConstraint extends MinimumMaximumAccessConstraint implements ILinkConstraint
{
    /**
     * Initializes a new instance of the {@link SurfaceDistanceConstraint} class.
     */
    public SurfaceDistanceConstraint()
    {
        // With no bounds given, Earth is taken from the current CentralBodiesFacet context at
        // construction time. Later context changes do not affect this instance.
        this(null/*constrainedLink*/, LinkRole.getDefault(), CentralBodiesFacet.getFromContext().getEarth()/*observedBody*/, null/*minimumValue*/, null/*maximumValue*/);
    }

    /**
     * Initializes a new instance of the {@link SurfaceDistanceConstraint} class.
     *
     * @param observedBody The {@link CentralBody} on which the link will be observed.
     * @param minimumValue The minimum constraint value.  The unit is meters.
     * @param maximumValue The maximum constraint value.  The unit is meters.
     */
    public SurfaceDistanceConstraint(CentralBody observedBody, double minimumValue, double maximumValue)
    {
        this(null/*constrainedLink*/, LinkRole.getDefault(), observedBody, minimumValue, maximumValue);
    }

    /**
     * Initializes a new instance of the {@link SurfaceDistanceConstraint} class.
     *
     * @param minimumValue The minimum constraint value.  The unit is meters.
     * @param maximumValue The maximum constraint value.  The unit is meters.
     */
    public SurfaceDistanceConstraint(double minimumValue, double maximumValue)
    {
        this(null/*constrainedLink*/, LinkRole.getDefault(), CentralBodiesFacet.getFromContext().getEarth()/*observedBody*/, minimumValue, maximumValue);
    }

    /**
     * Initializes a new instance of the {@link SurfaceDistanceConstraint} class.
     *
     * @param link The object for which to obtain the {@link SurfaceDistanceConstraint} value.
     * @param role The role of the link in the object.
     * @param observedBody The {@link CentralBody} on which the link will be observed.
     * @param minimumValue The minimum constraint value.  The unit is meters.
     * @param maximumValue The maximum constraint value.  The unit is meters.
     */
    public SurfaceDistanceConstraint(IServiceProvider link, @Nonnull LinkRole role, CentralBody observedBody, double minimumValue, double maximumValue)
    {
        this(link, role, observedBody, new Double(minimumValue), new Double(maximumValue));
    }

    /**
     * Initializes a new instance of the {@link SurfaceDistanceConstraint} class.
     *
     * @param source The original object to clone.
     * @param context An object that tracks references that have already been copied.  Use this context to update references to point to the new copy.
     */
    protected SurfaceDistanceConstraint(@Nonnull SurfaceDistanceConstraint source, @Nonnull CopyContext context)
    {
        super(source, context);
        m_centralBody = context.updateReference(source.m_centralBody);
        m_constrainedLink = context.updateReference(source.m_constrainedLink);
        // The link role is copied as is. Only the body and link go through the context.
        m_constrainedLinkEnd = source.m_constrainedLinkEnd;
    }

    /**
     * Every public constructor ends here. A null bound skips its setter.
     */
    private SurfaceDistanceConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd, CentralBody centralBody, @Nullable Double minimumValue, @Nullable Double maximumValue)
    {
        // The license check runs before any field is assigned.
        ComponentLibrary.getPlatforms().validateLicense();

        setEvaluationOrder(35);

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
     * Creates a duplicate.
     *
     * @return A clone of the instance.
     */
    @Override
    public Object clone(CopyContext copyContext)
    {
        return new SurfaceDistanceConstraint(this, copyContext);
    }



    /**
     * Returns whether the specified object has the same definition within the current {@link SurfaceDistanceConstraint}.
     *
     * @param comparisonObject The object to compare with the current instance.
     * @return True if the specified object has the same definition within the current instance; otherwise, false.
     */
    @Override
    protected final boolean checkForSameDefinition(MinimumMaximumAccessConstraint comparisonObject)
    {
        SurfaceDistanceConstraint other = comparisonObject instanceof SurfaceDistanceConstraint ? (SurfaceDistanceConstraint)comparisonObject : null;
        // Body, link and link role must all match before the subclass hook is consulted. The hook
        // binds to the SurfaceDistanceConstraint overload, not back to this method.
        return other != null && areSameDefinition(m_centralBody, other.m_centralBody) && areSameDefinition(m_constrainedLink, other.m_constrainedLink) && areSameDefinition(m_constrainedLinkEnd, other.m_constrainedLinkEnd) && checkForSameDefinition(other);
    }

    /**
     * Returns whether the specified object has the same definition within the current {@link SurfaceDistanceConstraint}.  This method exists for classes deriving
     * from {@link SurfaceDistanceConstraint} to perform additional comparison checks beyond those already performed in {@link #checkForSameDefinition(MinimumMaximumAccessConstraint)}.
     *
     * @param other The object to compare with the current instance.
     * @return True if the specified object has the same definition within the current instance; otherwise, false.
     */
    protected boolean checkForSameDefinition(SurfaceDistanceConstraint other)
    {
        // Matches only the exact class, so subclasses must override this to compare equal.
        return other != null && other.getClass() == SurfaceDistanceConstraint.class;
    }

    /**
     * Returns a 32-bit signed integer hash code based on the definition of this instance.
     *
     * @return A 32-bit signed integer hash code based on the definition of this instance.
     */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // Hashes the same three fields that are compared for equality, including the link role.
        return HashCode.combine(-1781784613, super.computeCurrentDefinitionHashCode(), DefinitionalObject.getDefinitionHashCode(m_centralBody), DefinitionalObject.getDefinitionHashCode(m_constrainedLink), DefinitionalObject.getDefinitionHashCode(m_constrainedLinkEnd));
    }

    /**
     * Enumerates the dependencies of this object.
     *
     * @param enumerator An {@link DependencyEnumerator} instance to use.
     */
    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        // The link role is compared and hashed but not enumerated as a dependency.
        enumerator.enumerate(m_centralBody);
        enumerator.enumerateAnyObject(m_constrainedLink);
    }

    /**
     * Returns a formatted {@link String} displaying the instance's state.
     *
     * @return Formatted {@link String} displaying the instance's state.
     */
    @Override
    public String toString()
    {
        return StringHelper.format("SurfaceDistanceConstraint: MinimumValue: {0:E3}, MinimumTolerance: {1:E3}, MaximumValue: {2:E3}, MaximumTolerance: {3:E3}", new Object[]{getMinimumValue(), getMinimumTolerance(), getMaximumValue(), getMaximumTolerance()});
    }

    @Override
    public void buildQueryEvaluator(ConstraintQueryBuilder builder, EvaluatorGroup evaluators)
    {
        if (builder == null)
        {
            throw new ArgumentNullException("builder");
        }

        if (evaluators == null)
        {
            throw new ArgumentNullException("group");
        }

        // Both are checked before the displacement vector is built from this constraint's link and
        // role.
        PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");
        PropertyInvalidException.validateNonNull(getConstrainedLink(), "ConstrainedLink");

        VectorDisplacement vectorDisplacement = AccessConstraintHelper.getDisplacementVectorForLinkConstraint(this);

        final Point initialPoint = vectorDisplacement.getInitialPoint();
        // The far end is the initial point moved by the link displacement, so both ends follow the
        // same vector.
        final PointVectorToPoint finalPoint = new PointVectorToPoint(vectorDisplacement, initialPoint);

        // Runs after the points are built, so a bad link is reported before a bad bound pair.
        if (getIsMaximumEnabled() && getIsMinimumEnabled() && getMaximumValue() < getMinimumValue())
        {
            throw new PropertyInvalidException("MaximumValue", Localization.getMaximumCannotBeLessThanMinimum());
        }

        if (getIsMinimumEnabled())
        {
            // A surface distance is never negative, so a negative enabled minimum is rejected.
            if (getMinimumValue() < 0.0)
            {
                throw new PropertyInvalidException("MinimumValue", Localization.getMinimumCannotBeLessThanZero());
            }

            // The points are passed as callback arguments, not captured. The Class array must
            // match createEvaluator's four parameters.
            builder.addConstraintFunction(
            evaluators.createEvaluator(new EvaluatorGroup.Callback3<AccessConstraintEvaluator, Boolean, Point, Point>(this, "createEvaluator", new Class[]{EvaluatorGroup.class, boolean.class, Point.class, Point.class})
            {
                public AccessConstraintEvaluator invoke(EvaluatorGroup evaluators, Boolean isMinimum, Point initialPoint, Point finalPoint)
                {
                    return SurfaceDistanceConstraint.this.createEvaluator(evaluators, isMinimum, initialPoint, finalPoint);
                }
            }
            , true, initialPoint, finalPoint));
        }

        if (getIsMaximumEnabled())
        {
            // This check runs after the minimum function, if enabled, has already been added to
            // the builder.
            if (getMaximumValue() < 0.0)
            {
                throw new PropertyInvalidException("MaximumValue", Localization.getMaximumCannotBeLessThanZero());
            }

            builder.addConstraintFunction(
            evaluators.createEvaluator(new EvaluatorGroup.Callback3<AccessConstraintEvaluator, Boolean, Point, Point>(this, "createEvaluator", new Class[]{EvaluatorGroup.class, boolean.class, Point.class, Point.class})
            {
                public AccessConstraintEvaluator invoke(EvaluatorGroup evaluators, Boolean isMinimum, Point initialPoint, Point finalPoint)
                {
                    return SurfaceDistanceConstraint.this.createEvaluator(evaluators, isMinimum, initialPoint, finalPoint);
                }
            }
            , false, initialPoint, finalPoint));
        }
    }

    /**
     * Both link ends are observed as cartographic positions on the central body.
     */
    @Nonnull
    private AccessConstraintEvaluator createEvaluator(@Nonnull EvaluatorGroup evaluators, boolean isMinimum, @Nonnull Point initialPoint, @Nonnull Point finalPoint)
    {
        MotionEvaluator1<Cartographic> initialPointCartographicMotion = getCentralBody().observeCartographicPoint(initialPoint, evaluators);
        MotionEvaluator1<Cartographic> finalPointCartographicMotion = getCentralBody().observeCartographicPoint(finalPoint, evaluators);
        return new Evaluator(evaluators, this, isMinimum, initialPointCartographicMotion, finalPointCartographicMotion);
    }

    private IServiceProvider m_constrainedLink;

    /**
     * Gets the link contributing to the {@link SurfaceDistanceConstraint}.
     *
     * @return The link contributing to the {@link SurfaceDistanceConstraint} value.
     */
    public final IServiceProvider getConstrainedLink()
    {
        return m_constrainedLink;
    }

    /**
     * Sets the link contributing to the {@link SurfaceDistanceConstraint}.
     *
     * @param value The link contributing to the {@link SurfaceDistanceConstraint} value.
     */
    public final void setConstrainedLink(IServiceProvider value)
    {
        throwIfFrozen();
        m_constrainedLink = value;
    }

    @Nonnull
    private LinkRole m_constrainedLinkEnd = LinkRole.getDefault();

    /**
     * Gets the role of the link in the {@link IServiceProvider}.
     *
     * @return The role of the link in the ConstrainedLink object.
     */
    @Nonnull
    public final LinkRole getConstrainedLinkEnd()
    {
        return m_constrainedLinkEnd;
    }

    /**
     * Sets the role of the link in the {@link IServiceProvider}.
     *
     * @param value The role of the link in the ConstrainedLink object.
     */
    public final void setConstrainedLinkEnd(@Nonnull LinkRole value)
    {
        throwIfFrozen();
        m_constrainedLinkEnd = value;
    }

    private CentralBody m_centralBody;

    /**
     * Gets the central body contributing to the {@link SurfaceDistanceConstraint} value.
     *
     * @return The central body contributing to the {@link SurfaceDistanceConstraint} value.
     */
    public final CentralBody getCentralBody()
    {
        return m_centralBody;
    }

    /**
     * Sets the central body contributing to the {@link SurfaceDistanceConstraint} value.
     *
     * @param value The central body contributing to the {@link SurfaceDistanceConstraint} value.
     */
    public final void setCentralBody(CentralBody value)
    {
        throwIfFrozen();
        m_centralBody = value;
    }

    private static final class Evaluator extends MinMaxThresholdEvaluator
    {
        private Ellipsoid m_shape;
        private boolean m_isDisposed;
        @Nonnull
        private MotionEvaluator1<Cartographic> m_initialPointEvaluator;
        @Nonnull
        private MotionEvaluator1<Cartographic> m_finalPointEvaluator;
        @Nullable
        private agi.foundation.Evaluator<JulianDate> m_sampling;

        public Evaluator(@Nonnull EvaluatorGroup evaluators, @Nonnull SurfaceDistanceConstraint constraint, boolean isMinimum, @Nonnull MotionEvaluator1<Cartographic> initialPointEvaluator, @Nonnull MotionEvaluator1<Cartographic> finalPointEvaluator)
        {
            super(evaluators, constraint, isMinimum);

            if (initialPointEvaluator == null)
            {
                throw new ArgumentNullException("initialPointEvaluator");
            }

            if (finalPointEvaluator == null)
            {
                throw new ArgumentNullException("finalPointEvaluator");
            }

            // The body's shape is read once here; every evaluation measures on this shape.
            m_shape = constraint.getCentralBody().getShape();
            m_initialPointEvaluator = initialPointEvaluator;
            m_finalPointEvaluator = finalPointEvaluator;

            // m_sampling stays null unless sampling suggestions are enabled on the constraint.
            if (constraint.getSampling().getUseFunctionSamplingSuggestion())
            {
                final double accuracyThirdNorm = 0.34;
                m_sampling = AccessConstraintSampling.getNextStepFromRelativeMotionEvaluator(constraint, accuracyThirdNorm, evaluators);
            }
        }

        private Evaluator(@Nonnull Evaluator source, @Nonnull CopyContext context)
        {
            super(source, context);
            m_shape = source.m_shape;
            m_initialPointEvaluator = source.m_initialPointEvaluator;
            m_finalPointEvaluator = source.m_finalPointEvaluator;
            m_sampling = source.m_sampling;
            // Fields start as the source's references, then are remapped to their copies in this
            // context.
            updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context)
        {
            m_initialPointEvaluator = context.updateReference(m_initialPointEvaluator);
            m_finalPointEvaluator = context.updateReference(m_finalPointEvaluator);
            m_sampling = context.updateReference(m_sampling);
        }

        @Override
        public Object clone(CopyContext copyContext)
        {
            return new Evaluator(this, copyContext);
        }

        @Override
        protected void dispose(boolean disposing)
        {
            // Repeated disposal is a no-op. The sampling evaluator exists only when suggestions
            // were enabled.
            if (!m_isDisposed && disposing)
            {
                m_isDisposed = true;
                m_initialPointEvaluator.close();
                m_finalPointEvaluator.close();

                if (m_sampling != null)
                {
                    m_sampling.close();
                }
            }
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals)
        {
            // Availability depends on the two end evaluators only; the sampling evaluator does not
            // limit it.
            return EvaluatorHelper.getAvailabilityIntervals(consideredIntervals, m_initialPointEvaluator, m_finalPointEvaluator);
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate time)
        {
            return EvaluatorHelper.allEvaluatorsAreAvailable(time, m_initialPointEvaluator, m_finalPointEvaluator);
        }

        @Override
        public boolean getIsTimeVarying()
        {
            // Unlike availability, the sampling evaluator also counts here and for thread safety.
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_initialPointEvaluator, m_finalPointEvaluator, m_sampling);
        }

        @Override
        public boolean getIsThreadSafe()
        {
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_initialPointEvaluator, m_finalPointEvaluator, m_sampling);
        }

        @Override
        public Double evaluate(@Nonnull JulianDate time)
        {
            Cartographic initialPointLocation = m_initialPointEvaluator.evaluate(time);
            Cartographic finalPointLocation = m_finalPointEvaluator.evaluate(time);

            // The distance is in meters along the geodesic on m_shape. For example, on an
            // ellipsoid with an equatorial radius of 6378137 m, two equator points 90 degrees
            // apart in longitude give 6378137 × π/2 ≈ 10018754 m.
            Double distance = new EllipsoidGeodesic(m_shape, initialPointLocation, finalPointLocation).getSurfaceDistance();

            return getConstraintValueFromFunctionValue(distance);
        }

        @Nonnull
        @Override
        public Motion1<Double> evaluate(@Nonnull JulianDate time, int order)
        {
            return new Motion1<Double>(new Double[]{evaluate(time)});
        }

        @Nonnull
        @Override
        public JulianDate getNextSampleSuggestion(@Nonnull JulianDate time)
        {
            // With no sampling, or none available at this time, the same time is returned as the
            // suggestion.
            if (m_sampling == null || !m_sampling.isAvailable(time))
            {
                return time;
            }
            else
            {
                return m_sampling.evaluate(time);
            }
        }
    }

}
