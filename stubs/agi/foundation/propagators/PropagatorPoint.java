// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.propagators;

import java.util.Date;

import com.github.amsacode.predict4java.SatPos;
import com.github.amsacode.predict4java.Satellite;
import com.github.amsacode.predict4java.SatelliteFactory;
import com.github.amsacode.predict4java.TLE;

import agi.foundation.EvaluatorGroup;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.Kinematics;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;

/**
 * The point propagated by a {@link Sgp4Propagator}, defined in the Earth's fixed frame. predict4java gives the
 * geodetic longitude, latitude and height (km) on the WGS84 ellipsoid, the longitude reckoned from its own
 * Greenwich mean sidereal angle (IAU 1982, as the Earth's fixed axes of the stand-in), at whole milliseconds; the
 * point converts them to Cartesian through the Earth's shape and interpolates linearly between the two whole
 * milliseconds around the date, so that the position is continuous in time.
 */
public class PropagatorPoint extends Point {
	/** 2000-01-01T12:00:00Z (J2000) in milliseconds since 1970-01-01T00:00:00Z. */
	private static final long J2000_UNIX_MILLISECONDS = 946728000000L;

	private final TwoLineElementSet m_twoLineElementSet;

	PropagatorPoint(TwoLineElementSet twoLineElementSet) {
		m_twoLineElementSet = twoLineElementSet;
	}

	protected PropagatorPoint(PropagatorPoint existing, CopyContext context) {
		super(existing, context);
		m_twoLineElementSet = existing.m_twoLineElementSet;
	}

	@Override
	public Object clone(CopyContext context) {
		return new PropagatorPoint(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(Point other) {
		PropagatorPoint o = (PropagatorPoint) other;
		return m_twoLineElementSet.getLine1().equals(o.m_twoLineElementSet.getLine1())
				&& m_twoLineElementSet.getLine2().equals(o.m_twoLineElementSet.getLine2());
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), m_twoLineElementSet.getLine1().hashCode(),
				m_twoLineElementSet.getLine2().hashCode());
	}

	@Override
	public PointEvaluator getEvaluator(EvaluatorGroup group) {
		CentralBody earth = CentralBodiesFacet.getFromContext().getEarth();
		Ellipsoid shape = earth.getShape();
		Satellite satellite = createSatellite(m_twoLineElementSet);
		return new Kinematics.PointFunctionEvaluator(group, earth.getFixedFrame(), true,
				date -> fixedPosition(satellite, shape, date));
	}

	/** The predict4java satellite for the elements; throws IllegalArgumentException when it cannot read them. */
	static Satellite createSatellite(TwoLineElementSet elements) {
		String line1 = elements.getLine1();
		String name = "SGP4 " + line1.substring(2, 7).trim();
		try {
			return SatelliteFactory.createSatellite(new TLE(new String[] { name, line1, elements.getLine2() }));
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("predict4java cannot read the two-line element set: " + e.getMessage(), e);
		}
	}

	/** The position (m) in the Earth's fixed frame, interpolated between the whole milliseconds around the date. */
	private static Cartesian fixedPosition(Satellite satellite, Ellipsoid shape, JulianDate date) {
		double milliseconds = date.getSecondsSinceJ2000() * 1000.0;
		double whole = Math.floor(milliseconds);
		double fraction = milliseconds - whole;
		long unixMilliseconds = J2000_UNIX_MILLISECONDS + (long) whole;
		Cartesian before = fixedPosition(satellite, shape, unixMilliseconds);
		if (fraction == 0.0)
			return before;
		Cartesian after = fixedPosition(satellite, shape, unixMilliseconds + 1L);
		return before.add(after.subtract(before).multiply(fraction));
	}

	private static Cartesian fixedPosition(Satellite satellite, Ellipsoid shape, long unixMilliseconds) {
		SatPos position;
		// The satellite keeps the state of its last propagation: propagate and read it in one step.
		synchronized (satellite) {
			satellite.calculateSatelliteVectors(new Date(unixMilliseconds));
			position = satellite.calculateSatelliteGroundTrack();
		}
		return shape.cartographicToCartesian(
				new Cartographic(position.getLongitude(), position.getLatitude(), position.getAltitude() * 1000.0));
	}
}
