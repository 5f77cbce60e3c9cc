/*
 * An access constraint that measures the elevation angle of one end of a link above a central-body
 * surface curve carried by the other end, and passes when that angle lies within the configured
 * minimum and maximum. Every public constructor except the copy constructor goes through the
 * private one, which stores the link, the link end, the central body and the optional bounds.
 * buildQueryEvaluator checks the bounds and registers one evaluator per enabled bound.
 * createEvaluator resolves the link into a surface curve and a location point. The nested
 * Evaluator samples the curve once, then at each time reduces the per-sample elevations to a
 * single value.
 */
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
import agi.foundation.geometry.AxesNorthEastDown;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.ILocationPointService;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointCartographic;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ServiceHelper;
import agi.foundation.platforms.ICentralBodySurfaceCurveService;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A constraint that computes the angle between the surface of a central body and a point.  If this angle falls
 * within the range specified, then the constraint is satisfied.
 */
public class CentralBodySurfaceCurveElevationAngleConstraint extends MinimumMaximumAccessConstraint implements ILinkConstraint
{
    /**
     * Initializes a new instance of the CentralBodySurfaceCurveElevationAngleConstraint class.
     */
    public CentralBodySurfaceCurveElevationAngleConstraint()
    {
        // Uses the context's Earth, a minimum of 0 and no link; the maximum and granularity keep
        // their defaults.
        this(null, LinkRole.getDefault(), CentralBodiesFacet.getFromContext().getEarth(), 0d, null, null);
    }

    /**
     * The angle becomes only the minimum value; the maximum stays unset and the central body is
     * the context's Earth.
     */
    public CentralBodySurfaceCurveElevationAngleConstraint(double elevationAngle)
    {
        this(null, LinkRole.getDefault(), CentralBodiesFacet.getFromContext().getEarth(), elevationAngle, null, null);
    }

    /**
     * Same as the overload that takes a central body, with the central body taken from the
     * context's Earth.
     */
    public CentralBodySurfaceCurveElevationAngleConstraint(IServiceProvider constrainedLink,
                                                           @Nonnull LinkRole constrainedLinkEnd,
                                                           double elevationAngle)
    {
        this(constrainedLink, constrainedLinkEnd, CentralBodiesFacet.getFromContext().getEarth(), elevationAngle, null, null);
    }

    /**
     * Initializes a new instance of the CentralBodySurfaceCurveElevationAngleConstraint class.
     * @param centralBody the central body whose surface curve is constrained.
     * @param elevationAngle the minimum elevation angle, in radians.
     */
    public CentralBodySurfaceCurveElevationAngleConstraint(CentralBody centralBody,
                                                           double elevationAngle)
    {
        // Leaves the link unset and uses the default link role; setConstrainedLink must be called
        // before building an evaluator, because createEvaluator asks the link for its ends.
        this(null, LinkRole.getDefault(), centralBody, elevationAngle, null, null);
    }

    /**
     * Initializes a new instance of the CentralBodySurfaceCurveElevationAngleConstraint class.
     * @param constrainedLink The link to be constrained.
     * @param constrainedLinkEnd The end of the link to be constrained.
     * @param centralBody the central body whose surface curve is constrained.
     * @param elevationAngle the minimum elevation angle, in radians.
     */
    public CentralBodySurfaceCurveElevationAngleConstraint(IServiceProvider constrainedLink,
                                                           @Nonnull LinkRole constrainedLinkEnd,
                                                           CentralBody centralBody,
                                                           double elevationAngle)
    {
        // The angle is boxed and passed as the minimum; null maximum and granularity leave those
        // at their defaults.
        this(constrainedLink, constrainedLinkEnd, centralBody, elevationAngle, null, null);
    }

    /**
     * Initializes a new instance of the CentralBodySurfaceCurveElevationAngleConstraint class as a copy of another.
     * @param constraint constraint being copied.
     * @param context The context in which to copy.
     */
    public CentralBodySurfaceCurveElevationAngleConstraint(@Nonnull CentralBodySurfaceCurveElevationAngleConstraint constraint,
                                                           @Nonnull CopyContext context)
    {
        // Base state is copied first; the fields below then mirror the source.
        super(constraint, context);

        m_accessToWholeObject = constraint.m_accessToWholeObject;
        m_granularity = constraint.m_granularity;

        // The central body and link go through context.updateReference, so objects replaced or
        // already cloned in this copy graph are reused; the link end is a value and is copied
        // directly.
        m_centralBody = context.updateReference(constraint.m_centralBody);
        m_constrainedLink = context.updateReference(constraint.m_constrainedLink);
        m_constrainedLinkEnd = constraint.m_constrainedLinkEnd;
    }

    /**
     * Each nullable argument is applied only when non-null, so a null keeps the base class or
     * field default rather than overwriting it.
     */
    private CentralBodySurfaceCurveElevationAngleConstraint(IServiceProvider constrainedLink,
                                                            @Nonnull LinkRole constrainedLinkEnd,
                                                            CentralBody centralBody,
                                                            @Nullable Double minimumValue, @Nullable Double maximumValue,
                                                            @Nullable Double granularity)
    {
        // The license check runs before any state is set, so a failed check leaves no half-built
        // object.
        ComponentLibrary.getPlatforms().validateLicense();
        setEvaluationOrder(40);
        m_constrainedLink = constrainedLink;
        m_constrainedLinkEnd = constrainedLinkEnd;
        m_centralBody = centralBody;

        if (minimumValue != null)
            setMinimumValue(minimumValue);

        if (maximumValue != null)
            setMaximumValue(maximumValue);

        if (granularity != null)
            m_granularity = granularity;
    }

    /**
     * Makes a complete, deep copy of the object, including all of its sub-objects and referenced objects.
     * The object is copied in the context of the object graph being copied, and objects referenced multiple times by the
     * source or replaced by other objects in the copy are copied only once or updated according to the replacement rules.
     * @param context Contains the context of the object graph being copied.  It is used to ensure referenced objects are cloned
     *             only once and to update objects replaced by other objects of the object graph during the copy.
     * @return Returns the clone.
     * @see agi.foundation.infrastructure.DefinitionalObject#getIsCloneable()
     */
    public Object clone(CopyContext context)
    {
        return new CentralBodySurfaceCurveElevationAngleConstraint(this, context);
    }

    /**
     * Checks base class for equivalent definition and additionally checks each field with <see cref="P:DefinitionalObject.AreSameDefinition" />.
     * @param other Object to get references from.
     * @return True if the definition is the same; otherwise, false.
     * @see DefinitionalObject#allowNullOtherInDefinitionEquals()
     */
    protected final boolean checkForSameDefinition(MinimumMaximumAccessConstraint other)
    {
        // A different constraint type yields null here, which makes the whole comparison false.
        CentralBodySurfaceCurveElevationAngleConstraint o = (other instanceof CentralBodySurfaceCurveElevationAngleConstraint) ? (CentralBodySurfaceCurveElevationAngleConstraint)other : null;

        // Compares the same fields that computeCurrentDefinitionHashCode combines, then defers to
        // the typed overload so that subclasses must opt in to equality.
        return o != null &&
               areSameDefinition(m_centralBody, o.m_centralBody) &&
               areSameDefinition(m_accessToWholeObject, o.m_accessToWholeObject) &&
               areSameDefinition(m_granularity, o.m_granularity) &&
               areSameDefinition(m_constrainedLink, o.m_constrainedLink) &&
                areSameDefinition(m_constrainedLinkEnd, o.m_constrainedLinkEnd) &&
               checkForSameDefinition(o);
    }

    /**
     * Checks that the other constraint is exactly of this type.
     * @param other Object to get references from.
     * @return True if the definition is the same; otherwise, false.
     * @see DefinitionalObject#allowNullOtherInDefinitionEquals()
     */
    protected boolean checkForSameDefinition(CentralBodySurfaceCurveElevationAngleConstraint other)
    {
        // Requires the exact runtime class, so an instance of a subclass never matches unless that
        // subclass overrides this check.
        return other != null && other.getClass() == CentralBodySurfaceCurveElevationAngleConstraint.class;
    }

    /**
     * Computes hash code of the current definitional state of this object.  This is used during change tracking to determine when the hash code has changed.
     * @return A 32-bit signed integer hash code that can be used in hashing algorithms and data structures, for example a hash table.
     * @see DefinitionalObject#getHasDefinitionHashCodeChanged()
     */
    protected int computeCurrentDefinitionHashCode()
    {
        // Mixes a fixed seed with the base hash and every field compared in
        // checkForSameDefinition, so equal definitions give equal hashes.
        return HashCode.combine(new int[]{
                -65363687,
                super.computeCurrentDefinitionHashCode(),
                DefinitionalObject.getDefinitionHashCode(m_constrainedLink),
                DefinitionalObject.getDefinitionHashCode(m_constrainedLinkEnd),
                DefinitionalObject.getDefinitionHashCode(m_centralBody),
                getDefinitionHashCode(m_accessToWholeObject),
                getDefinitionHashCode(m_granularity)});
    }

    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        // The link is passed through enumerateAnyObject because its declared type is only
        // IServiceProvider.
        enumerator.enumerateAnyObject(m_constrainedLink);
        enumerator.enumerate(m_centralBody);
    }

    public final IServiceProvider getConstrainedLink()
    {
        return m_constrainedLink;
    }

    /**
     * Each setter calls throwIfFrozen before assigning, so a frozen constraint rejects changes and
     * keeps its definition hash stable.
     */
    public final void setConstrainedLink(IServiceProvider value)
    {
        throwIfFrozen();
        m_constrainedLink = value;
    }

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

    public final CentralBody getCentralBody()
    {
        return m_centralBody;
    }

    public final void setCentralBody(CentralBody value)
    {
        throwIfFrozen();
        m_centralBody = value;
    }

    public final double getGranularity()
    {
        return m_granularity;
    }

    /**
     * Granularity is read only when an evaluator is built and passed to getDiscretePoints; a
     * smaller value gives more sample points and more work in every evaluate call.
     */
    public final void setGranularity(double value)
    {
        throwIfFrozen();
        m_granularity = value;
    }

    public final boolean getAccessToWholeObject()
    {
        return m_accessToWholeObject;
    }

    /**
     * True makes the evaluator report the smallest converted elevation over the whole curve. False
     * makes it report the largest, refined against the segments next to the best sample.
     */
    public final void setAccessToWholeObject(boolean value)
    {
        throwIfFrozen();
        m_accessToWholeObject = value;
    }

    public String toString()
    {
        // Each of the four values is printed in exponential form with three decimals.
        return StringHelper.format(
                "CentralBodySurfaceCurveElevationAngleConstraint: MinimumValue: {0:E3}, MinimumTolerance: {1:E3}, MaximumValue: {2:E3}, MaximumTolerance: {3:E3}",
                new Object[]{
                getMinimumValue(),
                getMinimumTolerance(),
                getMaximumValue(),
                getMaximumTolerance()});
    }

    public void buildQueryEvaluator(ConstraintQueryBuilder builder, EvaluatorGroup group)
    {
        // Argument checks come first, before any property validation, so a null argument is
        // reported ahead of invalid settings.
        if (builder == null)
            throw new ArgumentNullException("builder");
        if (group == null)
            throw new ArgumentNullException("group");

        PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");

        // Enabled bounds must lie within ±π/2, which is the range Math.asin returns in the
        // evaluator. For example, a minimum of −1.6 rad fails the first test.
        if (getIsMinimumEnabled() && getMinimumValue() < (-Math.PI / 2))
            throw new PropertyInvalidException("MinimumValue", Localization.getElevationCannotBeLessThanNinety());
        if (getIsMinimumEnabled() && getMinimumValue() > (Math.PI / 2))
            throw new PropertyInvalidException("MinimumValue", Localization.getElevationCannotBeGreaterThanNinety());
        if (getIsMaximumEnabled() && getMaximumValue() < (-Math.PI / 2))
            throw new PropertyInvalidException("MaximumValue", Localization.getElevationCannotBeLessThanNinety());
        if (getIsMaximumEnabled() && getMaximumValue() > (Math.PI / 2))
            throw new PropertyInvalidException("MaximumValue", Localization.getElevationCannotBeGreaterThanNinety());
        // This ordering check runs whenever the maximum is enabled and compares it against the
        // stored minimum value.
        if (getIsMaximumEnabled() && getMaximumValue() < getMinimumValue())
            throw new PropertyInvalidException("MaximumValue", Localization.getMaximumCannotBeLessThanMinimum());

        // When both bounds are enabled, two separate constraint functions are registered: one
        // built with isMinimum true and one with false. The flag passed after each callback is
        // handed to createEvaluator as isMinimum.
        if (getIsMaximumEnabled() && getIsMinimumEnabled())
        {
            builder.addConstraintFunction(
                    group.createEvaluator(new EvaluatorGroup.Callback1<AccessConstraintEvaluator, Boolean>(this, "createEvaluator", new Class[]{EvaluatorGroup.class, boolean.class})
            {
                public AccessConstraintEvaluator invoke(EvaluatorGroup evaluatorGroup, Boolean isMinimum)
                {
                    return createEvaluator(evaluatorGroup, isMinimum);
                }
            },
            true));

            builder.addConstraintFunction(
                    group.createEvaluator(new EvaluatorGroup.Callback1<AccessConstraintEvaluator, Boolean>(this, "createEvaluator", new Class[]{EvaluatorGroup.class, boolean.class})
            {
                public AccessConstraintEvaluator invoke(EvaluatorGroup evaluatorGroup, Boolean isMinimum)
                {
                    return createEvaluator(evaluatorGroup, isMinimum);
                }
            },
            false));
        }
        else if (getIsMaximumEnabled())
            builder.addConstraintFunction(
                    group.createEvaluator(new EvaluatorGroup.Callback1<AccessConstraintEvaluator, Boolean>(this, "createEvaluator", new Class[]{EvaluatorGroup.class, boolean.class})
            {
                public AccessConstraintEvaluator invoke(EvaluatorGroup evaluatorGroup, Boolean isMinimum)
                {
                    return createEvaluator(evaluatorGroup, isMinimum);
                }
            },
            false));
        else if (getIsMinimumEnabled())
            builder.addConstraintFunction(
                    group.createEvaluator(new EvaluatorGroup.Callback1<AccessConstraintEvaluator, Boolean>(this, "createEvaluator", new Class[]{EvaluatorGroup.class, boolean.class})
            {
                public AccessConstraintEvaluator invoke(EvaluatorGroup evaluatorGroup, Boolean isMinimum)
                {
                    return createEvaluator(evaluatorGroup, isMinimum);
                }
            },
            true));
    }

    /**
     * Builds one evaluator for a single bound. It depends on the link providing an ILinkService
     * and on the ends providing the two services requested below.
     */
    @Nonnull
    private AccessConstraintEvaluator createEvaluator(@Nonnull EvaluatorGroup evaluatorGroup, boolean isMinimum)
    {
        ILinkService link = ServiceHelper.getService(new TypeLiteral<ILinkService>() {},
                                                     getConstrainedLink());
        IServiceProvider receiver, transmitter;
        // The names are swapped for the other role, so "receiver" always holds the constrained
        // end, which supplies the surface curve, and "transmitter" holds the far end, which
        // supplies the point.
        if (m_constrainedLinkEnd == LinkRole.RECEIVER)
        {
            receiver = link.getReceiver();
            transmitter = link.getTransmitter();
        }
        else
        {
            receiver = link.getTransmitter();
            transmitter = link.getReceiver();
        }

        EllipsoidSurfaceCurve surfaceCurve = ServiceHelper.getService(new TypeLiteral<ICentralBodySurfaceCurveService>() {},
                                                                      receiver).getSurfaceCurve();
        Point point = ServiceHelper.getService(new TypeLiteral<ILocationPointService>() {},
                                               transmitter).getLocationPoint();

        // The curve and point are resolved here, at build time, so later changes to the link
        // affect only evaluators built afterwards.
        return new Evaluator(evaluatorGroup, this, isMinimum, point, surfaceCurve);
    }

    // Half a degree, in radians.
    private double m_granularity = 0.008726646259971648;
    private boolean m_accessToWholeObject = true;
    private CentralBody m_centralBody;
    private IServiceProvider m_constrainedLink;
    @Nonnull
    private LinkRole m_constrainedLinkEnd = LinkRole.getDefault();

    /**
     * Evaluates the elevation of the far point above a fixed set of sampled curve points and their
     * surface normals, built once in the constructor.
     */
    private static final class Evaluator extends MinimumMaximumAccessConstraint.MinMaxThresholdEvaluator
    {
        public Evaluator(@Nonnull EvaluatorGroup evaluatorGroup,
                         @Nonnull CentralBodySurfaceCurveElevationAngleConstraint owner,
                         boolean isMinimum,
                         @Nonnull Point otherPoint,
                         @Nonnull EllipsoidSurfaceCurve surfaceCurve)
        {
            super(evaluatorGroup, owner, isMinimum);

            // The far point is observed in the central body's fixed frame so it can be compared
            // with curve points derived from that body's shape.
            m_otherEvaluator = GeometryTransformer.observePoint(otherPoint,
                                                                owner.getCentralBody().getFixedFrame(),
                                                                evaluatorGroup);
            m_shape = owner.getCentralBody().getShape();
            m_accessToWholeObject = owner.getAccessToWholeObject();
            m_isMinimum = isMinimum;

            m_points = new ArrayList<agi.foundation.coordinates.Cartesian>();
            // Samples the curve at the owner's granularity; each cartographic sample is converted
            // to Cartesian with the same ellipsoid used for the normals.
            List<Cartographic> curvePoints = surfaceCurve.getDiscretePoints(owner.getGranularity());
            for (int i = 0; i < curvePoints.size(); i++)
                m_points.add(m_shape.cartographicToCartesian(curvePoints.get(i)));

            m_normals = new UnitCartesian[m_points.size()];
            for (int i = 0; i < m_points.size(); i++)
                m_normals[i] = new UnitCartesian();
            // m_normals[i] is the surface normal at m_points.get(i); getElevation relies on this
            // index pairing.
            for (int i = 0; i < m_points.size(); i++)
                m_normals[i] = m_shape.surfaceNormalMotion(m_points.get(i));

            // A sampling evaluator is made only when the owner asks for function sampling
            // suggestions; otherwise m_sampling stays null, which dispose and
            // getNextSampleSuggestion check for.
            if (owner.getSampling().getUseFunctionSamplingSuggestion())
            {
                // The vantage frame sits at the curve's first point with north-east-down axes, so
                // the step suggestion follows the far point's motion relative to that spot.
                PointCartographic vantagePoint = new PointCartographic(owner.getCentralBody(),
                                                                       surfaceCurve.getInitialPoint());

                ReferenceFrame vantageFrame =
                        new ReferenceFrame(vantagePoint,
                                           new AxesNorthEastDown(owner.getCentralBody(),
                                                                 vantagePoint));

                m_sampling = AccessConstraintSampling.getNextStepFromRelativeMotionEvaluator(
                        vantageFrame,
                        otherPoint,
                        .07,
                        evaluatorGroup);
            }
        }

        /**
         * The copy shares the same point list, normal array and shape objects with the source,
         * since only references are assigned. The two evaluators are then remapped through the
         * copy context.
         */
        private Evaluator(@Nonnull Evaluator previousEvaluator,
                          @Nonnull CopyContext context)
        {
            super(previousEvaluator, context);

            m_sampling = previousEvaluator.m_sampling;
            m_otherEvaluator = previousEvaluator.m_otherEvaluator;
            m_accessToWholeObject = previousEvaluator.m_accessToWholeObject;
            m_isMinimum = previousEvaluator.m_isMinimum;
            m_points = previousEvaluator.m_points;
            m_normals = previousEvaluator.m_normals;
            m_shape = previousEvaluator.m_shape;

            updateEvaluatorReferences(context);
        }

        /**
         * Remaps both child evaluators so a cloned evaluator graph uses the cloned children
         * instead of the originals.
         */
        public void updateEvaluatorReferences(CopyContext context)
        {
            m_otherEvaluator = context.updateReference(m_otherEvaluator);
            m_sampling = context.updateReference(m_sampling);
        }

        public Object clone(CopyContext context)
        {
            return new Evaluator(this, context);
        }

        protected void dispose(boolean disposing)
        {
            // The m_isDisposed flag makes repeat calls do nothing, so the child evaluators are
            // closed at most once.
            if (!m_isDisposed && disposing)
            {
                m_isDisposed = true;
                m_otherEvaluator.close();
                if (m_sampling != null)
                    m_sampling.close();
            }
        }

        @Nonnull
        public TimeIntervalCollection getAvailabilityIntervals(@Nullable TimeIntervalCollection consideredIntervals)
        {
            // Availability is that of the far point alone, since the curve samples are fixed at
            // construction.
            return m_otherEvaluator.getAvailabilityIntervals(consideredIntervals);
        }

        public boolean isAvailable(@Nonnull JulianDate instant)
        {
            return m_otherEvaluator.isAvailable(instant);
        }

        /**
         * Time variation and thread safety come from the two child evaluators; the sampled points
         * and normals do not change after construction.
         */
        public boolean getIsTimeVarying()
        {
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_otherEvaluator,
                                                             m_sampling);
        }

        public boolean getIsThreadSafe()
        {
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_otherEvaluator,
                                                              m_sampling);
        }

        /**
         * Finds the extreme converted elevation over all samples. With m_accessToWholeObject it
         * keeps the smallest value; otherwise it keeps the largest and remembers which sample gave
         * it.
         */
        public Double evaluate(@Nonnull JulianDate date)
        {
            Cartesian position = m_otherEvaluator.evaluate(date);
            // Sentinel start: π when searching for the smallest value, −π when searching for the
            // largest.
            double extremeElevation = m_accessToWholeObject ? Math.PI : -Math.PI;
            int nearestIndex = 0;
            double val;

            for (int i = 0; i < m_points.size(); i++)
            {
                val = getElevation(i, position);

                if (m_accessToWholeObject)
                {
                    // Each raw elevation is passed through getConstraintValueFromFunctionValue
                    // before comparison, so the comparison uses converted values and not raw
                    // angles.
                    val = getConstraintValueFromFunctionValue(val);
                    if (val < extremeElevation)
                    {
                        extremeElevation = val;
                        nearestIndex = i;
                    }
                }
                else
                {
                    val = getConstraintValueFromFunctionValue(val);
                    if (val > extremeElevation)
                    {
                        extremeElevation = val;
                        nearestIndex = i;
                    }
                }
            }

            // Samples are only discrete, so for the largest-value search the segments beside the
            // best sample are checked too. Math.max means this step can only raise the result.
            if (!m_accessToWholeObject)
            {
                // The first sample has only a following segment to check.
                if (nearestIndex == 0)
                {
                    extremeElevation = Math.max(extremeElevation,
                            getConstraintValueFromFunctionValue(findElevationAngleAtNearestPoint(
                                    m_points.get(nearestIndex),
                                    m_points.get(nearestIndex + 1),
                                    position)));
                }
                else if (nearestIndex == m_points.size() - 1)
                {
                    extremeElevation = Math.max(extremeElevation,
                            getConstraintValueFromFunctionValue(findElevationAngleAtNearestPoint(
                                    m_points.get(nearestIndex - 1),
                                    m_points.get(nearestIndex),
                                    position)));
                }
                else
                {
                    val = getConstraintValueFromFunctionValue(
                                findElevationAngleAtNearestPoint(
                                        m_points.get(nearestIndex - 1),
                                        m_points.get(nearestIndex),
                                        position));
                    extremeElevation = Math.max(val, extremeElevation);

                    val = getConstraintValueFromFunctionValue(
                            findElevationAngleAtNearestPoint(m_points.get(nearestIndex),
                                                             m_points.get(nearestIndex + 1),
                                                             position));
                    extremeElevation = Math.max(val, extremeElevation);
                }
            }

            return extremeElevation;
        }

        @Nonnull
        public Motion1<Double> evaluate(@Nonnull JulianDate date, int derivativeOrder)
        {
            // derivativeOrder is ignored; the result carries only the value, with no derivatives.
            return new Motion1(new Double[]{evaluate(date)});
        }

        @Nonnull
        public JulianDate getNextSampleSuggestion(@Nonnull JulianDate date)
        {
            // Without a sampling evaluator the given date is returned unchanged.
            if (m_sampling != null)
                return m_sampling.evaluate(date);
            return date;
        }

        /**
         * The sine of the elevation is the part of the unit direction from the sample to the point
         * that lies along the surface normal. For example, with normal (0,0,1) and offset (3,0,4),
         * the magnitude is 5 and the result is asin(0.8) ≈ 0.927 rad.
         */
        private final double getElevation(int index, @Nonnull Cartesian position)
        {
            Cartesian cart = position.subtract(m_points.get(index));

            return Math.asin(m_normals[index].dot(cart) / cart.getMagnitude());
        }

        /**
         * Projects the position onto the chord p0→p1 and measures the elevation from the closest
         * point on that chord.
         */
        private final double findElevationAngleAtNearestPoint(@Nonnull Cartesian p0, @Nonnull Cartesian p1,
                                                              @Nonnull Cartesian satellitePosition)
        {
            Cartesian line = p1.subtract(p0);
            // Gives the fractional position along the chord, t = ((s − p0)·L)/|L|². For example,
            // with p0 = (0,0,0), p1 = (2,0,0) and s = (1,1,0): L = (2,0,0), s·L = 2, p0·L = 0 and
            // |L|² = 4, so t = 0.5 and the point is (1,0,0).
            double t = (satellitePosition.dot(line) - p0.dot(line)) / line.getMagnitudeSquared();
            Cartesian point = new Cartesian();

            // t is clamped to the segment: below 0 uses p0, above 1 uses p1.
            if (t >= 0 && t <= 1)
                point = line.multiply(t).add(p0);
            else if (t < 0)
                point = p0;
            else
                point = p1;

            // The normal is taken at the projected point, which lies on the chord between two
            // samples rather than at a sample.
            UnitCartesian normal = m_shape.surfaceNormalMotion(point);

            Cartesian cart = satellitePosition.subtract(point);

            // Same asin formula as getElevation, but using the normal at the projected point.
            return Math.asin(cart.dot(Cartesian.toCartesian(normal)) / cart.getMagnitude());
        }

        /**
         * The sampled curve points, in the order getDiscretePoints returned them.
         */
        private @Nonnull ArrayList<Cartesian> m_points;
        /**
         * One surface normal per entry of m_points, at the same index.
         */
        private @Nonnull UnitCartesian[] m_normals;
        private boolean m_accessToWholeObject;
        private @Nonnull Ellipsoid m_shape;
        /**
         * Copied from the constructor argument and kept through cloning.
         */
        private boolean m_isMinimum;
        private boolean m_isDisposed;
        /**
         * Gives the far point's position in the central body's fixed frame; it is closed on
         * dispose.
         */
        private @Nonnull PointEvaluator m_otherEvaluator;
        /**
         * Null unless sampling suggestions were requested when this evaluator was built.
         */
        private @Nullable agi.foundation.Evaluator<JulianDate> m_sampling;
    }
}
