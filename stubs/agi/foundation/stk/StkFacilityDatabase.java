// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.stk;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A database of facilities read from a text file of the stand-in's own format: UTF-8, one facility a line as
 * {@code name|central body name|latitude in degrees|longitude in degrees|altitude in metres}, blank lines and lines
 * starting with '#' ignored.
 */
public class StkFacilityDatabase {
	private final List<StkFacilityDatabaseEntry> m_entries;

	/** Reads the file at once; an IOException is wrapped in an UncheckedIOException. */
	public StkFacilityDatabase(File file) {
		List<StkFacilityDatabaseEntry> entries = new ArrayList<StkFacilityDatabaseEntry>();
		for (StkDatabaseFile.Line line : StkDatabaseFile.read(file)) {
			StkDatabaseFile.checkFieldCount(file, line, 5);
			double latitude = StkDatabaseFile.parseNumber(file, line, 2, "latitude");
			double longitude = StkDatabaseFile.parseNumber(file, line, 3, "longitude");
			double altitude = StkDatabaseFile.parseNumber(file, line, 4, "altitude");
			entries.add(new StkFacilityDatabaseEntry(line.fields[0], line.fields[1], Math.toRadians(latitude),
					Math.toRadians(longitude), altitude));
		}
		m_entries = Collections.unmodifiableList(entries);
	}

	/** The entries whose name matches the query (all of them when the query or its name is null). */
	public List<StkFacilityDatabaseEntry> getEntries(StkFacilityDatabaseQuery query) {
		String name = query == null ? null : query.getFacilityName();
		List<StkFacilityDatabaseEntry> result = new ArrayList<StkFacilityDatabaseEntry>();
		for (StkFacilityDatabaseEntry entry : m_entries) {
			if (StkDatabaseFile.matches(name, entry.getFacilityName()))
				result.add(entry);
		}
		return result;
	}
}
