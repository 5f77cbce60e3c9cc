// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.access;

import agi.foundation.IServiceProvider;
import agi.foundation.geometry.VectorDisplacement;

/** A link between a transmitter and a receiver. */
public interface ILinkService {
	IServiceProvider getTransmitter();

	IServiceProvider getReceiver();

	/** The vector from the transmitter to the receiver. */
	VectorDisplacement getReceiverDisplacementRelativeToTransmitter();

	/** The vector from the receiver to the transmitter. */
	VectorDisplacement getTransmitterDisplacementRelativeToReceiver();
}
