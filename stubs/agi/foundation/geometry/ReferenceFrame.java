// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;

/** An origin point and a set of axes. */
public class ReferenceFrame extends DefinitionalObject {
	private Point m_origin;
	private Axes m_axes;

	public ReferenceFrame(Point origin, Axes axes) {
		m_origin = origin;
		m_axes = axes;
	}

	protected ReferenceFrame(ReferenceFrame existing, CopyContext context) {
		super(existing, context);
		m_origin = context.updateReference(existing.m_origin);
		m_axes = context.updateReference(existing.m_axes);
	}

	@Override
	public Object clone(CopyContext context) {
		return new ReferenceFrame(this, context);
	}

	/** The root (inertial) frame. */
	public static ReferenceFrame getRoot() {
		return Kinematics.ROOT_FRAME;
	}

	public final Point getOrigin() {
		return m_origin;
	}

	public final void setOrigin(Point value) {
		throwIfFrozen();
		m_origin = value;
	}

	public final Axes getAxes() {
		return m_axes;
	}

	public final void setAxes(Axes value) {
		throwIfFrozen();
		m_axes = value;
	}

	@Override
	protected boolean checkForSameDefinition(DefinitionalObject other) {
		ReferenceFrame frame = (ReferenceFrame) other;
		return areSameDefinition(m_origin, frame.m_origin) && areSameDefinition(m_axes, frame.m_axes);
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_origin),
				getDefinitionHashCode(m_axes));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_origin);
		enumerator.enumerate(m_axes);
	}
}
