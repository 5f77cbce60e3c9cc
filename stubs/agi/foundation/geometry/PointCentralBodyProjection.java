// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.celestial.CentralBody;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;

/**
 * The first intersection of the ray origin + t·direction (t &gt;= 0) with a central body's ellipsoid, in the body's
 * fixed frame; {@link Cartesian#getUndefined()} when the ray misses.
 */
public class PointCentralBodyProjection extends Point {
	private final CentralBody m_centralBody;
	private final Point m_origin;
	private final Vector m_direction;

	public PointCentralBodyProjection(CentralBody centralBody, Point origin, Vector direction) {
		m_centralBody = centralBody;
		m_origin = origin;
		m_direction = direction;
	}

	protected PointCentralBodyProjection(PointCentralBodyProjection existing, CopyContext context) {
		super(existing, context);
		m_centralBody = context.updateReference(existing.m_centralBody);
		m_origin = context.updateReference(existing.m_origin);
		m_direction = context.updateReference(existing.m_direction);
	}

	@Override
	public Object clone(CopyContext context) {
		return new PointCentralBodyProjection(this, context);
	}

	@Override
	protected final boolean checkForSameDefinition(Point other) {
		PointCentralBodyProjection o = (PointCentralBodyProjection) other;
		return areSameDefinition(m_centralBody, o.m_centralBody) && areSameDefinition(m_origin, o.m_origin)
				&& areSameDefinition(m_direction, o.m_direction);
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_centralBody),
				getDefinitionHashCode(m_origin), getDefinitionHashCode(m_direction));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_centralBody);
		enumerator.enumerate(m_origin);
		enumerator.enumerate(m_direction);
	}

	@Override
	public PointEvaluator getEvaluator(EvaluatorGroup group) {
		ReferenceFrame fixedFrame = m_centralBody.getFixedFrame();
		PointEvaluator origin = GeometryTransformer.observePoint(m_origin, fixedFrame, group);
		VectorEvaluator direction = GeometryTransformer.observeVector(m_direction, fixedFrame.getAxes(), group);
		Ellipsoid shape = m_centralBody.getShape();
		return new Kinematics.PointFunctionEvaluator(group, fixedFrame, true,
				date -> intersect(shape, origin.evaluate(date), direction.evaluate(date)));
	}

	/** The first point of the ray p + t·d (t &gt;= 0) on the ellipsoid, or undefined. */
	private static Cartesian intersect(Ellipsoid shape, Cartesian p, Cartesian d) {
		Cartesian radii = shape.getRadii();
		double px = p.getX() / radii.getX(), py = p.getY() / radii.getY(), pz = p.getZ() / radii.getZ();
		double dx = d.getX() / radii.getX(), dy = d.getY() / radii.getY(), dz = d.getZ() / radii.getZ();
		// |p' + t·d'|² = 1 in the space where the ellipsoid is the unit sphere.
		double a = dx * dx + dy * dy + dz * dz;
		double b = px * dx + py * dy + pz * dz;
		double c = px * px + py * py + pz * pz - 1.0;
		double discriminant = b * b - a * c;
		if (!(a > 0.0) || !(discriminant >= 0.0))
			return Cartesian.getUndefined();
		double root = Math.sqrt(discriminant);
		double near = (-b - root) / a;
		double far = (-b + root) / a;
		double t = near >= 0.0 ? near : far;
		if (!(t >= 0.0))
			return Cartesian.getUndefined();
		return p.add(d.multiply(t));
	}
}
