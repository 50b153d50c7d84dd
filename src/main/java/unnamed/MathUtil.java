package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Random numbers, string splitting, text wrapping and the number font, fixed-point sin/cos,
 * rectangle tests, the flags of /config.ini and the .db tables.
 */
public class MathUtil {
	// from /config.ini: isSay, isDead, isMinus
	public static boolean sayEnabled = true;
	public static boolean deathEnabled = true;
	public static boolean costEnabled = true;
	public static boolean configLoaded;

	// number font image ids: [0..2] the drawNumber styles, filled by GameCanvas
	public static int[] numberFontIds = new int[10];

	// lines of the last wrap
	public static int lineCount;

	// scroll state of drawWrappedText: the first line shown is -scrollLine
	public static String scrollText;
	public static int scrollLine;
	public static int maxScrollLine;
	public static boolean scrolledToEnd;

	private static Random random = new Random();

	private static final String DIGITS = "0123456789/%";

	/** 0 <= result < n; 0 when n is not positive */
	public static int randomInt(int n) {
		if (n <= 0) {
			return 0;
		}
		return (random.nextInt() & 0x7fffffff) % n;
	}

	/** min <= result <= max */
	public static int randomRange(int min, int max) {
		return min + randomInt(max - min + 1);
	}

	/** Empty fields are kept: "x+a" split on 'a' gives "x+" and "". */
	public static String[] split(String s, char sep) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = s.indexOf(sep, start)) >= 0) {
			parts.addElement(s.substring(start, end));
			start = end + 1;
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static int[] toInts(String[] s) {
		int[] result = new int[s.length];
		for (int i = 0; i < s.length; i++) {
			result[i] = Integer.parseInt(s[i].trim());
		}
		return result;
	}

	/** the screen font, the same as GameCanvas.font */
	private static Font font() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Appends the lines of s to out: the first line at most firstW pixels wide, the others w.
	 * "/n" breaks a line.
	 */
	public static void wrapText(String s, Font font, int firstW, int w, Vector out) {
		int count = 0;
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			boolean full = line.length() > 0
					&& font.stringWidth(line.toString() + c) > (count == 0 ? firstW : w);
			if (s.startsWith("/n", i) || full) {
				out.addElement(line.toString());
				count++;
				line.setLength(0);
			}
			if (s.startsWith("/n", i)) {
				i++;
			} else {
				line.append(c);
			}
		}
		out.addElement(line.toString());
		lineCount = count + 1;
	}

	public static int maxWidth(String[] s) {
		int max = 0;
		for (int i = 0; i < s.length; i++) {
			max = Math.max(max, font().stringWidth(s[i]));
		}
		return max;
	}

	/** Draws s wrapped to maxW, one line under the other, on layer 2000. */
	public static void drawWrapped(String s, int x, int y, int maxW, int anchor, int color) {
		Vector lines = new Vector();
		wrapText(s, font(), maxW, maxW, lines);
		for (int i = 0; i < lines.size(); i++) {
			Renderer.drawString((String) lines.elementAt(i), x, y + i * (font().getHeight() + 1),
					anchor, color, 2000);
		}
	}

	/**
	 * Draws the lines of s that fit in h. With scroll the text starts at line -scrollLine;
	 * scrolledToEnd tells that the last line is shown. A text other than the last one starts
	 * at the top again.
	 */
	public static void drawWrappedText(String s, int x, int y, int w, int h, int anchor,
			int color, boolean scroll) {
		if (!s.equals(scrollText)) {
			scrollText = s;
			scrollLine = 0;
		}
		Vector lines = new Vector();
		wrapText(s, font(), w, w, lines);
		int lineHeight = font().getHeight() + 1;
		int first = scroll ? -scrollLine : 0;
		int shown = h / lineHeight;
		for (int i = 0; i < shown && first + i < lines.size(); i++) {
			Renderer.drawString((String) lines.elementAt(first + i), x, y + i * lineHeight,
					anchor, color, 2000);
		}
		scrolledToEnd = first + shown >= lines.size();
	}

	public static void reset() {
		scrollText = null;
		scrollLine = 0;
		scrolledToEnd = false;
	}

	/**
	 * Draws the digits, '/' and '%' of s from the image numberFontIds[style], a strip of 12 glyphs
	 * in that order, each Renderer.digitWidth by Renderer.digitHeight unless given.
	 */
	public static void drawNumber(int style, String s, int x, int y, int layer) {
		drawNumber(style, s, x, y, Renderer.digitWidth, Renderer.digitHeight, layer);
	}

	public static void drawNumber(int style, String s, int x, int y, int glyphW, int glyphH,
			int layer) {
		for (int i = 0; i < s.length(); i++) {
			int glyph = DIGITS.indexOf(s.charAt(i));
			if (glyph >= 0) {
				Renderer.drawRegion(numberFontIds[style], x + i * glyphW, y, glyph * glyphW, 0,
						glyphW, glyphH, 20, 0, layer);
			}
		}
	}

	/** a in 1/1000 of a turn, result times 1000 */
	public static int sin(int a) {
		return (int) (Math.sin(a * Math.PI / 500) * 1000);
	}

	public static int cos(int a) {
		return (int) (Math.cos(a * Math.PI / 500) * 1000);
	}

	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2,
			int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/** box boxA of a against box boxB of b, each at its sprite's position */
	public static boolean spritesOverlap(Sprite a, Sprite b, int boxA, int boxB) {
		short[] r1 = a.getHitbox(boxA);
		short[] r2 = b.getHitbox(boxB);
		if (r1 == null || r2 == null) {
			return false;
		}
		return intersects(a.getX() + r1[0], a.getY() + r1[1], r1[2], r1[3], b.getX() + r2[0],
				b.getY() + r2[1], r2[2], r2[3]);
	}

	public static DbTable loadTable(String path) {
		return new DbTable(Renderer.readText(path));
	}

	/** the row whose column 0 is id, or null */
	public static String[] findRecord(DbTable table, String id) {
		for (int i = 0; i < table.rows.size(); i++) {
			String[] row = (String[]) table.rows.elementAt(i);
			if (row[0].equals(id)) {
				return row;
			}
		}
		return null;
	}

	public static String[] getColumn(DbTable table, int col) {
		String[] column = new String[table.rows.size()];
		for (int i = 0; i < column.length; i++) {
			column[i] = ((String[]) table.rows.elementAt(i))[col];
		}
		return column;
	}
}
