package agi.foundation.access.constraints;
import org.junit.Test;
import agi.foundation.*;
import agi.foundation.celestial.*;
import agi.foundation.coordinates.*;
import agi.foundation.geometry.*;
import agi.foundation.propagators.*;
import agi.foundation.time.*;
public class ScanTmpTest {
	@Test public void scan() {
		TestLicense.allow();
		CentralBody earth = CentralBodiesFacet.getFromContext().getEarth();
		PointCartographic site = new PointCartographic(earth, new Cartographic(ElevationAccessTest.LONGITUDE, ElevationAccessTest.LATITUDE, 0.0));
		Point orbit = new Sgp4Propagator(new TwoLineElementSet(ElevationAccessTest.ISS_LINE1, ElevationAccessTest.ISS_LINE2)).createPoint();
		JulianDate epoch = new TwoLineElementSet(ElevationAccessTest.ISS_LINE1, ElevationAccessTest.ISS_LINE2).getEpoch();
		EvaluatorGroup g = new EvaluatorGroup();
		MotionEvaluator1<Cartographic> sub = earth.observeCartographicPoint(orbit, g);
		double best = -10; JulianDate bestT = null;
		for (double s = 0; s < 86400; s += 20) {
			JulianDate t = epoch.addSeconds(s);
			double el = ElevationAccessTest.elevation(ElevationAccessTest.eastNorthUp(earth, site, orbit, t));
			if (el > 0) { if (el > best) { best = el; bestT = t; } }
			else if (best > -10) { System.out.println("pass max " + Math.toDegrees(best) + " at " + bestT); best = -10; }
			if (s % 1800 == 0) { Cartographic c = sub.evaluate(t); System.out.println(t + " lon " + Math.toDegrees(c.getLongitude()) + " lat " + Math.toDegrees(c.getLatitude()) + " h " + c.getHeight()); }
		}
	}
}
