// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.compatibility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Iterates over the values that {@link #generate()} yields, in order. */
public abstract class GeneratorIterator<T> implements Iterable<T> {
	private List<T> m_values;

	protected abstract void generate();

	protected void yield(T value) {
		m_values.add(value);
	}

	@Override
	public Iterator<T> iterator() {
		List<T> values = new ArrayList<T>();
		m_values = values;
		generate();
		return values.iterator();
	}
}
