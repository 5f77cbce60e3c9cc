/*
 * Checks that platforms built from city, facility and satellite database files sit where an
 * independent WGS84 formula or the ISS elements put them, and that a platform's point and axes
 * wrappers follow later changes to it. Each database test writes pipe-separated records to a
 * temporary file, builds platforms through the matching extension class, and observes their
 * location point in the Earth-fixed frame at the element epoch with one shared evaluator group.
 * setUp must run first, since it enables the licence that constructing a platform checks.
 */
package agi.foundation.platforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import agi.foundation.EvaluatorGroup;
import agi.foundation.PropertyInvalidException;
import agi.foundation.TestLicense;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.AxesEastNorthUp;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointCartographic;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.propagators.TwoLineElementSet;
import agi.foundation.stk.StkCityDatabase;
import agi.foundation.stk.StkFacilityDatabase;
import agi.foundation.stk.StkSatelliteDatabase;
import agi.foundation.stk.StkSatelliteDatabaseQuery;
import agi.foundation.time.JulianDate;

public class DatabasePlatformsTest {
	static final String ISS_LINE1 = "1 25544U 98067A   08264.51782528 -.00002182  00000-0 -11606-4 0  2927";
	static final String ISS_LINE2 = "2 25544  51.6416 247.4627 0006703 130.5360 325.0288 15.72125391563537";

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private CentralBody m_earth;
	private final EvaluatorGroup m_group = new EvaluatorGroup();
	/**
	 * Every evaluation happens at the epoch of the ISS elements, the instant those elements
	 * describe, which is what the orbit-radius check compares against.
	 */
	private final JulianDate m_date = new TwoLineElementSet(ISS_LINE1, ISS_LINE2).getEpoch();

	@Before
	public void setUp() {
		// Must come before any Platform is constructed, because the constructor checks the licence
		// (see LicenseTest).
		TestLicense.allow();
		m_earth = CentralBodiesFacet.getFromContext().getEarth();
	}

	private File file(String... lines) throws IOException {
		File file = m_folder.newFile();
		// Each string becomes one UTF-8 line, so several arguments give several records in one
		// file.
		Files.write(file.toPath(), List.of(lines), StandardCharsets.UTF_8);
		return file;
	}

	/** WGS84 geodetic to Earth-fixed, written out independently of the library. */
	private static Cartesian wgs84(double latitudeDegrees, double longitudeDegrees, double height) {
		double a = 6378137.0;
		// Squared eccentricity e² = f(2 − f), with flattening f = 1/298.257223563, about
		// 0.0066944.
		double e2 = (2.0 - 1.0 / 298.257223563) / 298.257223563;
		double lat = Math.toRadians(latitudeDegrees);
		double lon = Math.toRadians(longitudeDegrees);
		// Prime vertical radius of curvature; at latitude 0 it equals a, so (0°, 0°, 0 m) gives
		// (6378137, 0, 0) and (0°, 90°, 0 m) gives (0, 6378137, 0).
		double n = a / Math.sqrt(1.0 - e2 * Math.sin(lat) * Math.sin(lat));
		return new Cartesian((n + height) * Math.cos(lat) * Math.cos(lon), (n + height) * Math.cos(lat) * Math.sin(lon),
				(n * (1.0 - e2) + height) * Math.sin(lat));
	}

	private Cartesian fixedPosition(Point point) {
		return GeometryTransformer.observePoint(point, m_earth.getFixedFrame(), m_group).evaluate(m_date);
	}

	private static void assertNear(Cartesian expected, Cartesian actual, double tolerance) {
		// Compares the distance between the positions with zero; positions are in metres, so 1e-3
		// is one millimetre.
		assertEquals(0.0, expected.subtract(actual).getMagnitude(), tolerance);
	}

	@Test
	public void cityDatabaseGivesNamedPlatformsOnTheEllipsoid() throws IOException {
		List<Platform> platforms = StkCityDatabaseExtensions.createPlatforms(
				new StkCityDatabase(file("Paris|Earth|48.8566|2.3522", "Sydney|Earth|-33.8688|151.2093")));
		assertEquals(2, platforms.size());
		assertEquals("Paris", platforms.get(0).getName());
		assertEquals("Sydney", platforms.get(1).getName());
		assertNear(wgs84(48.8566, 2.3522, 0.0), fixedPosition(platforms.get(0).getLocationPoint()), 1e-3);
		assertNear(wgs84(-33.8688, 151.2093, 0.0), fixedPosition(platforms.get(1).getLocationPoint()), 1e-3);
		assertTrue(platforms.get(1).getOrientationAxes() instanceof AxesEastNorthUp);

		// Only the exception type and message are pinned, and the try covers both reading the file
		// and creating platforms, so either step may throw.
		try {
			StkCityDatabaseExtensions.createPlatforms(new StkCityDatabase(file("Olympus|Mars|18.65|226.2")));
			fail("a city on an unknown central body was accepted");
		} catch (IllegalStateException e) {
			assertEquals("The central body 'Mars' is unknown.", e.getMessage());
		}
	}

	@Test
	public void facilityDatabaseGivesPlatformsAtTheirAltitude() throws IOException {
		// A facility record has a fifth field, the height above the ellipsoid in metres, which
		// wgs84 takes as its third argument.
		List<Platform> platforms = StkFacilityDatabaseExtensions
				.createPlatforms(new StkFacilityDatabase(file("Goldstone|Earth|35.4259|-116.8895|1001.4")));
		assertEquals("Goldstone", platforms.get(0).getName());
		assertNear(wgs84(35.4259, -116.8895, 1001.4), fixedPosition(platforms.get(0).getLocationPoint()), 1e-3);
	}

	@Test
	public void satelliteDatabaseGivesAPropagatedPlatform() throws IOException {
		// Both records carry the same elements under different names, so an unfiltered call gives
		// two platforms and the query must pick one by name.
		StkSatelliteDatabase database = new StkSatelliteDatabase(
				file("ISS (ZARYA)|" + ISS_LINE1 + "|" + ISS_LINE2, "COPY|" + ISS_LINE1 + "|" + ISS_LINE2));
		assertEquals(2, StkSatelliteDatabaseExtensions.createPlatforms(database).size());
		StkSatelliteDatabaseQuery query = new StkSatelliteDatabaseQuery();
		query.setOfficialName("ISS (ZARYA)");
		List<Platform> platforms = StkSatelliteDatabaseExtensions.createPlatforms(database, query);
		assertEquals(1, platforms.size());
		Platform iss = platforms.get(0);
		assertEquals("ISS (ZARYA)", iss.getName());

		// The radius lies within the orbit's perigee and apogee (a from the mean motion, e from line 2),
		// give or take the short-period effect of the Earth's oblateness, some 10 km in low orbit.
		double meanMotion = 15.72125391 * 2.0 * Math.PI / 86400.0;
		// a = (μ/n²)^(1/3) with μ = 3.986004418e14 m³/s²; n ≈ 1.1433e-3 rad/s gives a ≈ 6,731 km.
		double semimajorAxis = Math.cbrt(3.986004418e14 / (meanMotion * meanMotion));
		// The magnitude does not depend on the rotation between Earth-fixed and inertial frames,
		// since both are centred on the Earth.
		double radius = fixedPosition(iss.getLocationPoint()).getMagnitude();
		// The allowed spread is a·e + 15 km, about 4.5 + 15 ≈ 19.5 km here.
		assertEquals(semimajorAxis, radius, semimajorAxis * 0.0006703 + 15000.0);

		// The platform's X axis lies along the inertial velocity.
		Cartesian velocity = GeometryTransformer.observePoint(iss.getLocationPoint(), ReferenceFrame.getRoot(), m_group)
				.evaluate(m_date, 1).getFirstDerivative();
		UnitQuaternion rootToBody = iss.getOrientationAxes().getEvaluator(m_group).evaluate(m_date);
		Cartesian velocityInBody = velocity.rotate(rootToBody);
		// With X along the velocity, the X component equals the full magnitude; a 0.1 % tolerance
		// means cos θ ≥ 0.999, so the axis may be off by about 2.6° at most.
		assertEquals(velocity.getMagnitude(), velocityInBody.getX(), 1e-3 * velocity.getMagnitude());
	}

	@Test
	public void platformPointAndAxesFollowThePlatform() {
		// Cartographic takes longitude, latitude and height, so second lies at longitude 90°, as
		// the later check against wgs84(0, 90, 0) confirms.
		PointCartographic first = new PointCartographic(m_earth, new Cartographic(0.0, 0.0, 0.0));
		PointCartographic second = new PointCartographic(m_earth, new Cartographic(Math.PI / 2.0, 0.0, 0.0));
		Platform platform = new Platform("moving", first, new AxesEastNorthUp(m_earth, first));
		// The wrappers hold the platform itself, not its current point and axes, so they follow
		// the setters called below.
		PlatformLocationPoint location = new PlatformLocationPoint(platform);
		PlatformOrientationAxes orientation = new PlatformOrientationAxes(platform);
		assertNear(wgs84(0.0, 0.0, 0.0), fixedPosition(location), 1e-3);

		Axes secondAxes = new AxesEastNorthUp(m_earth, second);
		platform.setLocationPoint(second);
		platform.setOrientationAxes(secondAxes);
		assertNear(wgs84(0.0, 90.0, 0.0), fixedPosition(location), 1e-3);
		assertEquals(secondAxes.getEvaluator(m_group).evaluate(m_date), orientation.getEvaluator(m_group).evaluate(m_date));

		// The point and the axes are defined by their platform, which may be unset.
		Platform other = new Platform("other", second, secondAxes);
		// Definitions differ when the wrapped platforms differ, and a wrapper around no platform
		// can still be built and compared.
		assertFalse(new PlatformLocationPoint(other).isSameDefinition(location));
		assertFalse(new PlatformOrientationAxes(other).isSameDefinition(orientation));
		assertFalse(new PlatformLocationPoint(null).isSameDefinition(location));
		assertFalse(new PlatformOrientationAxes(null).isSameDefinition(orientation));

		// With no location point the wrapper fails as soon as its evaluator is requested, before
		// any date is evaluated.
		platform.setLocationPoint(null);
		try {
			location.getEvaluator(m_group);
			fail("a platform without a location point was evaluated");
		} catch (PropertyInvalidException expected) {
		}
	}
}
