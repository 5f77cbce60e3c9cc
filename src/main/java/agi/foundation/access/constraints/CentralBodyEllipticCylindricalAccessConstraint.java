/*
 * Builds an access constraint that measures how far a constrained object lies inside or outside an
 * ellipse laid on a central body's surface around a center location. The ellipse is set by a
 * heading, an x semiaxis along that heading and a y semiaxis across it, each a time-varying
 * Scalar. buildQueryEvaluator resolves both locations to Points and registers evaluators through
 * an EvaluatorGroup callback into createEvaluator. Each evaluator observes both points in the
 * body's fixed frame, converts them to cartographic coordinates on the body's shape, and returns
 * the ellipse radius toward the object minus the surface distance to it. The fidelity chooses
 * whether that distance is taken on the true ellipsoid or on a sphere sized to its semiminor axis.
 */
package agi.foundation.access.constraints;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IServiceProvider;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.Trig;
import agi.foundation.TypeLiteral;
import agi.foundation.access.AccessConstraint;
import agi.foundation.access.AccessConstraintEvaluator;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.ISingleObjectConstraint;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.Enumeration;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.ILocationPointService;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.Scalar;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.EllipsoidGeodesic;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.IIsTimeVarying;
import agi.foundation.infrastructure.IThreadAware;
import agi.foundation.infrastructure.ServiceHelper;
import agi.foundation.time.IAvailability;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;

/**
 * Definitional object: every property setter calls throwIfFrozen, and equality, hashing, copying
 * and dependency enumeration all cover the same seven fields, so a new field must be added to each
 * of them.
 */
public class CentralBodyEllipticCylindricalAccessConstraint
    extends AccessConstraint
    implements ISingleObjectConstraint
{
    /**
     * Uses the Earth from the current CentralBodiesFacet context and HIGH_FIDELITY. This differs
     * from the field initializer default, which is LOW_FIDELITY.
     */
    public CentralBodyEllipticCylindricalAccessConstraint(IServiceProvider constrainedObject,
                                                          IServiceProvider ellipseCenterLocation,
                                                          Scalar ellipseHeading,
                                                          Scalar xSemiaxisLength,
                                                          Scalar ySemiaxisLength)
    {
        this(constrainedObject,
             ellipseCenterLocation,
             ellipseHeading,
             xSemiaxisLength,
             ySemiaxisLength,
             CentralBodiesFacet.getFromContext().getEarth(),
             ModelFidelity.HIGH_FIDELITY);
    }

    /**
     * Uses the Earth from the current CentralBodiesFacet context together with the caller's
     * fidelity.
     */
    public CentralBodyEllipticCylindricalAccessConstraint(IServiceProvider constrainedObject,
                                                          IServiceProvider ellipseCenterLocation,
                                                          Scalar ellipseHeading,
                                                          Scalar xSemiaxisLength,
                                                          Scalar ySemiaxisLength,
                                                          @Nonnull ModelFidelity fidelity)
    {
        this(constrainedObject,
             ellipseCenterLocation,
             ellipseHeading,
             xSemiaxisLength,
             ySemiaxisLength,
             CentralBodiesFacet.getFromContext().getEarth(),
             fidelity);
    }

    /**
     * Stores the arguments as given, with no null checks; nulls are rejected later by
     * buildQueryEvaluator.
     */
    public CentralBodyEllipticCylindricalAccessConstraint(IServiceProvider constrainedObject,
                                                          IServiceProvider ellipseCenterLocation,
                                                          Scalar ellipseHeading,
                                                          Scalar xSemiaxisLength,
                                                          Scalar ySemiaxisLength,
                                                          CentralBody centralBody,
                                                          @Nonnull ModelFidelity fidelity)
    {
        // The license check runs before any field is assigned, so a failed check leaves no
        // configured instance behind.
        ComponentLibrary.getPlatforms().validateLicense();

        m_constrainedObject = constrainedObject;
        m_ellipseCenterLocation = ellipseCenterLocation;
        m_ellipseHeading = ellipseHeading;
        m_xSemiaxisLength = xSemiaxisLength;
        m_ySemiaxisLength = ySemiaxisLength;
        m_centralBody = centralBody;
        m_modelFidelity = fidelity;
    }

    /**
     * Copy constructor used by clone. Each definitional reference goes through the copy context,
     * so the copy points at whatever object that context maps the original to.
     */
    protected CentralBodyEllipticCylindricalAccessConstraint(@Nonnull CentralBodyEllipticCylindricalAccessConstraint constraint,
                                                             @Nonnull CopyContext context)
    {
        super(constraint, context);
        m_ellipseCenterLocation = context.updateReference(constraint.m_ellipseCenterLocation);
        m_ellipseHeading = context.updateReference(constraint.m_ellipseHeading);
        m_xSemiaxisLength = context.updateReference(constraint.m_xSemiaxisLength);
        m_ySemiaxisLength = context.updateReference(constraint.m_ySemiaxisLength);
        m_centralBody = context.updateReference(constraint.m_centralBody);
        // The fidelity is an enum constant, so it is copied directly rather than passed through
        // the context.
        m_modelFidelity = constraint.m_modelFidelity;
        m_constrainedObject = context.updateReference(constraint.m_constrainedObject);
    }

    /**
     * Delegates to the copy constructor; subclasses need their own override so the copy keeps
     * their type.
     */
    public Object clone(CopyContext context)
    {
        return new CentralBodyEllipticCylindricalAccessConstraint(this, context);
    }

    /**
     * Two constraints match only if each of the seven fields has the same definition and the typed
     * overload below also agrees.
     */
    @Override
    protected final boolean checkForSameDefinition(AccessConstraint constraint)
    {
        CentralBodyEllipticCylindricalAccessConstraint other = (constraint instanceof CentralBodyEllipticCylindricalAccessConstraint ? (CentralBodyEllipticCylindricalAccessConstraint)constraint : null);
        // The closing call resolves to the typed overload, which keeps a subclass from counting as
        // equal to this exact class unless it overrides that overload.
        return other != null &&
               areSameDefinition(m_ellipseCenterLocation, other.m_ellipseCenterLocation) && areSameDefinition(m_ellipseHeading, other.m_ellipseHeading) && areSameDefinition(m_xSemiaxisLength, other.m_xSemiaxisLength) && areSameDefinition(m_ySemiaxisLength, other.m_ySemiaxisLength) && areSameDefinition(m_centralBody, other.m_centralBody) && areSameDefinition(m_modelFidelity, other.m_modelFidelity) && areSameDefinition(m_constrainedObject, other.m_constrainedObject) &&
               checkForSameDefinition(other);
    }

    /**
     * Returns true only when the argument's runtime class is exactly this class. A subclass adding
     * fields should override this to compare them.
     */
    protected boolean checkForSameDefinition(CentralBodyEllipticCylindricalAccessConstraint constraint)
    {
        return constraint != null && constraint.getClass() == CentralBodyEllipticCylindricalAccessConstraint.class;
    }

    /**
     * Must stay consistent with checkForSameDefinition: it hashes the same fields, so equal
     * definitions give equal hash codes.
     */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // A fixed seed is mixed with the base class hash and the definition hash of each field.
        return HashCode.combine(689114956,
                                super.computeCurrentDefinitionHashCode(),
                                DefinitionalObject.getDefinitionHashCode(m_ellipseCenterLocation),
                                DefinitionalObject.getDefinitionHashCode(m_ellipseHeading),
                                DefinitionalObject.getDefinitionHashCode(m_xSemiaxisLength),
                                DefinitionalObject.getDefinitionHashCode(m_ySemiaxisLength),
                                DefinitionalObject.getDefinitionHashCode(m_centralBody),
                                DefinitionalObject.getDefinitionHashCode(m_modelFidelity),
                                DefinitionalObject.getDefinitionHashCode(m_constrainedObject));
    }

    /**
     * Reports every definitional object this constraint depends on so that dependency walks can
     * reach it.
     */
    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        // The fidelity is not enumerated because it is a plain enum constant rather than a
        // definitional object.
        enumerator.enumerateAnyObject(m_ellipseCenterLocation);
        enumerator.enumerateAnyObject(m_centralBody);
        enumerator.enumerateAnyObject(m_constrainedObject);
        enumerator.enumerateAnyObject(m_ellipseHeading);
        enumerator.enumerateAnyObject(m_xSemiaxisLength);
        enumerator.enumerateAnyObject(m_ySemiaxisLength);
    }

    /**
     * Any object that can supply an ILocationPointService. buildQueryEvaluator asks it for the
     * point used as the ellipse center.
     */
    private IServiceProvider m_ellipseCenterLocation;

    public final IServiceProvider getEllipseCenterLocation()
    {
        return m_ellipseCenterLocation;
    }

    /**
     * Like every setter here, it throws once the object is frozen and accepts null, which is
     * rejected later by buildQueryEvaluator.
     */
    public final void setEllipseCenterLocation(IServiceProvider ellipseCenterLocation)
    {
        throwIfFrozen();
        m_ellipseCenterLocation = ellipseCenterLocation;
    }

    /**
     * Sets the direction of the x semiaxis. The value is passed as the heading argument of an
     * EllipsoidGeodesic that starts at the center.
     */
    private Scalar m_ellipseHeading;

    public final Scalar getEllipseHeading()
    {
        return m_ellipseHeading;
    }

    public final void setEllipseHeading(Scalar ellipseHeading)
    {
        throwIfFrozen();
        m_ellipseHeading = ellipseHeading;
    }

    /**
     * The semiaxis measured along the heading. When the object lies in that direction, the ellipse
     * radius equals this length.
     */
    private Scalar m_xSemiaxisLength;

    public final Scalar getXSemiaxisLength()
    {
        return m_xSemiaxisLength;
    }

    public final void setXSemiaxisLength(Scalar xSemiaxisLength)
    {
        throwIfFrozen();
        m_xSemiaxisLength = xSemiaxisLength;
    }

    /**
     * The semiaxis perpendicular to the heading. When the object lies at right angles to the
     * heading, the ellipse radius equals this length.
     */
    private Scalar m_ySemiaxisLength;

    public final Scalar getYSemiaxisLength()
    {
        return m_ySemiaxisLength;
    }

    public final void setYSemiaxisLength(Scalar ySemiaxisLength)
    {
        throwIfFrozen();
        m_ySemiaxisLength = ySemiaxisLength;
    }
    
    /**
     * Supplies both the fixed frame in which the points are observed and the shape used for
     * cartographic conversion and distance.
     */
    private CentralBody m_centralBody;

    public final CentralBody getCentralBody()
    {
        return m_centralBody;
    }

    public final void setCentralBody(CentralBody centralBody)
    {
        throwIfFrozen();
        m_centralBody = centralBody;
    }

    /**
     * LOW_FIDELITY unless a constructor or setFidelity sets it otherwise. It decides whether
     * buildQueryEvaluator registers one function or two.
     */
    @Nonnull
    private ModelFidelity m_modelFidelity = ModelFidelity.getDefault();

    @Nonnull
    public final ModelFidelity getFidelity()
    {
        return m_modelFidelity;
    }

    public final void setFidelity(@Nonnull ModelFidelity value)
    {
        throwIfFrozen();
        m_modelFidelity = value;
    }

    /**
     * Its location point is the position tested against the ellipse.
     */
    private IServiceProvider m_constrainedObject;

    public final IServiceProvider getConstrainedObject()
    {
        return m_constrainedObject;
    }

    public final void setConstrainedObject(IServiceProvider constrainedObject)
    {
        throwIfFrozen();
        m_constrainedObject = constrainedObject;
    }

    @Override
    public String toString()
    {
        return "CentralBodyEllipticCylindricalAccessConstraint";
    }

    /**
     * Runs every null check before anything is registered, so a missing property raises
     * PropertyInvalidException and the builder is left unchanged.
     */
    public void buildQueryEvaluator(ConstraintQueryBuilder builder, EvaluatorGroup group)
    {
        if (builder == null)
            throw new ArgumentNullException("builder");
        if (group == null)
            throw new ArgumentNullException("group");
        // Only null is checked here. The semiaxes must also be greater than zero, but that is
        // tested only when ellipseRadiusAtLocation runs.
        PropertyInvalidException.validateNonNull(getXSemiaxisLength(), "XSemiaxisLength");
        PropertyInvalidException.validateNonNull(getYSemiaxisLength(), "YSemiaxisLength");
        PropertyInvalidException.validateNonNull(getEllipseHeading(), "EllipseHeading");
        PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");
        PropertyInvalidException.validateNonNull(getEllipseCenterLocation(), "EllipseCenterLocation");
        PropertyInvalidException.validateNonNull(getConstrainedObject(), "ConstrainedObject");
        // Both providers must offer ILocationPointService. The points are resolved once here and
        // captured as arguments for the evaluator callbacks.
        Point centerLocationPoint = ServiceHelper.getService(new TypeLiteral<ILocationPointService>()
                                                                                     {
                                                                                     }, getEllipseCenterLocation()).getLocationPoint();
        Point constrainedObjectPoint = ServiceHelper.getService(new TypeLiteral<ILocationPointService>()
                                                                                        {
                                                                                        }, getConstrainedObject()).getLocationPoint();

        // The low-fidelity spherical-distance function is always registered, whatever
        // m_modelFidelity holds. The callback only forwards the group, fidelity and both points to
        // createEvaluator.
        builder.addConstraintFunction(group.createEvaluator(new EvaluatorGroup.Callback3<AccessConstraintEvaluator, ModelFidelity, Point, Point>(this, "createEvaluator", new Class[] {
                EvaluatorGroup.class, ModelFidelity.class, Point.class, Point.class})
                                                            {
                                                                @Override
                                                                public AccessConstraintEvaluator invoke(EvaluatorGroup group,
                                                                                                        @Nonnull ModelFidelity fidelity,
                                                                                                        Point centerPoint,
                                                                                                        Point objectPoint)
                                                                {
                                                                    return CentralBodyEllipticCylindricalAccessConstraint.this.createEvaluator(group, fidelity, centerPoint, objectPoint);
                                                                }
                                                            }, ModelFidelity.LOW_FIDELITY, centerLocationPoint, constrainedObjectPoint));
        // With HIGH_FIDELITY the builder receives a second function that uses ellipsoid distance,
        // on top of the low-fidelity one already added.
        if (m_modelFidelity == CentralBodyEllipticCylindricalAccessConstraint.ModelFidelity.HIGH_FIDELITY)
        {
            // If using high fidelity, also add the ellipsoid distance function.
            builder.addConstraintFunction(group.createEvaluator(new EvaluatorGroup.Callback3<AccessConstraintEvaluator, ModelFidelity, Point, Point>(this, "createEvaluator", new Class[] {
                    EvaluatorGroup.class, ModelFidelity.class, Point.class, Point.class})
                                                                {
                                                                    @Override
                                                                    public AccessConstraintEvaluator invoke(EvaluatorGroup group,
                                                                                                            @Nonnull ModelFidelity fidelity,
                                                                                                            Point centerPoint,
                                                                                                            Point objectPoint)
                                                                    {
                                                                        return CentralBodyEllipticCylindricalAccessConstraint.this.createEvaluator(group, fidelity, centerPoint, objectPoint);
                                                                    }
                                                                }, ModelFidelity.HIGH_FIDELITY, centerLocationPoint, constrainedObjectPoint));
        }
    }

    /**
     * Builds evaluators for both points and the three scalars in the same group, then wraps them
     * in the subclass matching the requested fidelity.
     */
    @Nonnull
    private AccessConstraintEvaluator createEvaluator(@Nonnull EvaluatorGroup group,
                                                      @Nonnull ModelFidelity fidelity,
                                                      @Nonnull Point centerPoint,
                                                      @Nonnull Point objectPoint)
    {
        // Both points are observed in the central body's fixed frame, so cartographic conversion
        // on its shape gives body-relative longitude and latitude.
        PointEvaluator centerEvaluator = GeometryTransformer.observePoint(centerPoint, getCentralBody().getFixedFrame(), group);
        PointEvaluator objectEvaluator = GeometryTransformer.observePoint(objectPoint, getCentralBody().getFixedFrame(), group);

        // Reads the current Scalar fields. A property changed between buildQueryEvaluator and
        // evaluator creation would be picked up here.
        ScalarEvaluator headingEvaluator = m_ellipseHeading.getEvaluator(group);
        ScalarEvaluator xSemiaxisEvaluator = m_xSemiaxisLength.getEvaluator(group);
        ScalarEvaluator ySemiaxisEvaluator = m_ySemiaxisLength.getEvaluator(group);

        // Any value other than HIGH_FIDELITY falls through to the low-fidelity evaluator.
        if (fidelity == ModelFidelity.HIGH_FIDELITY)
            return new HighFidelityEvaluator(group, centerEvaluator, objectEvaluator, this.m_centralBody.getShape(), headingEvaluator, xSemiaxisEvaluator, ySemiaxisEvaluator);
        else
            return new LowFidelityEvaluator(group, centerEvaluator, objectEvaluator, this.m_centralBody.getShape(), headingEvaluator, xSemiaxisEvaluator, ySemiaxisEvaluator);
    }

    /**
     * Each constant carries an integer code through Enumeration: 0 for LOW_FIDELITY and 1 for
     * HIGH_FIDELITY.
     */
    public enum ModelFidelity implements Enumeration
    {
        LOW_FIDELITY(0),
        HIGH_FIDELITY(1);

        private ModelFidelity(int value)
        {
            this.value = value;
        }

        private final int value;

        public int getValue()
        {
            return this.value;
        }

        /**
         * The reverse of getValue. Any code other than 0 or 1 throws IllegalArgumentException.
         */
        @Nonnull
        public static ModelFidelity getFromValue(int value)
        {
            switch (value)
            {
                case 0:
                    return CentralBodyEllipticCylindricalAccessConstraint.ModelFidelity.LOW_FIDELITY;
                case 1:
                    return CentralBodyEllipticCylindricalAccessConstraint.ModelFidelity.HIGH_FIDELITY;
                default:
                    throw new IllegalArgumentException("Undefined enum value.");
            }
        }

        /**
         * The default that the m_modelFidelity field initializer uses.
         */
        @Nonnull
        public static ModelFidelity getDefault()
        {
            return CentralBodyEllipticCylindricalAccessConstraint.ModelFidelity.LOW_FIDELITY;
        }
    }

    /**
     * Measures the distance between center and object with surfaceDistance on the central body's
     * own ellipsoid.
     */
    private static final class HighFidelityEvaluator extends BaseEllipticCylinderEvaluator
    {
        public HighFidelityEvaluator(@Nonnull EvaluatorGroup group,
                                     @Nonnull PointEvaluator centerInFixedEvaluator,
                                     @Nonnull PointEvaluator pointInFixedEvaluator,
                                     Ellipsoid ellipsoid,
                                     @Nonnull ScalarEvaluator headingEvaluator,
                                     @Nonnull ScalarEvaluator xSemiaxisLengthEvaluator,
                                     @Nonnull ScalarEvaluator ySemiaxisLengthEvaluator)
        {
            super(group, centerInFixedEvaluator, pointInFixedEvaluator, ellipsoid, headingEvaluator, xSemiaxisLengthEvaluator, ySemiaxisLengthEvaluator);
        }

        private HighFidelityEvaluator(@Nonnull HighFidelityEvaluator original, @Nonnull CopyContext context)
        {
            super(original, context);
        }

        public Object clone(CopyContext context)
        {
            return new HighFidelityEvaluator(this, context);
        }

        /**
         * Returns the ellipse radius toward the object minus the object's surface distance from
         * the center. It is positive inside the ellipse, zero on the boundary and negative
         * outside.
         */
        @Override
        public Double evaluate(@Nonnull JulianDate date)
        {
            // Only longitude and latitude from these cartographics are used to find the ellipse
            // radius, so height does not affect the bearing.
            Cartographic center = m_shape.cartesianToCartographic(m_centerInFixedEvaluator.evaluate(date));
            Cartographic point = m_shape.cartesianToCartographic(m_pointInFixedEvaluator.evaluate(date));
            // Uses the same ellipsoid that produced the cartographics, so conversion and distance
            // share one model.
            double surfaceDistance = m_shape.surfaceDistance(center, point);
            double radius = ellipseRadiusAtLocation(date, center, point);

            // Example: with a radius of 110.94 and a surface distance of 50, the result is 60.94,
            // so the object lies inside the ellipse.
            return radius - surfaceDistance;
        }
    }

    /**
     * Swaps the ellipsoid distance for distance on a sphere. Cartographic conversion still uses
     * the real shape.
     */
    private static final class LowFidelityEvaluator extends BaseEllipticCylinderEvaluator
    {
        public LowFidelityEvaluator(@Nonnull EvaluatorGroup group,
                                    @Nonnull PointEvaluator centerInFixedEvaluator,
                                    @Nonnull PointEvaluator pointInFixedEvaluator,
                                    Ellipsoid ellipsoid,
                                    @Nonnull ScalarEvaluator headingEvaluator,
                                    @Nonnull ScalarEvaluator xSemiaxisLengthEvaluator,
                                    @Nonnull ScalarEvaluator ySemiaxisLengthEvaluator)
        {
            super(group, centerInFixedEvaluator, pointInFixedEvaluator, ellipsoid, headingEvaluator, xSemiaxisLengthEvaluator, ySemiaxisLengthEvaluator);
            // The sphere's radius is the shape's semiminor axis length. For a sphere-shaped body
            // this gives the body's own radius.
            double minSemiAxisLength = m_shape.getSemiminorAxisLength();
            m_auxiliarySphere = new Ellipsoid(minSemiAxisLength, minSemiAxisLength, minSemiAxisLength);
        }

        private LowFidelityEvaluator(@Nonnull LowFidelityEvaluator original, @Nonnull CopyContext context)
        {
            super(original, context);
            // The sphere is not tied to any evaluator, so the copy shares it instead of rebuilding
            // it.
            m_auxiliarySphere = original.m_auxiliarySphere;
        }

        public Object clone(CopyContext context)
        {
            return new LowFidelityEvaluator(this, context);
        }

        /**
         * Uses the same formula as the high-fidelity version; only the ellipsoid used for the
         * distance differs.
         */
        @Override
        public Double evaluate(@Nonnull JulianDate date)
        {
            Cartographic center = m_shape.cartesianToCartographic(m_centerInFixedEvaluator.evaluate(date));
            Cartographic point = m_shape.cartesianToCartographic(m_pointInFixedEvaluator.evaluate(date));
            // Longitude and latitude come from the real ellipsoid, but the distance between them
            // is measured on the auxiliary sphere.
            double surfaceDistance = m_auxiliarySphere.surfaceDistance(center, point);
            double radius = ellipseRadiusAtLocation(date, center, point);

            return radius - surfaceDistance;
        }

        /**
         * Built from m_shape in the constructor and shared by clones.
         */
        private Ellipsoid m_auxiliarySphere;
    }

    /**
     * Holds the five input evaluators and the shape, and computes the ellipse radius toward a
     * point. Availability, time variation, thread safety and disposal are each derived from all
     * five evaluators.
     */
    private abstract static class BaseEllipticCylinderEvaluator extends AccessConstraintEvaluator
    {
        protected BaseEllipticCylinderEvaluator(@Nonnull EvaluatorGroup group,
                                                @Nonnull PointEvaluator centerInFixedEvaluator,
                                                @Nonnull PointEvaluator pointInFixedEvaluator,
                                                Ellipsoid ellipsoid,
                                                @Nonnull ScalarEvaluator headingEvaluator,
                                                @Nonnull ScalarEvaluator xSemiaxisLengthEvaluator,
                                                @Nonnull ScalarEvaluator ySemiaxisLengthEvaluator)
        {
            super(group);
            // The shape is the only input not checked for null. A null shape fails only when a
            // subclass evaluates.
            if (centerInFixedEvaluator == null)
                throw new ArgumentNullException("centerInFixedEvaluator");
            if (pointInFixedEvaluator == null)
                throw new ArgumentNullException("pointInFixedEvaluator");
            if (headingEvaluator == null)
                throw new ArgumentNullException("headingEvaluatorEvaluator");
            if (xSemiaxisLengthEvaluator == null)
                throw new ArgumentNullException("xSemiaxisLengthEvaluator");
            if (ySemiaxisLengthEvaluator == null)
                throw new ArgumentNullException("ySemiaxisLengthEvaluator");
            m_centerInFixedEvaluator = centerInFixedEvaluator;
            m_pointInFixedEvaluator = pointInFixedEvaluator;
            m_shape = ellipsoid;
            m_xSemiaxisLengthEvaluator = xSemiaxisLengthEvaluator;
            m_ySemiaxisLengthEvaluator = ySemiaxisLengthEvaluator;
            m_headingEvaluator = headingEvaluator;
        }

        /**
         * Copies every field, then remaps the evaluators through the context. The shape is not an
         * evaluator and is shared as is.
         */
        protected BaseEllipticCylinderEvaluator(@Nonnull BaseEllipticCylinderEvaluator original,
                                                @Nonnull CopyContext context)
        {
            super(original, context);
            m_centerInFixedEvaluator = original.m_centerInFixedEvaluator;
            m_pointInFixedEvaluator = original.m_pointInFixedEvaluator;
            m_shape = original.m_shape;
            m_xSemiaxisLengthEvaluator = original.m_xSemiaxisLengthEvaluator;
            m_ySemiaxisLengthEvaluator = original.m_ySemiaxisLengthEvaluator;
            m_headingEvaluator = original.m_headingEvaluator;
            // Has to run after the plain field copies, because it rewrites those same fields.
            updateEvaluatorReferences(context);
        }

        /**
         * Replaces each held evaluator with the one the copy context maps it to, so the copy
         * evaluates against the copied evaluator graph.
         */
        public final void updateEvaluatorReferences(CopyContext context)
        {
            m_centerInFixedEvaluator = context.updateReference(m_centerInFixedEvaluator);
            m_pointInFixedEvaluator = context.updateReference(m_pointInFixedEvaluator);
            m_xSemiaxisLengthEvaluator = context.updateReference(m_xSemiaxisLengthEvaluator);
            m_ySemiaxisLengthEvaluator = context.updateReference(m_ySemiaxisLengthEvaluator);
            m_headingEvaluator = context.updateReference(m_headingEvaluator);
        }

        @Nonnull
        protected PointEvaluator m_centerInFixedEvaluator;
        @Nonnull
        protected PointEvaluator m_pointInFixedEvaluator;
        /**
         * Final and assigned once. Subclasses read it for cartographic conversion and distance.
         */
        protected final Ellipsoid m_shape;
        @Nonnull
        private ScalarEvaluator m_xSemiaxisLengthEvaluator;
        @Nonnull
        private ScalarEvaluator m_ySemiaxisLengthEvaluator;
        @Nonnull
        private ScalarEvaluator m_headingEvaluator;

        /**
         * Closes the five held evaluators. It does nothing when disposing is false, and once
         * m_isDisposed is set a second call does not close them again.
         */
        protected void dispose(boolean disposing)
        {
            // The flag is set before the closes. If one close throws, later calls still return
            // early and leave the remaining evaluators unclosed.
            if (m_isDisposed || !disposing)
                return;
            m_isDisposed = true;
            m_centerInFixedEvaluator.close();
            m_pointInFixedEvaluator.close();
            m_xSemiaxisLengthEvaluator.close();
            m_ySemiaxisLengthEvaluator.close();
            m_headingEvaluator.close();
        }

        private boolean m_isDisposed;

        /**
         * The result is limited to the intervals in which all five evaluators are available.
         */
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals)
        {
            return EvaluatorHelper.getAvailabilityIntervals(consideredIntervals, new IAvailability[] {m_centerInFixedEvaluator, m_pointInFixedEvaluator, m_xSemiaxisLengthEvaluator, m_ySemiaxisLengthEvaluator, m_headingEvaluator});
        }

        /**
         * True only when every one of the five evaluators is available at the date.
         */
        public boolean isAvailable(@Nonnull JulianDate date)
        {
            return EvaluatorHelper.allEvaluatorsAreAvailable(date, new IAvailability[] {m_centerInFixedEvaluator, m_pointInFixedEvaluator, m_xSemiaxisLengthEvaluator, m_ySemiaxisLengthEvaluator, m_headingEvaluator});
        }

        /**
         * True if any one of the five evaluators varies with time.
         */
        public boolean getIsTimeVarying()
        {
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(new IIsTimeVarying[] {m_centerInFixedEvaluator, m_pointInFixedEvaluator, m_xSemiaxisLengthEvaluator, m_ySemiaxisLengthEvaluator, m_headingEvaluator});
        }

        /**
         * True only when all five evaluators are thread-safe.
         */
        public boolean getIsThreadSafe()
        {
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(new IThreadAware[] {m_centerInFixedEvaluator, m_pointInFixedEvaluator, m_xSemiaxisLengthEvaluator, m_ySemiaxisLengthEvaluator, m_headingEvaluator});
        }

        /**
         * Returns the distance from the center to the ellipse boundary along the bearing toward
         * the point. That bearing is measured in a local east/north plane at the center.
         */
        protected final double ellipseRadiusAtLocation(@Nonnull JulianDate date, @Nonnull Cartographic center, @Nonnull Cartographic point)
        {
            double heading = m_headingEvaluator.evaluate(date);

            // The semiaxes are checked at every evaluation because time-varying scalars may drop
            // to zero or below at some dates. Such a value raises PropertyInvalidException.
            double xSemiaxisLength = m_xSemiaxisLengthEvaluator.evaluate(date);
            validateXSemiaxisLengthValue(xSemiaxisLength);
            double ySemiaxisLength = m_ySemiaxisLengthEvaluator.evaluate(date);
            validateYSemiaxisLengthValue(ySemiaxisLength);
            // A point exactly at the center has no direction to normalize, so the bearing steps
            // are skipped. With x=200 and y=100 the radius is 100, and since the distance is 0 the
            // result is 100.
            if (point.getLongitude() == center.getLongitude() && point.getLatitude() == center.getLatitude())
                return Math.min(xSemiaxisLength, ySemiaxisLength); // at the centre: no direction, any radius will do

            // Find the geodesic point along the x semiaxis at the given heading.  This is the "north" pole of the ellipse.
            EllipsoidGeodesic geodesic = new EllipsoidGeodesic(m_shape, center, heading, xSemiaxisLength);
            // The east component is the longitude span times the cosine of the center's latitude,
            // so a degree of longitude shrinks away from the equator. The north component is the
            // latitude difference, and z stays 0 so both vectors lie in one plane.
            Cartesian ellipsePoleUnitDirection = Cartesian.toCartesian(new Cartesian(Trig.getSmallSpan(center.getLongitude(), geodesic.getFinalPoint().getLongitude()) * Math.cos(center.getLatitude()), geodesic.getFinalPoint().getLatitude() - center.getLatitude(), 0.0).normalize());

            // Unit direction from the ellipse center to the point of interest, in longitude/latitude.
            Cartesian positionUnitDirection = Cartesian.toCartesian(new Cartesian(Trig.getSmallSpan(center.getLongitude(), point.getLongitude()) * Math.cos(center.getLatitude()), point.getLatitude() - center.getLatitude(), 0.0).normalize());
            // Both vectors are unit length, so dot is the cosine of the angle from the heading to
            // the point.
            double dot = ellipsePoleUnitDirection.dot(positionUnitDirection);
            // With z set to zero, the cross product lies along z, and its magnitude is the sine of
            // that angle. Example: x=200, y=100 at 60 degrees gives dot 0.5 and cross 0.866. That
            // yields 20000/sqrt(30000+2500), a radius of 110.94. At 0 degrees the radius is x and
            // at 90 degrees it is y.
            double cross = ellipsePoleUnitDirection.cross(positionUnitDirection).getMagnitude();

            // Standard polar ellipse equation
            return (xSemiaxisLength * ySemiaxisLength) / Math.sqrt((xSemiaxisLength * cross * xSemiaxisLength * cross) + (ySemiaxisLength * dot * ySemiaxisLength * dot));
        }

        /**
         * Ignores calculusDegree and returns only the value. Callers asking for derivatives get a
         * Motion1 holding the value alone.
         */
        @Override
        @Nonnull
        public Motion1<Double> evaluate(@Nonnull JulianDate date, int calculusDegree)
        {
            return new Motion1<Double>(evaluate(date));
        }
    }

    /**
     * Throws PropertyInvalidException naming YSemiaxisLength unless the value is greater than
     * zero.
     */
    private static void validateYSemiaxisLengthValue(double value)
    {
        PropertyInvalidException.validateGreaterThanZero(value, "YSemiaxisLength");
    }

    private static void validateXSemiaxisLengthValue(double value)
    {
        PropertyInvalidException.validateGreaterThanZero(value, "XSemiaxisLength");
    }
}
