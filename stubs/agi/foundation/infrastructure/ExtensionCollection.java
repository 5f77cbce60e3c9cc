// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.infrastructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** The extensions attached to an {@link ExtensibleObject}; adding one makes the object its owner. */
public final class ExtensionCollection implements Iterable<ObjectExtension> {
	private final ExtensibleObject m_owner;
	private final List<ObjectExtension> m_extensions = new ArrayList<ObjectExtension>();

	ExtensionCollection(ExtensibleObject owner) {
		m_owner = owner;
	}

	public void add(ObjectExtension extension) {
		m_owner.throwIfFrozen();
		if (extension.getOwner() != null)
			throw new IllegalStateException("The extension is already attached to an object.");
		extension.setOwner(m_owner);
		m_extensions.add(extension);
	}

	@Override
	public Iterator<ObjectExtension> iterator() {
		return Collections.unmodifiableList(m_extensions).iterator();
	}
}
