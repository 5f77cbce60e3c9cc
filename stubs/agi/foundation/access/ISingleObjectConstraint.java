// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.access;

import agi.foundation.IServiceProvider;

/** A constraint applied to a single object. */
public interface ISingleObjectConstraint {
	IServiceProvider getConstrainedObject();

	void setConstrainedObject(IServiceProvider value);
}
