/*
 * Checks a conical field-of-view extension on a platform fixed 700 km above the Earth with
 * North-East-Down axes. It tests which ground points the sensor sees, and that the footprint on
 * the ellipsoid is one closed boundary lying exactly at the cone's half angle from nadir. Both
 * evaluator getters refuse to work until the extension has been added to a platform.
 */
package agi.foundation.platforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.Instant;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import agi.foundation.Localization;
import agi.foundation.TestLicense;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.AxesNorthEastDown;
import agi.foundation.geometry.PointCartographic;
import agi.foundation.geometry.shapes.ComplexConic;
import agi.foundation.geometry.shapes.Curve;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.SensorProjection;
import agi.foundation.geometry.shapes.SensorProjectionBoundary;
import agi.foundation.time.JulianDate;

public class SensorTest {
	private static final double HALF_ANGLE = Math.toRadians(20.0);
	/**
	 * Cartographic order is longitude, latitude, height: 0.3 rad east, 0.5 rad north, 700 km up.
	 */
	private static final Cartographic SENSOR = new Cartographic(0.3, 0.5, 700e3);

	private CentralBody m_earth;
	private final JulianDate m_date = new JulianDate(Instant.parse("2024-03-01T12:00:00Z"));

	@Before
	public void setUp() {
		TestLicense.allow();
		m_earth = CentralBodiesFacet.getFromContext().getEarth();
	}

	/** A nadir-pointing cone on a platform fixed 700 km above the Earth. */
	private FieldOfViewExtension attachedCone() {
		PointCartographic point = new PointCartographic(m_earth, SENSOR);
		Platform sensor = new Platform("sensor", point, new AxesNorthEastDown(m_earth, point));
		// A full cone with a 20° half angle around the platform's Down axis, as the footprint
		// check below confirms.
		FieldOfViewExtension fieldOfView = new FieldOfViewExtension(new ComplexConic(0.0, HALF_ANGLE, 0.0, 2.0 * Math.PI));
		sensor.getExtensions().add(fieldOfView);
		return fieldOfView;
	}

	private boolean isInFieldOfView(FieldOfViewExtension fieldOfView, double longitude) {
		// The ground point shares the sensor's latitude and lies on the ellipsoid, so only its
		// longitude sets how far off nadir it is.
		PointCartographic ground = new PointCartographic(m_earth, new Cartographic(longitude, SENSOR.getLatitude(), 0.0));
		return fieldOfView.getPointIsInFieldOfViewEvaluator(ground).evaluate(m_date);
	}

	@Test
	public void fieldOfViewTellsWhatTheSensorSeesAndProjectsItsEdgeOntoTheEarth() {
		FieldOfViewExtension fieldOfView = attachedCone();
		// Straight below lies on the boresight; 0.05 rad (about 240 km) of longitude away is about 21° off it.
		assertTrue(isInFieldOfView(fieldOfView, SENSOR.getLongitude()));
		// 0.04 rad of longitude is about 224 km along this parallel, roughly 18° off nadir, so it
		// is still inside the 20° cone.
		assertTrue(isInFieldOfView(fieldOfView, SENSOR.getLongitude() + 0.04));
		assertFalse(isInFieldOfView(fieldOfView, SENSOR.getLongitude() + 0.05));
		assertFalse(isInFieldOfView(fieldOfView, SENSOR.getLongitude() + 1.0));

		// The footprint is one closed curve on the ellipsoid, every point of it 20° off the nadir direction.
		Ellipsoid shape = m_earth.getShape();
		Cartesian sensor = shape.cartographicToCartesian(SENSOR);
		// Subtracting the sensor position gives the direction from the sensor to the ground point
		// straight below it.
		Cartesian nadir = shape.cartographicToCartesian(new Cartographic(SENSOR.getLongitude(), SENSOR.getLatitude(), 0.0))
				.subtract(sensor);
		SensorProjection projection = fieldOfView.getSensorProjectionEvaluator(m_earth).evaluate(m_date);
		// From 700 km the Earth's limb is about asin(6378/7078) ≈ 64° off nadir, so a 20° cone
		// lands wholly on the surface and has no boundary in space.
		assertTrue(projection.getSpaceBoundaries().isEmpty());
		List<SensorProjectionBoundary> surface = projection.getSurfaceBoundaries();
		assertEquals(1, surface.size());
		assertTrue(surface.get(0).getBoundaryCurveSegments().size() >= 8);
		for (Curve segment : surface.get(0).getBoundaryCurveSegments()) {
			for (double fraction : new double[] { 0.0, 0.5 }) {
				Cartesian point = segment.interpolateUsingFraction(fraction);
				assertEquals(0.0, shape.cartesianToCartographic(point).getHeight(), 1e-3);
				Cartesian lineOfSight = point.subtract(sensor);
				// atan2 of the cross and dot products gives the angle between the two directions
				// and stays accurate near zero, where acos loses precision.
				double angle = Math.atan2(lineOfSight.cross(nadir).getMagnitude(), lineOfSight.dot(nadir));
				assertEquals(HALF_ANGLE, angle, 1e-9);
			}
		}
	}

	@Test
	public void fieldOfViewNotOnAPlatformIsRefused() {
		FieldOfViewExtension fieldOfView = new FieldOfViewExtension(new ComplexConic(0.0, HALF_ANGLE, 0.0, 2.0 * Math.PI));
		try {
			// The refusal comes when the evaluator is requested, before any date is evaluated.
			fieldOfView.getPointIsInFieldOfViewEvaluator(new PointCartographic(m_earth, SENSOR));
			fail();
		} catch (IllegalStateException e) {
			assertEquals(Localization.getMustBeAddedToPlatformBeforeEvaluated(), e.getMessage());
		}
		try {
			fieldOfView.getSensorProjectionEvaluator(m_earth);
			fail();
		} catch (IllegalStateException e) {
			assertEquals(Localization.getMustBeAddedToPlatformBeforeEvaluated(), e.getMessage());
		}
	}
}
