package agi.foundation.access.constraints;

import agi.foundation.ComponentLibrary;
import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IServiceProvider;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.TypeLiteral;
import agi.foundation.access.AccessConstraint;
import agi.foundation.access.AccessConstraintEvaluator;
import agi.foundation.access.AccessConstraintSampling;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.ILinkConstraint;
import agi.foundation.access.ILinkService;
import agi.foundation.access.LinkInstantaneous;
import agi.foundation.access.LinkRole;
import agi.foundation.access.LinkSpeedOfLight;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ObjectHelper;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.KinematicTransformation;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.ILocationPointService;
import agi.foundation.geometry.LinkDelayEvaluator;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.ReferenceFrameEvaluator;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.IIsTimeVarying;
import agi.foundation.infrastructure.IThreadAware;
import agi.foundation.infrastructure.ServiceHelper;
import agi.foundation.time.Duration;
import agi.foundation.time.IAvailability;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** 
 Access constraint that evaluates the degree to which line of sight
 between the two ends of a link is obstructed by the central body.
*/
public class CentralBodyObstructionConstraint extends AccessConstraint implements ILinkConstraint {
	/**
	 Initializes a new instance of the {@link CentralBodyObstructionConstraint}
	 class to use {@link CentralBodiesFacet#getFromContext CentralBodiesFacet.getFromContext}().getEarth().
	*/
	public CentralBodyObstructionConstraint() {
		// The default constructor takes Earth from the current CentralBodiesFacet context at
		// construction time, not at evaluation time.
		this(null, CentralBodiesFacet.getFromContext().getEarth());
	}

	/**
	 Initializes a new instance of the {@link CentralBodyObstructionConstraint}
	 class.
	 * @param centralBody The central body used as the obstructing object.
	*/
	public CentralBodyObstructionConstraint(CentralBody centralBody) {
		this(null, centralBody);
	}

	/**
	 Initializes a new instance of the {@link CentralBodyObstructionConstraint}
	 class.
	 * @param constrainedLink The link to constrain. This can be <b>null</b>
	 * @param centralBody The central body used as the obstructing object.
	*/
	public CentralBodyObstructionConstraint(IServiceProvider constrainedLink, CentralBody centralBody) {
		ComponentLibrary.getPlatforms().validateLicense();
		setEvaluationOrder(10);
		m_constrainedLink = constrainedLink;
		// The end defaults to LinkRole.getDefault() and is never null when set through this
		// constructor.
		m_constrainedLinkEnd = LinkRole.getDefault();
		m_centralBody = centralBody;
	}

	/**
	 * Customizable copy constructor.
	 * @param source The object to copy.
	 * @param context A {@link CopyContext} that manages the copy to help avoid circular loops and clones of clones.
	*/
	protected CentralBodyObstructionConstraint(@Nonnull CentralBodyObstructionConstraint source, @Nonnull CopyContext context) {
		super(source, context);
		m_centralBody = context.updateReference(source.m_centralBody);
		m_tolerance = source.m_tolerance;
		m_constrainedLink = context.updateReference(source.m_constrainedLink);
		m_constrainedLinkEnd = source.m_constrainedLinkEnd;
	}

	/**
	 * Copies the object.
	 * @param context A {@link CopyContext} that manages the copy to help avoid circular loops and clones of clones.
	*/
	@Override
	public Object clone(CopyContext context) {
		return new CentralBodyObstructionConstraint(this, context);
	}

	/**
	 * Determines if the two objects are equivalent.
	 * @param obj The other object to evaluate.
	*/
	@Override
	protected final boolean checkForSameDefinition(AccessConstraint obj) {
		CentralBodyObstructionConstraint other = obj instanceof CentralBodyObstructionConstraint ? (CentralBodyObstructionConstraint)obj : null;
		return other != null
			&& areSameDefinition(m_centralBody, other.m_centralBody)
			&& areSameDefinition(m_tolerance, other.m_tolerance)
			&& areSameDefinition(m_constrainedLink, other.m_constrainedLink)
			&& areSameDefinition(m_constrainedLinkEnd, other.m_constrainedLinkEnd)
			&& checkForSameDefinition(other);
	}

	/**
	 * Checks that the other object is exactly of class {@link CentralBodyObstructionConstraint}.
	 * @param other The other instance to check.
	*/
	protected boolean checkForSameDefinition(CentralBodyObstructionConstraint other) {
		// Instances of a subclass fail this check unless the subclass overrides it.
		return other != null && other.getClass() == CentralBodyObstructionConstraint.class;
	}

	/**
	 * Computes the hash code for the current object.
	*/
	@Override
	protected int computeCurrentDefinitionHashCode() {
		// The hash combines the same fields that checkForSameDefinition compares, so equal
		// definitions hash equally.
		return HashCode.combine(
			-1455119248,
			super.computeCurrentDefinitionHashCode(),
			DefinitionalObject.getDefinitionHashCode(this.m_constrainedLink),
			DefinitionalObject.getDefinitionHashCode(this.m_constrainedLinkEnd),
			DefinitionalObject.getDefinitionHashCode(this.m_centralBody),
			getDefinitionHashCode(this.m_tolerance));
	}

	/**
	 Enumerates the dependencies of this object.
	*/
	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);
		enumerator.enumerateAnyObject(m_constrainedLink);
		enumerator.enumerate(m_centralBody);
	}

	/**
	 Gets the central body that is used as the obstruction object in this constraint.
	*/
	public final CentralBody getCentralBody() {
		return m_centralBody;
	}
	/**
	 Sets the central body that is used as the obstruction object in this constraint.
	*/
	public final void setCentralBody(CentralBody value) {
		throwIfFrozen();
		m_centralBody = value;
	}

	private CentralBody m_centralBody;

	/**
	 Gets the link to constrain.
	*/
	public final IServiceProvider getConstrainedLink() {
		return m_constrainedLink;
	}
	/**
	 Sets the link to constrain.
	*/
	public final void setConstrainedLink(IServiceProvider value) {
		throwIfFrozen();
		m_constrainedLink = value;
	}

	/**
	 Gets the end of the link to constrain.
	*/
	@Nonnull
	public final LinkRole getConstrainedLinkEnd() {
		return m_constrainedLinkEnd;
	}
	/**
	 Sets the end of the link to constrain.
	*/
	public final void setConstrainedLinkEnd(@Nonnull LinkRole value) {
		throwIfFrozen();
		m_constrainedLinkEnd = value;
	}

	/**
	 Gets the tolerance for the constraint.
	*/
	public final double getTolerance() {
		return m_tolerance;
	}
	/**
	 Sets the tolerance for the constraint.
	*/
	public final void setTolerance(double value) {
		throwIfFrozen();
		m_tolerance = value;
	}

	/**
	 Returns a string representation of this object.
	*/
	@Override
	public String toString() {
		return "CentralBodyObstructionConstraint: Name: " + m_centralBody.getName();
	}

	/**
	 Builds an optimized {@link AccessConstraintEvaluator} that calculates
	 the degree of satisfaction for a constraint.
	 @param builder The builder with which to build the evaluator.
	 @param group The evaluator group for the new evaluator using {@link EvaluatorGroup#createEvaluator EvaluatorGroup.createEvaluator}().
	 @see ConstraintQueryBuilder
	*/
	@Override
	public void buildQueryEvaluator(ConstraintQueryBuilder builder, EvaluatorGroup group) {
		if(builder == null) {
			throw new ArgumentNullException("builder");
		}
		if(group == null) {
			throw new ArgumentNullException("group");
		}
		// The setters do not validate, so the central body and a positive tolerance are enforced
		// only here, when the evaluator is built.
		PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");
		PropertyInvalidException.validateGreaterThanZero(getTolerance(), "Tolerance");
		// The callback names the method so the group can look it up.
		builder.addConstraintFunction(group.createEvaluator(new EvaluatorGroup.Callback1<AccessConstraintEvaluator, IServiceProvider>(this,
				"createEvaluator", new Class[]{EvaluatorGroup.class, IServiceProvider.class}) {
			@Override
			public AccessConstraintEvaluator invoke(EvaluatorGroup evaluators, IServiceProvider timeObserver) {
				return CentralBodyObstructionConstraint.this.createEvaluator(evaluators, timeObserver);
			}
		}, builder.getInputTimeObserver()), builder.getInputTimeObserver());
	}

	@Nonnull
	private AccessConstraintEvaluator createEvaluator(@Nonnull EvaluatorGroup evaluators, IServiceProvider timeObserver) {
		ILinkService link = ServiceHelper.getService(new TypeLiteral<ILinkService>() { }, getConstrainedLink());
		LinkInstantaneous instantaneousLink = link instanceof LinkInstantaneous ? (LinkInstantaneous)link : null;
		if (instantaneousLink != null) {
			return new InstantaneousEvaluator(evaluators, instantaneousLink, this);
		}

		LinkSpeedOfLight speedOfLightLink = link instanceof LinkSpeedOfLight ? (LinkSpeedOfLight)link : null;
		if (speedOfLightLink != null) {
			return new SpeedOfLightEvaluator(evaluators, speedOfLightLink, this, timeObserver);
		}

		// Only LinkInstantaneous and LinkSpeedOfLight links are supported. Any other ILinkService
		// ends here.
		throw new IllegalStateException();
	}

	private double m_tolerance = 1.0e-8;
	private IServiceProvider m_constrainedLink;
	@Nonnull
	private LinkRole m_constrainedLinkEnd = LinkRole.getDefault();

	private static final class SpeedOfLightEvaluator extends AccessConstraintEvaluator {
		public SpeedOfLightEvaluator(@Nonnull EvaluatorGroup evaluatorGroup, @Nonnull LinkSpeedOfLight constrainedLink, @Nonnull CentralBodyObstructionConstraint evaluatedConstraint, IServiceProvider timeObserver) {
			super(evaluatorGroup);

			if(constrainedLink == null) {
				throw new ArgumentNullException("link");
			}

			if(evaluatedConstraint == null) {
				throw new ArgumentNullException("constraint");
			}

			IServiceProvider thisObject = null;
			IServiceProvider otherObject = null;

			// This is a reference comparison. Any observer other than the transmitter itself,
			// including null, is treated as the receiver end.
			if(ObjectHelper.referenceEquals(timeObserver, constrainedLink.getTransmitter())) {
				thisObject = constrainedLink.getTransmitter();
				otherObject = constrainedLink.getReceiver();
				m_direction = 1;
				// Transmitter-side observation looks ahead to reception time, and the receiver
				// side looks back to transmission time. The delay evaluator is chosen to match
				// m_direction.
				m_lightTravelTimeEvaluator = constrainedLink.getOffsetToReceptionTimeEvaluator(evaluatorGroup);
			} else {
				thisObject = constrainedLink.getReceiver();
				otherObject = constrainedLink.getTransmitter();
				m_direction = -1;
				m_lightTravelTimeEvaluator = constrainedLink.getOffsetToTransmissionTimeEvaluator(evaluatorGroup);
			}

			Point thisLocationPoint = ServiceHelper.getService(new TypeLiteral<ILocationPointService>() { }, thisObject).getLocationPoint();
			Point otherLocationPoint = ServiceHelper.getService(new TypeLiteral<ILocationPointService>() { }, otherObject).getLocationPoint();
			ReferenceFrame inertialFrame = constrainedLink.getInertialFrame();
			m_shape = evaluatedConstraint.getCentralBody().getShape();

			//  Get the thing's point in the inertial frame.
			m_thisInInertialEvaluator = GeometryTransformer.observePoint(thisLocationPoint, inertialFrame, evaluatorGroup);

			//  Get the other's point in the inertial frame.
			m_otherInInertialEvaluator = GeometryTransformer.observePoint(otherLocationPoint, inertialFrame, evaluatorGroup);

			//  Get the inertial to fixed transformation.
			m_inertialToFixedEvaluator = GeometryTransformer.getReferenceFrameTransformation(inertialFrame, evaluatedConstraint.getCentralBody().getFixedFrame(), evaluatorGroup);

			// The convergence tolerance comes from the link, not from this constraint's tolerance.
			m_lightTimeConvergenceTolerance = constrainedLink.getLightTravelTimeConvergenceTolerance();
			// Like the other settings read here, this tolerance is a snapshot taken at
			// construction.
			setTolerance(evaluatedConstraint.getTolerance());

			if (evaluatedConstraint.getSampling().getUseFunctionSamplingSuggestion())
			{
				// A sampling evaluator exists only when function sampling suggestions are enabled.
				// Otherwise m_sampling stays null, and every use below checks for that.
				m_sampling = AccessConstraintSampling.getNextStepFromRelativeMotionEvaluator(new ReferenceFrame(thisLocationPoint, evaluatedConstraint.getCentralBody().getFixedFrame().getAxes()), otherLocationPoint, 0.34, evaluatorGroup);
			}
		}

		private SpeedOfLightEvaluator(@Nonnull SpeedOfLightEvaluator source, @Nonnull CopyContext context) {
			super(source, context);

			m_shape = context.updateReference(source.m_shape);
			m_thisInInertialEvaluator = source.m_thisInInertialEvaluator;
			m_otherInInertialEvaluator = source.m_otherInInertialEvaluator;
			m_inertialToFixedEvaluator = source.m_inertialToFixedEvaluator;
			m_lightTimeConvergenceTolerance = source.m_lightTimeConvergenceTolerance;
			m_lightTravelTimeEvaluator = source.m_lightTravelTimeEvaluator;
			m_direction = source.m_direction;
			m_sampling = source.m_sampling;

			// The fields are first copied by reference and then remapped through the context. The
			// clone therefore shares or replaces each evaluator as the context decides.
			updateEvaluatorReferences(context);
		}

		public void updateEvaluatorReferences(CopyContext context) {
			m_thisInInertialEvaluator = context.updateReference(m_thisInInertialEvaluator);
			m_otherInInertialEvaluator = context.updateReference(m_otherInInertialEvaluator);
			m_inertialToFixedEvaluator = context.updateReference(m_inertialToFixedEvaluator);
			m_lightTravelTimeEvaluator = context.updateReference(m_lightTravelTimeEvaluator);
			m_sampling = context.updateReference(m_sampling);
		}

		@Override
		public Object clone(CopyContext context) {
			return new SpeedOfLightEvaluator(this, context);
		}

		@Override
		protected void dispose(boolean disposing) {
			// The flag makes dispose idempotent, so the owned evaluators are closed at most once.
			if (!m_isDisposed && disposing) {
				m_isDisposed = true;
				m_thisInInertialEvaluator.close();
				m_otherInInertialEvaluator.close();
				m_inertialToFixedEvaluator.close();
				m_lightTravelTimeEvaluator.close();
				if (m_sampling != null) {
				   m_sampling.close();
				}
			}
		}

		@Override
		public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
			// m_sampling is left out of availability because it only drives sample suggestions,
			// and getNextSampleSuggestion checks its availability separately.
			return EvaluatorHelper.getAvailabilityIntervals(consideredIntervals, new IAvailability[]{m_inertialToFixedEvaluator, m_lightTravelTimeEvaluator, m_thisInInertialEvaluator, m_otherInInertialEvaluator});
		}

		@Override
		public boolean isAvailable(@Nonnull JulianDate epoch) {
			return EvaluatorHelper.allEvaluatorsAreAvailable(epoch, new IAvailability[]{m_thisInInertialEvaluator, m_otherInInertialEvaluator, m_inertialToFixedEvaluator, m_lightTravelTimeEvaluator});
		}

		@Override
		public boolean getIsTimeVarying() {
			return EvaluatorHelper.anyEvaluatorIsTimeVarying(new IIsTimeVarying[]{m_thisInInertialEvaluator, m_otherInInertialEvaluator, m_inertialToFixedEvaluator, m_lightTravelTimeEvaluator, m_sampling});
		}

		@Override
		public boolean getIsThreadSafe() {
			return EvaluatorHelper.allEvaluatorsAreThreadSafe(new IThreadAware[]{m_thisInInertialEvaluator, m_otherInInertialEvaluator, m_inertialToFixedEvaluator, m_lightTravelTimeEvaluator, m_sampling});
		}

		@Override
		@SuppressWarnings("boxing")
		public Double evaluate(@Nonnull JulianDate epoch) {
			//  Get light journey time from thing to other.
			Duration lightTime = m_lightTravelTimeEvaluator.evaluate(epoch);

			//  Get the inertial position of this object at the epoch.
			Cartesian inertialFrom = m_thisInInertialEvaluator.evaluate(epoch);

			//  Get the inertial position of the other object at the light journey time
			//  after the epoch.
			Cartesian inertialTo = m_otherInInertialEvaluator.evaluate(epoch.add(lightTime));

			Cartesian delta = Cartesian.subtract(inertialTo, inertialFrom);
			double deltaMagnitude = delta.getMagnitude();

			//  Make a first-cut assumption of the travel time by
			//  assuming the speed of light exactly.
			double travelTime = deltaMagnitude / 2.99792458e8;

			double speedOfLight = 2.99792458e8;
			boolean iterationNeeded = false;
			// Iteration is considered only when the first-cut travel time exceeds the link's
			// convergence tolerance. For example, a separation of 3.0e7 gives 3.0e7 /
			// 2.99792458e8, about 0.1 s, so iteration would be considered.
			if (travelTime > m_lightTimeConvergenceTolerance) {
				speedOfLight = deltaMagnitude / travelTime;
				if (speedOfLight > 1.5e8) {
					iterationNeeded = true;
				}
			}

			//  Distance below which the photon travel time is not iterated.
			final double hostVsPhotonTolerance = 1.0e-3;

			//  Degree of obstruction without accounting for the travel time; the
			//  distance used for the travel time is returned in 'distanceToClosestPoint'.
			double[] refDistanceToClosestPoint = {0.0};
			// The first pass uses a zero photon offset. The distance it returns decides whether
			// the travel time needs iterating.
			double degree = accountForPhotonMotion(inertialFrom, inertialTo, epoch, 0.0, refDistanceToClosestPoint);
			double distanceToClosestPoint = refDistanceToClosestPoint[0];

			// The travel time is iterated only when the first pass asks for it and the returned
			// closest-point distance exceeds hostVsPhotonTolerance. Otherwise the zero-offset
			// degree is returned as is.
			if (iterationNeeded && distanceToClosestPoint > hostVsPhotonTolerance) {
				// This seeds the iteration with the time to cover the closest-point distance
				// rather than the full separation. For example, 6.0e6 / 2.99792458e8 is about 0.02
				// s.
				travelTime = distanceToClosestPoint / speedOfLight;
				double travelTimeConsecutiveDifference = travelTime;

				int iterationCount = 0;
				final int iterationLimit = 10;
				double previousTravelTimeConsecutiveDifference;

				// The loop ends in one of three ways: after iterationLimit passes, when
				// consecutive travel times differ by no more than the convergence tolerance, or
				// when the difference grows after the third pass. In every case the degree from
				// the last pass is returned.
				do {
					if (!(iterationCount < iterationLimit && travelTimeConsecutiveDifference > m_lightTimeConvergenceTolerance)) {
						break;
					}

					iterationCount++;
					previousTravelTimeConsecutiveDifference = travelTimeConsecutiveDifference;
					double lastTravelTime = travelTime;

					double[] refDistanceToClosestPoint1 = {0.0};
					// m_direction makes the epoch shift forward when the observer is the
					// transmitter and backward when it is the receiver.
					degree = accountForPhotonMotion(inertialFrom, inertialTo, epoch, m_direction * travelTime, refDistanceToClosestPoint1);
					distanceToClosestPoint = refDistanceToClosestPoint1[0];
					travelTime = distanceToClosestPoint / speedOfLight;

					travelTimeConsecutiveDifference = Math.abs(lastTravelTime - travelTime);

					// The first passes are not checked, so early oscillation is tolerated. A
					// growing difference after that ends the loop, which keeps it from chasing a
					// diverging estimate.
					if (iterationCount > 2 && travelTimeConsecutiveDifference > previousTravelTimeConsecutiveDifference) {
						break;
					}
				} while (true);
			}

			return degree;
		}

		@Override
		@SuppressWarnings("boxing")
		@Nonnull
		public Motion1<Double> evaluate(@Nonnull JulianDate epoch, int order) {
			// The order argument is ignored. Only the value is supplied, with no derivatives.
			return new Motion1<Double>(evaluate(epoch));
		}

		@Nonnull
		@Override
		public JulianDate getNextSampleSuggestion(@Nonnull JulianDate epoch) {
			if (m_sampling != null && m_sampling.isAvailable(epoch)) {
				return m_sampling.evaluate(epoch);
			}

			// With no usable suggestion, the epoch itself is returned.
			return epoch;
		}

		/**
		 * The positions stay fixed in the inertial frame. Only the inertial-to-fixed
		 * transformation is taken at the shifted epoch, so the central body's rotation during the
		 * photon's flight is accounted for. The one-element array carries the closest-point
		 * distance back to the caller.
		 */
		private final double accountForPhotonMotion(@Nonnull Cartesian pointFrom, @Nonnull Cartesian pointTo, @Nonnull JulianDate epoch, double photonTravelTime, @Nonnull double[] deltaMagnitude) {
			//  Accounting for the photon's travel time between this object and the
			//  other one, consider it to travel in a straight line at a fixed velocity.
			epoch = epoch.addSeconds(photonTravelTime);

			//  Get the transformation from the inertial frame to the central body's fixed frame.
			KinematicTransformation inertialToFixed = m_inertialToFixedEvaluator.evaluate(epoch);

			//  Transform the 2 positions to the fixed frame.
			Cartesian fixedFrom = inertialToFixed.transform(pointFrom);
			Cartesian fixedTo = inertialToFixed.transform(pointTo);

			//  Check for obstruction between the 2 points and return the results.
			return m_shape.getDegreeOfObstruction(fixedFrom, fixedTo, deltaMagnitude);
		}

		private Ellipsoid m_shape;
		private double m_lightTimeConvergenceTolerance;
		private int m_direction;
		private boolean m_isDisposed;
		@Nonnull
		private PointEvaluator m_thisInInertialEvaluator;
		@Nonnull
		private PointEvaluator m_otherInInertialEvaluator;
		@Nonnull
		private ReferenceFrameEvaluator m_inertialToFixedEvaluator;
		@Nonnull
		private LinkDelayEvaluator m_lightTravelTimeEvaluator;
		@Nullable
		private Evaluator<JulianDate> m_sampling;
	}

	private static final class InstantaneousEvaluator extends AccessConstraintEvaluator {

		public InstantaneousEvaluator(@Nonnull EvaluatorGroup evaluatorGroup, @Nonnull LinkInstantaneous constrainedLink, @Nonnull CentralBodyObstructionConstraint evaluatedConstraint) {
			super(evaluatorGroup);

			if(constrainedLink == null) {
				throw new ArgumentNullException("link");
			}

			if(evaluatedConstraint == null) {
				throw new ArgumentNullException("constraint");
			}

			// The tolerance is copied when the evaluator is created. Later changes to the
			// constraint do not reach an existing evaluator.
			setTolerance(evaluatedConstraint.getTolerance());
			IServiceProvider transmitter = constrainedLink.getTransmitter();
			IServiceProvider receiver = constrainedLink.getReceiver();

			Point transmitterLocationPoint = ServiceHelper.getService(new TypeLiteral<ILocationPointService>() { }, transmitter).getLocationPoint();
			Point receiverLocationPoint = ServiceHelper.getService(new TypeLiteral<ILocationPointService>() { }, receiver).getLocationPoint();
			ReferenceFrame fixedFrame = evaluatedConstraint.getCentralBody().getFixedFrame();

			//  Get the thing's point in the fixed frame.
			m_thisInFixedEvaluator = GeometryTransformer.observePoint(transmitterLocationPoint, fixedFrame, evaluatorGroup);

			//  Get the other's point in the fixed frame.
			m_otherInFixedEvaluator = GeometryTransformer.observePoint(receiverLocationPoint, fixedFrame, evaluatorGroup);

			m_shape = evaluatedConstraint.getCentralBody().getShape();
			if(evaluatedConstraint.getSampling().getUseFunctionSamplingSuggestion()) {
				m_sampling = AccessConstraintSampling.getNextStepFromRelativeMotionEvaluator(new ReferenceFrame(transmitterLocationPoint, fixedFrame.getAxes()), receiverLocationPoint, 0.34, evaluatorGroup);
			}
		}

		private InstantaneousEvaluator(@Nonnull InstantaneousEvaluator source, @Nonnull CopyContext context) {
			super(source, context);

			m_thisInFixedEvaluator = source.m_thisInFixedEvaluator;
			m_otherInFixedEvaluator = source.m_otherInFixedEvaluator;
			m_shape = context.updateReference(source.m_shape);
			m_sampling = source.m_sampling;

			updateEvaluatorReferences(context);
		}

		public void updateEvaluatorReferences(CopyContext context) {
			m_thisInFixedEvaluator = context.updateReference(m_thisInFixedEvaluator);
			m_otherInFixedEvaluator = context.updateReference(m_otherInFixedEvaluator);
			m_sampling = context.updateReference(m_sampling);
		}

		@Override
		public Object clone(CopyContext context) {
			return new InstantaneousEvaluator(this, context);
		}

		@Override
		protected void dispose(boolean disposing) {
			// This dispose is also guarded, so a repeated call does not close the evaluators
			// twice.
			if (!m_isDisposed && disposing) {
				m_isDisposed = true;

				m_thisInFixedEvaluator.close();
				m_otherInFixedEvaluator.close();

				if(m_sampling != null) {
					m_sampling.close();
				}
			}
		}

		@Override
		public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
			return EvaluatorHelper.getAvailabilityIntervals(consideredIntervals, m_thisInFixedEvaluator, m_otherInFixedEvaluator);
		}

		@Override
		public boolean isAvailable(@Nonnull JulianDate epoch) {
			return EvaluatorHelper.allEvaluatorsAreAvailable(epoch, m_thisInFixedEvaluator, m_otherInFixedEvaluator);
		}

		@Override
		public boolean getIsTimeVarying() {
			return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_thisInFixedEvaluator, m_otherInFixedEvaluator, m_sampling);
		}

		@Override
		public boolean getIsThreadSafe() {
			return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_thisInFixedEvaluator, m_otherInFixedEvaluator, m_sampling);
		}

		@Override
		public Double evaluate(@Nonnull JulianDate epoch) {
			Cartesian fixedFrom = m_thisInFixedEvaluator.evaluate(epoch);
			Cartesian fixedTo = m_otherInFixedEvaluator.evaluate(epoch);

			// This overload does not report a closest-point distance, because no light-time
			// correction uses it.
			return m_shape.getDegreeOfObstruction(fixedFrom, fixedTo);
		}

		@SuppressWarnings("boxing")
		@Override
		@Nonnull
		public Motion1<Double> evaluate(@Nonnull JulianDate epoch, int order) {
			// The order argument is ignored here as well, and only the value is returned.
			return new Motion1<Double>(evaluate(epoch));
		}

		@Nonnull
		@Override
		public JulianDate getNextSampleSuggestion(@Nonnull JulianDate epoch) {
			if(m_sampling != null && m_sampling.isAvailable(epoch)) {
				return m_sampling.evaluate(epoch);
			}
			return epoch;
		}

		private Ellipsoid m_shape;
		private boolean m_isDisposed;
		@Nonnull
		private PointEvaluator m_thisInFixedEvaluator;
		@Nonnull
		private PointEvaluator m_otherInFixedEvaluator;
		@Nullable
		private Evaluator<JulianDate> m_sampling;
	}
}
