/*
 * Turns the entries that a city database returns for a query into a list of platforms. Each entry
 * is handed to the per-entry city extension for conversion, through an anonymous converter passed
 * to ListHelper.convertAll.
 */
package agi.foundation.platforms;

import agi.foundation.compatibility.Converter;
import agi.foundation.compatibility.ListHelper;
import agi.foundation.stk.StkCityDatabase;
import agi.foundation.stk.StkCityDatabaseEntry;
import agi.foundation.stk.StkCityDatabaseQuery;

import java.util.ArrayList;

import javax.annotation.Nonnull;

public final class StkCityDatabaseExtensions
{
    private StkCityDatabaseExtensions() {
    }

    @Nonnull
    public static ArrayList<Platform> createPlatforms(StkCityDatabase database) {
        // Passes a null query, so which entries come back is left to getEntries.
        return createPlatforms(database, null);
    }

    @Nonnull
    public static ArrayList<Platform> createPlatforms(StkCityDatabase database, StkCityDatabaseQuery query) {
        return ListHelper.convertAll(database.getEntries(query), new Converter<StkCityDatabaseEntry, Platform>() {
            @Override
            public Platform invoke(StkCityDatabaseEntry value) {
                return StkCityDatabaseEntryExtensions.createPlatform(value);
            }
        });
    }
}
