/*
 * Attaches a central body and a surface curve on that body's ellipsoid to an object, exposing both
 * through the surface-curve service. The curve is either built from cartographic points by the
 * geodesic factory on the body's shape, or supplied ready-made. Copying remaps both fields through
 * a copy context. Definitional equality and the definition hash cover both fields. Setters call
 * throwIfFrozen before assigning.
 */
package agi.foundation.platforms;

import agi.foundation.ComponentLibrary;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.shapes.EllipsoidComplexSurfaceCurve;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ObjectExtension;

import javax.annotation.Nonnull;

public class CentralBodySurfaceCurve extends ObjectExtension implements ICentralBodySurfaceCurveService {
    public CentralBodySurfaceCurve() {
        ComponentLibrary.getPlatforms().validateLicense();
    }

    public CentralBodySurfaceCurve(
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

        // The curve is created on the central body's shape, and the points are passed to the
        // factory as given.
        this.m_surfaceCurve = EllipsoidComplexSurfaceCurve.createGeodesic(
            centralBody.getShape(),
            points);
        this.m_centralBody = centralBody;
    }

    /**
     * Stores both arguments as given, with neither checked for null, unlike the point-based
     * constructor.
     */
    public CentralBodySurfaceCurve(final CentralBody centralBody, final EllipsoidSurfaceCurve surfaceCurve) {
        this();
        this.m_surfaceCurve = surfaceCurve;
        this.m_centralBody = centralBody;
    }

    // Copy constructor that updates references through the copy context.
    protected CentralBodySurfaceCurve(@Nonnull final CentralBodySurfaceCurve copyTemplate,
                                      @Nonnull final CopyContext copyContext) {
        super(copyTemplate, copyContext);

        // Both fields go through the copy context, which decides whether the copy shares the
        // template's curve and body or refers to their replacements.
        this.m_surfaceCurve = copyContext.updateReference(copyTemplate.m_surfaceCurve);
        this.m_centralBody = copyContext.updateReference(copyTemplate.m_centralBody);
    }

    public Object clone(final CopyContext copyContext) {
        return new CentralBodySurfaceCurve(this, copyContext);
    }

    /**
     * Returns whether this object is definitionally the same as another object.
     *
     * @param other Other instance
     * @return True if this object is definitionally the same as another object
     */
    protected final boolean checkForSameDefinition(final ObjectExtension other) {
        // Yields false for null or for any object that is not a CentralBodySurfaceCurve. Otherwise
        // the central body, then the curve, must be definitionally the same, and then the typed
        // overload must agree; evaluation short-circuits in that order.
        final CentralBodySurfaceCurve otherCentralBodySurfaceCurve = (other instanceof CentralBodySurfaceCurve) ? (CentralBodySurfaceCurve) other : null;
        return otherCentralBodySurfaceCurve != null &&
               areSameDefinition(this.m_centralBody, otherCentralBodySurfaceCurve.m_centralBody) &&
               areSameDefinition(this.m_surfaceCurve, otherCentralBodySurfaceCurve.m_surfaceCurve) &&
               this.checkForSameDefinition(otherCentralBodySurfaceCurve);
    }

    /**
     * Returns whether this object is definitionally the same as another object.
     * Derived classes that add fields should override this method.
     *
     * @param other Other instance
     * @return True if this object is definitionally the same as another object
     */
    protected boolean checkForSameDefinition(final CentralBodySurfaceCurve other) {
        // Because the exact class is required, a subclass that does not override this method never
        // compares equal, even to an identical instance of itself.
        return other != null && other.getClass() == CentralBodySurfaceCurve.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        // Combines a fixed seed, the base hash and the hashes of the body and the curve, the same
        // fields compared for definition, so definitionally equal instances hash alike.
        return HashCode.combine(-1204253793, super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getDefinitionHashCode(m_centralBody),
            DefinitionalObject.getDefinitionHashCode(m_surfaceCurve));
    }

    @Override
    public void enumerateDependencies(final DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        // Only the central body is passed to the enumerator; the surface curve is not enumerated.
        enumerator.enumerate(m_centralBody);
    }

    private EllipsoidSurfaceCurve m_surfaceCurve;

    @Override
    public final EllipsoidSurfaceCurve getSurfaceCurve() {
        return m_surfaceCurve;
    }

    public final void setSurfaceCurve(final EllipsoidSurfaceCurve value) {
        // The frozen check comes before assignment, so a frozen instance keeps its curve and its
        // definition stays unchanged.
        throwIfFrozen();
        this.m_surfaceCurve = value;
    }

    private CentralBody m_centralBody;

    @Override
    public final CentralBody getCentralBody() {
        return m_centralBody;
    }

    public final void setCentralBody(final CentralBody value) {
        // As with the curve setter, a frozen instance keeps its central body.
        throwIfFrozen();
        this.m_centralBody = value;
    }
}
