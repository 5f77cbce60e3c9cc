package agi.foundation.platforms;

import agi.foundation.ComponentLibrary;
import agi.foundation.compatibility.ObjectHelper;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.INameService;
import agi.foundation.infrastructure.ObjectExtension;

import javax.annotation.Nonnull;

/**
 * An extension {@link agi.foundation.infrastructure.INameService} that
 * can be use to provide a name to an {@link ExtensibleObject}.
 */
public class NameExtension extends ObjectExtension implements INameService {
	/**
	 * Creates a new instance of the {@link NameExtension} class.
	 */
	public NameExtension() {
		ComponentLibrary.getPlatforms().validateLicense();
	}

	/**
	 * Creates a new instance of the {@link NameExtension} class.
	 */
	public NameExtension(String name) {
		this();

		m_name = name;
	}

	/**
	 * Creates a deep copy of another name extension instance.
	 */
	protected NameExtension(@Nonnull NameExtension nameExtension,
			@Nonnull CopyContext context) {
		super(nameExtension, context);

		m_name = nameExtension.getName();
	}

	/**
	 * Creates a copy of this name extension instance.
	 *
	 * @param context The copy context indicating how the object should
	 *            be copied.
	 * @return The copied object.
	 */
	@Override
	public Object clone(CopyContext context) {
		return new NameExtension(this, context);
	}

	/**
	 * Determines if this object contains the same definition as another.
	 */
	@Override
	protected final boolean checkForSameDefinition(ObjectExtension other) {
		NameExtension objectOther = other instanceof NameExtension ? (NameExtension) other
				: null;
		if (objectOther == null)
			return false;

		// Check all properties that make up the definition of the
		// NameExtension.
		if (!ObjectHelper.equals(m_name, objectOther.m_name))
			return false;

		// Call the type specific method last to allow derived
		// object state to be compared.
		return checkForSameDefinition(objectOther);
	}

	/**
	 * Determines if this object contains the same definition as another.
	 */
	protected boolean checkForSameDefinition(NameExtension other) {
		if (other == null)
			return false;

		if (other.getClass() != NameExtension.class)
			return false;

		return true;
	}

	/**
	 * Computes the definition hash code of this object.
	 */
	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(-13932283, super
				.computeCurrentDefinitionHashCode(),
				DefinitionalObject.getDefinitionHashCode(m_name));
	}

	/**
	 * Gets the name.
	 */
	@Override
	public final String getName() {
		return m_name;
	}

	/**
	 * Sets the name.
	 */
	public final void setName(String value) {
		throwIfFrozen();

		m_name = value;
	}

	private String m_name;
}
