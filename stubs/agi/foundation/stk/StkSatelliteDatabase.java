// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.stk;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import agi.foundation.propagators.TwoLineElementSet;

/**
 * A database of satellites read from a text file of the stand-in's own format: UTF-8, one satellite a line as
 * {@code official name|TLE line 1|TLE line 2}, blank lines and lines starting with '#' ignored. A line with the name
 * alone (or with both TLE fields empty) is a satellite without elements.
 */
public class StkSatelliteDatabase {
	private final List<StkSatelliteDatabaseEntry> m_entries;

	/** Reads the file at once; an IOException is wrapped in an UncheckedIOException. */
	public StkSatelliteDatabase(File file) {
		List<StkSatelliteDatabaseEntry> entries = new ArrayList<StkSatelliteDatabaseEntry>();
		for (StkDatabaseFile.Line line : StkDatabaseFile.read(file)) {
			String[] fields = line.fields;
			TwoLineElementSet elements = null;
			if (fields.length == 3 && !(fields[1].isEmpty() && fields[2].isEmpty())) {
				try {
					elements = new TwoLineElementSet(fields[1], fields[2]);
				} catch (IllegalArgumentException e) {
					throw StkDatabaseFile.error(file, line, e.getMessage());
				}
			} else if (fields.length != 1 && fields.length != 3) {
				StkDatabaseFile.checkFieldCount(file, line, 3);
			}
			entries.add(new StkSatelliteDatabaseEntry(fields[0], elements));
		}
		m_entries = Collections.unmodifiableList(entries);
	}

	/** The entries whose official name matches the query (all of them when the query or its name is null). */
	public List<StkSatelliteDatabaseEntry> getEntries(StkSatelliteDatabaseQuery query) {
		String name = query == null ? null : query.getOfficialName();
		List<StkSatelliteDatabaseEntry> result = new ArrayList<StkSatelliteDatabaseEntry>();
		for (StkSatelliteDatabaseEntry entry : m_entries) {
			if (StkDatabaseFile.matches(name, entry.getOfficialName()))
				result.add(entry);
		}
		return result;
	}
}
