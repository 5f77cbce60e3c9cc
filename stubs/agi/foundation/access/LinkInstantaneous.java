// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.access;

import agi.foundation.IServiceProvider;
import agi.foundation.TypeLiteral;
import agi.foundation.geometry.ILocationPointService;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.VectorDisplacement;
import agi.foundation.geometry.VectorTrueDisplacement;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ServiceHelper;

/** A link with no light-time delay: both ends are taken at the same instant. */
public class LinkInstantaneous extends DefinitionalObject implements ILinkService, IServiceProvider {
	private IServiceProvider m_transmitter;
	private IServiceProvider m_receiver;

	public LinkInstantaneous(IServiceProvider transmitter, IServiceProvider receiver) {
		m_transmitter = transmitter;
		m_receiver = receiver;
	}

	protected LinkInstantaneous(LinkInstantaneous existing, CopyContext context) {
		super(existing, context);
		m_transmitter = context.updateReference(existing.m_transmitter);
		m_receiver = context.updateReference(existing.m_receiver);
	}

	@Override
	public Object clone(CopyContext context) {
		return new LinkInstantaneous(this, context);
	}

	@Override
	public final IServiceProvider getTransmitter() {
		return m_transmitter;
	}

	@Override
	public final IServiceProvider getReceiver() {
		return m_receiver;
	}

	/** The geometric vector from the transmitter's location point to the receiver's. */
	@Override
	public VectorDisplacement getReceiverDisplacementRelativeToTransmitter() {
		return new VectorTrueDisplacement(getLocationPoint(m_transmitter, "Transmitter"), getLocationPoint(m_receiver, "Receiver"));
	}

	/** The geometric vector from the receiver's location point to the transmitter's. */
	@Override
	public VectorDisplacement getTransmitterDisplacementRelativeToReceiver() {
		return new VectorTrueDisplacement(getLocationPoint(m_receiver, "Receiver"), getLocationPoint(m_transmitter, "Transmitter"));
	}

	/** This link for any type it is an instance of (ILinkService among them), else null. */
	@Override
	public Object getService(Class<?> serviceType) {
		return serviceType != null && serviceType.isInstance(this) ? this : null;
	}

	@Override
	protected boolean checkForSameDefinition(DefinitionalObject other) {
		LinkInstantaneous o = (LinkInstantaneous) other;
		return areSameDefinition(m_transmitter, o.m_transmitter) && areSameDefinition(m_receiver, o.m_receiver);
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_transmitter),
				getDefinitionHashCode(m_receiver));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);
		enumerator.enumerateAnyObject(m_transmitter);
		enumerator.enumerateAnyObject(m_receiver);
	}

	/** The participant's location point; throws when the participant is null or has none. */
	static Point getLocationPoint(IServiceProvider participant, String role) {
		ILocationPointService service = ServiceHelper.getService(new TypeLiteral<ILocationPointService>() {
		}, participant, "The link's " + role + " does not offer ILocationPointService.");
		Point point = service.getLocationPoint();
		if (point == null)
			throw new IllegalStateException("The link's " + role + " has a null location point.");
		return point;
	}
}
