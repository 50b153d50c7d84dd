/*
 * Parses key=value text into a table of trimmed strings, then answers typed lookups that fall back
 * to a default when a key is absent.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Reads key=value lines (an .ini file); blank lines and lines starting with # are skipped.
 */
public class Config {
	private Hashtable values = new Hashtable();

	public Config(String text) {
		if (text == null) {
			return;
		}
		String[] lines = MathUtil.split(text, '\n');
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			int eq = line.indexOf('=');
			if (line.length() == 0 || line.charAt(0) == '#' || eq < 0) {
				continue;
			}
			// The split is at the first '=', so "a=b=c" stores "b=c" under "a"; a repeated key
			// keeps its last value.
			values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
	}

	public int getInt(String key, int def) {
		String value = (String) values.get(key);
		// A present but non-numeric value throws NumberFormatException rather than returning def.
		return value == null ? def : Integer.parseInt(value);
	}

	public String getString(String key, String def) {
		String value = (String) values.get(key);
		return value == null ? def : value;
	}
}
