package agi.foundation.platforms;

import agi.foundation.ComponentLibrary;
import agi.foundation.access.AccessQueryResult;
import agi.foundation.access.IAccessResultService;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ObjectExtension;

import javax.annotation.Nonnull;

/**
 * Extension holding an access query result. The result is part of the definition and stays null
 * until it is set.
 */
public class AccessResultExtension extends ObjectExtension implements IAccessResultService {
    public AccessResultExtension() {
        ComponentLibrary.getPlatforms().validateLicense();
    }

    /**
     * The delegated constructor validates the license before the result is stored.
     */
    public AccessResultExtension(final AccessQueryResult result) {
        this();
        this.m_access = result;
    }

    // Copy constructor that updates references through the copy context.
    protected AccessResultExtension(@Nonnull final AccessResultExtension copyTemplate,
                                    @Nonnull final CopyContext copyContext) {
        super(copyTemplate, copyContext);

        // The result is mapped through the copy context, so the copy refers to whatever the
        // context gives for the template's result.
        this.m_access = copyContext.updateReference(copyTemplate.m_access);
    }

    public Object clone(final CopyContext copyContext) {
        return new AccessResultExtension(this, copyContext);
    }

    /**
     * Returns whether this object is definitionally the same as another object.
     *
     * @param other Other instance
     * @return True if this object is definitionally the same as another object
     */
    protected final boolean checkForSameDefinition(final ObjectExtension other) {
        final AccessResultExtension otherAccessResultExtension = (other instanceof AccessResultExtension) ? (AccessResultExtension) other : null;
        return otherAccessResultExtension != null &&
               areSameDefinition(this.m_access, otherAccessResultExtension.m_access) &&
               this.checkForSameDefinition(otherAccessResultExtension);
    }

    /**
     * Returns whether this object is definitionally the same as another object.
     * Derived classes that add fields should override this method.
     *
     * @param other Other instance
     * @return True if this object is definitionally the same as another object
     */
    protected boolean checkForSameDefinition(final AccessResultExtension other) {
        // This compares against the exact class, so a derived class that does not override it is
        // never the same as any instance.
        return other != null && other.getClass() == AccessResultExtension.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        return HashCode.combine(821424437, super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getDefinitionHashCode(m_access));
    }

    @Override
    public void enumerateDependencies(final DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        enumerator.enumerateAnyObject(m_access);
    }

    private AccessQueryResult m_access;

    public final AccessQueryResult getAccessResult() {
        return m_access;
    }

    public final void setAccessResult(final AccessQueryResult value) {
        // Changes are rejected once the object is frozen, because the result feeds the definition
        // and its hash.
        throwIfFrozen();
        this.m_access = value;
    }
}
