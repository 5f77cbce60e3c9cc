// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.compatibility;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringHelper {
	private StringHelper() {
	}

	private static final Pattern s_item = Pattern.compile("\\{(\\d+)(?::([A-Za-z])(\\d*))?\\}");

	/** Formats a composite pattern such as "{0:E3}": an argument index and an optional format (E, F or G) and precision. */
	public static String format(String format, Object... args) {
		Matcher matcher = s_item.matcher(format);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			Object arg = args[Integer.parseInt(matcher.group(1))];
			String text;
			if (matcher.group(2) == null || !(arg instanceof Number)) {
				text = String.valueOf(arg);
			} else {
				String precision = matcher.group(3).isEmpty() ? "" : "." + matcher.group(3);
				char kind = Character.toUpperCase(matcher.group(2).charAt(0));
				String conversion = kind == 'E' ? "E" : kind == 'F' ? "f" : "G";
				text = String.format(Locale.ROOT, "%" + precision + conversion, ((Number) arg).doubleValue());
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(text));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
