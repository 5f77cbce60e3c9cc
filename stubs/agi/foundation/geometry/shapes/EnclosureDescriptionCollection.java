// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import agi.foundation.compatibility.ArgumentNullException;

/** The enclosure functions of a field of view: a direction is inside when every function is &gt;= 0. Read-only. */
public class EnclosureDescriptionCollection implements Iterable<EnclosureDescription> {
	private final List<EnclosureDescription> m_items;

	public EnclosureDescriptionCollection(Iterable<EnclosureDescription> descriptions) {
		if (descriptions == null)
			throw new ArgumentNullException("descriptions");
		List<EnclosureDescription> items = new ArrayList<EnclosureDescription>();
		for (EnclosureDescription description : descriptions) {
			if (description == null)
				throw new ArgumentNullException("descriptions");
			items.add(description);
		}
		m_items = Collections.unmodifiableList(items);
	}

	public final int size() {
		return m_items.size();
	}

	public final EnclosureDescription get(int index) {
		return m_items.get(index);
	}

	@Override
	public final Iterator<EnclosureDescription> iterator() {
		return m_items.iterator();
	}
}
