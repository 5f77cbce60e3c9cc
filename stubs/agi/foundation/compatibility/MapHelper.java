// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.compatibility;

import java.util.Map;

public final class MapHelper {
	private MapHelper() {
	}

	/** Adds the entry; throws when the key is already there. */
	public static <K, V> void add(Map<K, V> map, K key, V value) {
		if (map.containsKey(key))
			throw new IllegalArgumentException("An item with the same key has already been added.");
		map.put(key, value);
	}
}
