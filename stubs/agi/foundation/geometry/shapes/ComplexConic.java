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
 * The directions between an inner and an outer cone about the boresight (+Z), limited to a range of clock angles
 * (from +X toward +Y). A simple cone has inner half-angle 0 and clock angles 0 to 2π. Immutable.
 */
public class ComplexConic extends SensorFieldOfView {
	private final double m_innerHalfAngle;
	private final double m_outerHalfAngle;
	private final double m_minimumClockAngle;
	private final double m_maximumClockAngle;
	private final EnclosureDescriptionCollection m_descriptions;

	/**
	 * @param innerHalfAngle 0 &lt;= inner &lt; outer (rad).
	 * @param outerHalfAngle outer &lt;= π (rad).
	 * @param minimumClockAngle rad.
	 * @param maximumClockAngle rad, minimum &lt; maximum &lt;= minimum + 2π.
	 */
	public ComplexConic(double innerHalfAngle, double outerHalfAngle, double minimumClockAngle,
			double maximumClockAngle) {
		checkHalfAngles(innerHalfAngle, outerHalfAngle);
		if (!Double.isFinite(minimumClockAngle))
			throw new ArgumentOutOfRangeException("minimumClockAngle", "The clock angle must be finite.");
		double width = maximumClockAngle - minimumClockAngle;
		if (!(width > 0.0 && width <= 2.0 * Math.PI + 1e-12))
			throw new ArgumentOutOfRangeException("maximumClockAngle",
					"The maximum clock angle must exceed the minimum by more than 0 and at most 2π.");
		m_innerHalfAngle = innerHalfAngle;
		m_outerHalfAngle = outerHalfAngle;
		m_minimumClockAngle = minimumClockAngle;
		m_maximumClockAngle = maximumClockAngle;
		m_descriptions = descriptions(innerHalfAngle, outerHalfAngle, minimumClockAngle, maximumClockAngle);
	}

	protected ComplexConic(ComplexConic existing, CopyContext context) {
		super(existing, context);
		m_innerHalfAngle = existing.m_innerHalfAngle;
		m_outerHalfAngle = existing.m_outerHalfAngle;
		m_minimumClockAngle = existing.m_minimumClockAngle;
		m_maximumClockAngle = existing.m_maximumClockAngle;
		m_descriptions = existing.m_descriptions;
	}

	@Override
	public Object clone(CopyContext context) {
		return new ComplexConic(this, context);
	}

	/** The half-angle (rad) of the outer cone. */
	public final double getOuterHalfAngle() {
		return m_outerHalfAngle;
	}

	@Override
	public EnclosureDescriptionCollection getEnclosureDescriptions() {
		return m_descriptions;
	}

	@Override
	List<List<BoundaryEdge>> getBoundaryLoops() {
		return loops(m_innerHalfAngle, m_outerHalfAngle, m_minimumClockAngle, m_maximumClockAngle);
	}

	@Override
	protected boolean checkForSameDefinition(DefinitionalObject other) {
		ComplexConic o = (ComplexConic) other;
		return areSameDefinition(m_innerHalfAngle, o.m_innerHalfAngle)
				&& areSameDefinition(m_outerHalfAngle, o.m_outerHalfAngle)
				&& areSameDefinition(m_minimumClockAngle, o.m_minimumClockAngle)
				&& areSameDefinition(m_maximumClockAngle, o.m_maximumClockAngle);
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_innerHalfAngle),
				getDefinitionHashCode(m_outerHalfAngle), getDefinitionHashCode(m_minimumClockAngle),
				getDefinitionHashCode(m_maximumClockAngle));
	}

	static void checkHalfAngles(double innerHalfAngle, double outerHalfAngle) {
		if (!(innerHalfAngle >= 0.0))
			throw new ArgumentOutOfRangeException("innerHalfAngle", "The inner half-angle must be >= 0.");
		if (!(outerHalfAngle > innerHalfAngle && outerHalfAngle <= Math.PI))
			throw new ArgumentOutOfRangeException("outerHalfAngle",
					"The outer half-angle must exceed the inner one and be at most π.");
	}

	private static boolean isFullClock(double minimumClockAngle, double maximumClockAngle) {
		return maximumClockAngle - minimumClockAngle >= 2.0 * Math.PI - 1e-12;
	}

	/** The angle (rad) between the position and the boresight +Z. */
	static double coneAngle(Cartesian v) {
		return Math.atan2(Math.hypot(v.getX(), v.getY()), v.getZ());
	}

	/**
	 * outer − cone angle and, for an inner half-angle &gt; 0, cone angle − inner (both CONE_ANGLE); for a partial
	 * clock range, the clock angle's signed distance to the nearer clock limit (OTHER).
	 */
	static EnclosureDescriptionCollection descriptions(final double inner, final double outer,
			final double minimumClock, final double maximumClock) {
		List<EnclosureDescription> list = new ArrayList<EnclosureDescription>();
		list.add(new EnclosureDescription(new RealValuedScalarFunction1<Cartesian>() {
			@Override
			public double invoke(Cartesian v) {
				return outer - coneAngle(v);
			}
		}, EnclosureFunctionType.CONE_ANGLE));
		if (inner > 0.0) {
			list.add(new EnclosureDescription(new RealValuedScalarFunction1<Cartesian>() {
				@Override
				public double invoke(Cartesian v) {
					return coneAngle(v) - inner;
				}
			}, EnclosureFunctionType.CONE_ANGLE));
		}
		if (!isFullClock(minimumClock, maximumClock)) {
			final double width = maximumClock - minimumClock;
			list.add(new EnclosureDescription(new RealValuedScalarFunction1<Cartesian>() {
				@Override
				public double invoke(Cartesian v) {
					double delta = Math.atan2(v.getY(), v.getX()) - minimumClock;
					delta -= 2.0 * Math.PI * Math.floor(delta / (2.0 * Math.PI));
					return delta <= width ? Math.min(delta, width - delta)
							: -Math.min(delta - width, 2.0 * Math.PI - delta);
				}
			}, EnclosureFunctionType.OTHER));
		}
		return new EnclosureDescriptionCollection(list);
	}

	/** The outer arc (then, for a partial clock range, the two radial edges and the inner arc); a full inner cone is a hole. */
	static List<List<BoundaryEdge>> loops(double inner, double outer, double minimumClock, double maximumClock) {
		List<List<BoundaryEdge>> loops = new ArrayList<List<BoundaryEdge>>();
		if (isFullClock(minimumClock, maximumClock)) {
			double end = minimumClock + 2.0 * Math.PI;
			loops.add(Arrays.asList(BoundaryEdge.coneArc(outer, minimumClock, end)));
			if (inner > 0.0) {
				loops.add(Arrays.asList(BoundaryEdge.coneArc(inner, end, minimumClock)));
			}
		} else {
			List<BoundaryEdge> loop = new ArrayList<BoundaryEdge>();
			loop.add(BoundaryEdge.coneArc(outer, minimumClock, maximumClock));
			loop.add(BoundaryEdge.radial(maximumClock, outer, inner));
			if (inner > 0.0) {
				loop.add(BoundaryEdge.coneArc(inner, maximumClock, minimumClock));
			}
			loop.add(BoundaryEdge.radial(minimumClock, inner, outer));
			loops.add(loop);
		}
		return loops;
	}
}
