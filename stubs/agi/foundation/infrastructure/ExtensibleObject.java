// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.infrastructure;

import agi.foundation.IServiceProvider;

/** A definitional object that offers services of its own and of the extensions attached to it. */
public abstract class ExtensibleObject extends DefinitionalObject implements IServiceProvider {
	private final ExtensionCollection m_extensions;

	protected ExtensibleObject() {
		m_extensions = new ExtensionCollection(this);
	}

	protected ExtensibleObject(ExtensibleObject existing, CopyContext context) {
		super(existing, context);
		m_extensions = new ExtensionCollection(this);
		for (ObjectExtension extension : existing.m_extensions)
			m_extensions.add(context.cloneIfNotMapped(extension));
	}

	public final ExtensionCollection getExtensions() {
		return m_extensions;
	}

	/** This object when it is of the type, else the first extension that offers the service, else null. */
	@Override
	public Object getService(Class<?> serviceType) {
		if (serviceType.isInstance(this))
			return this;
		for (ObjectExtension extension : m_extensions) {
			Object service = extension.getService(serviceType);
			if (service != null)
				return service;
		}
		return null;
	}

	@Override
	protected final boolean checkForSameDefinition(DefinitionalObject other) {
		ExtensibleObject object = (ExtensibleObject) other;
		return collectionItemsAreSameDefinition(m_extensions, object.m_extensions) && checkForSameDefinition(object);
	}

	protected abstract boolean checkForSameDefinition(ExtensibleObject other);

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), getCollectionHashCode(m_extensions));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);
		for (ObjectExtension extension : m_extensions)
			enumerator.enumerate(extension);
	}

	@Override
	protected void freezeAggregatedObjects() {
		for (ObjectExtension extension : m_extensions)
			extension.freeze();
	}
}
