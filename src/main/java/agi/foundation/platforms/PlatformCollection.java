package agi.foundation.platforms;

import agi.foundation.ComponentLibrary;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObjectCollection;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * A collection of {@link Platform}s.
 */
public class PlatformCollection extends
		DefinitionalObjectCollection<Platform> {
	/**
	 * Creates a new instance of a platform collection.
	 */
	public PlatformCollection() {
		ComponentLibrary.getPlatforms().validateLicense();
	}

	/**
	 * Creates a new instance of a platform collection.
	 */
	public PlatformCollection(@Nonnull Iterable<? extends Platform> platforms) {
		this();

		if (platforms == null)
			throw new ArgumentNullException("platforms");

		addRange(platforms);
	}

	/**
	 * Creates a deep copy of another platform collection.
	 */
	protected PlatformCollection(
			@Nonnull PlatformCollection platformCollection,
			@Nonnull CopyContext context) {
		super(platformCollection, context);

		// PlatformCollection has no properties of its own to copy.
	}

	/**
	 * Creates a copy of this platform collection.
	 *
	 * @param context The copy context indicating how the object should
	 *            be copied.
	 * @return The copied object.
	 */
	@Override
	public Object clone(CopyContext context) {
		return new PlatformCollection(this, context);
	}

	/**
	 * Determines if this object contains the same definition as another.
	 */
	@Override
	protected final boolean checkForSameDefinition(
			DefinitionalObjectCollection<Platform> other) {
		// PlatformCollection has no properties of its own,
		// so only the type is checked.
		PlatformCollection otherCollection = other instanceof PlatformCollection ? (PlatformCollection) other
				: null;
		if (otherCollection == null)
			return false;

		// Call the type specific method last to allow derived
		// collection's object state to be compared.
		return checkForSameDefinition(otherCollection);
	}

	/**
	 * Determines if this object contains the same definition as another.
	 */
	protected boolean checkForSameDefinition(PlatformCollection other) {
		if (other == null)
			return false;

		if (other.getClass() != PlatformCollection.class)
			return false;

		return true;
	}

	/**
	 * Computes the definition hash code of this platform collection.
	 */
	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(503873704, super
				.computeCurrentDefinitionHashCode());
	}

	/**
	 * Inserts an item at the specified index if it does not already exist in
	 * the collection. This will prevent duplicate items from being added into
	 * the collection.
	 *
	 * @param index The index in which to insert the item.
	 * @param item The item to insert at the specified index.
	 */
	@Override
	protected void insertItem(int index, Platform item) {
		if (!contains(item))
			super.insertItem(index, item);
	}
}
