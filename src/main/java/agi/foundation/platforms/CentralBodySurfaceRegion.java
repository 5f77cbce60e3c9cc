/*
 * Attaches a central body and a surface region on that body's ellipsoid to an object, exposing
 * both through the surface-region service. The region is either built from cartographic nodes with
 * SpecifiedNodesEllipsoidSurfaceRegionBuilder on the body's shape, or supplied ready-made. Copying
 * remaps both fields through a copy context. Definitional equality and the definition hash cover
 * both fields. Setters call throwIfFrozen before assigning.
 */
package agi.foundation.platforms;

import agi.foundation.ComponentLibrary;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.SpecifiedNodesEllipsoidSurfaceRegionBuilder;
import agi.foundation.geometry.shapes.EllipsoidSurfaceRegion;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ObjectExtension;

import javax.annotation.Nonnull;

public class CentralBodySurfaceRegion extends ObjectExtension implements ICentralBodySurfaceRegionService {
    public CentralBodySurfaceRegion() {
        ComponentLibrary.getPlatforms().validateLicense();
    }

    public CentralBodySurfaceRegion(
            @Nonnull final CentralBody centralBody,
            @Nonnull final Iterable<Cartographic> points) {
        // Delegating first runs the license check before the null checks, so the license is
        // validated even when an argument is null.
        this();
        if (centralBody == null) {
            throw new ArgumentNullException("centralBody");
        }
        if (points == null) {
            throw new ArgumentNullException("points");
        }

        this.m_centralBody = centralBody;
        // The builder takes the body's shape and the points as given, and only the region it
        // yields is kept; the builder itself is not stored.
        this.m_surfaceRegion = new SpecifiedNodesEllipsoidSurfaceRegionBuilder(
            centralBody.getShape(),
            points).getEllipsoidSurfaceRegion();
    }

    /**
     * Stores both arguments as given, with neither checked for null, unlike the point-based
     * constructor.
     */
    public CentralBodySurfaceRegion(final CentralBody centralBody, final EllipsoidSurfaceRegion surfaceRegion) {
        this();
        this.m_surfaceRegion = surfaceRegion;
        this.m_centralBody = centralBody;
    }

    // Copy constructor that updates references through the copy context.
    protected CentralBodySurfaceRegion(@Nonnull final CentralBodySurfaceRegion copyTemplate,
                                       @Nonnull final CopyContext copyContext) {
        super(copyTemplate, copyContext);

        // Both fields go through the copy context, which decides whether the copy shares the
        // template's region and body or refers to their replacements.
        this.m_surfaceRegion = copyContext.updateReference(copyTemplate.m_surfaceRegion);
        this.m_centralBody = copyContext.updateReference(copyTemplate.m_centralBody);
    }

    public Object clone(final CopyContext copyContext) {
        return new CentralBodySurfaceRegion(this, copyContext);
    }

    /**
     * Returns whether this object is definitionally the same as another object.
     *
     * @param other Other instance
     * @return True if this object is definitionally the same as another object
     */
    protected final boolean checkForSameDefinition(final ObjectExtension other) {
        // Yields false for null or for any object that is not a CentralBodySurfaceRegion.
        // Otherwise the central body, then the region, must be definitionally the same, and then
        // the typed overload must agree; evaluation short-circuits in that order.
        final CentralBodySurfaceRegion otherCentralBodySurfaceRegion = (other instanceof CentralBodySurfaceRegion) ? (CentralBodySurfaceRegion) other : null;
        return otherCentralBodySurfaceRegion != null &&
               areSameDefinition(this.m_centralBody, otherCentralBodySurfaceRegion.m_centralBody) &&
               areSameDefinition(this.m_surfaceRegion, otherCentralBodySurfaceRegion.m_surfaceRegion) &&
               this.checkForSameDefinition(otherCentralBodySurfaceRegion);
    }

    /**
     * Returns whether this object is definitionally the same as another object.
     * Derived classes that add fields should override this method.
     *
     * @param other Other instance
     * @return True if this object is definitionally the same as another object
     */
    protected boolean checkForSameDefinition(final CentralBodySurfaceRegion other) {
        // Because the exact class is required, a subclass that does not override this method never
        // compares equal, even to an identical instance of itself.
        return other != null && other.getClass() == CentralBodySurfaceRegion.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        // Combines a fixed seed, the base hash and the hashes of the body and the region, the same
        // fields compared for definition, so definitionally equal instances hash alike.
        return HashCode.combine(1940575476, super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getDefinitionHashCode(m_centralBody),
            DefinitionalObject.getDefinitionHashCode(m_surfaceRegion));
    }

    @Override
    public void enumerateDependencies(final DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        // Only the central body is passed to the enumerator; the surface region is not enumerated.
        enumerator.enumerate(m_centralBody);
    }

    private EllipsoidSurfaceRegion m_surfaceRegion;

    @Override
    public final EllipsoidSurfaceRegion getSurfaceRegion() {
        return m_surfaceRegion;
    }

    public final void setSurfaceRegion(final EllipsoidSurfaceRegion value) {
        // The frozen check comes before assignment, so a frozen instance keeps its region and its
        // definition stays unchanged.
        throwIfFrozen();
        this.m_surfaceRegion = value;
    }

    private CentralBody m_centralBody;

    @Override
    public final CentralBody getCentralBody() {
        return m_centralBody;
    }

    public final void setCentralBody(final CentralBody value) {
        // As with the region setter, a frozen instance keeps its central body.
        throwIfFrozen();
        this.m_centralBody = value;
    }
}
