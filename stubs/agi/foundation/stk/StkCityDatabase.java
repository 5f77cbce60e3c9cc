// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.stk;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A database of cities read from a text file of the stand-in's own format: UTF-8, one city a line as
 * {@code name|central body name|latitude in degrees|longitude in degrees}, blank lines and lines starting with '#'
 * ignored.
 */
public class StkCityDatabase {
	private final List<StkCityDatabaseEntry> m_entries;

	/** Reads the file at once; an IOException is wrapped in an UncheckedIOException. */
	public StkCityDatabase(File file) {
		List<StkCityDatabaseEntry> entries = new ArrayList<StkCityDatabaseEntry>();
		for (StkDatabaseFile.Line line : StkDatabaseFile.read(file)) {
			StkDatabaseFile.checkFieldCount(file, line, 4);
			double latitude = StkDatabaseFile.parseNumber(file, line, 2, "latitude");
			double longitude = StkDatabaseFile.parseNumber(file, line, 3, "longitude");
			entries.add(new StkCityDatabaseEntry(line.fields[0], line.fields[1], Math.toRadians(latitude),
					Math.toRadians(longitude)));
		}
		m_entries = Collections.unmodifiableList(entries);
	}

	/** The entries whose name matches the query (all of them when the query or its name is null). */
	public List<StkCityDatabaseEntry> getEntries(StkCityDatabaseQuery query) {
		String name = query == null ? null : query.getCityName();
		List<StkCityDatabaseEntry> result = new ArrayList<StkCityDatabaseEntry>();
		for (StkCityDatabaseEntry entry : m_entries) {
			if (StkDatabaseFile.matches(name, entry.getCityName()))
				result.add(entry);
		}
		return result;
	}
}
