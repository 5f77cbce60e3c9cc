// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.stk;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import agi.foundation.compatibility.ArgumentNullException;

/**
 * Reads the stand-in's database files: UTF-8 text, one entry a line, fields separated by '|' and trimmed; blank
 * lines and lines starting with '#' are ignored.
 */
final class StkDatabaseFile {
	private StkDatabaseFile() {
	}

	/** A line's fields, with the line number for error messages. */
	static final class Line {
		final int number;
		final String[] fields;

		Line(int number, String[] fields) {
			this.number = number;
			this.fields = fields;
		}
	}

	/** The entry lines of the file; IOException is wrapped in UncheckedIOException. */
	static List<Line> read(File file) {
		if (file == null)
			throw new ArgumentNullException("file");
		List<String> lines;
		try {
			lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		List<Line> result = new ArrayList<Line>();
		for (int i = 0; i < lines.size(); i++) {
			String text = lines.get(i).trim();
			if (i == 0 && text.startsWith("\uFEFF"))
				text = text.substring(1).trim();
			if (text.isEmpty() || text.startsWith("#"))
				continue;
			String[] fields = text.split("\\|", -1);
			for (int j = 0; j < fields.length; j++)
				fields[j] = fields[j].trim();
			result.add(new Line(i + 1, fields));
		}
		return result;
	}

	static IllegalArgumentException error(File file, Line line, String message) {
		return new IllegalArgumentException(file + ":" + line.number + ": " + message);
	}

	static void checkFieldCount(File file, Line line, int count) {
		if (line.fields.length != count)
			throw error(file, line, "expected " + count + " fields separated by '|', found " + line.fields.length + ".");
	}

	static double parseNumber(File file, Line line, int index, String what) {
		try {
			return Double.parseDouble(line.fields[index]);
		} catch (NumberFormatException e) {
			throw error(file, line, "the " + what + " '" + line.fields[index] + "' is not a number.");
		}
	}

	/** Whether the name matches the query's name: equal ignoring case, or the query's name is null. */
	static boolean matches(String queryName, String name) {
		return queryName == null || queryName.equalsIgnoreCase(name);
	}
}
