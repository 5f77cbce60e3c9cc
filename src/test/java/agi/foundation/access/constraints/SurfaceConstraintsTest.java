/*
 * Checks obstruction, elliptic-cylinder, layered-volume, surface-curve and surface-region
 * constraints against measures computed here on the WGS84 ellipsoid. setUp must run first: it sets
 * m_start to the two-line-element epoch and m_issInFixed to the ISS's Earth-fixed position, which
 * subPoint, elevation and the edge checks all read. Each test builds a constraint, runs access
 * over a window measured from m_start, and passes the intervals to assertEdges. The signed measure
 * given there is positive where the constraint should hold. Other cases use assertWhole or a check
 * for empty results. The last test confirms that bad settings are refused, mostly when the query
 * evaluator is built.
 */
package agi.foundation.access.constraints;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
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
import agi.foundation.access.LinkSpeedOfLight;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.AxesEastNorthUp;
import agi.foundation.geometry.AxesVelocityOrbitNormal;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointCartographic;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.Scalar;
import agi.foundation.platforms.CentralBodySurfaceCurve;
import agi.foundation.platforms.CentralBodySurfaceRegion;
import agi.foundation.platforms.Platform;
import agi.foundation.propagators.Sgp4Propagator;
import agi.foundation.propagators.TwoLineElementSet;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeInterval;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

public class SurfaceConstraintsTest {
	private static final double DEG = Math.PI / 180.0;
	/**
	 * WGS84 semi-major axis in metres.
	 */
	private static final double A = 6378137.0;
	/**
	 * First eccentricity squared, f(2 − f) with WGS84 flattening f = 1/298.257223563, about
	 * 0.00669.
	 */
	private static final double E2 = (2.0 - 1.0 / 298.257223563) / 298.257223563;

	private CentralBody m_earth;
	private Platform m_iss;
	private JulianDate m_start;
	private PointEvaluator m_issInFixed;

	@Before
	public void setUp() {
		TestLicense.allow();
		m_earth = CentralBodiesFacet.getFromContext().getEarth();
		Point point = new Sgp4Propagator(new TwoLineElementSet(ElevationAccessTest.ISS_LINE1, ElevationAccessTest.ISS_LINE2)).createPoint();
		// Velocity-orbit-normal axes are only the platform's orientation; none of these
		// constraints depend on them.
		m_iss = new Platform("ISS", point, new AxesVelocityOrbitNormal(point, m_earth));
		m_start = new TwoLineElementSet(ElevationAccessTest.ISS_LINE1, ElevationAccessTest.ISS_LINE2).getEpoch();
		// One evaluator reused by subPoint and elevation for every date any measure asks about.
		m_issInFixed = GeometryTransformer.observePoint(point, m_earth.getFixedFrame(), new EvaluatorGroup());
	}

	private Platform place(double longitude, double latitude, double height) {
		PointCartographic point = new PointCartographic(m_earth, new Cartographic(longitude, latitude, height));
		return new Platform("place", point, new AxesEastNorthUp(m_earth, point));
	}

	private TimeIntervalCollection access(double hours, AccessConstraint... constraints) {
		ConstraintQueryBuilder builder = new ConstraintQueryBuilder();
		EvaluatorGroup group = new EvaluatorGroup();
		for (AccessConstraint constraint : constraints) {
			// Every constraint goes into the same builder and evaluator group.
			constraint.buildQueryEvaluator(builder, group);
		}
		// The window starts at the element epoch and lasts the given number of hours.
		return builder.computeAccess(new TimeInterval(m_start, m_start.addSeconds(hours * 3600.0)))
				.getSatisfactionIntervals();
	}

	/** WGS84 geodetic to Earth-fixed, written out here. */
	private static Cartesian wgs84(double longitude, double latitude, double height) {
		// Prime vertical radius of curvature; the z term uses N(1 − e²) because the ellipsoid is
		// flattened at the poles.
		double n = A / Math.sqrt(1.0 - E2 * Math.sin(latitude) * Math.sin(latitude));
		return new Cartesian((n + height) * Math.cos(latitude) * Math.cos(longitude),
				(n + height) * Math.cos(latitude) * Math.sin(longitude), (n * (1.0 - E2) + height) * Math.sin(latitude));
	}

	/** The geodetic longitude and latitude of the ISS's sub-point. */
	private double[] subPoint(JulianDate date) {
		Cartesian r = m_issInFixed.evaluate(date);
		double p = Math.hypot(r.getX(), r.getY());
		// First guess at the geodetic latitude, exact for a point on the ellipsoid surface.
		double latitude = Math.atan2(r.getZ(), p * (1.0 - E2));
		for (int i = 0; i < 10; i++) {
			double n = A / Math.sqrt(1.0 - E2 * Math.sin(latitude) * Math.sin(latitude));
			// Fixed-point iteration on latitude; ten passes leave far less error than any
			// tolerance used here.
			latitude = Math.atan2(r.getZ() + E2 * n * Math.sin(latitude), p);
		}
		// Longitude from atan2 lies in (−π, π]; the height is not returned.
		return new double[] { Math.atan2(r.getY(), r.getX()), latitude };
	}

	/** The elevation of the ISS above the geodetic horizon of a point on the ellipsoid. */
	private double elevation(double longitude, double latitude, JulianDate date) {
		Cartesian d = m_issInFixed.evaluate(date).subtract(wgs84(longitude, latitude, 0.0));
		Cartesian up = new Cartesian(Math.cos(latitude) * Math.cos(longitude), Math.cos(latitude) * Math.sin(longitude),
				Math.sin(latitude));
		// Angle between the line of sight and the geodetic normal's tangent plane: asin of its
		// component along up over its length.
		return Math.asin(d.dot(up) / d.getMagnitude());
	}

	/**
	 * Checks the intervals against a measure of the test's own that is > 0 exactly where the constraint should hold:
	 * about 0 at every edge inside the query, > 0 in the middle of each interval, < 0 in the middle of each gap.
	 */
	private void assertEdges(TimeIntervalCollection intervals, double hours, ToDoubleFunction<JulianDate> measure,
			double tolerance) {
		assertFalse(intervals.getIsEmpty());
		JulianDate stop = m_start.addSeconds(hours * 3600.0);
		JulianDate previous = m_start;
		// Intervals are walked in time order, and previous holds the end of the last one seen.
		for (TimeInterval interval : intervals) {
			// A gap before this interval is checked only if one exists; an interval starting at
			// m_start is clipped by the query, so its start edge need not be zero.
			if (interval.getStart().isGreaterThan(previous)) {
				assertTrue(measure.applyAsDouble(middle(previous, interval.getStart())) < 0.0);
				assertEquals(0.0, measure.applyAsDouble(interval.getStart()), tolerance);
			}
			assertTrue(measure.applyAsDouble(middle(interval.getStart(), interval.getStop())) > 0.0);
			// A stop at the query's end is clipped too, so it is not checked against zero.
			if (interval.getStop().isLessThan(stop)) {
				assertEquals(0.0, measure.applyAsDouble(interval.getStop()), tolerance);
			}
			previous = interval.getStop();
		}
		if (previous.isLessThan(stop)) {
			// Any trailing gap must also have the constraint failing at its middle.
			assertTrue(measure.applyAsDouble(middle(previous, stop)) < 0.0);
		}
	}

	private void assertWhole(TimeIntervalCollection intervals, double hours) {
		assertEquals(1, intervals.size());
		// One interval spanning the whole window, to within 1e-9 s at each end.
		assertEquals(0.0, m_start.secondsDifference(intervals.getStart()), 1e-9);
		assertEquals(hours * 3600.0, m_start.secondsDifference(intervals.getStop()), 1e-9);
	}

	private static JulianDate middle(JulianDate start, JulianDate stop) {
		return start.addSeconds(0.5 * start.secondsDifference(stop));
	}

	@Test
	public void obstructionHidesTheFarSideAndFollowsTheHorizon() {
		CentralBodyObstructionConstraint constraint = new CentralBodyObstructionConstraint(m_earth);
		// A second point at longitude + π and negated latitude is antipodal on a sphere, so the
		// Earth blocks it throughout.
		constraint.setConstrainedLink(new LinkInstantaneous(place(0.3, 0.5, 0.0), place(0.3 + Math.PI, -0.5, 0.0)));
		assertTrue(access(3.0, constraint).getIsEmpty());

		// The facility goes under the ISS's ground track 2000 s in, so a pass falls inside the
		// 3-hour window.
		double[] site = subPoint(m_start.addSeconds(2000.0));
		Platform facility = place(site[0], site[1], 0.0);
		constraint.setConstrainedLink(new LinkInstantaneous(facility, m_iss));
		TimeIntervalCollection instantaneous = access(3.0, constraint);
		// Obstruction edges are where the ISS crosses the facility's geodetic horizon, so
		// elevation in radians is the measure, to within 1e-3 rad.
		assertEdges(instantaneous, 3.0, date -> elevation(site[0], site[1], date), 1e-3);

		// The same geometry with light time in the inertial frame should shift each edge by no
		// more than the light delay.
		constraint.setConstrainedLink(new LinkSpeedOfLight(facility, m_iss, m_earth.getInertialFrame()));
		TimeIntervalCollection speedOfLight = access(3.0, constraint);
		assertEquals(instantaneous.size(), speedOfLight.size());
		for (int i = 0; i < instantaneous.size(); i++) {
			// At the horizon the ISS is under 2400 km away: less than 8 ms of light time.
			assertEquals(0.0, instantaneous.get(i).getStart().secondsDifference(speedOfLight.get(i).getStart()), 0.01);
			assertEquals(0.0, instantaneous.get(i).getStop().secondsDifference(speedOfLight.get(i).getStop()), 0.01);
		}
	}

	@Test
	public void ellipticCylinderHoldsWhileTheGroundPointIsInTheEllipse() {
		double[] centre = subPoint(m_start.addSeconds(2000.0));
		// Moving the centre 0.3° east puts it beside the ground track, so the pass enters and
		// leaves the ellipse.
		centre[0] += 0.3 * DEG;
		double heading = 30.0 * DEG;
		// Semi-axis along the heading, in metres.
		double x = 600e3;
		// Semi-axis across the heading, in metres.
		double y = 250e3;
		CentralBodyEllipticCylindricalAccessConstraint constraint = new CentralBodyEllipticCylindricalAccessConstraint(
				m_iss, place(centre[0], centre[1], 0.0), Scalar.toScalar(heading), Scalar.toScalar(x), Scalar.toScalar(y));
		Cartesian c = wgs84(centre[0], centre[1], 0.0);
		// Unit east vector at the centre.
		Cartesian east = new Cartesian(-Math.sin(centre[0]), Math.cos(centre[0]), 0.0);
		// Unit geodetic north vector at the centre.
		Cartesian north = new Cartesian(-Math.sin(centre[1]) * Math.cos(centre[0]),
				-Math.sin(centre[1]) * Math.sin(centre[0]), Math.cos(centre[1]));
		assertEdges(access(1.5, constraint), 1.5, date -> {
			double[] sub = subPoint(date);
			Cartesian d = wgs84(sub[0], sub[1], 0.0).subtract(c);
			// Offsets are taken from the chord between surface points, projected onto the tangent
			// plane at the centre; the heading is measured from north toward east.
			double along = d.dot(north) * Math.cos(heading) + d.dot(east) * Math.sin(heading);
			double across = d.dot(east) * Math.cos(heading) - d.dot(north) * Math.sin(heading);
			// Negative outside the ellipse, zero on it and 1 at the centre; 0.02 allows for the
			// chord differing from distance along the surface.
			return 1.0 - (along / x) * (along / x) - (across / y) * (across / y);
		}, 0.02);

		// Straight above the centre is the most inside of all.
		constraint.setConstrainedObject(place(centre[0], centre[1], 400e3));
		assertWhole(access(1.0, constraint), 1.0);

		// Across the 180° meridian: 300 km from the centre at 20° from the x axis's heading, outside the ellipse.
		constraint = new CentralBodyEllipticCylindricalAccessConstraint(place(-179.556 * DEG, 12.547 * DEG, 400e3),
				place(179.5 * DEG, 10.0 * DEG, 0.0), Scalar.toScalar(90.0 * DEG), Scalar.toScalar(500e3), Scalar.toScalar(100e3));
		assertTrue(access(1.0, constraint).getIsEmpty());

		// A pass where the high-fidelity function holds only within the low-fidelity one's short interval.
		TwoLineElementSet ao51 = new TwoLineElementSet("1 28375U 04025K   09105.66391970  .00000003  00000-0  13761-4 0  3643",
				"2 28375 098.0551 118.9086 0084159 315.8041 043.6444 14.40638450251959");
		Point point = new Sgp4Propagator(ao51).createPoint();
		constraint = new CentralBodyEllipticCylindricalAccessConstraint(new Platform("AO-51", point,
				new AxesVelocityOrbitNormal(point, m_earth)), place(26.0 * DEG, 62.0 * DEG, 0.0), Scalar.toScalar(140.0 * DEG),
				Scalar.toScalar(350e3), Scalar.toScalar(150e3));
		ConstraintQueryBuilder builder = new ConstraintQueryBuilder();
		constraint.buildQueryEvaluator(builder, new EvaluatorGroup());
		TimeIntervalCollection passes = builder.computeAccess(new TimeInterval(ao51.getEpoch(),
				ao51.getEpoch().addSeconds(86400.0))).getSatisfactionIntervals();
		// Start and stop of each pass, as seconds after the epoch, in pairs.
		double[] edges = new double[2 * passes.size()];
		for (int i = 0; i < passes.size(); i++) {
			edges[2 * i] = ao51.getEpoch().secondsDifference(passes.get(i).getStart());
			edges[2 * i + 1] = ao51.getEpoch().secondsDifference(passes.get(i).getStop());
		}
		// Two passes in 24 hours, each edge within 1 s.
		assertArrayEquals(new double[] { 49920.5, 49966.4, 85012.4, 85100.4 }, edges, 1.0);
	}

	@Test
	public void layeredVolumeHoldsInsideALayersHullAndHeights() {
		ArrayList<Cartographic> points = new ArrayList<>();
		for (int corner = 0; corner < 4; corner++) {
			// dx alternates −1, +1 and dy is −1 for the first two corners, giving four corners in
			// each ring.
			double dx = corner % 2 == 0 ? -1.0 : 1.0;
			double dy = corner < 2 ? -1.0 : 1.0;
			// Lower ring, 0.01 rad around (0.1, 0.2) at 5 km.
			points.add(new Cartographic(0.1 + 0.01 * dx, 0.2 + 0.01 * dy, 5000.0));
			// Upper ring, 0.02 rad around the same centre at 15 km.
			points.add(new Cartographic(0.1 + 0.02 * dx, 0.2 + 0.02 * dy, 15000.0));
		}
		TimeIntervalCollection1<ArrayList<Cartographic>> volume = new TimeIntervalCollection1<>();
		// The polygon is valid from 60 s before m_start to 2 h after, covering every 1-hour query
		// below.
		volume.add(new TimeInterval(m_start.addSeconds(-60.0), m_start.addSeconds(7200.0)).addData(points));
		CentralBodyLayeredProjectedVolumeAccessConstraint constraint = new CentralBodyLayeredProjectedVolumeAccessConstraint(
				m_earth, volume);
		// Boundaries at 10 and 20 km put the 5 km points in the layer below 10 km and the 15 km
		// points in the 10–20 km layer.
		constraint.setAltitudeBoundaries(new ArrayList<>(List.of(10000.0, 20000.0)));

		// Inside the upper layer's hull, at its height: satisfied all the time.
		constraint.setConstrainedObject(place(0.115, 0.2, 15000.0));
		assertWhole(access(1.0, constraint), 1.0);

		// The same spot in the lower layer, whose hull is narrower, and above every layer: never.
		constraint.setConstrainedObject(place(0.115, 0.2, 5000.0));
		assertTrue(access(1.0, constraint).getIsEmpty());
		// 30 km lies above the 20 km top boundary.
		constraint.setConstrainedObject(place(0.1, 0.2, 30000.0));
		assertTrue(access(1.0, constraint).getIsEmpty());
	}

	@Test
	public void surfaceCurveElevationFollowsTheCurvesPoints() {
		// A 2-degree stretch of meridian (a geodesic) beside the ISS's ground track.
		double[] site = subPoint(m_start.addSeconds(2000.0));
		double longitude = site[0] + 1.0 * DEG;
		double south = site[1] - 1.0 * DEG;
		CentralBodySurfaceCurve curve = new CentralBodySurfaceCurve(m_earth,
				List.of(new Cartographic(longitude, south, 0.0), new Cartographic(longitude, south + 2.0 * DEG, 0.0)));
		// The platform has no location of its own; the curve extension supplies its points.
		Platform curvePlatform = new Platform("curve");
		curvePlatform.getExtensions().add(curve);
		double minimum = 30.0 * DEG;
		for (boolean wholeObject : new boolean[] { true, false }) {
			CentralBodySurfaceCurveElevationAngleConstraint constraint = new CentralBodySurfaceCurveElevationAngleConstraint(
					new LinkInstantaneous(m_iss, curvePlatform), LinkRole.RECEIVER, m_earth, minimum);
			// True requires every point of the curve to see the ISS at the minimum; false requires
			// any point.
			constraint.setAccessToWholeObject(wholeObject);
			assertEdges(access(1.5, constraint), 1.5, date -> {
				// Start from the far end of the range so the first sample sets the running minimum
				// or maximum.
				double extreme = wholeObject ? Double.MAX_VALUE : -Double.MAX_VALUE;
				// 201 samples every 0.01° cover the 2° meridian from end to end.
				for (int i = 0; i <= 200; i++) {
					double value = elevation(longitude, south + i * 0.01 * DEG, date);
					extreme = wholeObject ? Math.min(extreme, value) : Math.max(extreme, value);
				}
				return extreme - minimum;
			}, 1e-3);
		}
	}

	@Test
	public void surfaceRegionHoldsOverTheRegionAndAboveItsElevation() {
		// Bounded by two meridians and the equator (geodesics), closed far north of the ISS's reach.
		double west = -60.0 * DEG;
		double east = 30.0 * DEG;
		List<Cartographic> nodes = List.of(new Cartographic(west, 0.0, 0.0), new Cartographic(east, 0.0, 0.0),
				new Cartographic(east, 75.0 * DEG, 0.0), new Cartographic(west, 75.0 * DEG, 0.0));
		CentralBodySurfaceRegion region = new CentralBodySurfaceRegion(m_earth, nodes);
		ToDoubleFunction<JulianDate> inside = date -> {
			double[] sub = subPoint(date);
			// Smallest angular distance to the equator or either meridian, positive only inside;
			// the northern edge at 75° is never reached by the ISS.
			return Math.min(sub[1], Math.min(sub[0] - west, east - sub[0]));
		};
		// Region edges are crossed by the sub-point, so the tolerance is 1e-4 rad.
		assertEdges(access(6.0, new CentralBodySurfaceRegionConstraint(region, m_iss)), 6.0, inside, 1e-4);

		double minimum = 10.0 * DEG;
		CentralBodySurfaceRegionElevationAngleConstraint elevation = new CentralBodySurfaceRegionElevationAngleConstraint(
				new LinkInstantaneous(m_iss, region), LinkRole.RECEIVER, m_earth, minimum);
		assertEdges(access(6.0, elevation), 6.0, date -> {
			// Over the region itself the constraint is taken to hold, so any positive value will
			// do.
			if (inside.applyAsDouble(date) > 0.0) {
				return 1.0;
			}
			double highest = -Math.PI;
			// Both meridian edges from 0° to 75° every 0.05°, 1501 samples each.
			for (int i = 0; i <= 1500; i++) {
				double latitude = i * 0.05 * DEG;
				highest = Math.max(highest, Math.max(elevation(west, latitude, date), elevation(east, latitude, date)));
			}
			// The equator from west to east every 0.05°, 1801 samples across 90°.
			for (int i = 0; i <= 1800; i++) {
				highest = Math.max(highest, elevation(west + i * 0.05 * DEG, 0.0, date));
			}
			return highest - minimum;
		}, 1e-3);
	}

	@Test
	public void invalidSettingsAreRefused() {
		Platform facility = place(0.0, 0.0, 0.0);
		LinkInstantaneous link = new LinkInstantaneous(m_iss, facility);

		// Each refusal below surfaces when access builds the query evaluator, not at construction;
		// here the central body is null.
		assertThrows(PropertyInvalidException.class, () -> access(1.0, new CentralBodyObstructionConstraint(link, null)));
		CentralBodyObstructionConstraint obstruction = new CentralBodyObstructionConstraint(link, m_earth);
		// A zero tolerance is refused.
		obstruction.setTolerance(0.0);
		assertThrows(PropertyInvalidException.class, () -> access(1.0, obstruction));

		// A null centre platform.
		assertThrows(PropertyInvalidException.class, () -> access(1.0, new CentralBodyEllipticCylindricalAccessConstraint(
				m_iss, null, Scalar.toScalar(0.0), Scalar.toScalar(1e5), Scalar.toScalar(1e5))));
		// A zero semi-axis.
		assertThrows(PropertyInvalidException.class, () -> access(1.0, new CentralBodyEllipticCylindricalAccessConstraint(
				m_iss, facility, Scalar.toScalar(0.0), Scalar.toScalar(0.0), Scalar.toScalar(1e5))));

		CentralBodyLayeredProjectedVolumeAccessConstraint volume = new CentralBodyLayeredProjectedVolumeAccessConstraint(
				m_earth, new TimeIntervalCollection1<>(), facility);
		volume.setAltitudeBoundaries(new ArrayList<>(List.of(1000.0)));
		assertThrows(PropertyInvalidException.class, () -> access(1.0, volume));

		CentralBodySurfaceCurveElevationAngleConstraint curve = new CentralBodySurfaceCurveElevationAngleConstraint(link,
				LinkRole.RECEIVER, 0.2);
		// A maximum of 0.1 below the minimum of 0.2.
		curve.setMaximumValue(0.1);
		assertThrows(PropertyInvalidException.class, () -> access(1.0, curve));
		CentralBodySurfaceRegionElevationAngleConstraint region = new CentralBodySurfaceRegionElevationAngleConstraint(
				link, LinkRole.RECEIVER, 0.2);
		region.setMaximumValue(0.1);
		assertThrows(PropertyInvalidException.class, () -> access(1.0, region));
		assertThrows(PropertyInvalidException.class,
				() -> access(1.0, new CentralBodySurfaceRegionElevationAngleConstraint(link, LinkRole.RECEIVER, -2.0)));

		// The cast picks the Iterable overload; this null is refused at construction.
		assertThrows(ArgumentNullException.class, () -> new CentralBodySurfaceCurve(m_earth, (Iterable<Cartographic>) null));
		assertThrows(PropertyInvalidException.class, () -> access(1.0,
				new CentralBodySurfaceRegionConstraint(new CentralBodySurfaceRegion(m_earth, List.of(
						new Cartographic(0.0, 0.0, 0.0), new Cartographic(0.1, 0.0, 0.0), new Cartographic(0.0, 0.1, 0.0))),
						null)));
	}
}
