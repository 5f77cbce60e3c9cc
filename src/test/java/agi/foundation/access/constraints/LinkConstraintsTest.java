/*
 * Tests constraints measured at the facility end of the facility-to-ISS link over one day, each
 * against geometry from ElevationAccessTest.eastNorthUp at the same site. linked() attaches m_link
 * and LinkRole.TRANSMITTER to a constraint, ElevationAccessTest.access runs it, and assertBounded
 * checks that a value computed here sits at its bound at each inner edge. That value must also be
 * above the bound inside each interval and below it in each gap. The mask and elevation-rate tests
 * compare instead with ElevationAngleConstraint results. The last test checks the property against
 * which each invalid setting is reported.
 */
package agi.foundation.access.constraints;

import static agi.foundation.access.constraints.ElevationAccessTest.access;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;

import agi.foundation.EvaluatorGroup;
import agi.foundation.PropertyInvalidException;
import agi.foundation.TestLicense;
import agi.foundation.access.AccessConstraint;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.ILinkConstraint;
import agi.foundation.access.LinkInstantaneous;
import agi.foundation.access.LinkRole;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.AxesEastNorthUp;
import agi.foundation.geometry.AxesVelocityOrbitNormal;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointCartographic;
import agi.foundation.platforms.AzimuthElevationMaskExtension;
import agi.foundation.platforms.Platform;
import agi.foundation.propagators.Sgp4Propagator;
import agi.foundation.propagators.TwoLineElementSet;
import agi.foundation.terrain.IAzimuthElevationMask;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeInterval;
import agi.foundation.time.TimeIntervalCollection;

public class LinkConstraintsTest {
	private CentralBody m_earth;
	private Platform m_facility;
	private Platform m_satellite;
	private LinkInstantaneous m_link;
	private TimeInterval m_day;

	@Before
	public void setUp() {
		TestLicense.allow();
		m_earth = CentralBodiesFacet.getFromContext().getEarth();
		PointCartographic site = new PointCartographic(m_earth,
				new Cartographic(ElevationAccessTest.LONGITUDE, ElevationAccessTest.LATITUDE, 0.0));
		m_facility = new Platform("facility", site, new AxesEastNorthUp(m_earth, site));
		TwoLineElementSet tle = new TwoLineElementSet(ElevationAccessTest.ISS_LINE1, ElevationAccessTest.ISS_LINE2);
		Point orbit = new Sgp4Propagator(tle).createPoint();
		m_satellite = new Platform("ISS", orbit, new AxesVelocityOrbitNormal(orbit, m_earth));
		m_link = new LinkInstantaneous(m_facility, m_satellite);
		m_day = new TimeInterval(tle.getEpoch(), tle.getEpoch().addSeconds(86400.0));
	}

	/** A mask that hides everything below 20 degrees. */
	private static final class ConstantMask implements IAzimuthElevationMask {
		@Override
		public CentralBody getCentralBody() {
			return CentralBodiesFacet.getFromContext().getEarth();
		}

		@Override
		public double getMaximumObscuredElevation(double azimuth, double range) {
			return Math.toRadians(20.0);
		}
	}

	/**
	 * Returns the constraint as its own type so it can go straight to access; the facility, first
	 * on the link, is the transmitter end.
	 */
	private <T extends ILinkConstraint> T linked(T constraint) {
		constraint.setConstrainedLink(m_link);
		constraint.setConstrainedLinkEnd(LinkRole.TRANSMITTER);
		return constraint;
	}

	/** The line of sight from the facility to the satellite: east, north, up (m). */
	private Cartesian enu(JulianDate date) {
		return ElevationAccessTest.eastNorthUp(m_earth, m_facility.getLocationPoint(), m_satellite.getLocationPoint(), date);
	}

	private double elevation(JulianDate date) {
		return ElevationAccessTest.elevation(enu(date));
	}

	/**
	 * Start plus half of stop minus start.
	 */
	private static JulianDate middle(JulianDate start, JulianDate stop) {
		return start.addSeconds(0.5 * start.secondsDifference(stop));
	}

	/**
	 * Checks that the value is at the bound within the tolerance at each edge inside the day, above it in the middle of
	 * each interval and below it in the middle of each gap between intervals.
	 */
	private void assertBounded(TimeIntervalCollection intervals, Function<JulianDate, Double> value, double bound, double tolerance) {
		// At least two intervals, so at least one gap is checked.
		assertTrue(intervals.size() >= 2);
		for (int i = 0; i < intervals.size(); i++) {
			TimeInterval interval = intervals.get(i);
			// Edges at the day's ends are clipped, not crossings, and are skipped.
			if (!interval.getStart().equals(m_day.getStart()))
				assertEquals(bound, value.apply(interval.getStart()), tolerance);
			if (!interval.getStop().equals(m_day.getStop()))
				assertEquals(bound, value.apply(interval.getStop()), tolerance);
			assertTrue(value.apply(middle(interval.getStart(), interval.getStop())) > bound);
			if (i > 0)
				assertTrue(value.apply(middle(intervals.get(i - 1).getStop(), interval.getStart())) < bound);
		}
	}

	@Test
	public void azimuthAngleConstraintKeepsTheSatelliteInTheNorthEastQuadrant() {
		TimeIntervalCollection access = access(m_day, linked(new AzimuthAngleConstraint(m_earth, 0.0, Math.PI / 2.0)));
		// Inside the quadrant, the distance of the azimuth from its middle (45 degrees) is below 45 degrees.
		assertBounded(access, date -> {
			Cartesian los = enu(date);
			// Azimuth from north toward east, atan2(east, north), minus the quadrant's middle,
			// wrapped into −π to π by atan2(sin, cos); the margin π/4 − |offset| is zero at 0 and
			// 90 degrees, and an azimuth of 180 degrees gives offset 135 and margin −90 degrees.
			double offset = Math.atan2(los.getX(), los.getY()) - Math.PI / 4.0;
			return Math.PI / 4.0 - Math.abs(Math.atan2(Math.sin(offset), Math.cos(offset)));
		}, 0.0, 1e-3);
	}

	@Test
	public void elevationRateAboveZeroKeepsTheRisingHalfOfEachPass() {
		ElevationAngleConstraint aboveTen = linked(new ElevationAngleConstraint(m_earth, Math.toRadians(10.0)));
		TimeIntervalCollection passes = access(m_day, aboveTen);
		// Both constraints in one query give the times above 10 degrees with a rate of at least 0:
		// the rising part of each pass.
		TimeIntervalCollection rising = access(m_day, aboveTen, linked(new ElevationAngleRateConstraint(m_earth, 0.0)));
		assertTrue(passes.size() >= 2);
		assertEquals(passes.size(), rising.size());
		for (int i = 0; i < passes.size(); i++) {
			// The rising part must begin with the pass, within 0.01 s.
			assertEquals(0.0, passes.get(i).getStart().secondsDifference(rising.get(i).getStart()), 0.01);
			// Each interval ends at the culmination, well inside the pass.
			JulianDate culmination = rising.get(i).getStop();
			assertTrue(culmination.isLessThan(passes.get(i).getStop().addSeconds(-30.0)));
			// A central difference over 1 s; at the culmination it must be within 1e-5 rad/s of
			// zero.
			double rate = (elevation(culmination.addSeconds(0.5)) - elevation(culmination.addSeconds(-0.5))) / 1.0;
			assertEquals(0.0, rate, 1e-5);
			// The elevation 10 s either side is lower, so the stop is a maximum and not a minimum.
			assertTrue(elevation(culmination) > elevation(culmination.addSeconds(-10.0)));
			assertTrue(elevation(culmination) > elevation(culmination.addSeconds(10.0)));
		}
	}

	@Test
	public void heightAboveHorizonConstraintKeepsTheSatelliteHighAboveTheHorizontalPlane() {
		TimeIntervalCollection access = access(m_day, linked(new HeightAboveHorizonConstraint(m_earth, 200000.0)));
		// The up component of the line of sight in metres, bounded at 200 km within 10 m.
		assertBounded(access, date -> enu(date).getZ(), 200000.0, 10.0);
	}

	@Test
	public void azimuthElevationMaskOfTheFacilityHidesTheSatelliteBelowTheMask() {
		// The mask goes on the facility, which is the transmitter end whose mask the constraint
		// reads.
		m_facility.getExtensions().add(new AzimuthElevationMaskExtension(new ConstantMask()));
		TimeIntervalCollection unmasked = access(m_day, linked(new AzimuthElevationMaskConstraint()));
		TimeIntervalCollection aboveTwenty = access(m_day, linked(new ElevationAngleConstraint(m_earth, Math.toRadians(20.0))));
		assertTrue(aboveTwenty.size() >= 2);
		// Same number of intervals, with edges within 0.01 s.
		assertEquals(aboveTwenty.size(), unmasked.size());
		for (int i = 0; i < unmasked.size(); i++) {
			assertEquals(0.0, aboveTwenty.get(i).getStart().secondsDifference(unmasked.get(i).getStart()), 0.01);
			assertEquals(0.0, aboveTwenty.get(i).getStop().secondsDifference(unmasked.get(i).getStop()), 0.01);
		}
	}

	@Test
	public void totalAngularRateConstraintKeepsTheFastPartsOfThePasses() {
		double minimum = 0.005;
		TimeIntervalCollection access = access(m_day, linked(new TotalAngularRateConstraint(minimum)));
		// The angle turned by the line of sight in the Earth-fixed axes (in which the facility's axes are fixed).
		assertBounded(access, date -> {
			Cartesian before = enu(date.addSeconds(-0.5));
			Cartesian after = enu(date.addSeconds(0.5));
			// Angle turned by the line of sight between 0.5 s before and 0.5 s after, over 1 s;
			// atan2(|a × b|, a · b) stays accurate for the small angles here.
			return Math.atan2(before.cross(after).getMagnitude(), before.dot(after)) / 1.0;
		}, minimum, 2e-5);
		// At 0.005 rad/s the range is under 7.7 km/s / 0.005 = 1540 km: the satellite is above the horizon.
		for (TimeInterval interval : access)
			assertTrue(elevation(interval.getStart()) > 0.0 && elevation(interval.getStop()) > 0.0);
	}

	private static void assertInvalid(String property, AccessConstraint constraint) {
		try {
			constraint.buildQueryEvaluator(new ConstraintQueryBuilder(), new EvaluatorGroup());
			fail(constraint + " was built");
		} catch (PropertyInvalidException expected) {
			assertEquals(property, expected.getPropertyName());
		}
	}

	@Test
	public void constraintsRefuseInvalidSettings() {
		LinkRole end = LinkRole.TRANSMITTER;
		// Gives the facility a mask, as in the mask test, so that only its bounds are wrong with
		// the mask constraint below.
		m_facility.getExtensions().add(new AzimuthElevationMaskExtension(new ConstantMask()));
		// Each maximum is below its minimum (0.2 < 0.3, 2e5 < 3e5).
		assertInvalid("MaximumValue", new ElevationAngleConstraint(m_link, end, m_earth, 0.3, 0.2));
		assertInvalid("MaximumValue", new ElevationAngleRateConstraint(m_link, end, m_earth, 0.3, 0.2));
		assertInvalid("MaximumValue", new HeightAboveHorizonConstraint(m_link, end, m_earth, 3e5, 2e5));
		assertInvalid("MaximumValue", new TotalAngularRateConstraint(m_link, end, 0.3, 0.2));
		assertInvalid("MaximumValue", new AzimuthElevationMaskConstraint(m_link, end, 0.3, 0.2));

		// No link set.
		assertInvalid("ConstrainedLink", new ElevationAngleConstraint(0.1));
		assertInvalid("ConstrainedLink", new AzimuthAngleConstraint(0.0, 1.0));

		// A central body set and then cleared to null is reported as CentralBody.
		ElevationAngleConstraint elevation = new ElevationAngleConstraint(m_link, end, 0.1);
		elevation.setCentralBody(null);
		assertInvalid("CentralBody", elevation);
		AzimuthAngleConstraint azimuth = new AzimuthAngleConstraint(m_link, end, 0.0, 1.0);
		azimuth.setCentralBody(null);
		assertInvalid("CentralBody", azimuth);
		ElevationAngleRateConstraint rate = new ElevationAngleRateConstraint(m_link, end, 0.0);
		rate.setCentralBody(null);
		assertInvalid("CentralBody", rate);
	}
}
