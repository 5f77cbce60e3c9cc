package agi.foundation.access.constraints;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IServiceProvider;
import agi.foundation.PropertyInvalidException;
import agi.foundation.TypeLiteral;
import agi.foundation.access.AccessConstraint;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.ISingleObjectConstraint;
import agi.foundation.access.LinkInstantaneous;
import agi.foundation.access.LinkRole;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.ILocationPointService;
import agi.foundation.geometry.shapes.EllipsoidSurfaceRegion;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ServiceHelper;
import agi.foundation.platforms.CentralBodySurfaceRegion;
import agi.foundation.platforms.ICentralBodySurfaceRegionService;

import javax.annotation.Nonnull;

/** 
 This class represents a constraint on an object's access with respect to a surface region.
 */
public class CentralBodySurfaceRegionConstraint extends AccessConstraint implements ISingleObjectConstraint {
    //region Fields
    private IServiceProvider m_surfaceRegion;
    private IServiceProvider m_constrainedObject;
    //endregion

    //region Constructors
    /** 
     Represents a constraint on an object's access with respect to a surface region defined by an ellipsoid surface region.

     @param surfaceRegion The surface region object against which to constrain access.
     @param constrainedObject The object to constrain.
     */
    public CentralBodySurfaceRegionConstraint(EllipsoidSurfaceRegion surfaceRegion, IServiceProvider constrainedObject) {
        // Without an explicit central body, the region is placed on Earth, taken from the facet of
        // the current context.
        this(new CentralBodySurfaceRegion(CentralBodiesFacet.getFromContext().getEarth(), surfaceRegion), constrainedObject);
    }

    /** 
     Represents a constraint on an object's access with respect to a surface region defined by a list of coordinates.

     @param locations The list of coordinates.
     @param constrainedObject The object to constrain.
     */
    public CentralBodySurfaceRegionConstraint(Iterable<Cartographic> locations, IServiceProvider constrainedObject) {
        this(new CentralBodySurfaceRegion(CentralBodiesFacet.getFromContext().getEarth(), locations), constrainedObject);
    }

    /** 
     Represents a constraint on an object's access with respect to a surface region defined by an ellipsoid surface region on a
     particular central body.

     @param surfaceRegion The surface region object against which to constrain access.
     @param constrainedObject The object to constrain.
     @param centralBody The central body to attach this constraint to.
     */
    public CentralBodySurfaceRegionConstraint(EllipsoidSurfaceRegion surfaceRegion, IServiceProvider constrainedObject, CentralBody centralBody) {
        this(new CentralBodySurfaceRegion(centralBody, surfaceRegion), constrainedObject);
    }

    /** 
     Represents a constraint on an object's access with respect to a surface region defined by a list of coordinates on a
     particular central body.

     @param locations The list of coordinates.
     @param constrainedObject The object to constrain.
     @param centralBody The central body to attach this constraint to.
     */
    public CentralBodySurfaceRegionConstraint(Iterable<Cartographic> locations, IServiceProvider constrainedObject, CentralBody centralBody) {
        this(new CentralBodySurfaceRegion(centralBody, locations), constrainedObject);
    }

    /** 
     Represents a constraint on an object's access with respect to a surface region object.

     @param surfaceRegion The surface region object against which to constrain access.
     @param constrainedObject The object to constrain.
     */
    public CentralBodySurfaceRegionConstraint(IServiceProvider surfaceRegion, IServiceProvider constrainedObject) {
        // Every other public constructor chains here, so all of them check the license. The copy
        // constructor does not.
        ComponentLibrary.getPlatforms().validateLicense();
        m_constrainedObject = constrainedObject;
        m_surfaceRegion = surfaceRegion;
    }

    protected CentralBodySurfaceRegionConstraint(@Nonnull CentralBodySurfaceRegionConstraint value, @Nonnull CopyContext context) {
        super(value, context);
        // References are remapped through the context, so objects copied in the same operation
        // point to each other's copies.
        m_surfaceRegion = context.updateReference(value.m_surfaceRegion);
        m_constrainedObject = context.updateReference(value.m_constrainedObject);
    }
    //endregion

    //region Methods
    /** 
     Copy the object in a polymorphic manner.

     @param context A copy context to allow for correct updating of referenced objects.
     @return A copy of the object in a polymorphic manner.
     */
    public Object clone(CopyContext context) {
        return new CentralBodySurfaceRegionConstraint(this, context);
    }

    /**
     Determine if the definition of this AccessConstraint is the same as another.
     @param obj The other object to which to compare.
     @return Returns true if the definition of the current object is the same as the other object.
     */
    protected boolean checkForSameDefinition(AccessConstraint obj) {
        CentralBodySurfaceRegionConstraint other = obj instanceof CentralBodySurfaceRegionConstraint ? (CentralBodySurfaceRegionConstraint) obj : null;
        return other != null &&
                areSameDefinition(m_surfaceRegion, other.m_surfaceRegion) &&
                areSameDefinition(m_constrainedObject, other.m_constrainedObject) && checkForSameDefinition(other);
    }

    /**
     Determine if the definition of this AccessConstraint is the same as another.
     @param other The other object to which to compare.
     @return Returns true if the definition of the current object is the same as the other object.
     */
    protected boolean checkForSameDefinition(CentralBodySurfaceRegionConstraint other) {
        //noinspection SimplifiableIfStatement
        if (other == null) {
            return false;
        }

        // Exact class match means a subclass never compares equal unless it overrides this method.
        return other.getClass() == CentralBodySurfaceRegionConstraint.class;
    }

    /**
     Compute the hash code of the object based on its current definition.

     @return A hash code that represents the current definition of the object.
     */
    protected int computeCurrentDefinitionHashCode() {
        // The seed is specific to this type. Both fields used in the definition check are hashed,
        // so equal definitions give equal hashes.
        return HashCode.combine(-1773420155, super.computeCurrentDefinitionHashCode(),
                DefinitionalObject.getDefinitionHashCode(m_surfaceRegion),
                DefinitionalObject.getDefinitionHashCode(m_constrainedObject));
    }

    /**
     Enumerates any dependencies that this object has on other objects.

     @param dependencyEnumerator An object that is used to enumerate an object's dependencies.
     */
    public void enumerateDependencies(DependencyEnumerator dependencyEnumerator) {
        super.enumerateDependencies(dependencyEnumerator);
        // Both referenced objects are reported so that anything walking dependencies reaches the
        // region and the constrained object.
        dependencyEnumerator.enumerateAnyObject(m_surfaceRegion);
        dependencyEnumerator.enumerateAnyObject(m_constrainedObject);
    }
    //endregion

    //region Properties
    /** 
     The surface region object against which to constrain access.

     @return The surface region object.
     */
    @SuppressWarnings("UnusedDeclaration")
    public final IServiceProvider getSurfaceRegion() {
        return m_surfaceRegion;
    }

    public final void setSurfaceRegion(IServiceProvider value) {
        // Changes are rejected once the object is frozen. Null is accepted here and only rejected
        // when the evaluator is built.
        throwIfFrozen();
        m_surfaceRegion = value;
    }

    /** 
     The object to constrain.

     @return The constrained object.
     */
    @SuppressWarnings("UnusedDeclaration")
    public final IServiceProvider getConstrainedObject() {
        return m_constrainedObject;
    }

    public final void setConstrainedObject(IServiceProvider value) {
        // Same rule as the surface region setter: no change after freezing, and null is caught
        // only at build time.
        throwIfFrozen();
        m_constrainedObject = value;
    }
    //endregion

    /**
     Provides a string representation of the constraint.

     @return A string representation of the constraint.
     */
    public String toString() {
        // A fixed name with no field values, so two differently configured constraints print the
        // same.
        return "CentralBodySurfaceRegionConstraint";
    }

    /**
     Called when a constraint is built.

     @param queryBuilder The query builder to use to construct the constraint.
     @param group The evaluator group to use.
     */
    public void buildQueryEvaluator(ConstraintQueryBuilder queryBuilder, EvaluatorGroup group) {
        // Both properties are checked first, so a missing one fails with its property name instead
        // of failing later inside a service lookup.
        PropertyInvalidException.validateNonNull(getSurfaceRegion(), "SurfaceRegion");
        PropertyInvalidException.validateNonNull(getConstrainedObject(), "ConstrainedObject");

        // The surface region must supply ICentralBodySurfaceRegionService. Its central body, not
        // any body passed to a constructor, is the one used for the angle.
        ICentralBodySurfaceRegionService surfaceRegion = ServiceHelper.getService(new TypeLiteral<ICentralBodySurfaceRegionService>() {}, getSurfaceRegion());
        CentralBody centralBody = surfaceRegion.getCentralBody();

        ILocationPointService constrainedLocation = ServiceHelper.getService(new TypeLiteral<ILocationPointService>() {}, getConstrainedObject());
        // The provider can supply the location service yet have no point, so the point is checked
        // here, before any evaluator is built.
        PropertyInvalidException.validateNonNull(constrainedLocation.getLocationPoint(), "ConstrainedObject.LocationPoint");

        // The link is built with the constrained object first and the surface region second. The
        // end role set below depends on this order, so swapping either one changes which end the
        // angle is taken at.
        LinkInstantaneous link = new LinkInstantaneous(getConstrainedObject(), getSurfaceRegion());

        // Both limits are pi/2
        CentralBodySurfaceRegionElevationAngleConstraint elevationAngle = new CentralBodySurfaceRegionElevationAngleConstraint(centralBody, 1.5707963267948966);
        // Minimum and maximum are the same value, so the accepted range is a single angle of 90
        // degrees and not an interval.
        elevationAngle.setMaximumValue(1.5707963267948966);

        elevationAngle.setConstrainedLink(link);
        elevationAngle.setConstrainedLinkEnd(LinkRole.RECEIVER);
        elevationAngle.buildQueryEvaluator(queryBuilder, group);
    }
}
