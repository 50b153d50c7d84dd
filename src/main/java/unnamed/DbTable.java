package unnamed;

import java.util.Vector;

/**
 * A .db table: one row per line, fields split by TAB, column 0 the id; empty lines and lines
 * starting with # are skipped.
 */
public class DbTable {
	public Vector rows = new Vector();

	public DbTable(String text) {
		String[] lines = MathUtil.split(text, '\n');
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			rows.addElement(MathUtil.split(line, '\t'));
		}
	}
}
