// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.access;

import agi.foundation.IServiceProvider;
import agi.foundation.Localization;
import agi.foundation.TypeLiteral;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.infrastructure.ServiceHelper;

/** Helpers for links. */
public final class LinkHelper {
	private LinkHelper() {
	}

	/**
	 * The link's {@link ILinkService}; throws {@link ArgumentNullException} when the link is null and
	 * ServiceNotAvailableException when it offers no ILinkService.
	 */
	public static ILinkService getLinkService(IServiceProvider link) {
		if (link == null)
			throw new ArgumentNullException("link");
		return ServiceHelper.getService(new TypeLiteral<ILinkService>() {
		}, link, Localization.getConstrainedLinkIsNotILinkService());
	}

	/** The other end of a link. */
	public static LinkRole getOppositeLinkEnd(LinkRole role) {
		if (role == null)
			throw new ArgumentNullException("role");
		return role == LinkRole.TRANSMITTER ? LinkRole.RECEIVER : LinkRole.TRANSMITTER;
	}

	/** The participant of the link in the given role. */
	public static IServiceProvider getParticipantByRole(ILinkService link, LinkRole role) {
		if (link == null)
			throw new ArgumentNullException("link");
		if (role == null)
			throw new ArgumentNullException("role");
		return role == LinkRole.TRANSMITTER ? link.getTransmitter() : link.getReceiver();
	}
}
