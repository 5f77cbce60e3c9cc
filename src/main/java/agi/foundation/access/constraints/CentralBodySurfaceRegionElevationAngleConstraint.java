package agi.foundation.access.constraints;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IServiceProvider;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.TypeLiteral;
import agi.foundation.access.AccessConstraintEvaluator;
import agi.foundation.access.AccessConstraintSampling;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.ILinkConstraint;
import agi.foundation.access.ILinkService;
import agi.foundation.access.LinkRole;
import agi.foundation.access.MinimumMaximumAccessConstraint;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.UnitCartesian;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.geometry.AxesNorthEastDown;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.ILocationPointService;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointCartographic;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.EllipsoidSurfaceRegion;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ServiceHelper;
import agi.foundation.platforms.ICentralBodySurfaceRegionService;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A value constraint that limits the elevation angle of an object above the local horizontal plane
 * of a central body's surface region.
 * <p>
 * By default a minimum elevation angle constraint of 0.0 has been added.
 */
public class CentralBodySurfaceRegionElevationAngleConstraint extends MinimumMaximumAccessConstraint implements ILinkConstraint
{
    /**
     * Initializes a new instance of the {@link agi.foundation.access.constraints.CentralBodySurfaceRegionElevationAngleConstraint} class.
     */
    public CentralBodySurfaceRegionElevationAngleConstraint()
    {
        // This uses Earth from the current context and a minimum elevation of 0.0, which means the
        // horizon.
        this(null, LinkRole.getDefault(), CentralBodiesFacet.getFromContext().getEarth(), 0.0, null, null);
    }

    /**
     * Initializes a new instance of the {@link agi.foundation.access.constraints.CentralBodySurfaceRegionElevationAngleConstraint} class.
     *
     * @param centralBody The central body in whose fixed frame the elevation angle is computed.
     * @param minimumAngle A double that represents the minimum angle, in radians, that the object should be above the horizon
     *     in order to create link access.
     */
    public CentralBodySurfaceRegionElevationAngleConstraint(CentralBody centralBody, double minimumAngle)
    {
        this(null, LinkRole.getDefault(), centralBody, minimumAngle, null, null);
    }

    /**
     * Initializes a new instance of the {@link agi.foundation.access.constraints.CentralBodySurfaceRegionElevationAngleConstraint} class.
     *
     * @param constrainedLink The link that this constraint should be applied to.
     * @param linkEnd A LinkRole value that identifies the object that owns this constraint.
     * @param centralBody The central body in whose fixed frame the elevation angle is computed.
     * @param minimumAngle A double that represents the minimum elevation, in radians, that the other end of the link should have
     *     with respect to the local horizontal plane of the {@code linkEnd} object's surface region in order to create link access.
     */
    public CentralBodySurfaceRegionElevationAngleConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole linkEnd, CentralBody centralBody, double minimumAngle)
    {
        this(constrainedLink, linkEnd, centralBody, minimumAngle, null, null);
    }

    /**
     * Initializes a new instance of the {@link agi.foundation.access.constraints.CentralBodySurfaceRegionElevationAngleConstraint} class.
     *
     * @param minimumAngle A double that represents the minimum angle, in radians, that the object should be above the horizon
     *     in order to create link access.
     */
    public CentralBodySurfaceRegionElevationAngleConstraint(double minimumAngle)
    {
        this(null, LinkRole.getDefault(), CentralBodiesFacet.getFromContext().getEarth(), minimumAngle, null, null);
    }

    /**
     * Initializes a new instance of the {@link agi.foundation.access.constraints.CentralBodySurfaceRegionElevationAngleConstraint} class.
     *
     * @param constrainedLink The link that this constraint should be applied to.
     * @param linkEnd A LinkRole value that identifies the object that owns this constraint.
     * @param minimumAngle A double that represents the minimum angle, in radians, that the object should be above the horizon
     *     in order to create link access.
     */
    public CentralBodySurfaceRegionElevationAngleConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole linkEnd, double minimumAngle)
    {
        this(constrainedLink, linkEnd, CentralBodiesFacet.getFromContext().getEarth(), minimumAngle, null, null);
    }

    protected CentralBodySurfaceRegionElevationAngleConstraint(@Nonnull CentralBodySurfaceRegionElevationAngleConstraint constraint, @Nonnull CopyContext context)
    {
        super(constraint, context);

        m_accessToWholeObject = constraint.m_accessToWholeObject;
        m_granularity = constraint.m_granularity;
        // The central body and link go through the copy context so a copy refers to the copied
        // objects. The link end and granularity are plain values and are assigned directly.
        m_centralBody = context.<CentralBody>updateReference(constraint.m_centralBody);
        m_constrainedLink = context.updateReference(constraint.m_constrainedLink);
        m_constrainedLinkEnd = constraint.m_constrainedLinkEnd;
        m_granularity = constraint.m_granularity;
    }

    /**
     * A null minimum, maximum or granularity leaves the corresponding inherited or field default
     * in place.
     */
    private CentralBodySurfaceRegionElevationAngleConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole linkEnd, CentralBody centralBody, @Nullable Double minimumValue, @Nullable Double maximumValue, @Nullable Double granularity)
    {
        ComponentLibrary.getPlatforms().validateLicense();

        setEvaluationOrder(40);

        m_constrainedLink = constrainedLink;
        m_constrainedLinkEnd = linkEnd;
        m_centralBody = centralBody;

        if (minimumValue != null)
            setMinimumValue(minimumValue);
        if (maximumValue != null)
            setMaximumValue(maximumValue);
        if (granularity != null)
            m_granularity = granularity;
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new CentralBodySurfaceRegionElevationAngleConstraint(this, context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final boolean checkForSameDefinition(MinimumMaximumAccessConstraint subTypeObject)
    {
        CentralBodySurfaceRegionElevationAngleConstraint other = subTypeObject instanceof CentralBodySurfaceRegionElevationAngleConstraint ? (CentralBodySurfaceRegionElevationAngleConstraint)subTypeObject : null;
        // Each field of this type is compared here, and the final call adds the exact-type check.
        return other != null && areSameDefinition(m_centralBody, other.m_centralBody) && areSameDefinition(m_granularity, other.m_granularity)
            && areSameDefinition(m_accessToWholeObject, other.m_accessToWholeObject) && areSameDefinition(m_constrainedLink, other.m_constrainedLink) && areSameDefinition(m_constrainedLinkEnd, other.m_constrainedLinkEnd)
            && checkForSameDefinition(other);
    }

    /**
     * @param other The object to compare with the current object.
     * @return A value indicating whether this object is the same definition as
     * another object.
     */
    protected boolean checkForSameDefinition(CentralBodySurfaceRegionElevationAngleConstraint other)
    {
        return other != null && other.getClass() == CentralBodySurfaceRegionElevationAngleConstraint.class;
    }

    /**
     * @return The hash code based on the objects definition.
     */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // The hash covers the same fields that checkForSameDefinition compares, so equal
        // definitions hash equally.
        return HashCode.combine(-1783430054, super.computeCurrentDefinitionHashCode(), DefinitionalObject.getDefinitionHashCode(m_constrainedLink), DefinitionalObject.getDefinitionHashCode(m_constrainedLinkEnd),
            DefinitionalObject.getDefinitionHashCode(m_centralBody), getDefinitionHashCode(m_accessToWholeObject), getDefinitionHashCode(m_granularity));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        enumerator.enumerateAnyObject(m_constrainedLink);
        enumerator.enumerate(m_centralBody);
    }

    /**
     * Gets the link that this {@link agi.foundation.access.ILinkConstraint} is associated with.
     */
    public final IServiceProvider getConstrainedLink()
    {
        return m_constrainedLink;
    }

    public final void setConstrainedLink(IServiceProvider value)
    {
        // Setters throw once the object is frozen, so a definition cannot change after being
        // frozen.
        throwIfFrozen();
        m_constrainedLink = value;
    }

    private IServiceProvider m_constrainedLink;

    /**
     * Gets the object that owns this {@link agi.foundation.access.ILinkConstraint} in the associated {@link agi.foundation.access.ILinkService}.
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

    @Nonnull
    private LinkRole m_constrainedLinkEnd = LinkRole.getDefault();

    /**
     * The {@link agi.foundation.celestial.CentralBody} in whose fixed frame the other end of the link is observed.
     */
    public final CentralBody getCentralBody()
    {
        return m_centralBody;
    }

    public final void setCentralBody(CentralBody value)
    {
        throwIfFrozen();
        m_centralBody = value;
    }

    private CentralBody m_centralBody;

    /**
     * The granularity used to discretize the boundary of the surface region.
     */
    public final double getGranularity()
    {
        return m_granularity;
    }

    public final void setGranularity(double value)
    {
        throwIfFrozen();
        m_granularity = value;
    }

    private double m_granularity = 0.008726646259971648; // == 0.5 degrees.

    /**
     * Gets or sets a value indicating whether the constraint requires access to
     * the whole object or just its centroid.  When the constraint requires access to
     * the whole object, access is only provided when the from object is visible
     * from all points within the to object.
     */
    public final boolean getAccessToWholeObject()
    {
        return m_accessToWholeObject;
    }

    public final void setAccessToWholeObject(boolean value)
    {
        throwIfFrozen();
        m_accessToWholeObject = value;
    }

    private boolean m_accessToWholeObject;

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return StringHelper.format("CentralBodySurfaceRegionElevationAngleConstraint: MinimumValue: {0:E3}, MinimumTolerance: {1:E3}, MaximumValue: {2:E3}, MaximumTolerance: {3:E3}", getMinimumValue(), getMinimumTolerance(), getMaximumValue(), getMaximumTolerance());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void buildQueryEvaluator(ConstraintQueryBuilder builder, EvaluatorGroup group)
    {
        if (group == null)
            throw new ArgumentNullException("group");

        if (builder == null)
            throw new ArgumentNullException("builder");

        // The central body is checked here, so a null value fails when the query is built, not
        // later inside an evaluator.
        PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");

        if (getIsMinimumEnabled())
        {
            // Limits are elevations in radians and must lie within ±π/2, which is ±90 degrees.
            if (getMinimumValue() < -Math.PI / 2.0)
            {
                throw new PropertyInvalidException("MinimumValue", Localization.getElevationCannotBeLessThanNinety());
            }
            else if (getMinimumValue() > Math.PI / 2.0)
            {
                throw new PropertyInvalidException("MinimumValue", Localization.getElevationCannotBeGreaterThanNinety());
            }
        }

        if (getIsMaximumEnabled())
        {
            if (getMaximumValue() < -Math.PI / 2.0)
            {
                throw new PropertyInvalidException("MaximumValue", Localization.getElevationCannotBeLessThanNinety());
            }
            else if (getMaximumValue() > Math.PI / 2.0)
            {
                throw new PropertyInvalidException("MaximumValue", Localization.getElevationCannotBeGreaterThanNinety());
            }
            else if (getIsMinimumEnabled() && (getMaximumValue() < getMinimumValue()))
            {
                throw new PropertyInvalidException("MaximumValue", Localization.getMaximumCannotBeLessThanMinimum());
            }
        }

        // With both limits enabled, two evaluators are registered: true makes the minimum
        // evaluator and false makes the maximum evaluator.
        if (getIsMaximumEnabled() && getIsMinimumEnabled())
        {
            builder.addConstraintFunction(group.<AccessConstraintEvaluator, Boolean>createEvaluator(new EvaluatorGroup.Callback1<AccessConstraintEvaluator, Boolean>(this, "createEvaluator", EvaluatorGroup.class, boolean.class)
            {
                @Override
                public AccessConstraintEvaluator invoke(EvaluatorGroup group, Boolean isMinimum)
                {
                    return createEvaluator(group, isMinimum);
                }
            }, true));
            builder.addConstraintFunction(group.<AccessConstraintEvaluator, Boolean>createEvaluator(new EvaluatorGroup.Callback1<AccessConstraintEvaluator, Boolean>(this, "createEvaluator", EvaluatorGroup.class, boolean.class)
            {
                @Override
                public AccessConstraintEvaluator invoke(EvaluatorGroup group, Boolean isMinimum)
                {
                    return createEvaluator(group, isMinimum);
                }
            }, false));
        }
        else if (getIsMaximumEnabled())
        {
            builder.addConstraintFunction(group.<AccessConstraintEvaluator, Boolean>createEvaluator(new EvaluatorGroup.Callback1<AccessConstraintEvaluator, Boolean>(this, "createEvaluator", EvaluatorGroup.class, boolean.class)
            {
                @Override
                public AccessConstraintEvaluator invoke(EvaluatorGroup group, Boolean isMinimum)
                {
                    return createEvaluator(group, isMinimum);
                }
            }, false));
        }
        else if (getIsMinimumEnabled())
        {
            builder.addConstraintFunction(group.<AccessConstraintEvaluator, Boolean>createEvaluator(new EvaluatorGroup.Callback1<AccessConstraintEvaluator, Boolean>(this, "createEvaluator", EvaluatorGroup.class, boolean.class)
            {
                @Override
                public AccessConstraintEvaluator invoke(EvaluatorGroup group, Boolean isMinimum)
                {
                    return createEvaluator(group, isMinimum);
                }
            }, true));
        }
    }

    @Nonnull
    private AccessConstraintEvaluator createEvaluator(@Nonnull EvaluatorGroup evaluatorGroup, boolean isMinimum)
    {
        ILinkService linkService = ServiceHelper.<ILinkService>getService(new TypeLiteral<ILinkService>() { }, m_constrainedLink);

        IServiceProvider from;
        IServiceProvider to;
        // The owning end supplies the surface region and the other end supplies the observed
        // point. Any role other than RECEIVER makes the transmitter the owner.
        if (m_constrainedLinkEnd == LinkRole.RECEIVER)
        {
            from = linkService.getReceiver();
            to = linkService.getTransmitter();
        }
        else
        {
            from = linkService.getTransmitter();
            to = linkService.getReceiver();
        }
        // The owning end must provide ICentralBodySurfaceRegionService and the other end must
        // provide ILocationPointService, otherwise no evaluator can be built.
        EllipsoidSurfaceRegion region = ServiceHelper.<ICentralBodySurfaceRegionService>getService(new TypeLiteral<ICentralBodySurfaceRegionService>() { }, from).getSurfaceRegion();
        Point toPoint = ServiceHelper.<ILocationPointService>getService(new TypeLiteral<ILocationPointService>() { }, to).getLocationPoint();

        return new CentralBodySurfaceRegionElevationAngleConstraint.Evaluator(evaluatorGroup, this, isMinimum, region, toPoint);
    }

    /**
     * Internal evaluator object for the {@link CentralBodySurfaceRegionElevationAngleConstraint} class.
     */
    private static final class Evaluator extends MinimumMaximumAccessConstraint.MinMaxThresholdEvaluator
    {
        public Evaluator(@Nonnull EvaluatorGroup evaluatorGroup, @Nonnull CentralBodySurfaceRegionElevationAngleConstraint constraint, boolean isMinimum, @Nonnull EllipsoidSurfaceRegion region, @Nonnull Point toPoint)
        {
            super(evaluatorGroup, constraint, isMinimum);

            m_region = region;
            m_shape = m_region.getReferenceSurface();

            // The other end is observed in the central body's fixed frame, the same frame as the
            // boundary points and normals. That makes the subtraction in evaluate consistent.
            m_otherEvaluator = GeometryTransformer.observePoint(toPoint, constraint.getCentralBody().getFixedFrame(), evaluatorGroup);
            m_accessToWholeObject = constraint.getAccessToWholeObject();

            // When this is true the boundary walk keeps the highest elevation over the boundary,
            // and points inside the region count as overhead; otherwise it keeps the lowest. A
            // minimum on the region's nearest edge and a maximum on the whole region both depend
            // on the highest value, so those two cases set this flag.
            m_checkInterior = (!m_accessToWholeObject && isMinimum) || (m_accessToWholeObject && !isMinimum);

            // A central point.
            m_centroid = m_shape.cartographicToCartesian(m_region.getCentroid());
            m_fixed2Topo = m_shape.northEastDownTransformation(m_centroid);

            m_points = new ArrayList<>();
            for (Cartographic p : m_region.getBoundaryCurve().getDiscretePoints(constraint.getGranularity()))
            {
                Cartesian c = m_shape.cartographicToCartesian(p);
                // Consecutive boundary points closer than 1.0 to the last kept point are skipped.
                // This keeps short or zero-length segments out of the neighbour search.
                if (m_points.size() == 0 || !c.equalsEpsilon(m_points.get(m_points.size() - 1), 1.0))
                    m_points.add(m_shape.cartographicToCartesian(p));
            }

            // If the closing point repeats the first one (within 1e-8), it is dropped so the
            // wraparound neighbours are distinct and that vertex is not counted twice. This needs
            // at least one boundary point; with an empty list, get throws
            // IndexOutOfBoundsException.
            if (m_points.get(m_points.size() - 1).equalsEpsilon(m_points.get(0), 1e-8))
                m_points.remove(m_points.size() - 1);

            // Now compute the surface normals.
            m_normals = new UnitCartesian[m_points.size()];
            for (int i = 0; i < m_points.size(); i++)
                m_normals[i] = new UnitCartesian();

            for (int i = 0; i < m_points.size(); i++)
                m_normals[i] = m_shape.surfaceNormalMotion(m_points.get(i));

            // A sampling evaluator is built only when function sampling suggestions are requested.
            // It is based on motion of the other end relative to a north-east-down frame at the
            // region's centroid.
            if (constraint.getSampling().getUseFunctionSamplingSuggestion())
            {
                PointCartographic centroidCartographic = new PointCartographic(constraint.getCentralBody(), m_region.getCentroid());
                m_sampling = AccessConstraintSampling.getNextStepFromRelativeMotionEvaluator(new ReferenceFrame(centroidCartographic, new AxesNorthEastDown(constraint.getCentralBody(), centroidCartographic)), toPoint, 0.05, evaluatorGroup);
            }
        }

        private Evaluator(@Nonnull CentralBodySurfaceRegionElevationAngleConstraint.Evaluator e, @Nonnull CopyContext context)
            {
            super(e, context);

            m_sampling = e.m_sampling;
            m_otherEvaluator = e.m_otherEvaluator;
            m_accessToWholeObject = e.m_accessToWholeObject;
            m_checkInterior = e.m_checkInterior;

            // The point list and normals are shared with the source evaluator. In this class they
            // are only read after construction.
            m_points = e.m_points;
            m_normals = e.m_normals;
            m_centroid = e.m_centroid;
            m_fixed2Topo = e.m_fixed2Topo;

            m_region = context.<EllipsoidSurfaceRegion>updateReference(e.m_region);
            m_shape = context.<Ellipsoid>updateReference(e.m_shape);
            // References are updated after the plain fields are copied, so the other-point
            // evaluator and the sampling evaluator point at their copies.
            updateEvaluatorReferences(context);
        }

        /**
         * Updates object references in the evaluator.
         *
         * @param context Context used to update the reference.
         */
        @Override
        public void updateEvaluatorReferences(CopyContext context)
        {
            m_otherEvaluator = context.<PointEvaluator>updateReference(m_otherEvaluator);
            m_sampling = context.<agi.foundation.Evaluator<JulianDate>>updateReference(m_sampling);
        }

        @Override
        public Object clone(CopyContext context)
        {
            return new CentralBodySurfaceRegionElevationAngleConstraint.Evaluator(this, context);
        }

        @Nonnull
        private PointEvaluator m_otherEvaluator;

        /**
         * Disposes the object.
         */
        protected void dispose(boolean disposing)
        {
            // m_sampling is null when sampling suggestions were not requested, so it is closed
            // only when present.
            if (disposing)
            {
                m_otherEvaluator.close();
                if (m_sampling != null)
                    m_sampling.close();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals)
        {
            // Availability depends only on the other end's point, because the region's geometry is
            // fixed at construction.
            return m_otherEvaluator.getAvailabilityIntervals(consideredIntervals);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isAvailable(@Nonnull JulianDate time)
        {
            return m_otherEvaluator.isAvailable(time);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean getIsTimeVarying()
        {
            // The result is time-varying if either the observed point or the sampling evaluator
            // is.
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_otherEvaluator, m_sampling);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean getIsThreadSafe()
        {
            return m_otherEvaluator.getIsThreadSafe();
        }

        @Nullable
        private agi.foundation.Evaluator<JulianDate> m_sampling;

        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public JulianDate getNextSampleSuggestion(@Nonnull JulianDate time)
        {
            // Without a sampling evaluator, the given time is returned unchanged.
            if (m_sampling != null)
                return m_sampling.evaluate(time);
            return time;
        }

        /**
         * Evaluates the constraint value at the given time.
         *
         * @param time The time at which to evaluate the value
         * @param order Order of the result to compute.
         * @return The constraint value at the given time.
         */
        @Override
        @Nonnull
        public Motion1<Double> evaluate(@Nonnull JulianDate time, int order)
        {
            // The order argument is ignored; only the value is returned, with no derivatives.
            return new Motion1<Double>(evaluate(time));
        }

        // Computes the elevation angle of the other object relative to the boundary
        // of the surface region, in the central body's fixed frame.
        @Override
        public Double evaluate(@Nonnull JulianDate time)
        {
            // These starting values are compared against sines, which lie in [-1, 1]. Since -π/2
            // is about -1.571 and π/2 is about 1.571, the first boundary point always replaces the
            // starting value.
            double elevation = m_checkInterior ? -Math.PI / 2.0 : Math.PI / 2.0;

            Cartesian objectPositionInFixedFrame = m_otherEvaluator.evaluate(time);
            Cartographic objectPositionCartographic;

            // Starting at -1 makes the boundary walk below run whenever the interior is not
            // checked, and also when the object is on or outside the region.
            double insideRegionMeasure = -1.0d;
            if (m_checkInterior)
            {
                objectPositionCartographic = m_shape.cartesianToCartographic(objectPositionInFixedFrame);
                insideRegionMeasure = m_region.checkPointInsideRegion(objectPositionCartographic);
                if (insideRegionMeasure > 0.0d)
                    elevation = Math.PI / 2.0 + (insideRegionMeasure * 10.0d);
            }

            // A positive inside measure skips the walk, so the value set above goes straight to
            // the threshold conversion without any arcsine.
            if (insideRegionMeasure <= 0.0)
            {
                // Walk the boundary points and keep the highest elevation when checking
                // the interior, otherwise the lowest.

                int extremeElevationIndex = 0; //Start some where.
                // Each evaluation visits every boundary point, so its cost grows with the number
                // of points the granularity produces.
                for (int loop = 0; loop < m_points.size(); loop++)
                {
                    Cartesian diff = objectPositionInFixedFrame.subtract(m_points.get(loop));
                    // Compute the sine of the elevation angle.
                    double sineOfElevation = diff.dot(Cartesian.toCartesian(m_normals[loop])) / diff.getMagnitude();

                    // Because the comparisons include equality, a tie moves the extreme index to
                    // the later point.
                    if (m_checkInterior && sineOfElevation >= elevation
                        || (!m_checkInterior && sineOfElevation <= elevation))
                    {
                        elevation = sineOfElevation;
                        extremeElevationIndex = loop;
                    }
                }

                // The nearest boundary point usually lies on a segment, not at a vertex. The two
                // segments on either side of the best vertex are searched to refine the highest
                // sine.
                if (m_checkInterior)
                {
                    // The segments to the points on either side of the found point
                    // contain the nearest point on the boundary.
                    int rhsIndex = extremeElevationIndex - 1;
                    if (rhsIndex < 0)
                        rhsIndex = m_points.size() - 1;

                    int lhsIndex = extremeElevationIndex + 1;
                    if (lhsIndex > m_points.size() - 1)
                        lhsIndex = 0;

                    elevation = findMaximumElevationBetween(m_points.get(rhsIndex), m_points.get(extremeElevationIndex), m_points.get(lhsIndex), objectPositionInFixedFrame);
                }

                // The raw sine can drift just past ±1 through rounding, and Math.asin returns NaN
                // for such input. This branch clamps those values to ±π/2.
                if (Math.abs(elevation) <= 1.0)
                {
                    elevation = Math.asin(elevation);
                }
                else
                {
                    // Values outside the sine range map to straight up or straight down.
                    elevation = elevation > 0.0d ? Math.PI / 2.0 : -Math.PI / 2.0;
                }
            }

            // The base class turns the elevation into the signed value used against the active
            // threshold.
            return getConstraintValueFromFunctionValue(elevation);
        }

        // Returns the larger sine of the elevation of pTest above the nearest points
        // on the boundary segments p0-p1 and p1-p2.
        private final double findMaximumElevationBetween(@Nonnull Cartesian p0, @Nonnull Cartesian p1, @Nonnull Cartesian p2, @Nonnull Cartesian pTest)
        {
            Cartesian near1 = findNearestPoint(p0, p1, pTest);
            UnitCartesian near1Normal = m_shape.surfaceNormalMotion(near1);
            Cartesian toTestPoint = pTest.subtract(near1);
            double elevation = toTestPoint.dot(Cartesian.toCartesian(near1Normal)) / toTestPoint.getMagnitude();

            Cartesian near2 = findNearestPoint(p1, p2, pTest);
            UnitCartesian near2Normal = m_shape.surfaceNormalMotion(near2);
            toTestPoint = pTest.subtract(near2);

            // This returns a sine, not an angle; the caller applies the arcsine.
            return Math.max(elevation, toTestPoint.dot(Cartesian.toCartesian(near2Normal)) / toTestPoint.getMagnitude());
        }

        // Returns the point on the segment from p0 to p1 that is nearest to testPoint.
        @Nonnull
        private static Cartesian findNearestPoint(@Nonnull Cartesian p0, @Nonnull Cartesian p1, @Nonnull Cartesian testPoint)
        {
            Cartesian p1Minusp0 = p1.subtract(p0);
            // q is the projection parameter of testPoint along p0→p1. For example, with p0 =
            // (0,0,0), p1 = (2,0,0) and testPoint = (1,5,0), q = 2/4 = 0.5, giving (1,0,0). When
            // p0 equals p1 the quotient is NaN, every comparison below fails, and p1 is returned.
            double q = (testPoint.dot(p1Minusp0) - p0.dot(p1Minusp0)) / p1Minusp0.getMagnitudeSquared();
            if (q >= 0.0 && q <= 1.0)
            {
                // Nearest point is on the perpendicular, somewhere between p0 and p1
                return p1Minusp0.multiply(q).add(p0);
            }
            else if (q < 0)
            {
                // Nearest point is p0.
                return p0;
            }
            else
            {
                return p1;
            }
        }

        private boolean m_accessToWholeObject;
        private boolean m_checkInterior;
        // The points on the given surface edge
        @Nonnull
        private ArrayList<Cartesian> m_points;

        // The surface normals at these points
        @Nonnull
        private UnitCartesian[] m_normals;

        // The centroid of the region in the fixed frame.
        @Nonnull
        private Cartesian m_centroid = new Cartesian();

        // The north-east-down transformation at the centroid.
        @Nonnull
        private UnitQuaternion m_fixed2Topo = new UnitQuaternion();

        private EllipsoidSurfaceRegion m_region;
        private Ellipsoid m_shape;
    }
}
