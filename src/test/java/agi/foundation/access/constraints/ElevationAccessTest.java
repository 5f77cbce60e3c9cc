/*
 * Tests ElevationAngleConstraint for a facility at LONGITUDE, LATITUDE and the ISS over the day
 * after its TLE epoch, and shares with the other test classes here the TLE lines, the site and the
 * helpers eastNorthUp, elevation and access. The expected elevation comes from east-north-up axes
 * written out in eastNorthUp, not from the library's evaluator, and access feeds all given
 * constraints into one builder. The first test compares the passes with a 20 s scan and checks
 * each edge, middle and gap. The second gathers two constraints through a platform's
 * AccessConstraintsExtension, checks the combined result against the intersection of each
 * constraint's own intervals, and stores it in an AccessResultExtension.
 */
package agi.foundation.access.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import agi.foundation.EvaluatorGroup;
import agi.foundation.TestLicense;
import agi.foundation.access.AccessConstraint;
import agi.foundation.access.AccessQueryResult;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.IAccessConstraintsService;
import agi.foundation.access.IAccessResultService;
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
import agi.foundation.platforms.AccessConstraintsExtension;
import agi.foundation.platforms.AccessResultExtension;
import agi.foundation.platforms.Platform;
import agi.foundation.propagators.Sgp4Propagator;
import agi.foundation.propagators.TwoLineElementSet;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeInterval;
import agi.foundation.time.TimeIntervalCollection;

public class ElevationAccessTest {
	/**
	 * Two-line element set that every test class here propagates with SGP4; its epoch starts each
	 * test window.
	 */
	static final String ISS_LINE1 = "1 25544U 98067A   08264.51782528 -.00002182  00000-0 -11606-4 0  2927";
	static final String ISS_LINE2 = "2 25544  51.6416 247.4627 0006703 130.5360 325.0288 15.72125391563537";
	/**
	 * eastNorthUp builds its axes from these two values, not from the site point it is given, so
	 * any site passed to it must lie at this longitude and latitude.
	 */
	static final double LONGITUDE = Math.toRadians(-75.0);
	static final double LATITUDE = Math.toRadians(40.0);

	private CentralBody m_earth;
	private Platform m_facility;
	private Platform m_satellite;
	private LinkInstantaneous m_link;
	private TimeInterval m_day;

	@Before
	public void setUp() {
		TestLicense.allow();
		m_earth = CentralBodiesFacet.getFromContext().getEarth();
		PointCartographic site = new PointCartographic(m_earth, new Cartographic(LONGITUDE, LATITUDE, 0.0));
		m_facility = new Platform("facility", site, new AxesEastNorthUp(m_earth, site));
		Point orbit = new Sgp4Propagator(new TwoLineElementSet(ISS_LINE1, ISS_LINE2)).createPoint();
		m_satellite = new Platform("ISS", orbit, new AxesVelocityOrbitNormal(orbit, m_earth));
		// The facility is the link's first end, which the tests constrain as LinkRole.TRANSMITTER.
		m_link = new LinkInstantaneous(m_facility, m_satellite);
		JulianDate epoch = new TwoLineElementSet(ISS_LINE1, ISS_LINE2).getEpoch();
		m_day = new TimeInterval(epoch, epoch.addSeconds(86400.0));
	}

	/**
	 * The line of sight from the site to the satellite in east, north, up components, written out from the geodetic
	 * normal at the site (independently of the library's azimuth-elevation-range evaluator).
	 */
	static Cartesian eastNorthUp(CentralBody earth, Point site, Point target, JulianDate date) {
		EvaluatorGroup group = new EvaluatorGroup();
		// Displacement from site to target, both observed in the Earth-fixed frame at the same
		// date through one group.
		Cartesian d = GeometryTransformer.observePoint(target, earth.getFixedFrame(), group).evaluate(date)
				.subtract(GeometryTransformer.observePoint(site, earth.getFixedFrame(), group).evaluate(date));
		double sinLat = Math.sin(LATITUDE), cosLat = Math.cos(LATITUDE);
		double sinLon = Math.sin(LONGITUDE), cosLon = Math.cos(LONGITUDE);
		// Unit east, north and up vectors at the site; at longitude 0 and latitude 0 they would be
		// (0, 1, 0), (0, 0, 1) and (1, 0, 0).
		Cartesian east = new Cartesian(-sinLon, cosLon, 0.0);
		Cartesian north = new Cartesian(-sinLat * cosLon, -sinLat * sinLon, cosLat);
		Cartesian up = new Cartesian(cosLat * cosLon, cosLat * sinLon, sinLat);
		return new Cartesian(d.dot(east), d.dot(north), d.dot(up));
	}

	static double elevation(Cartesian enu) {
		// Angle above the horizontal plane, in −π/2 to π/2 since hypot is never negative; for
		// example (1, 0, 1) gives π/4.
		return Math.atan2(enu.getZ(), Math.hypot(enu.getX(), enu.getY()));
	}

	private double elevation(JulianDate date) {
		return elevation(eastNorthUp(m_earth, m_facility.getLocationPoint(), m_satellite.getLocationPoint(), date));
	}

	/**
	 * Every constraint adds to the same builder and group; the tests rely on the result being the
	 * times where all of them hold.
	 */
	static TimeIntervalCollection access(TimeInterval interval, AccessConstraint... constraints) {
		ConstraintQueryBuilder builder = new ConstraintQueryBuilder();
		EvaluatorGroup group = new EvaluatorGroup();
		for (AccessConstraint constraint : constraints)
			constraint.buildQueryEvaluator(builder, group);
		return builder.computeAccess(interval).getSatisfactionIntervals();
	}

	@Test
	public void elevationAngleConstraintFindsThePassesAboveTenDegrees() {
		double minimum = Math.toRadians(10.0);
		ElevationAngleConstraint constraint = new ElevationAngleConstraint(m_earth, minimum);
		constraint.setConstrainedLink(m_link);
		constraint.setConstrainedLinkEnd(LinkRole.TRANSMITTER);
		TimeIntervalCollection passes = access(m_day, constraint);

		// Every pass that a 20 s scan of the elevation sees above the minimum is found, and no other.
		int scanned = 0;
		boolean above = false;
		for (double s = 0.0; s <= 86400.0; s += 20.0) {
			boolean now = elevation(m_day.getStart().addSeconds(s)) > minimum;
			if (now && !above)
				scanned++;
			above = now;
		}
		assertTrue(scanned >= 3);
		assertEquals(scanned, passes.size());
		for (int i = 0; i < passes.size(); i++) {
			TimeInterval pass = passes.get(i);
			// secondsDifference gives stop minus start here, so each pass must last under 900 s.
			assertTrue(pass.getStart().secondsDifference(pass.getStop()) < 900.0);
			// Edges clipped to the window's ends are not crossings of the minimum and are skipped;
			// the others must lie within 1e-4 rad of it.
			if (!pass.getStart().equals(m_day.getStart()))
				assertEquals(minimum, elevation(pass.getStart()), 1e-4);
			if (!pass.getStop().equals(m_day.getStop()))
				assertEquals(minimum, elevation(pass.getStop()), 1e-4);
			JulianDate middle = pass.getStart().addSeconds(0.5 * pass.getStart().secondsDifference(pass.getStop()));
			assertTrue(elevation(middle) > minimum);
			// The elevation must dip below the minimum between passes, so no pass is one split in
			// two.
			if (i > 0) {
				JulianDate stop = passes.get(i - 1).getStop();
				assertTrue(elevation(stop.addSeconds(0.5 * stop.secondsDifference(pass.getStart()))) < minimum);
			}
		}
	}

	@Test
	public void constraintsOfAPlatformTogetherGiveTheIntersectionAndTheResultIsKeptOnIt() {
		ElevationAngleConstraint elevation = new ElevationAngleConstraint(m_link, LinkRole.TRANSMITTER, Math.toRadians(10.0));
		AzimuthAngleConstraint east = new AzimuthAngleConstraint(m_link, LinkRole.TRANSMITTER, 0.0, Math.PI);
		AccessConstraintsExtension extension = new AccessConstraintsExtension(elevation);
		extension.getConstraints().add(east);
		m_facility.getExtensions().add(extension);

		// The service lists the extension's constraints: the one given to its constructor and the
		// one added after.
		IAccessConstraintsService service = (IAccessConstraintsService) m_facility.getService(IAccessConstraintsService.class);
		ConstraintQueryBuilder builder = new ConstraintQueryBuilder();
		EvaluatorGroup group = new EvaluatorGroup();
		int count = 0;
		for (AccessConstraint constraint : service.getConstraints()) {
			constraint.buildQueryEvaluator(builder, group);
			count++;
		}
		assertEquals(2, count);
		AccessQueryResult result = builder.computeAccess(m_day);
		TimeIntervalCollection both = result.getSatisfactionIntervals();

		TimeIntervalCollection passes = access(m_day, elevation);
		// The expected combined result is the intersection of the intervals each constraint gives
		// alone.
		TimeIntervalCollection expected = passes.intersect(access(m_day, east));
		assertTrue(both.size() > 0);
		assertEquals(expected.size(), both.size());
		double duration = 0.0, passDuration = 0.0;
		for (int i = 0; i < both.size(); i++) {
			// Matching edges must agree within 0.01 s.
			assertEquals(0.0, expected.get(i).getStart().secondsDifference(both.get(i).getStart()), 0.01);
			assertEquals(0.0, expected.get(i).getStop().secondsDifference(both.get(i).getStop()), 0.01);
			duration += both.get(i).getStart().secondsDifference(both.get(i).getStop());
		}
		for (TimeInterval pass : passes)
			passDuration += pass.getStart().secondsDifference(pass.getStop());
		// The combined intervals must total at least 60 s less than the elevation passes, so the
		// azimuth constraint really trims them.
		assertTrue(duration < passDuration - 60.0);

		m_facility.getExtensions().add(new AccessResultExtension(result));
		IAccessResultService kept = (IAccessResultService) m_facility.getService(IAccessResultService.class);
		// The extension hands back the very result object it was given.
		assertSame(result, kept.getAccessResult());
	}
}
