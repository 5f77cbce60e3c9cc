package agi.foundation.platforms;

import agi.foundation.ComponentLibrary;
import agi.foundation.geometry.ILocationPointService;
import agi.foundation.geometry.Point;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ObjectExtension;

import javax.annotation.Nonnull;

/**
 * An extension {@link agi.foundation.geometry.ILocationPointService} that can
 * be use to provide {@link Point} to an {@link ExtensibleObject}.
 */
public class LocationPointExtension extends ObjectExtension implements
		ILocationPointService {
	/**
	 * Creates a new instance of the {@link LocationPointExtension} class.
	 */
	public LocationPointExtension() {
		// Every constructor reaches this license check, the one-argument form through this(), so
		// no instance is built without it.
		ComponentLibrary.getPlatforms().validateLicense();
	}

	/**
	 * Creates a new instance of the {@link LocationPointExtension} class.
	 */
	public LocationPointExtension(Point locationPoint) {
		this();

		// Null is accepted and stored as given; getLocationPoint then returns null.
		m_locationPoint = locationPoint;
	}

	/**
	 * Creates a deep copy of another location point extension instance.
	 */
	protected LocationPointExtension(
			@Nonnull LocationPointExtension locationPointExtension,
			@Nonnull CopyContext context) {
		super(locationPointExtension, context);

		// The point goes through the copy context so that, when it is copied in the same
		// operation, the copy refers to the copied point.
		m_locationPoint = context
				.updateReference(locationPointExtension.m_locationPoint);
	}

	/**
	 * Creates a copy of this location point extension instance.
	 *
	 * @param context The copy context indicating how the object should
	 *            be copied.
	 * @return The copied object.
	 */
	@Override
	public Object clone(CopyContext context) {
		return new LocationPointExtension(this, context);
	}

	/**
	 * Determines if this object contains the same definition as another.
	 */
	@Override
	protected final boolean checkForSameDefinition(ObjectExtension other) {
		// Null or any other extension type is never the same definition.
		LocationPointExtension objectOther = other instanceof LocationPointExtension ? (LocationPointExtension) other
				: null;
		if (objectOther == null)
			return false;

		// Check all properties that make up the definition of the
		// LocationPointExtension.
		if (!areSameDefinition(m_locationPoint, objectOther.m_locationPoint))
			return false;

		// Call the type specific method last to allow derived
		// object state to be compared.
		return checkForSameDefinition(objectOther);
	}

	/**
	 * Determines if this object contains the same definition as another.
	 */
	protected boolean checkForSameDefinition(LocationPointExtension other) {
		if (other == null)
			return false;

		// The class must match exactly, so a subclass compares unequal unless it overrides this
		// method.
		if (other.getClass() != LocationPointExtension.class)
			return false;

		return true;
	}

	/**
	 * Computes the definition hash code of this object.
	 */
	@Override
	protected int computeCurrentDefinitionHashCode() {
		// The seed constant keeps this type's hash apart from other types holding an equal point.
		// It combines the same state that checkForSameDefinition compares.
		return HashCode.combine(-923679342, super
				.computeCurrentDefinitionHashCode(),
				DefinitionalObject.getDefinitionHashCode(m_locationPoint));
	}

	/**
	 * Enumerates the dependencies of the extension.
	 */
	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);

		// The point is reported as a dependency so that copying and change tracking reach it.
		enumerator.enumerate(m_locationPoint);
	}

	/**
	 * Gets the location point.
	 */
	@Override
	public final Point getLocationPoint() {
		return m_locationPoint;
	}

	/**
	 * Sets the location point.
	 */
	public final void setLocationPoint(Point value) {
		// Once frozen, the definition cannot change, which keeps the definition hash stable.
		throwIfFrozen();

		m_locationPoint = value;
	}

	private Point m_locationPoint;
}
