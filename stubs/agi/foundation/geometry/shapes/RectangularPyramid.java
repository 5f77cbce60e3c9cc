// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry.shapes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import agi.foundation.compatibility.ArgumentOutOfRangeException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.RealValuedScalarFunction1;

/**
 * A pyramid about the boresight +Z whose faces make the given half-angles with the YZ plane (x half-angle) and the XZ
 * plane (y half-angle). Immutable.
 */
public class RectangularPyramid extends SensorFieldOfView {
	private final double m_xHalfAngle;
	private final double m_yHalfAngle;
	private final EnclosureDescriptionCollection m_descriptions;

	/** @param xHalfAngle, yHalfAngle in (0, π/2) rad. */
	public RectangularPyramid(double xHalfAngle, double yHalfAngle) {
		check(xHalfAngle, "xHalfAngle");
		check(yHalfAngle, "yHalfAngle");
		m_xHalfAngle = xHalfAngle;
		m_yHalfAngle = yHalfAngle;
		List<EnclosureDescription> list = new ArrayList<EnclosureDescription>();
		list.add(new EnclosureDescription(new RealValuedScalarFunction1<Cartesian>() {
			@Override
			public double invoke(Cartesian v) {
				return xHalfAngle - Math.abs(Math.atan2(v.getX(), v.getZ()));
			}
		}, EnclosureFunctionType.OTHER));
		list.add(new EnclosureDescription(new RealValuedScalarFunction1<Cartesian>() {
			@Override
			public double invoke(Cartesian v) {
				return yHalfAngle - Math.abs(Math.atan2(v.getY(), v.getZ()));
			}
		}, EnclosureFunctionType.OTHER));
		m_descriptions = new EnclosureDescriptionCollection(list);
	}

	protected RectangularPyramid(RectangularPyramid existing, CopyContext context) {
		super(existing, context);
		m_xHalfAngle = existing.m_xHalfAngle;
		m_yHalfAngle = existing.m_yHalfAngle;
		m_descriptions = existing.m_descriptions;
	}

	private static void check(double halfAngle, String name) {
		if (!(halfAngle > 0.0 && halfAngle < Math.PI / 2.0))
			throw new ArgumentOutOfRangeException(name, "The half-angle must be in (0, π/2).");
	}

	@Override
	public Object clone(CopyContext context) {
		return new RectangularPyramid(this, context);
	}

	public final double getXHalfAngle() {
		return m_xHalfAngle;
	}

	public final double getYHalfAngle() {
		return m_yHalfAngle;
	}

	@Override
	public EnclosureDescriptionCollection getEnclosureDescriptions() {
		return m_descriptions;
	}

	/** The four faces, corner to corner counter-clockwise about +Z (each edge lies in a plane through the apex). */
	@Override
	List<List<BoundaryEdge>> getBoundaryLoops() {
		double tx = Math.tan(m_xHalfAngle), ty = Math.tan(m_yHalfAngle);
		Cartesian[] corners = { unit(tx, ty), unit(-tx, ty), unit(-tx, -ty), unit(tx, -ty) };
		List<BoundaryEdge> loop = new ArrayList<BoundaryEdge>();
		for (int i = 0; i < 4; i++) {
			loop.add(BoundaryEdge.greatArc(corners[i], corners[(i + 1) % 4]));
		}
		return Arrays.asList(loop);
	}

	private static Cartesian unit(double x, double y) {
		Cartesian v = new Cartesian(x, y, 1.0);
		return v.multiply(1.0 / v.getMagnitude());
	}

	@Override
	protected boolean checkForSameDefinition(DefinitionalObject other) {
		RectangularPyramid o = (RectangularPyramid) other;
		return areSameDefinition(m_xHalfAngle, o.m_xHalfAngle) && areSameDefinition(m_yHalfAngle, o.m_yHalfAngle);
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_xHalfAngle),
				getDefinitionHashCode(m_yHalfAngle));
	}
}
