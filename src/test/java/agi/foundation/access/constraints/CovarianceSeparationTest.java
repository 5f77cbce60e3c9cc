/*
 * Checks CovarianceSeparationConstraint, which keeps the uncertainty regions of a link's two ends
 * apart, against a separation computed independently in separation(). setUp places the fixed
 * platform exactly where the ISS is at t0, so their separation is negative around t0 and the
 * constraint holds only before and after. edges() runs the constraint over t0 ± 120 s and returns
 * the two edges of the gap; separation() must give MINIMUM at each of them within TOLERANCE. The
 * up vector m_up is computed once in setUp and read by every separation() call. A last test checks
 * which exception each bad setting raises when the query is built.
 */
package agi.foundation.access.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import agi.foundation.EvaluatorGroup;
import agi.foundation.PropertyInvalidException;
import agi.foundation.ServiceNotAvailableException;
import agi.foundation.TestLicense;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.LinkInstantaneous;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.AxesEastNorthUp;
import agi.foundation.geometry.AxesVelocityOrbitNormal;
import agi.foundation.geometry.ConstantCovariance3By3;
import agi.foundation.geometry.DynamicCovariance3By3;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointCartographic;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.Scalar;
import agi.foundation.platforms.LocationPointCovarianceExtension;
import agi.foundation.platforms.Platform;
import agi.foundation.propagators.Sgp4Propagator;
import agi.foundation.propagators.TwoLineElementSet;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeInterval;
import agi.foundation.time.TimeIntervalCollection;

public class CovarianceSeparationTest {
	/**
	 * The separation in metres that every constraint here is built with; at each edge,
	 * separation() must return it.
	 */
	private static final double MINIMUM = 100000.0;
	/** An edge is found to within 1 ms, in which the separation changes by less than 8 m. */
	private static final double TOLERANCE = 10.0;

	private CentralBody m_earth;
	private Point m_issPoint;
	private PointEvaluator m_iss;
	private JulianDate m_t0;
	private PointCartographic m_fixedPoint;
	private Cartesian m_fixed;
	private Cartesian m_up;

	@Before
	public void setUp() {
		TestLicense.allow();
		m_earth = CentralBodiesFacet.getFromContext().getEarth();
		m_issPoint = new Sgp4Propagator(new TwoLineElementSet(ElevationAccessTest.ISS_LINE1, ElevationAccessTest.ISS_LINE2)).createPoint();
		m_iss = GeometryTransformer.observePoint(m_issPoint, m_earth.getFixedFrame(), new EvaluatorGroup());
		// The fixed point sits where the ISS is at t0: their separation is 0 there and grows away from it.
		m_t0 = new TwoLineElementSet(ElevationAccessTest.ISS_LINE1, ElevationAccessTest.ISS_LINE2).getEpoch().addSeconds(600.0);
		// The ISS's Earth-fixed position at t0 becomes the fixed platform's place, so both centres
		// coincide then.
		m_fixed = m_iss.evaluate(m_t0);
		Cartographic place = m_earth.getShape().cartesianToCartographic(m_fixed);
		m_fixedPoint = new PointCartographic(m_earth, place);
		double lon = place.getLongitude(), lat = place.getLatitude();
		// Unit normal of the ellipsoid at the geodetic latitude and longitude, which is the up
		// axis of the fixed platform's east-north-up axes; latitude 0 and longitude 0 would give
		// (1, 0, 0).
		m_up = new Cartesian(Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat));
	}

	private Platform iss(DynamicCovariance3By3 covariance) {
		Platform platform = new Platform("ISS", m_issPoint, new AxesVelocityOrbitNormal(m_issPoint, m_earth));
		// With a null covariance no extension is added, and the ISS has no uncertainty region; the
		// flat-ellipsoid test passes radius 0 to separation() for that case.
		if (covariance != null)
			platform.getExtensions().add(new LocationPointCovarianceExtension(covariance));
		return platform;
	}

	/** The fixed point, with standard deviations (horizontal, horizontal, vertical) in its east-north-up axes. */
	private Platform fixed(double horizontal, double vertical) {
		AxesEastNorthUp axes = new AxesEastNorthUp(m_earth, m_fixedPoint);
		Platform platform = new Platform("fixed", m_fixedPoint, axes);
		platform.getExtensions().add(new LocationPointCovarianceExtension(
				new ConstantCovariance3By3(new Cartesian(horizontal, horizontal, vertical), axes)));
		return platform;
	}

	/**
	 * Centre distance minus the extents of the ISS's sphere and of the fixed point's ellipsoid (semi-axes horizontal,
	 * horizontal, vertical) along the line between them.
	 */
	private double separation(JulianDate date, double issRadius, double horizontal, double vertical) {
		// d runs from the fixed centre to the ISS centre in Earth-fixed axes, the axes m_up is
		// given in; it is zero at t0, so this is evaluated only at the edges.
		Cartesian d = m_iss.evaluate(date).subtract(m_fixed);
		double cosine = d.dot(m_up) / d.getMagnitude();
		// Extent of the ellipsoid along d: with semi-axes h, h, v about up and cosine c between d
		// and up, it is sqrt(h²(1 − c²) + v²c²). Horizontal d (c = 0) gives h and vertical d (c =
		// 1) gives v, so h = 60000 and v = 3000 give 60 km against 3 km.
		double extent = Math.sqrt(horizontal * horizontal * (1.0 - cosine * cosine) + vertical * vertical * cosine * cosine);
		// The ISS region is a sphere, so its extent is issRadius in every direction; in the first
		// test 6000 m plus 2000 m puts each edge where the centres are 108 km apart.
		return d.getMagnitude() - issRadius - extent;
	}

	/** The end of the satisfied interval before t0 and the start of the one after it. */
	private JulianDate[] edges(CovarianceSeparationConstraint constraint) {
		ConstraintQueryBuilder builder = new ConstraintQueryBuilder();
		constraint.buildQueryEvaluator(builder, new EvaluatorGroup());
		// The gap around t0 must end inside the window on both sides, which leaves exactly two
		// satisfied intervals; their text is the failure message.
		TimeIntervalCollection intervals = builder.computeAccess(
				new TimeInterval(m_t0.addSeconds(-120.0), m_t0.addSeconds(120.0))).getSatisfactionIntervals();
		assertEquals(intervals.toString(), 2, intervals.size());
		JulianDate before = intervals.get(0).getStop();
		JulianDate after = intervals.get(1).getStart();
		assertTrue(before.isLessThan(m_t0) && after.isGreaterThan(m_t0));
		return new JulianDate[] { before, after };
	}

	@Test
	public void separationOfUncertaintyEllipsoidsIsKeptAboveTheMinimum() {
		CovarianceSeparationConstraint constraint = new CovarianceSeparationConstraint(
				new LinkInstantaneous(iss(new ConstantCovariance3By3(new Cartesian(2000.0, 2000.0, 2000.0),
						new AxesVelocityOrbitNormal(m_issPoint, m_earth))), fixed(1000.0, 1000.0)), MINIMUM);
		// The ISS is the link's first end and gets the transmitter factor: 3 × 2000 = 6000 m for
		// its sphere, and the receiver factor gives 2 × 1000 = 2000 m for the fixed one, the radii
		// passed to separation().
		constraint.setTransmitterSigmaFactor(Scalar.toScalar(3.0));
		constraint.setReceiverSigmaFactor(Scalar.toScalar(2.0));
		for (JulianDate edge : edges(constraint))
			assertEquals(MINIMUM, separation(edge, 3.0 * 2000.0, 2.0 * 1000.0, 2.0 * 1000.0), TOLERANCE);
	}

	@Test
	public void separationFollowsTheOrientationOfAFlatEllipsoid() {
		// The fixed point's ellipsoid is 60 km wide and 3 km high; the ISS passes it nearly horizontally.
		double[] issSigmas = { 0.0, 2000.0 };
		for (double issSigma : issSigmas) {
			// No covariance on the ISS: its position is certain. Else a sphere of 2 km (sigma factor 1).
			Platform iss = iss(issSigma == 0.0 ? null : new ConstantCovariance3By3(
					new Cartesian(issSigma, issSigma, issSigma), new AxesVelocityOrbitNormal(m_issPoint, m_earth)));
			CovarianceSeparationConstraint constraint = new CovarianceSeparationConstraint(
					new LinkInstantaneous(iss, fixed(20000.0, 1000.0)), MINIMUM);
			constraint.setTransmitterSigmaFactor(Scalar.toScalar(1.0));
			// Factor 3 turns the 20 km and 1 km sigmas into semi-axes of 60 km and 3 km; along a
			// nearly horizontal line the 60 km extent, not the 3 km one, sets where each edge
			// lies.
			constraint.setReceiverSigmaFactor(Scalar.toScalar(3.0));
			for (JulianDate edge : edges(constraint))
				assertEquals("ISS sigma " + issSigma, MINIMUM, separation(edge, issSigma, 60000.0, 3000.0), TOLERANCE);
		}
	}

	/**
	 * fail() throws AssertionError, an Error, which the RuntimeException catch does not take, so
	 * an accepted constraint fails the test; a RuntimeException of the wrong class fails
	 * assertTrue with its own text.
	 */
	private static void assertRejected(CovarianceSeparationConstraint constraint, ConstraintQueryBuilder builder,
			Class<? extends RuntimeException> expected) {
		try {
			constraint.buildQueryEvaluator(builder, new EvaluatorGroup());
			fail("accepted: " + constraint);
		} catch (RuntimeException e) {
			assertTrue(e.toString(), expected.isInstance(e));
		}
	}

	@Test
	public void invalidSettingsAreRejected() {
		Platform iss = iss(null);
		LinkInstantaneous link = new LinkInstantaneous(iss, fixed(1000.0, 1000.0));
		ConstraintQueryBuilder builder = new ConstraintQueryBuilder();
		// A null builder must be refused with ArgumentNullException.
		assertRejected(new CovarianceSeparationConstraint(link, 1.0), null, ArgumentNullException.class);
		// A negative minimum separation is an invalid property.
		assertRejected(new CovarianceSeparationConstraint(link, -1.0), builder, PropertyInvalidException.class);
		// So is a second bound below the first.
		assertRejected(new CovarianceSeparationConstraint(link, 2.0, 1.0), builder, PropertyInvalidException.class);
		// Built on the ISS platform alone, which carries no covariance extension, the constraint
		// must report the service as unavailable.
		assertRejected(new CovarianceSeparationConstraint(iss, 1.0), builder, ServiceNotAvailableException.class);
	}
}
