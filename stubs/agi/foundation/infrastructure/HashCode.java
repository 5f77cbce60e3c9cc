// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.infrastructure;

public final class HashCode {
	private HashCode() {
	}

	public static int combine(int... values) {
		int result = 17;
		for (int value : values)
			result = result * 31 + value;
		return result;
	}
}
