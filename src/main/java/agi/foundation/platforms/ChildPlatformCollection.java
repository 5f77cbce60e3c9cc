package agi.foundation.platforms;

import agi.foundation.compatibility.ObjectHelper;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * A collection of {@link Platform}s where each {@link Platform} in a
 * child collection has its parent set to the {@link Platform} that owns the
 * collection.
 */
public class ChildPlatformCollection extends PlatformCollection {
    /**
     * Initializes a new instance of the {@link ChildPlatformCollection} class.
     *
     * @param parent The {@link Platform} that owns the collection.
     */
    public ChildPlatformCollection(final Platform parent) {
        // The parent is stored as given. It is assigned to every item that is later inserted or
        // set.
        this.m_parent = parent;
    }

    //region Copy and Clone

    // Copy constructor that updates references through the copy context.
    protected ChildPlatformCollection(
        @Nonnull final ChildPlatformCollection copyTemplate,
        @Nonnull final CopyContext copyContext) {
        super(copyTemplate, copyContext);

        this.m_parent = copyContext.updateReference(copyTemplate.m_parent);

        // The copied items are pointed at the copy's parent, keeping the rule that every child's
        // parent is the collection's owner.
        for (final Platform p : this) {
            p.setParent(this.m_parent);
        }
    }

    /**
     * Creates a copy of this instance.
     * {@inheritDoc}
     */
    @Override
    public Object clone(@Nonnull final CopyContext copyContext) {
        return new ChildPlatformCollection(this, copyContext);
    }
    //endregion

    //region Definition

    @Override
    protected final boolean checkForSameDefinition(final PlatformCollection other) {
        final ChildPlatformCollection otherChildPlatformCollection = (other instanceof ChildPlatformCollection) ? (ChildPlatformCollection) other : null;
        // The parent is not part of the definition. Neither this comparison nor the hash uses it,
        // so collections with different owners can still be the same.
        return otherChildPlatformCollection != null &&
            this.checkForSameDefinition(otherChildPlatformCollection);
    }

    /**
     * Returns whether this object is definitionally the same as another object.
     * Derived classes that add fields should override this method.
     *
     * @param other Other instance
     * @return True if this object is definitionally the same as another object
     */
    protected boolean checkForSameDefinition(final ChildPlatformCollection other) {
        // This compares against the exact class, so a derived class that does not override it is
        // never the same as any instance.
        return other != null &&
               other.getClass() == ChildPlatformCollection.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        return HashCode.combine(1258444747,
            super.computeCurrentDefinitionHashCode());
    }
    //endregion

    //region Fields/Properties
    private Platform m_parent;
    //endregion

    //region Enumerate Dependencies
    @Override
    public void enumerateDependencies(@Nonnull final DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        // The owner is reported as a dependency even though it is not part of the definition.
        enumerator.enumerate(m_parent);
    }
    //endregion

    //region Methods

    /**
     * Inserts the item, detaching it from any other parent first, and sets its parent
     * to the owner of this collection.
     * {@inheritDoc}
     */
    @Override
    protected void insertItem(final int index, final Platform item) {
        // An item already parented by this collection's owner is not removed first. Only an item
        // with a different parent is detached from that parent's children.
        if ((item.getParent() != null) && !ObjectHelper.referenceEquals(item.getParent(), this.m_parent)) {
            item.getParent().getChildren().remove(item);
        }
        super.insertItem(index, item);
        // The parent is set only after the insert succeeds, so a failed insert leaves the item's
        // parent unchanged.
        item.setParent(this.m_parent);
    }

    /**
     * Removes the item and clears its parent.
     * {@inheritDoc}
     */
    @Override
    protected void removeItem(final int index) {
        // The item is fetched before removal, because afterwards the index no longer refers to it.
        final Platform oldItem = get(index);
        super.removeItem(index);
        oldItem.setParent(null);
    }

    /**
     * Replaces the item, clearing the parent of the old item and setting the parent
     * of the new item to the owner of this collection.
     * {@inheritDoc}
     */
    @Override
    protected void setItem(final int index, final Platform item) {
        final Platform oldItem = get(index);
        // Setting an item over itself is a no-op, so its parent is never cleared.
        if (ObjectHelper.referenceEquals(oldItem, item)) {
            return;
        }
        if (item.getParent() != null) {
            item.getParent().getChildren().remove(item);
        }
        // Detaching the new item from its parent's children can shift positions when that parent
        // owns this collection. The old item's position is therefore looked up again instead of
        // reusing the index.
        super.setItem(indexOf(oldItem), item);
        oldItem.setParent(null);
        item.setParent(this.m_parent);
    }

    @Override
    protected void clearItems() {
        // Clear the parent of each item before the items are removed.
        for (final Platform item : this) {
            // Parents must be cleared while the items are still present to iterate. After clearing
            // there is nothing left to visit.
            item.setParent(null);
        }

        super.clearItems();
    }
    //endregion
}
