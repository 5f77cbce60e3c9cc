/*
 * Converts the entries a satellite database returns for a query into a list of platforms. Each
 * entry is passed to StkSatelliteDatabaseEntryExtensions.createPlatform through an anonymous
 * converter given to ListHelper.convertAll.
 */
package agi.foundation.platforms;

import agi.foundation.compatibility.Converter;
import agi.foundation.compatibility.ListHelper;
import agi.foundation.stk.StkSatelliteDatabase;
import agi.foundation.stk.StkSatelliteDatabaseEntry;
import agi.foundation.stk.StkSatelliteDatabaseQuery;

import java.util.ArrayList;

import javax.annotation.Nonnull;

public final class StkSatelliteDatabaseExtensions
{
    private StkSatelliteDatabaseExtensions() {
    }

    @Nonnull
    public static ArrayList<Platform> createPlatforms(StkSatelliteDatabase database) {
        // Forwards a null query, leaving the choice of entries to getEntries.
        return createPlatforms(database, null);
    }

    @Nonnull
    public static ArrayList<Platform> createPlatforms(StkSatelliteDatabase database, StkSatelliteDatabaseQuery query) {
        // The converter only wraps the per-entry factory, so changes to how one satellite becomes
        // a platform belong there.
        return ListHelper.convertAll(database.getEntries(query), new Converter<StkSatelliteDatabaseEntry, Platform>() {
            @Override
            public Platform invoke(StkSatelliteDatabaseEntry value) {
                return StkSatelliteDatabaseEntryExtensions.createPlatform(value);
            }
        });
    }
}
