// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.access;

import agi.foundation.IServiceProvider;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.geometry.VectorDisplacement;

/** Helpers for link constraints. */
public final class AccessConstraintHelper {
	private AccessConstraintHelper() {
	}

	/**
	 * The link's displacement from the constrained end to the other end (its initial point is the constrained end).
	 * Throws {@link PropertyInvalidException} when ConstrainedLink or ConstrainedLinkEnd is null, and
	 * ServiceNotAvailableException when the link offers no {@link ILinkService}.
	 */
	public static VectorDisplacement getDisplacementVectorForLinkConstraint(ILinkConstraint constraint) {
		ILinkService link = getLinkService(constraint);
		return constraint.getConstrainedLinkEnd() == LinkRole.TRANSMITTER
				? link.getReceiverDisplacementRelativeToTransmitter()
				: link.getTransmitterDisplacementRelativeToReceiver();
	}

	/** The participant at the constrained end of the constraint's link. */
	public static IServiceProvider getConstrainedLinkEnd(ILinkConstraint constraint) {
		ILinkService link = getLinkService(constraint);
		return LinkHelper.getParticipantByRole(link, constraint.getConstrainedLinkEnd());
	}

	private static ILinkService getLinkService(ILinkConstraint constraint) {
		if (constraint == null)
			throw new ArgumentNullException("constraint");
		PropertyInvalidException.validateNonNull(constraint.getConstrainedLink(), "ConstrainedLink");
		PropertyInvalidException.validateNonNull(constraint.getConstrainedLinkEnd(), "ConstrainedLinkEnd");
		return LinkHelper.getLinkService(constraint.getConstrainedLink());
	}
}
