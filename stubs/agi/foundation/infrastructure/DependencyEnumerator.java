// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.infrastructure;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** Visits the objects that a definitional object depends on, each once. */
public abstract class DependencyEnumerator {
	private final Set<Object> m_visited = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

	public <T> void enumerate(T dependency) {
		enumerateAnyObject(dependency);
	}

	public void enumerateAnyObject(Object dependency) {
		if (dependency == null || !m_visited.add(dependency))
			return;
		if (dependency instanceof DefinitionalObject)
			((DefinitionalObject) dependency).enumerateDependencies(this);
	}
}
