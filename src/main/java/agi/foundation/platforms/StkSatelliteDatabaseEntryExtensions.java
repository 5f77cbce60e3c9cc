/*
 * Builds a Platform from a satellite database entry, named with the entry's official name and,
 * when the entry has a two-line element set, located by SGP4 propagation and oriented by
 * velocity/orbit-normal axes about Earth.
 */
package agi.foundation.platforms;

import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.geometry.AxesVelocityOrbitNormal;
import agi.foundation.propagators.PropagatorPoint;
import agi.foundation.propagators.Sgp4Propagator;
import agi.foundation.propagators.TwoLineElementSet;
import agi.foundation.stk.StkSatelliteDatabaseEntry;

import javax.annotation.Nonnull;

public final class StkSatelliteDatabaseEntryExtensions
{
    private StkSatelliteDatabaseEntryExtensions() {
    }

    @Nonnull
    public static Platform createPlatform(StkSatelliteDatabaseEntry entry) {
        if (entry == null) {
            throw new ArgumentNullException("entry");
        }

        // Both stay null when the entry lacks an element set, so the returned platform has a name
        // but no location or orientation.
        PropagatorPoint locationPoint = null;
        AxesVelocityOrbitNormal orientationAxes = null;
        TwoLineElementSet twoLineElementSet = entry.getTwoLineElementSet();
        if (twoLineElementSet != null) {
            Sgp4Propagator propagator = new Sgp4Propagator(twoLineElementSet);
            locationPoint = propagator.createPoint();
            // Earth comes from the central bodies facet of the current context at call time.
            orientationAxes = new AxesVelocityOrbitNormal(locationPoint, CentralBodiesFacet.getFromContext().getEarth());
        }

        Platform platform = new Platform();
        platform.setName(entry.getOfficialName());
        platform.setLocationPoint(locationPoint);
        platform.setOrientationAxes(orientationAxes);

        return platform;
    }
}
