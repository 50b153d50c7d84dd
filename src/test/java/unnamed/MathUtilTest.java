/*
 * Checks the small helpers: Config's key=value parsing with defaults, table lookup by first
 * column, split, the random bounds and wrapText.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class MathUtilTest {
	@Test
	public void configGivesValuesOrDefaults() {
		// Spaces around "=" are trimmed. A line without "=" yields no key, so asking for it gives
		// the default.
		Config config = new Config("# keys\r\n0=20\r\nImage = /ui/k5.png\r\n\r\nbad line\r\n");
		assertEquals(20, config.getInt("0", 1));
		assertEquals(7, config.getInt("isSay", 7));
		assertEquals("/ui/k5.png", config.getString("Image", "a"));
		assertEquals("a", config.getString("bad line", "a"));
	}

	@Test
	public void dbLookupByFirstColumn() {
		DbTable table = MathUtil.loadTable("/tabletest.db");
		assertEquals("sword", MathUtil.findRecord(table, "1")[1]);
		assertEquals("", MathUtil.findRecord(table, "2")[2]);
		assertNull(MathUtil.findRecord(table, "3"));
		assertArrayEquals(new String[] { "3", "" }, MathUtil.getColumn(table, 2));
	}

	@Test
	public void splitKeepsEmptyFields() {
		// The trailing separator leaves an empty last field, which split keeps.
		assertArrayEquals(new String[] { "x+", "" }, MathUtil.split("x+a", 'a'));
		assertEquals(5, MathUtil.randomRange(5, 5));
		assertEquals(0, MathUtil.randomInt(0));
	}

	@Test
	public void wrapBreaksAtSlashNAndAtTheWidth() {
		Midp.init();
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Vector lines = new Vector();
		// "/n" breaks the line while "/x" stays in the text.
		MathUtil.wrapText("ab/ncd/x", font, 1000, 1000, lines);
		assertEquals(2, lines.size());
		assertEquals("ab", lines.elementAt(0));
		assertEquals("cd/x", lines.elementAt(1));
		lines.removeAllElements();
		// A width of exactly two "a"s splits "aaaa" into two lines, and lineCount records 2.
		MathUtil.wrapText("aaaa", font, font.stringWidth("aa"), 1000, lines);
		assertEquals("aa", lines.elementAt(0));
		assertEquals("aa", lines.elementAt(1));
		assertEquals(2, MathUtil.lineCount);
	}
}
