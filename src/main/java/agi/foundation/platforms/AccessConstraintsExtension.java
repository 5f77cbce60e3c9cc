package agi.foundation.platforms;

import agi.foundation.ComponentLibrary;
import agi.foundation.access.AccessConstraint;
import agi.foundation.access.AccessConstraintCollection;
import agi.foundation.access.IAccessConstraintsService;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ObjectExtension;

import javax.annotation.Nonnull;

/**
 * Extension that supplies access constraints to the object it is attached to. Its constraint
 * collection is part of its definition.
 */
public class AccessConstraintsExtension extends ObjectExtension implements IAccessConstraintsService {
    /**
     * Delegating puts license validation in one constructor, which runs it before the collection
     * is stored.
     */
    public AccessConstraintsExtension() {
        this(new AccessConstraintCollection());
    }

    /**
     * The single constraint is added to the fresh empty collection created by the delegated
     * constructor.
     */
    public AccessConstraintsExtension(final AccessConstraint constraint) {
        this();

        this.m_constraints.add(constraint);
    }

    /**
     * The given collection is stored as is, not copied, so later changes to it show through
     * getConstraints.
     */
    public AccessConstraintsExtension(final AccessConstraintCollection constraints) {
        ComponentLibrary.getPlatforms().validateLicense();

        this.m_constraints = constraints;
    }

    // Copy constructor that updates references through the copy context.
    protected AccessConstraintsExtension(
        @Nonnull final AccessConstraintsExtension copyTemplate,
        @Nonnull final CopyContext copyContext) {
        super(copyTemplate, copyContext);

        // Build a new collection holding the updated reference of each constraint.
        m_constraints = new AccessConstraintCollection();
        // A new collection is built so the copy never shares the template's collection. Each
        // constraint is mapped through the copy context.
        for (final AccessConstraint item : copyTemplate.getConstraints()) {
            m_constraints.add(copyContext.updateReference(item));
        }
    }

    public Object clone(final CopyContext copyContext) {
        return new AccessConstraintsExtension(this, copyContext);
    }

    /**
     * Returns whether this object is definitionally the same as another object.
     *
     * @param other Other instance
     * @return True if this object is definitionally the same as another object
     */
    protected final boolean checkForSameDefinition(final ObjectExtension other) {
        final AccessConstraintsExtension otherAccessConstraintsExtension = (other instanceof AccessConstraintsExtension) ? (AccessConstraintsExtension) other : null;
        return otherAccessConstraintsExtension != null &&
               areSameDefinition(this.m_constraints, otherAccessConstraintsExtension.m_constraints) &&
               this.checkForSameDefinition(otherAccessConstraintsExtension);
    }

    /**
     * Returns whether this object is definitionally the same as another object.
     * Derived classes that add fields should override this method.
     *
     * @param other Other instance
     * @return True if this object is definitionally the same as another object
     */
    protected boolean checkForSameDefinition(final AccessConstraintsExtension other) {
        // This compares against the exact class, so a derived class that does not override it is
        // never the same as any instance.
        return other != null && other.getClass() == AccessConstraintsExtension.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        return HashCode.combine(-25236986, super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getDefinitionHashCode(m_constraints));
    }

    @Override
    public void enumerateDependencies(final DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        enumerator.enumerate(m_constraints);
    }

    private AccessConstraintCollection m_constraints;

    /**
     * Returns the live collection. There is no setter, so only the collection's own methods change
     * it.
     */
    public final AccessConstraintCollection getConstraints() {
        return m_constraints;
    }
}
