// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.infrastructure;

import java.util.IdentityHashMap;
import java.util.Map;

import agi.foundation.IEvaluator;

/** Maps the objects being copied to their copies. */
public class CopyContext {
	private final Map<Object, Object> m_mappings = new IdentityHashMap<Object, Object>();

	public void addObjectMapping(Object from, Object to) {
		m_mappings.put(from, to);
	}

	/** The copy that the object maps to, or the object itself when it is not mapped. */
	@SuppressWarnings("unchecked")
	public <T> T updateReference(T objectToUpdate) {
		Object mapped = m_mappings.get(objectToUpdate);
		return mapped != null ? (T) mapped : objectToUpdate;
	}

	/** The copy that the object maps to, or else a new copy of it, recorded as its mapping. */
	@SuppressWarnings("unchecked")
	public <T> T cloneIfNotMapped(T objectToClone) {
		if (objectToClone == null)
			return null;
		Object mapped = m_mappings.get(objectToClone);
		if (mapped != null)
			return (T) mapped;
		Object copy;
		if (objectToClone instanceof DefinitionalObject)
			copy = ((DefinitionalObject) objectToClone).clone(this);
		else if (objectToClone instanceof IEvaluator)
			copy = ((IEvaluator) objectToClone).clone(this);
		else
			return objectToClone;
		addObjectMapping(objectToClone, copy);
		return (T) copy;
	}
}
