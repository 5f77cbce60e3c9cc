// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.access;

import agi.foundation.IServiceProvider;

/** A constraint applied to one end of a link. */
public interface ILinkConstraint {
	/** The link, which must offer {@link ILinkService}. */
	IServiceProvider getConstrainedLink();

	void setConstrainedLink(IServiceProvider value);

	/** The end of the link the constraint is applied to. */
	LinkRole getConstrainedLinkEnd();

	void setConstrainedLinkEnd(LinkRole value);
}
