package agi.foundation.access.constraints;

import org.junit.Test;

import agi.foundation.EvaluatorGroup;
import agi.foundation.TestLicense;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.propagators.Sgp4Propagator;
import agi.foundation.propagators.TwoLineElementSet;
import agi.foundation.time.JulianDate;

public class GeometricConstraintsTest {
	static final String ISS_LINE1 = "1 25544U 98067A   08264.51782528 -.00002182  00000-0 -11606-4 0  2927";
	static final String ISS_LINE2 = "2 25544  51.6416 247.4627 0006703 130.5360 325.0288 15.72125391563537";

	@Test
	public void probe() {
		TestLicense.allow();
		CentralBody earth = CentralBodiesFacet.getFromContext().getEarth();
		TwoLineElementSet tle = new TwoLineElementSet(ISS_LINE1, ISS_LINE2);
		Point sat = new Sgp4Propagator(tle).createPoint();
		JulianDate epoch = tle.getEpoch();
		PointEvaluator ev = GeometryTransformer.observePoint(sat, earth.getFixedFrame(), new EvaluatorGroup());
		System.out.println("epoch " + epoch);
		for (int m = 0; m <= 100; m += 5) {
			Cartesian p = ev.evaluate(epoch.addSeconds(60 * m));
			System.out.println(m + " " + earth.getShape().cartesianToCartographic(p) + " lon " + Math.toDegrees(Math.atan2(p.getY(), p.getX())));
		}
	}
}
