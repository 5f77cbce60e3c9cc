// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.compatibility;

import java.util.ArrayList;

/** A last-in, first-out list. */
public class Stack<T> {
	private final ArrayList<T> m_items = new ArrayList<T>();

	public void push(T item) {
		m_items.add(item);
	}

	public T pop() {
		return m_items.remove(m_items.size() - 1);
	}

	public int size() {
		return m_items.size();
	}
}
