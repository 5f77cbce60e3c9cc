// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.infrastructure;

import agi.foundation.IServiceProvider;

public interface IChildrenService {
	Iterable<IServiceProvider> getChildren();

	Iterable<IServiceProvider> getDescendants();
}
