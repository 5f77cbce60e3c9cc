/*
 * Converts the entries a facility database returns for a query into platforms. Each entry goes to
 * StkFacilityDatabaseEntryExtensions.createPlatform, which throws when the entry's central body
 * name is unknown in the current context.
 */
package agi.foundation.platforms;

import agi.foundation.compatibility.Converter;
import agi.foundation.compatibility.ListHelper;
import agi.foundation.stk.StkFacilityDatabase;
import agi.foundation.stk.StkFacilityDatabaseEntry;
import agi.foundation.stk.StkFacilityDatabaseQuery;

import java.util.ArrayList;

import javax.annotation.Nonnull;

public final class StkFacilityDatabaseExtensions
{
    private StkFacilityDatabaseExtensions() {
    }

    @Nonnull
    public static ArrayList<Platform> createPlatforms(StkFacilityDatabase database) {
        // Forwards a null query, so how entries are selected is left to getEntries.
        return createPlatforms(database, null);
    }

    @Nonnull
    public static ArrayList<Platform> createPlatforms(StkFacilityDatabase database, StkFacilityDatabaseQuery query) {
        // The anonymous converter only wraps the per-entry factory, so changes to how one facility
        // becomes a platform belong there.
        return ListHelper.convertAll(database.getEntries(query), new Converter<StkFacilityDatabaseEntry, Platform>() {
            @Override
            public Platform invoke(StkFacilityDatabaseEntry value) {
                return StkFacilityDatabaseEntryExtensions.createPlatform(value);
            }
        });
    }
}
