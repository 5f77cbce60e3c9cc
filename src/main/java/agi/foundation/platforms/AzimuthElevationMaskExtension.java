package agi.foundation.platforms;

import agi.foundation.ComponentLibrary;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ObjectExtension;
import agi.foundation.terrain.IAzimuthElevationMask;
import agi.foundation.terrain.IAzimuthElevationMaskService;

import javax.annotation.Nonnull;

/**
 * Extension exposing an azimuth-elevation mask. The mask is part of the definition and stays null
 * until it is set.
 */
public class AzimuthElevationMaskExtension extends ObjectExtension implements IAzimuthElevationMaskService {
    public AzimuthElevationMaskExtension() {
        ComponentLibrary.getPlatforms().validateLicense();
    }

    /**
     * The delegated constructor validates the license before the mask is stored.
     */
    public AzimuthElevationMaskExtension(final IAzimuthElevationMask mask) {
        this();
        this.m_mask = mask;
    }

    // Copy constructor that updates references through the copy context.
    protected AzimuthElevationMaskExtension(@Nonnull final AzimuthElevationMaskExtension copyTemplate,
                                    @Nonnull final CopyContext copyContext) {
        super(copyTemplate, copyContext);

        // The mask is mapped through the copy context rather than shared directly with the
        // template.
        this.m_mask = copyContext.updateReference(copyTemplate.m_mask);
    }

    public Object clone(final CopyContext copyContext) {
        return new AzimuthElevationMaskExtension(this, copyContext);
    }

    /**
     * Returns whether this object is definitionally the same as another object.
     *
     * @param other Other instance
     * @return True if this object is definitionally the same as another object
     */
    protected final boolean checkForSameDefinition(final ObjectExtension other) {
        final AzimuthElevationMaskExtension otherAzimuthElevationMaskExtension = (other instanceof AzimuthElevationMaskExtension) ? (AzimuthElevationMaskExtension) other : null;
        return otherAzimuthElevationMaskExtension != null &&
               areSameDefinition(this.m_mask, otherAzimuthElevationMaskExtension.m_mask) &&
               this.checkForSameDefinition(otherAzimuthElevationMaskExtension);
    }

    /**
     * Returns whether this object is definitionally the same as another object.
     * Derived classes that add fields should override this method.
     *
     * @param other Other instance
     * @return True if this object is definitionally the same as another object
     */
    protected boolean checkForSameDefinition(final AzimuthElevationMaskExtension other) {
        // This compares against the exact class, so a derived class that does not override it is
        // never the same as any instance.
        return other != null && other.getClass() == AzimuthElevationMaskExtension.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        // The class seed keeps this hash apart from other extensions holding an equal mask. Any
        // change to the mask changes this hash.
        return HashCode.combine(803518495, super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getDefinitionHashCode(m_mask));
    }

    private IAzimuthElevationMask m_mask;

    @Override
    public final IAzimuthElevationMask getMask() {
        return m_mask;
    }

    public final void setMask(final IAzimuthElevationMask value) {
        // Changes are rejected once the object is frozen, because the mask is part of the
        // definition.
        throwIfFrozen();
        this.m_mask = value;
    }
}
