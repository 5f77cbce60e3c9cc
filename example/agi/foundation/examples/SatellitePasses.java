/*
 * Builds a facility fixed on the Earth with east-north-up axes and a satellite whose position SGP4
 * propagates from a two-line element set, then links them. An elevation constraint on that link
 * fills a query builder. Access is computed over the 24 hours after the element set's epoch, and
 * each interval in which the constraint holds is printed.
 */
package agi.foundation.examples;

import agi.foundation.EvaluatorGroup;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.LinkInstantaneous;
import agi.foundation.access.LinkRole;
import agi.foundation.access.constraints.ElevationAngleConstraint;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.AxesEastNorthUp;
import agi.foundation.geometry.AxesVelocityOrbitNormal;
import agi.foundation.geometry.PointCartographic;
import agi.foundation.platforms.Platform;
import agi.foundation.propagators.PropagatorPoint;
import agi.foundation.propagators.Sgp4Propagator;
import agi.foundation.propagators.TwoLineElementSet;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeInterval;

/**
 * Prints the passes of the International Space Station over a facility during one day: the times
 * when it is at least 10 degrees above the facility's horizon.
 */
public final class SatellitePasses {
	private SatellitePasses() {
	}

	public static void main(String[] args) {
		CentralBody earth = CentralBodiesFacet.getFromContext().getEarth();

		// Cartographic takes longitude, then latitude (both in radians), then height in metres, so
		// -75.5966 degrees is the longitude.
		PointCartographic facilityPoint = new PointCartographic(earth,
				new Cartographic(Math.toRadians(-75.5966), Math.toRadians(40.0386), 0.0));
		Platform facility = new Platform("Facility", facilityPoint, new AxesEastNorthUp(earth, facilityPoint));

		TwoLineElementSet elements = new TwoLineElementSet(
				"1 25544U 98067A   08264.51782528 -.00002182  00000-0 -11606-4 0  2927",
				"2 25544  51.6416 247.4627 0006703 130.5360 325.0288 15.72125391563537");
		PropagatorPoint satellitePoint = new Sgp4Propagator(elements).createPoint();
		Platform satellite = new Platform("ISS", satellitePoint, new AxesVelocityOrbitNormal(satellitePoint, earth));

		ElevationAngleConstraint elevation = new ElevationAngleConstraint();
		elevation.setConstrainedLink(new LinkInstantaneous(satellite, facility));
		// The facility is the second argument of the link, so it is the receiver, and elevation is
		// measured at the facility rather than at the satellite.
		elevation.setConstrainedLinkEnd(LinkRole.RECEIVER);
		// Angles here are radians: 10 degrees is about 0.1745 rad, and times with lower elevation
		// fall outside every pass.
		elevation.setMinimumValue(Math.toRadians(10.0));

		ConstraintQueryBuilder builder = new ConstraintQueryBuilder();
		// The builder is filled from the constraint here, and it must be filled before
		// computeAccess is called on it below.
		elevation.buildQueryEvaluator(builder, new EvaluatorGroup());
		JulianDate start = elements.getEpoch();
		// The window runs 86400 s from the epoch; if no pass occurs, the loop prints nothing.
		for (TimeInterval pass : builder.computeAccess(new TimeInterval(start, start.addSeconds(86400.0)))
				.getSatisfactionIntervals())
			System.out.println(pass.getStart() + " to " + pass.getStop());
	}
}
