/*
 * Checks three sensor-based access constraints against geometry computed independently here: the
 * sensor volume, the surface-region sensor volume and the ground sample distance. setUp propagates
 * the ISS from its two-line elements and picks a moment 1800 s after their epoch. It then places a
 * facility on the ellipsoid directly beneath the ISS at that moment. Helpers build platforms and
 * run one constraint through a fresh ConstraintQueryBuilder over a window. offBoresightAngle and
 * groundSampleDistance then check that the edges of the resulting intervals sit where the geometry
 * says they should. Two nested classes supply a field of view through the dynamic field-of-view
 * service instead of a fixed FieldOfViewExtension.
 */
package agi.foundation.access.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.TestLicense;
import agi.foundation.access.AccessConstraint;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.LinkInstantaneous;
import agi.foundation.access.LinkRole;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.ArgumentOutOfRangeException;
import agi.foundation.coordinates.AzimuthElevationRange;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.AxesEastNorthUp;
import agi.foundation.geometry.AxesNorthEastDown;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointCartographic;
import agi.foundation.geometry.shapes.ComplexConic;
import agi.foundation.geometry.shapes.DynamicSensorFieldOfView;
import agi.foundation.geometry.shapes.DynamicSensorFieldOfViewEvaluator;
import agi.foundation.geometry.shapes.IDynamicFieldOfViewService;
import agi.foundation.geometry.shapes.SensorFieldOfView;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.ObjectExtension;
import agi.foundation.platforms.CentralBodySurfaceRegion;
import agi.foundation.platforms.FieldOfViewExtension;
import agi.foundation.platforms.ImagingDeviceExtension;
import agi.foundation.platforms.Platform;
import agi.foundation.propagators.Sgp4Propagator;
import agi.foundation.propagators.TwoLineElementSet;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeInterval;
import agi.foundation.time.TimeIntervalCollection;

public class SensorConstraintsTest {
	/**
	 * The cone's half angle, which is also the expected off-boresight angle at every sensor-volume
	 * interval edge.
	 */
	private static final double HALF_ANGLE = Math.toRadians(45.0);

	private CentralBody m_earth;
	private Point m_iss;
	private JulianDate m_overhead;
	private Cartographic m_facility;

	@Before
	public void setUp() {
		TestLicense.allow();
		m_earth = CentralBodiesFacet.getFromContext().getEarth();
		m_iss = new Sgp4Propagator(new TwoLineElementSet(ElevationAccessTest.ISS_LINE1, ElevationAccessTest.ISS_LINE2)).createPoint();
		// All sensor and ground-sample-distance queries span 900 s either side of this moment, so
		// the pass is centred in a 1800 s window.
		m_overhead = new TwoLineElementSet(ElevationAccessTest.ISS_LINE1, ElevationAccessTest.ISS_LINE2).getEpoch().addSeconds(1800.0);
		// The facility lies straight below the ISS at m_overhead.
		Cartographic subPoint = m_earth.observeCartographicPoint(m_iss, new EvaluatorGroup()).evaluate(m_overhead);
		// The height is reset to zero so the facility sits on the ellipsoid surface, not at the
		// ISS's altitude.
		m_facility = new Cartographic(subPoint.getLongitude(), subPoint.getLatitude(), 0.0);
	}

	private static ComplexConic cone() {
		// Inner half angle 0, outer HALF_ANGLE and a full turn of clock angle give a solid
		// circular cone around the z axis.
		return new ComplexConic(0.0, HALF_ANGLE, 0.0, 2.0 * Math.PI);
	}

	/** The ISS with its z axis at nadir, carrying the extension. */
	private Platform iss(ObjectExtension extension) {
		Platform platform = new Platform("ISS", m_iss, new AxesNorthEastDown(m_earth, m_iss));
		// Each constraint looks up its sensor or imaging data through the platform's extensions,
		// so the extension decides which service the platform offers.
		platform.getExtensions().add(extension);
		return platform;
	}

	private Platform ground(String name, Cartographic position) {
		PointCartographic point = new PointCartographic(m_earth, position);
		// Ground platforms use east-north-up axes tied to their own fixed point.
		return new Platform(name, point, new AxesEastNorthUp(m_earth, point));
	}

	/**
	 * Builds the constraint into a new builder and group on each call, so queries share no
	 * evaluator state; only the satisfaction intervals over [start, start + seconds] are returned.
	 */
	private static TimeIntervalCollection access(AccessConstraint constraint, JulianDate start, double seconds) {
		ConstraintQueryBuilder builder = new ConstraintQueryBuilder();
		constraint.buildQueryEvaluator(builder, new EvaluatorGroup());
		return builder.computeAccess(new TimeInterval(start, start.addSeconds(seconds))).getSatisfactionIntervals();
	}

	private TimeIntervalCollection sensorVolumeAccess(Platform sensor) {
		Platform facility = ground("facility", m_facility);
		// The sensor is the link's transmitter, and the role names it as the end the volume
		// belongs to; the window is m_overhead ± 900 s.
		return access(new SensorVolumeConstraint(new LinkInstantaneous(sensor, facility), LinkRole.TRANSMITTER),
				m_overhead.addSeconds(-900.0), 1800.0);
	}

	private Cartesian issInFixed(JulianDate date) {
		return GeometryTransformer.observePoint(m_iss, m_earth.getFixedFrame(), new EvaluatorGroup()).evaluate(date);
	}

	/** The angle between the ISS's geodetic nadir and the facility, from the ellipsoid alone. */
	private double offBoresightAngle(JulianDate date) {
		Cartesian iss = issInFixed(date);
		Cartographic below = m_earth.getShape().cartesianToCartographic(iss);
		Cartesian nadir = m_earth.getShape()
				.cartographicToCartesian(new Cartographic(below.getLongitude(), below.getLatitude(), 0.0)).subtract(iss);
		Cartesian lineOfSight = m_earth.getShape().cartographicToCartesian(m_facility).subtract(iss);
		// atan2 of |a × b| and a · b keeps the angle accurate near 0, where acos of a normalised
		// dot product loses precision.
		return Math.atan2(lineOfSight.cross(nadir).getMagnitude(), lineOfSight.dot(nadir));
	}

	/** pitch / focal length · range / √(sin elevation), the elevation above the facility's geodetic horizon. */
	private double groundSampleDistance(JulianDate date, double pitchOverFocalLength) {
		double lon = m_facility.getLongitude(), lat = m_facility.getLatitude();
		// Unit normal of the ellipsoid at the facility's geodetic longitude and latitude.
		Cartesian up = new Cartesian(Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat));
		Cartesian lineOfSight = issInFixed(date).subtract(m_earth.getShape().cartographicToCartesian(m_facility));
		double range = lineOfSight.getMagnitude();
		// lineOfSight · up / range is the sine of the elevation; for example range 600 km at 30°
		// elevation gives 1e-5 · 6e5 / √0.5 ≈ 8.49 m.
		return pitchOverFocalLength * range / Math.sqrt(lineOfSight.dot(up) / range);
	}

	@Test
	public void facilityIsInTheSensorVolumeWhileItIsWithinTheCone() {
		TimeIntervalCollection intervals = sensorVolumeAccess(iss(new FieldOfViewExtension(cone())));
		// A single pass through the cone is expected in the 30-minute window, and it must include
		// the overhead moment.
		assertEquals(1, intervals.size());
		TimeInterval interval = intervals.get(0);
		assertTrue(interval.contains(m_overhead));
		// At each edge the facility crosses the cone wall, so the angle measured from the
		// ellipsoid alone must equal HALF_ANGLE to within 1e-5 rad.
		assertEquals(HALF_ANGLE, offBoresightAngle(interval.getStart()), 1e-5);
		assertEquals(HALF_ANGLE, offBoresightAngle(interval.getStop()), 1e-5);
	}

	@Test
	public void dynamicFieldOfViewGivesTheSameSensorVolume() {
		TimeInterval expected = sensorVolumeAccess(iss(new FieldOfViewExtension(cone()))).get(0);
		// ConstantCone's evaluator returns the same 45° cone, so the edges must agree with the
		// fixed field of view to within 2 ms.
		TimeIntervalCollection intervals = sensorVolumeAccess(iss(new DynamicFieldOfViewExtension(new ConstantCone(cone()))));
		assertEquals(1, intervals.size());
		assertEquals(0.0, expected.getStart().secondsDifference(intervals.get(0).getStart()), 2e-3);
		assertEquals(0.0, expected.getStop().secondsDifference(intervals.get(0).getStop()), 2e-3);

		// Without a representative field of view the constraint cannot suggest samples: it refuses to be sampled
		// that way, and without sampling suggestions it uses the smallest enclosure function.
		Platform sensor = iss(new DynamicFieldOfViewExtension(new ConstantCone(null)));
		try {
			sensorVolumeAccess(sensor);
			fail();
		} catch (IllegalStateException e) {
			assertEquals(Localization.getRepresentativeSensorRequired(), e.getMessage());
		}
		// Built here rather than through sensorVolumeAccess, so its sampling settings can be
		// changed before the query.
		SensorVolumeConstraint unsampled = new SensorVolumeConstraint(
				new LinkInstantaneous(sensor, ground("facility", m_facility)), LinkRole.TRANSMITTER);
		unsampled.getSampling().setUseFunctionSamplingSuggestion(false);
		intervals = access(unsampled, m_overhead.addSeconds(-900.0), 1800.0);
		// With suggestions off, the same single interval must come back despite the missing
		// representative.
		assertEquals(1, intervals.size());
		assertEquals(0.0, expected.getStart().secondsDifference(intervals.get(0).getStart()), 2e-3);
		assertEquals(0.0, expected.getStop().secondsDifference(intervals.get(0).getStop()), 2e-3);
	}

	@Test
	public void surfaceRegionIsInTheSensorVolumeOnlyWhereTheFootprintReachesIt() {
		// A 20° cone 700 km straight above (0.3, 0.5): its footprint reaches about 0.046 rad of longitude east.
		PointCartographic point = new PointCartographic(m_earth, new Cartographic(0.3, 0.5, 700e3));
		Platform sensor = new Platform("sensor", point, new AxesNorthEastDown(m_earth, point));
		sensor.getExtensions().add(new FieldOfViewExtension(new ComplexConic(0.0, Math.toRadians(20.0), 0.0, 2.0 * Math.PI)));
		// Both ends are fixed to the Earth, so each result is either the whole 600 s window or
		// empty.
		JulianDate start = new JulianDate(Instant.parse("2024-03-01T12:00:00Z"));
		TimeIntervalCollection whole = new TimeIntervalCollection(new TimeInterval(start, start.addSeconds(600.0)));

		// The region is centred under the sensor, inside the footprint.
		assertEquals(whole, regionAccess(sensor, start, 0.29, 0.31));
		// Starting at 0.33 rad, the region only partly overlaps a footprint reaching about 0.346
		// rad, yet the whole window is expected: a partial overlap is enough.
		assertEquals(whole, regionAccess(sensor, start, 0.33, 0.37));
		// This region starts east of the footprint's edge at about 0.346 rad, so no part of it is
		// seen.
		assertTrue(regionAccess(sensor, start, 0.36, 0.38).getIsEmpty());
		assertTrue(regionAccess(sensor, start, 1.3, 1.4).getIsEmpty());

		// A 150° cone 900 km above (-1.0, 0.35) looking up sees every direction at least 30° from nadir.
		PointCartographic high = new PointCartographic(m_earth, new Cartographic(-1.0, 0.35, 900e3));
		// With east-north-up axes the boresight points up, and a 150° half angle leaves out a 30°
		// cone around nadir.
		Platform obtuse = new Platform("obtuse", high, new AxesEastNorthUp(m_earth, high));
		obtuse.getExtensions().add(new FieldOfViewExtension(new ComplexConic(0.0, Math.toRadians(150.0), 0.0, 2.0 * Math.PI)));
		// The region lies about 0.14 rad of latitude north of the sensor, so it is seen well
		// beyond 30° from nadir.
		assertEquals(whole, regionAccess(obtuse, start, -1.01, -0.99));
	}

	/** Access from the sensor to a region spanning the longitudes given and 0.49 to 0.51 rad of latitude. */
	private TimeIntervalCollection regionAccess(Platform sensor, JulianDate start, double west, double east) {
		// The region platform's own point is the region's centre on the surface; its extension
		// supplies the boundary.
		Platform region = ground("region", new Cartographic(0.5 * (west + east), 0.5, 0.0));
		region.getExtensions().add(new CentralBodySurfaceRegion(m_earth, List.of(new Cartographic(west, 0.49, 0.0),
				new Cartographic(east, 0.49, 0.0), new Cartographic(east, 0.51, 0.0), new Cartographic(west, 0.51, 0.0))));
		CentralBodySurfaceRegionSensorVolumeConstraint constraint = new CentralBodySurfaceRegionSensorVolumeConstraint(
				new LinkInstantaneous(region, sensor), LinkRole.TRANSMITTER);
		return access(constraint, start, 600.0);
	}

	@Test
	public void groundSampleDistanceMeetsItsBoundsOnlyWhileItShould() {
		// 10 µm pixels behind a 1 m focal length: about 3.5 m straight down from the ISS.
		Platform iss = iss(new ImagingDeviceExtension(1.0, 1e-5));
		GroundSampleDistanceConstraint constraint = new GroundSampleDistanceConstraint(
				new LinkInstantaneous(iss, ground("facility", m_facility)), LinkRole.TRANSMITTER, m_earth, 4.0, 6.0);
		// The same ± 900 s window around the overhead moment.
		TimeIntervalCollection intervals = access(constraint, m_overhead.addSeconds(-900.0), 1800.0);

		// Above 6 m far off, below 4 m right overhead: one interval while it comes, one while it goes.
		assertEquals(2, intervals.size());
		assertTrue(intervals.get(0).getStop().isLessThan(m_overhead));
		assertTrue(intervals.get(1).getStart().isGreaterThan(m_overhead));
		// Each edge is checked with the independent formula, at the extension's pitch over focal
		// length, to within 1 mm.
		assertEquals(6.0, groundSampleDistance(intervals.get(0).getStart(), 1e-5), 1e-3);
		assertEquals(4.0, groundSampleDistance(intervals.get(0).getStop(), 1e-5), 1e-3);
		assertEquals(4.0, groundSampleDistance(intervals.get(1).getStart(), 1e-5), 1e-3);
		assertEquals(6.0, groundSampleDistance(intervals.get(1).getStop(), 1e-5), 1e-3);
	}

	@Test
	public void groundSampleDistanceRefusesWhatItCannotCompute() {
		// At 90° elevation and 1e6 m range: 1e-5 · 1e6 / √1 = 10 m.
		assertEquals(10.0, ImagingDeviceExtension.computeGroundSampleDistance(new AzimuthElevationRange(0.0, Math.PI / 2.0, 1e6), 1e-5), 1e-12);
		// A negative elevation gives a negative sine, and its square root is NaN.
		assertTrue(Double.isNaN(ImagingDeviceExtension.computeGroundSampleDistance(new AzimuthElevationRange(0.0, -0.01, 1e6), 1e-5)));
		try {
			new ImagingDeviceExtension(-1.0, 1e-5);
			fail();
		} catch (ArgumentOutOfRangeException e) {
			// expected
		}
		LinkInstantaneous link = new LinkInstantaneous(iss(new ImagingDeviceExtension(1.0, 1e-5)), ground("facility", m_facility));
		// Each key is the property name the refusal must report: a maximum below the minimum, and
		// a negative minimum.
		Map<String, GroundSampleDistanceConstraint> invalid = Map.of(
				"MaximumValue", new GroundSampleDistanceConstraint(link, LinkRole.TRANSMITTER, m_earth, 6.0, 4.0),
				"MinimumValue", new GroundSampleDistanceConstraint(link, LinkRole.TRANSMITTER, m_earth, -1.0));
		for (Map.Entry<String, GroundSampleDistanceConstraint> entry : invalid.entrySet()) {
			try {
				// Bad bounds are only refused when the query evaluator is built, not at
				// construction.
				entry.getValue().buildQueryEvaluator(new ConstraintQueryBuilder(), new EvaluatorGroup());
				fail();
			} catch (PropertyInvalidException e) {
				assertEquals(entry.getKey(), e.getPropertyName());
			}
		}
		GroundSampleDistanceConstraint constraint = new GroundSampleDistanceConstraint(
				new LinkInstantaneous(iss(new ImagingDeviceExtension(0.0, 1e-5)), ground("facility", m_facility)),
				LinkRole.TRANSMITTER, m_earth, 6.0);
		try {
			constraint.buildQueryEvaluator(new ConstraintQueryBuilder(), new EvaluatorGroup());
			fail();
		} catch (ArithmeticException e) {
			assertEquals(Localization.getFocalLengthMustNotBeZero(), e.getMessage());
		}
	}

	/** Offers a dynamic field of view to the platform it is attached to. */
	private static final class DynamicFieldOfViewExtension extends ObjectExtension implements IDynamicFieldOfViewService {
		/**
		 * Returned as is by getFieldOfViewVolume; it may be shared with copies of the extension.
		 */
		private final DynamicSensorFieldOfView m_fieldOfView;

		DynamicFieldOfViewExtension(DynamicSensorFieldOfView fieldOfView) {
			m_fieldOfView = fieldOfView;
		}

		private DynamicFieldOfViewExtension(DynamicFieldOfViewExtension existing, CopyContext context) {
			super(existing, context);
			// The copy takes whatever reference the copy context maps the original field of view
			// to.
			m_fieldOfView = context.updateReference(existing.m_fieldOfView);
		}

		@Override
		public Object clone(CopyContext context) {
			return new DynamicFieldOfViewExtension(this, context);
		}

		@Override
		protected boolean checkForSameDefinition(ObjectExtension other) {
			// Two extensions define the same thing when their fields of view do.
			return areSameDefinition(m_fieldOfView, ((DynamicFieldOfViewExtension) other).m_fieldOfView);
		}

		@Override
		public DynamicSensorFieldOfView getFieldOfViewVolume() {
			return m_fieldOfView;
		}
	}

	/** The same cone at every date, with the given representative field of view. */
	private static final class ConstantCone extends DynamicSensorFieldOfView {
		/**
		 * May be null; the sensor volume constraint then refuses to suggest samples.
		 */
		private final SensorFieldOfView m_representative;

		ConstantCone(SensorFieldOfView representative) {
			m_representative = representative;
		}

		@Override
		public Object clone(CopyContext context) {
			// The copy shares the same representative instance rather than going through the copy
			// context.
			return new ConstantCone(m_representative);
		}

		@Override
		protected boolean checkForSameDefinition(DefinitionalObject other) {
			return areSameDefinition(m_representative, ((ConstantCone) other).m_representative);
		}

		@Override
		public SensorFieldOfView getRepresentativeFieldOfView() {
			return m_representative;
		}

		@Override
		public DynamicSensorFieldOfViewEvaluator getEvaluator(EvaluatorGroup group) {
			// A new 45° cone regardless of the representative, so the dynamic and fixed cases
			// describe the same volume.
			final SensorFieldOfView cone = cone();
			return new DynamicSensorFieldOfViewEvaluator(group) {
				@Override
				public SensorFieldOfView evaluate(JulianDate date) {
					return cone;
				}

				@Override
				public boolean isAvailable(JulianDate date) {
					return true;
				}

				@Override
				public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
					// A null set of considered intervals is answered with infinite availability;
					// otherwise the cone is available wherever asked.
					return consideredIntervals != null ? consideredIntervals : TimeIntervalCollection.getInfinite();
				}

				@Override
				public boolean getIsTimeVarying() {
					// The cone never changes, so the evaluator reports itself as not time varying.
					return false;
				}

				@Override
				public boolean getIsThreadSafe() {
					return true;
				}

				@Override
				public Object clone(CopyContext context) {
					// Returns the same instance rather than a copy.
					return this;
				}
			};
		}
	}
}
