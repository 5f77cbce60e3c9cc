// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.infrastructure;

import java.util.ArrayList;
import java.util.List;

import agi.foundation.IServiceProvider;

public final class ChildrenExtension {
	private ChildrenExtension() {
	}

	/** All the descendants of the provider: its children, theirs, and so on. */
	public static Iterable<IServiceProvider> findDescendants(IServiceProvider provider) {
		List<IServiceProvider> result = new ArrayList<IServiceProvider>();
		addDescendants(provider, result);
		return result;
	}

	private static void addDescendants(IServiceProvider provider, List<IServiceProvider> result) {
		IChildrenService children = (IChildrenService) provider.getService(IChildrenService.class);
		if (children == null)
			return;
		for (IServiceProvider child : children.getChildren()) {
			result.add(child);
			addDescendants(child, result);
		}
	}
}
