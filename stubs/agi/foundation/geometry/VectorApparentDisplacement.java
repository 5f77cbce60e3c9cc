// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;

/**
 * The vector from an observer at time t to where a target was when the light that reaches the observer at t left
 * it: target(t − τ) − observer(t) with τ = |target(t − τ) − observer(t)| / c, found by iteration.
 * <p>
 * In this stand-in the positions are taken in the root frame (treated as inertial), and no aberration is applied: the
 * inertial frame and the observer's velocity are part of the definition but do not enter the computation.
 */
public class VectorApparentDisplacement extends VectorDisplacement {
	private static final double SPEED_OF_LIGHT = 299792458.0;
	private static final int MAXIMUM_ITERATIONS = 10;
	private static final double TOLERANCE = 1e-9;

	private final Point m_observer;
	private final Point m_target;
	private final ReferenceFrame m_inertialFrame;
	private final Vector m_observerVelocity;

	public VectorApparentDisplacement(Point observer, Point target, ReferenceFrame inertialFrame, Vector observerVelocity) {
		m_observer = observer;
		m_target = target;
		m_inertialFrame = inertialFrame;
		m_observerVelocity = observerVelocity;
	}

	protected VectorApparentDisplacement(VectorApparentDisplacement existing, CopyContext context) {
		super(existing, context);
		m_observer = context.updateReference(existing.m_observer);
		m_target = context.updateReference(existing.m_target);
		m_inertialFrame = context.updateReference(existing.m_inertialFrame);
		m_observerVelocity = context.updateReference(existing.m_observerVelocity);
	}

	@Override
	public Object clone(CopyContext context) {
		return new VectorApparentDisplacement(this, context);
	}

	/** The observer. */
	@Override
	public Point getInitialPoint() {
		return m_observer;
	}

	/** The target. */
	@Override
	public Point getFinalPoint() {
		return m_target;
	}

	@Override
	protected final boolean checkForSameDefinition(Vector other) {
		VectorApparentDisplacement o = (VectorApparentDisplacement) other;
		return areSameDefinition(m_observer, o.m_observer) && areSameDefinition(m_target, o.m_target)
				&& areSameDefinition(m_inertialFrame, o.m_inertialFrame)
				&& areSameDefinition(m_observerVelocity, o.m_observerVelocity);
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_observer),
				getDefinitionHashCode(m_target), getDefinitionHashCode(m_inertialFrame),
				getDefinitionHashCode(m_observerVelocity));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_observer);
		enumerator.enumerate(m_target);
		enumerator.enumerate(m_inertialFrame);
		enumerator.enumerate(m_observerVelocity);
	}

	@Override
	public VectorEvaluator getEvaluator(EvaluatorGroup group) {
		PointEvaluator observer = m_observer.getEvaluator(group);
		PointEvaluator target = m_target.getEvaluator(group);
		return new Kinematics.VectorFunctionEvaluator(group, date -> apparent(observer, target, date));
	}

	private static Cartesian apparent(PointEvaluator observer, PointEvaluator target, JulianDate date) {
		Cartesian observerPosition = Kinematics.positionInRoot(observer, date);
		Cartesian displacement = Kinematics.positionInRoot(target, date).subtract(observerPosition);
		double lightTime = displacement.getMagnitude() / SPEED_OF_LIGHT;
		for (int i = 0; i < MAXIMUM_ITERATIONS && Double.isFinite(lightTime); i++) {
			displacement = Kinematics.positionInRoot(target, date.addSeconds(-lightTime)).subtract(observerPosition);
			double next = displacement.getMagnitude() / SPEED_OF_LIGHT;
			boolean converged = Math.abs(next - lightTime) < TOLERANCE;
			lightTime = next;
			if (converged)
				break;
		}
		return displacement;
	}
}
