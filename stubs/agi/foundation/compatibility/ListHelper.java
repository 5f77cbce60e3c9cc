// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.compatibility;

import java.util.ArrayList;

public final class ListHelper {
	private ListHelper() {
	}

	public static <TInput, TOutput> ArrayList<TOutput> convertAll(Iterable<TInput> items, Converter<TInput, TOutput> converter) {
		ArrayList<TOutput> result = new ArrayList<TOutput>();
		for (TInput item : items)
			result.add(converter.invoke(item));
		return result;
	}
}
