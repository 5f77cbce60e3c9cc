/*
 * Builds a Platform fixed to a central body from one facility database entry. The entry's body
 * name is resolved against the current context, its longitude, latitude and altitude become a
 * cartographic point, and that point gets local east-north-up axes.
 */
package agi.foundation.platforms;

import agi.foundation.Localization;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.AxesEastNorthUp;
import agi.foundation.geometry.PointCartographic;
import agi.foundation.stk.StkFacilityDatabaseEntry;

import javax.annotation.Nonnull;

public final class StkFacilityDatabaseEntryExtensions
{
    private StkFacilityDatabaseEntryExtensions() {
    }

    @Nonnull
    public static Platform createPlatform(StkFacilityDatabaseEntry entry) {
        if (entry == null) {
            throw new ArgumentNullException("entry");
        }

        // The body is looked up by name in the facet taken from the current context, so the same
        // entry can succeed or fail depending on which central bodies that context holds.
        CentralBody centralBody = CentralBodiesFacet.getFromContext().getByName(entry.getCentralBodyName());
        if (centralBody == null) {
            throw new IllegalStateException(Localization.unknownCentralBody(entry.getCentralBodyName()));
        }

        // Cartographic takes longitude first, then latitude, then altitude.
        PointCartographic location = new PointCartographic(centralBody, new Cartographic(entry.getLongitude(), entry.getLatitude(), entry.getAltitude()));

        AxesEastNorthUp orientation = new AxesEastNorthUp(centralBody, location);

        Platform platform = new Platform();
        platform.setName(entry.getFacilityName());
        platform.setLocationPoint(location);
        platform.setOrientationAxes(orientation);
        return platform;
    }
}
