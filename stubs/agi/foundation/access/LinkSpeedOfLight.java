// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.access;

import agi.foundation.EvaluatorGroup;
import agi.foundation.IServiceProvider;
import agi.foundation.PropertyInvalidException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.AxesEvaluator;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Kinematics;
import agi.foundation.geometry.LinkDelayEvaluator;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.Vector;
import agi.foundation.geometry.VectorDisplacement;
import agi.foundation.geometry.VectorEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

/**
 * A link whose signal travels at the speed of light in an inertial frame: what one end sees of the other is where
 * the other end was (or will be) when the light left (or reaches) it.
 */
public class LinkSpeedOfLight extends DefinitionalObject implements ILinkService, IServiceProvider {
	private static final double SPEED_OF_LIGHT = 299792458.0;
	private static final double CONVERGENCE_TOLERANCE = 1e-10;
	private static final int MAXIMUM_ITERATIONS = 20;

	private IServiceProvider m_transmitter;
	private IServiceProvider m_receiver;
	private ReferenceFrame m_inertialFrame;

	public LinkSpeedOfLight(IServiceProvider transmitter, IServiceProvider receiver, ReferenceFrame inertialFrame) {
		m_transmitter = transmitter;
		m_receiver = receiver;
		m_inertialFrame = inertialFrame;
	}

	protected LinkSpeedOfLight(LinkSpeedOfLight existing, CopyContext context) {
		super(existing, context);
		m_transmitter = context.updateReference(existing.m_transmitter);
		m_receiver = context.updateReference(existing.m_receiver);
		m_inertialFrame = context.updateReference(existing.m_inertialFrame);
	}

	@Override
	public Object clone(CopyContext context) {
		return new LinkSpeedOfLight(this, context);
	}

	@Override
	public final IServiceProvider getTransmitter() {
		return m_transmitter;
	}

	@Override
	public final IServiceProvider getReceiver() {
		return m_receiver;
	}

	/** The frame in which light travels in straight lines at c. */
	public final ReferenceFrame getInertialFrame() {
		return m_inertialFrame;
	}

	/** The light travel time is iterated until it changes by less than this (s). */
	public final double getLightTravelTimeConvergenceTolerance() {
		return CONVERGENCE_TOLERANCE;
	}

	/** At a transmission time t, the positive offset τ to the reception time: |rx(t + τ) − tx(t)| = c τ. */
	public LinkDelayEvaluator getOffsetToReceptionTimeEvaluator(EvaluatorGroup group) {
		return new DelayEvaluator(group, this, true);
	}

	/** At a reception time t, the negative offset −τ to the transmission time: |rx(t) − tx(t − τ)| = c τ. */
	public LinkDelayEvaluator getOffsetToTransmissionTimeEvaluator(EvaluatorGroup group) {
		return new DelayEvaluator(group, this, false);
	}

	/** From the transmitter at t to the receiver at the reception time of the light sent at t. */
	@Override
	public VectorDisplacement getReceiverDisplacementRelativeToTransmitter() {
		return new LightTimeDisplacement(this, true);
	}

	/** From the receiver at t to the transmitter at the transmission time of the light received at t. */
	@Override
	public VectorDisplacement getTransmitterDisplacementRelativeToReceiver() {
		return new LightTimeDisplacement(this, false);
	}

	/** This link for any type it is an instance of (ILinkService among them), else null. */
	@Override
	public Object getService(Class<?> serviceType) {
		return serviceType != null && serviceType.isInstance(this) ? this : null;
	}

	@Override
	protected boolean checkForSameDefinition(DefinitionalObject other) {
		LinkSpeedOfLight o = (LinkSpeedOfLight) other;
		return areSameDefinition(m_transmitter, o.m_transmitter) && areSameDefinition(m_receiver, o.m_receiver)
				&& areSameDefinition(m_inertialFrame, o.m_inertialFrame);
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_transmitter),
				getDefinitionHashCode(m_receiver), getDefinitionHashCode(m_inertialFrame));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);
		enumerator.enumerateAnyObject(m_transmitter);
		enumerator.enumerateAnyObject(m_receiver);
		enumerator.enumerate(m_inertialFrame);
	}

	/** The light time τ >= 0 between the fixed end at t and the moving end at t ± τ (+ when the moving end receives). */
	private static double lightTime(PointEvaluator fixedEnd, PointEvaluator movingEnd, JulianDate date, boolean forward) {
		Cartesian fixed = fixedEnd.evaluate(date);
		double tau = movingEnd.evaluate(date).subtract(fixed).getMagnitude() / SPEED_OF_LIGHT;
		for (int i = 0; i < MAXIMUM_ITERATIONS; i++) {
			double next = movingEnd.evaluate(date.addSeconds(forward ? tau : -tau)).subtract(fixed).getMagnitude() / SPEED_OF_LIGHT;
			boolean converged = Math.abs(next - tau) < CONVERGENCE_TOLERANCE;
			tau = next;
			if (converged || !Double.isFinite(tau))
				break;
		}
		return tau;
	}

	/** The positions of both ends in the inertial frame. */
	private static final class Ends {
		final PointEvaluator transmitter;
		final PointEvaluator receiver;

		Ends(LinkSpeedOfLight link, EvaluatorGroup group) {
			PropertyInvalidException.validateNonNull(link.m_inertialFrame, "InertialFrame");
			Point tx = LinkInstantaneous.getLocationPoint(link.m_transmitter, "Transmitter");
			Point rx = LinkInstantaneous.getLocationPoint(link.m_receiver, "Receiver");
			transmitter = GeometryTransformer.observePoint(tx, link.m_inertialFrame, group);
			receiver = GeometryTransformer.observePoint(rx, link.m_inertialFrame, group);
		}
	}

	private static final class DelayEvaluator extends LinkDelayEvaluator {
		private final PointEvaluator m_transmitter;
		private final PointEvaluator m_receiver;
		private final boolean m_toReception;

		DelayEvaluator(EvaluatorGroup group, LinkSpeedOfLight link, boolean toReception) {
			super(group);
			Ends ends = new Ends(link, group);
			m_transmitter = ends.transmitter;
			m_receiver = ends.receiver;
			m_toReception = toReception;
		}

		private DelayEvaluator(DelayEvaluator existing, CopyContext context) {
			super(existing, context);
			m_transmitter = context.updateReference(existing.m_transmitter);
			m_receiver = context.updateReference(existing.m_receiver);
			m_toReception = existing.m_toReception;
		}

		@Override
		public Object clone(CopyContext context) {
			return new DelayEvaluator(this, context);
		}

		@Override
		public Duration evaluate(JulianDate date) {
			return m_toReception ? Duration.fromSeconds(lightTime(m_transmitter, m_receiver, date, true))
					: Duration.fromSeconds(-lightTime(m_receiver, m_transmitter, date, false));
		}

		@Override
		public boolean isAvailable(JulianDate date) {
			return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_transmitter, m_receiver);
		}

		@Override
		public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
			return EvaluatorHelper.getAvailabilityIntervals(consideredIntervals, m_transmitter, m_receiver);
		}

		@Override
		public boolean getIsTimeVarying() {
			return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_transmitter, m_receiver);
		}

		@Override
		public boolean getIsThreadSafe() {
			return false;
		}

		@Override
		protected void dispose(boolean disposing) {
			if (disposing) {
				m_transmitter.close();
				m_receiver.close();
			}
		}
	}

	/** The vector from one end at t to the other end at the light-time-delayed instant. */
	private static final class LightTimeDisplacement extends VectorDisplacement {
		private final LinkSpeedOfLight m_link;
		private final boolean m_fromTransmitter;

		LightTimeDisplacement(LinkSpeedOfLight link, boolean fromTransmitter) {
			m_link = link;
			m_fromTransmitter = fromTransmitter;
		}

		private LightTimeDisplacement(LightTimeDisplacement existing, CopyContext context) {
			super(existing, context);
			m_link = context.updateReference(existing.m_link);
			m_fromTransmitter = existing.m_fromTransmitter;
		}

		@Override
		public Object clone(CopyContext context) {
			return new LightTimeDisplacement(this, context);
		}

		@Override
		public Point getInitialPoint() {
			return m_fromTransmitter ? LinkInstantaneous.getLocationPoint(m_link.m_transmitter, "Transmitter")
					: LinkInstantaneous.getLocationPoint(m_link.m_receiver, "Receiver");
		}

		@Override
		public Point getFinalPoint() {
			return m_fromTransmitter ? LinkInstantaneous.getLocationPoint(m_link.m_receiver, "Receiver")
					: LinkInstantaneous.getLocationPoint(m_link.m_transmitter, "Transmitter");
		}

		@Override
		public VectorEvaluator getEvaluator(EvaluatorGroup group) {
			Ends ends = new Ends(m_link, group);
			PointEvaluator from = m_fromTransmitter ? ends.transmitter : ends.receiver;
			PointEvaluator to = m_fromTransmitter ? ends.receiver : ends.transmitter;
			AxesEvaluator inertialAxes = m_link.m_inertialFrame.getAxes().getEvaluator(group);
			return new Kinematics.VectorFunctionEvaluator(group, date -> {
				double tau = lightTime(from, to, date, m_fromTransmitter);
				Cartesian inInertialAxes = to.evaluate(date.addSeconds(m_fromTransmitter ? tau : -tau)).subtract(from.evaluate(date));
				return inInertialAxes.rotate(inertialAxes.evaluate(date).conjugate());
			});
		}

		@Override
		protected boolean checkForSameDefinition(Vector other) {
			LightTimeDisplacement o = (LightTimeDisplacement) other;
			return m_fromTransmitter == o.m_fromTransmitter && areSameDefinition(m_link, o.m_link);
		}

		@Override
		protected int computeCurrentDefinitionHashCode() {
			return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_link),
					getDefinitionHashCode(m_fromTransmitter));
		}

		@Override
		public void enumerateDependencies(DependencyEnumerator enumerator) {
			super.enumerateDependencies(enumerator);
			enumerator.enumerate(m_link);
		}
	}
}
