package agi.foundation.platforms;

import agi.foundation.ComponentLibrary;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.IOrientationAxesService;
import agi.foundation.geometry.ISetOrientationAxesService;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ObjectExtension;

import javax.annotation.Nonnull;

/**
 * An extension {@link agi.foundation.geometry.IOrientationAxesService}
 * aspect that can be use to provide axes to an {@link ExtensibleObject}.
 */
public class OrientationAxesExtension extends ObjectExtension implements
		IOrientationAxesService, ISetOrientationAxesService {
	/**
	 * Creates a new instance of the {@link OrientationAxesExtension} class.
	 */
	public OrientationAxesExtension() {
		// Every constructor passes through this license check, the one-argument form through
		// this().
		ComponentLibrary.getPlatforms().validateLicense();
	}

	/**
	 * Creates a new instance of the {@link OrientationAxesExtension} class.
	 */
	public OrientationAxesExtension(Axes orientationAxes) {
		this();

		// Null is accepted here and returned as is by getOrientationAxes.
		m_orientationAxes = orientationAxes;
	}

	/**
	 * Creates a deep copy of another orientation axes extension instance.
	 */
	protected OrientationAxesExtension(
			@Nonnull OrientationAxesExtension orientationAxesExtension,
			@Nonnull CopyContext context) {
		super(orientationAxesExtension, context);

		// The axes are mapped through the copy context, so a copy made in the same operation
		// points at the copied axes and not at the source's.
		m_orientationAxes = context
				.updateReference(orientationAxesExtension.m_orientationAxes);
	}

	/**
	 * Creates a copy of this orientation axes extension instance.
	 *
	 * @param context The copy context indicating how the object should
	 *            be copied.
	 * @return The copied object.
	 */
	@Override
	public Object clone(CopyContext context) {
		return new OrientationAxesExtension(this, context);
	}

	/**
	 * Determines if this object contains the same definition as another.
	 */
	@Override
	protected final boolean checkForSameDefinition(ObjectExtension other) {
		// Null or an extension of another type never has the same definition.
		OrientationAxesExtension objectOther = other instanceof OrientationAxesExtension ? (OrientationAxesExtension) other
				: null;
		if (objectOther == null)
			return false;

		// Check all properties that make up the definition of the
		// OrientationAxesExtension.
		if (!areSameDefinition(m_orientationAxes, objectOther.m_orientationAxes))
			return false;

		// Call the type specific method last to allow derived
		// object state to be compared.
		return checkForSameDefinition(objectOther);
	}

	/**
	 * Determines if this object contains the same definition as another.
	 */
	protected boolean checkForSameDefinition(OrientationAxesExtension other) {
		if (other == null)
			return false;

		// Only an exact class match passes; derived types must override to compare their own
		// state.
		if (other.getClass() != OrientationAxesExtension.class)
			return false;

		return true;
	}

	/**
	 * Computes the definition hash code of this object.
	 */
	@Override
	protected int computeCurrentDefinitionHashCode() {
		// Seeded with a type-specific constant, and built from the same field that
		// checkForSameDefinition compares.
		return HashCode.combine(-248995677, super
				.computeCurrentDefinitionHashCode(),
				DefinitionalObject.getDefinitionHashCode(m_orientationAxes));
	}

	/**
	 * Enumerates the dependencies of the extension.
	 */
	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);

		// The axes are enumerated as a dependency so that copies and tracking include them.
		enumerator.enumerate(m_orientationAxes);
	}

	/**
	 * Gets the orientation axes.
	 */
	@Override
	public final Axes getOrientationAxes() {
		return m_orientationAxes;
	}

	/**
	 * Sets the orientation axes.
	 */
	public final void setOrientationAxes(Axes value) {
		// Setting fails after freezing, so the axes cannot change under a frozen extension.
		throwIfFrozen();

		m_orientationAxes = value;
	}

	private Axes m_orientationAxes;
}
