// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.infrastructure;

import agi.foundation.IServiceProvider;

/** Adds services to the {@link ExtensibleObject} it is attached to. */
public abstract class ObjectExtension extends DefinitionalObject implements IServiceProvider {
	private ExtensibleObject m_owner;

	protected ObjectExtension() {
	}

	protected ObjectExtension(ObjectExtension existing, CopyContext context) {
		super(existing, context);
	}

	/** The object this extension is attached to, or null. */
	public final ExtensibleObject getOwner() {
		return m_owner;
	}

	final void setOwner(ExtensibleObject owner) {
		m_owner = owner;
	}

	/** This extension when it is of the type, else null. */
	@Override
	public Object getService(Class<?> serviceType) {
		return serviceType.isInstance(this) ? this : null;
	}

	@Override
	protected final boolean checkForSameDefinition(DefinitionalObject other) {
		return checkForSameDefinition((ObjectExtension) other);
	}

	protected abstract boolean checkForSameDefinition(ObjectExtension other);
}
