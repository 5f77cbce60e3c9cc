/*
 * Checks several geometric access constraints, each over a window from the ISS epoch, by computing
 * at any date a margin with formulas written here and handing it to assertMatches. That method
 * ties the margin's zeros to the interval edges and its sign to membership every 20 s. setUp
 * builds the ISS, a facility at LON, LAT and Earth-fixed evaluators for both in one group, which
 * range, eastNorthUp and the margins read. geodetic converts an Earth-fixed position to longitude,
 * latitude and height with the constants A and E2, independently of the library. The last test
 * checks the property name reported for bounds out of order or out of range.
 */
package agi.foundation.access.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.ToDoubleFunction;

import org.junit.Before;
import org.junit.Test;

import agi.foundation.EvaluatorGroup;
import agi.foundation.PropertyInvalidException;
import agi.foundation.TestLicense;
import agi.foundation.access.AccessConstraint;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.LinkInstantaneous;
import agi.foundation.access.LinkRole;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.AxesEastNorthUp;
import agi.foundation.geometry.AxesVelocityOrbitNormal;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointCartographic;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.Scalar;
import agi.foundation.geometry.VectorMagnitude;
import agi.foundation.geometry.VectorTrueDisplacement;
import agi.foundation.platforms.Platform;
import agi.foundation.propagators.Sgp4Propagator;
import agi.foundation.propagators.TwoLineElementSet;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeInterval;
import agi.foundation.time.TimeIntervalCollection;

public class GeometricConstraintsTest {
	/**
	 * Semi-major axis in metres and first eccentricity squared, f(2 − f) with flattening f =
	 * 1/298.257223563, of the ellipsoid that geodetic() uses.
	 */
	private static final double A = 6378137.0;
	private static final double E2 = (2.0 - 1.0 / 298.257223563) / 298.257223563;
	/** The facility: about 3 degrees off the ISS's ground track some 15 minutes after its epoch. */
	private static final double LON = Math.toRadians(-136.0);
	private static final double LAT = Math.toRadians(22.0);

	private CentralBody m_earth;
	private JulianDate m_start;
	private Point m_satellitePoint;
	private Point m_facilityPoint;
	private Platform m_satellite;
	private Platform m_facility;
	private PointEvaluator m_satelliteFixed;
	private PointEvaluator m_facilityFixed;

	@Before
	public void setUp() {
		TestLicense.allow();
		m_earth = CentralBodiesFacet.getFromContext().getEarth();
		TwoLineElementSet tle = new TwoLineElementSet(ElevationAccessTest.ISS_LINE1, ElevationAccessTest.ISS_LINE2);
		m_start = tle.getEpoch();
		m_satellitePoint = new Sgp4Propagator(tle).createPoint();
		m_satellite = new Platform("ISS", m_satellitePoint, new AxesVelocityOrbitNormal(m_satellitePoint, m_earth));
		m_facilityPoint = new PointCartographic(m_earth, new Cartographic(LON, LAT, 0.0));
		m_facility = new Platform("facility", m_facilityPoint, new AxesEastNorthUp(m_earth, m_facilityPoint));
		EvaluatorGroup group = new EvaluatorGroup();
		// Both evaluators give Earth-fixed positions, so their difference is the line of sight in
		// Earth-fixed axes.
		m_satelliteFixed = GeometryTransformer.observePoint(m_satellitePoint, m_earth.getFixedFrame(), group);
		m_facilityFixed = GeometryTransformer.observePoint(m_facilityPoint, m_earth.getFixedFrame(), group);
	}

	private static TimeIntervalCollection access(JulianDate start, double seconds, AccessConstraint... constraints) {
		ConstraintQueryBuilder builder = new ConstraintQueryBuilder();
		EvaluatorGroup group = new EvaluatorGroup();
		for (AccessConstraint constraint : constraints)
			constraint.buildQueryEvaluator(builder, group);
		return builder.computeAccess(new TimeInterval(start, start.addSeconds(seconds))).getSatisfactionIntervals();
	}

	/**
	 * Checks the intervals against the margin computed here (>= 0 where the constraint holds): the margin is about 0
	 * at each edge inside the window (the engine finds edges to 1 ms), and its sign matches the intervals every 20 s.
	 * Returns the number of such edges.
	 */
	private static int assertMatches(TimeIntervalCollection intervals, JulianDate start, double seconds,
			ToDoubleFunction<JulianDate> margin, double tolerance) {
		JulianDate stop = start.addSeconds(seconds);
		int edges = 0;
		for (TimeInterval interval : intervals) {
			for (JulianDate edge : new JulianDate[] { interval.getStart(), interval.getStop() }) {
				// Edges at the window's ends are where the query was clipped, not where the margin
				// crosses zero, so they are neither checked nor counted.
				if (!edge.equals(start) && !edge.equals(stop)) {
					assertEquals("edge " + edge, 0.0, margin.applyAsDouble(edge), tolerance);
					edges++;
				}
			}
		}
		for (double t = 0.0; t <= seconds; t += 20.0) {
			JulianDate date = start.addSeconds(t);
			double value = margin.applyAsDouble(date);
			// Samples within tolerance of zero are skipped, since an edge may fall on either side
			// of them.
			if (Math.abs(value) > tolerance)
				assertEquals("at " + date, value > 0.0, intervals.contains(date));
		}
		return edges;
	}

	/** Geodetic (longitude, latitude, height) of a position in the Earth-fixed frame, by fixed-point iteration. */
	private static Cartographic geodetic(Cartesian r) {
		double p = Math.hypot(r.getX(), r.getY());
		// Starting value, exact for height 0: tan(latitude) = z / (p(1 − e²)).
		double latitude = Math.atan2(r.getZ(), p * (1.0 - E2));
		double height = 0.0;
		for (int i = 0; i < 10; i++) {
			// n is the radius of curvature in the prime vertical at the current latitude; each of
			// the ten passes takes the height from it, then refines the latitude with e²·n/(n +
			// h), which reduces to the starting formula at h = 0.
			double n = A / Math.sqrt(1.0 - E2 * Math.sin(latitude) * Math.sin(latitude));
			height = p / Math.cos(latitude) - n;
			latitude = Math.atan2(r.getZ(), p * (1.0 - E2 * n / (n + height)));
		}
		// Longitude in −π to π.
		return new Cartographic(Math.atan2(r.getY(), r.getX()), latitude, height);
	}

	/** The satellite seen from the facility, in east-north-up components. */
	private Cartesian eastNorthUp(JulianDate date) {
		Cartesian d = m_satelliteFixed.evaluate(date).subtract(m_facilityFixed.evaluate(date));
		// Same east, north and up axes as ElevationAccessTest.eastNorthUp, but at this test's LON
		// and LAT.
		double sinLon = Math.sin(LON), cosLon = Math.cos(LON), sinLat = Math.sin(LAT), cosLat = Math.cos(LAT);
		return new Cartesian(d.dot(new Cartesian(-sinLon, cosLon, 0.0)),
				d.dot(new Cartesian(-sinLat * cosLon, -sinLat * sinLon, cosLat)),
				d.dot(new Cartesian(cosLat * cosLon, cosLat * sinLon, sinLat)));
	}

	private double range(JulianDate date) {
		return m_satelliteFixed.evaluate(date).subtract(m_facilityFixed.evaluate(date)).getMagnitude();
	}

	@Test
	public void altitudeBoundsTheSatellitesGeodeticHeight() {
		AltitudeConstraint constraint = new AltitudeConstraint(m_satellite, 355e3, 370e3);
		TimeIntervalCollection intervals = access(m_start, 5400.0, constraint);
		int edges = assertMatches(intervals, m_start, 5400.0, date -> {
			double height = geodetic(m_satelliteFixed.evaluate(date)).getHeight();
			// Positive only inside the band: a height of 360 km gives min(5 km, 10 km) = 5 km, and
			// 350 km gives −5 km.
			return Math.min(height - 355e3, 370e3 - height);
		}, 1.0);
		// In 5400 s the height must leave and re-enter the band at least twice.
		assertTrue(edges >= 4);
	}

	@Test
	public void angleOutOfTheHorizontalPlaneIsTheElevation() {
		AngleOutOfPlaneConstraint constraint = new AngleOutOfPlaneConstraint();
		constraint.setConstrainedLink(new LinkInstantaneous(m_facility, m_satellite));
		constraint.setConstrainedLinkEnd(LinkRole.TRANSMITTER);
		// The XY plane of the facility's east-north-up axes is the horizontal, so the angle out of
		// it is the elevation; the margin is that elevation, computed here, minus 10 degrees.
		constraint.setPlane(PlaneIndicator.XY);
		constraint.setMinimumValue(Math.toRadians(10.0));
		TimeIntervalCollection intervals = access(m_start, 1800.0, constraint);
		// One pass above 10 degrees in the first 30 minutes.
		assertEquals(1, intervals.size());
		assertMatches(intervals, m_start, 1800.0, date -> {
			Cartesian enu = eastNorthUp(date);
			return Math.atan2(enu.getZ(), Math.hypot(enu.getX(), enu.getY())) - Math.toRadians(10.0);
		}, 1e-4);
	}

	@Test
	public void angleInTheHorizontalPlaneTurnsFromEastTowardNorth() {
		// Constrained at the receiving facility: the satellite's direction in the facility's axes.
		AngleInPlaneConstraint constraint = new AngleInPlaneConstraint();
		constraint.setConstrainedLink(new LinkInstantaneous(m_satellite, m_facility));
		constraint.setConstrainedLinkEnd(LinkRole.RECEIVER);
		constraint.setPlane(PlaneIndicator.XY);
		constraint.setAngularRegion(Math.PI / 4.0, 3.0 * Math.PI / 4.0);
		// The satellite leaves the sector through 135 degrees (north-west) and comes back through 45 degrees.
		TimeIntervalCollection intervals = access(m_start, 5400.0, constraint);
		assertEquals(2, intervals.size());
		assertEquals(2, assertMatches(intervals, m_start, 5400.0, date -> {
			Cartesian enu = eastNorthUp(date);
			// θ is the angle from east toward north; π/4 − |θ − π/2| is zero at 45 and 135 degrees
			// and largest, π/4, at north. The sector lies away from ±π, where atan2 jumps, so no
			// wrapping is needed.
			return Math.PI / 4.0 - Math.abs(Math.atan2(enu.getY(), enu.getX()) - Math.PI / 2.0);
		}, 1e-4));
	}

	@Test
	public void scalarConstraintBoundsTheRange() {
		// Range as a library scalar, checked against range(), which subtracts the Earth-fixed
		// positions here.
		Scalar range = new VectorMagnitude(new VectorTrueDisplacement(m_facilityPoint, m_satellitePoint));
		ScalarConstraint constraint = new ScalarConstraint(range, 800e3, 1500e3);
		TimeIntervalCollection intervals = access(m_start, 1800.0, constraint);
		assertEquals(2, intervals.size());
		// Two intervals with four inner edges: the range falls through 1500 km and then 800 km,
		// and after the closest approach rises through 800 km and then 1500 km.
		assertEquals(4, assertMatches(intervals, m_start, 1800.0,
				date -> Math.min(range(date) - 800e3, 1500e3 - range(date)), 10.0));
	}

	@Test
	public void surfaceDistanceIsMeasuredBetweenTheSubPoints() {
		// Two points on the equator one degree apart: a 360th of the equator, 111.32 km (heights ignored).
		Point west = new PointCartographic(m_earth, new Cartographic(0.0, 0.0, 0.0));
		Point east = new PointCartographic(m_earth, new Cartographic(Math.toRadians(1.0), 0.0, 500.0));
		LinkInstantaneous ground = new LinkInstantaneous(new Platform("west", west, new AxesEastNorthUp(m_earth, west)),
				new Platform("east", east, new AxesEastNorthUp(m_earth, east)));
		// One degree of the equator, a circle of radius A: 6378137 × 0.0174533 ≈ 111319 m.
		double distance = A * Math.toRadians(1.0);
		// Neither point moves, so a maximum 10 m above the distance holds over the whole 600 s and
		// one 10 m below never holds.
		SurfaceDistanceConstraint near = new SurfaceDistanceConstraint(ground, LinkRole.TRANSMITTER, m_earth, 0.0,
				distance + 10.0);
		assertEquals(new TimeIntervalCollection(new TimeInterval(m_start, m_start.addSeconds(600.0))),
				access(m_start, 600.0, near));
		SurfaceDistanceConstraint far = new SurfaceDistanceConstraint(ground, LinkRole.TRANSMITTER, m_earth, 0.0,
				distance - 10.0);
		assertTrue(access(m_start, 600.0, far).getIsEmpty());

		// The satellite's sub-point comes within 1000 km of the facility once during the pass.
		SurfaceDistanceConstraint pass = new SurfaceDistanceConstraint(new LinkInstantaneous(m_facility, m_satellite),
				LinkRole.TRANSMITTER, m_earth, 0.0, 1000e3);
		TimeIntervalCollection intervals = access(m_start, 1800.0, pass);
		assertEquals(1, intervals.size());
		Cartographic facility = new Cartographic(LON, LAT, 0.0);
		assertEquals(2, assertMatches(intervals, m_start, 1800.0, date -> {
			// The sub-point is the satellite's geodetic position with height set to 0; the
			// library's surfaceDistance to the facility gives a margin that is positive within
			// 1000 km.
			Cartographic subPoint = geodetic(m_satelliteFixed.evaluate(date));
			return 1000e3 - m_earth.getShape().surfaceDistance(facility,
					new Cartographic(subPoint.getLongitude(), subPoint.getLatitude(), 0.0));
		}, 10.0));
	}

	@Test
	public void thirdBodyElevationOfTheSunGivesTheDaytime() {
		Point sun = CentralBodiesFacet.getFromContext().getSun().getCenterOfMassPoint();
		ThirdBodyElevationAngleConstraint constraint = new ThirdBodyElevationAngleConstraint(m_facility, sun, 0.0);
		TimeIntervalCollection intervals = access(m_start, 2.0 * 86400.0, constraint);
		// The margin is the Sun's elevation from the library's azimuth-elevation-range evaluator,
		// so minimum 0 means the Sun is above the facility's horizon.
		var sunElevation = m_earth.getAzimuthElevationRangeEvaluator(new VectorTrueDisplacement(m_facilityPoint, sun),
				new EvaluatorGroup());
		// The constraint sees the Sun where its light left it, some 8 minutes earlier: up to 1e-4 rad apart.
		assertEquals(4, assertMatches(intervals, m_start, 2.0 * 86400.0,
				date -> sunElevation.evaluate(date).getElevation(), 1e-3));
	}

	@Test
	public void boundsOutOfOrderOrRangeAreRefused() {
		Point sun = CentralBodiesFacet.getFromContext().getSun().getCenterOfMassPoint();
		LinkInstantaneous link = new LinkInstantaneous(m_facility, m_satellite);
		Scalar range = new VectorMagnitude(new VectorTrueDisplacement(m_facilityPoint, m_satellitePoint));
		// Each maximum lies below its minimum and is reported as MaximumValue.
		assertRefused("MaximumValue", new AltitudeConstraint(m_satellite, 2.0, 1.0));
		assertRefused("MaximumValue", new ScalarConstraint(range, 2.0, 1.0));
		assertRefused("MaximumValue", new SurfaceDistanceConstraint(link, LinkRole.TRANSMITTER, m_earth, 2.0, 1.0));
		// A negative minimum surface distance is reported as MinimumValue.
		assertRefused("MinimumValue", new SurfaceDistanceConstraint(link, LinkRole.TRANSMITTER, m_earth, -1.0, 1.0));
		// Only the link and a negative maximum are set.
		SurfaceDistanceConstraint negativeMaximum = new SurfaceDistanceConstraint();
		negativeMaximum.setConstrainedLink(link);
		negativeMaximum.setMaximumValue(-1.0);
		assertRefused("MaximumValue", negativeMaximum);
		// A maximum of 0.1 rad is below the minimum of 0.2 rad.
		assertRefused("MaximumValue", new ThirdBodyElevationAngleConstraint(m_facility, sun, 0.2, 0.1));
		// −2 rad and 2 rad lie outside the elevation range of −π/2 to π/2 (about ±1.5708).
		assertRefused("MinimumValue", new ThirdBodyElevationAngleConstraint(m_facility, sun, -2.0));
		assertRefused("MaximumValue", new ThirdBodyElevationAngleConstraint(m_facility, sun, 0.0, 2.0));
	}

	/**
	 * Only PropertyInvalidException is caught, so fail()'s AssertionError and any other exception
	 * still fail the test.
	 */
	private static void assertRefused(String property, AccessConstraint constraint) {
		try {
			constraint.buildQueryEvaluator(new ConstraintQueryBuilder(), new EvaluatorGroup());
			fail(constraint + " was accepted");
		} catch (PropertyInvalidException e) {
			assertEquals(property, e.getPropertyName());
		}
	}
}
