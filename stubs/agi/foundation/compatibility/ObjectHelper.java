// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.compatibility;

import java.util.Objects;

public final class ObjectHelper {
	private ObjectHelper() {
	}

	public static boolean referenceEquals(Object first, Object second) {
		return first == second;
	}

	public static boolean equals(Object first, Object second) {
		return Objects.equals(first, second);
	}
}
