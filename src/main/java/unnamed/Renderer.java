package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * Images by id and by name, sprites, scripts and configs, and the draw queue. The table
 * /images.db gives each image id its name; the image of name n is the file "/" + n + ".png".
 * Names are looked up without a leading '/' and without ".png". Loaded bytes stay in
 * DataArchive.cache until it is cleared.
 *
 * Draw calls do not draw: they queue an entry on a layer (the last int), and renderQueue draws
 * the layers from low to high, in call order within a layer.
 */
public class Renderer {
	/** the layer of the calls that give none */
	public static final int DEFAULT_LAYER = 2000;

	/** glyph size of the number fonts MathUtil.numberFontIds[0..2] */
	public static int digitWidth = 8;
	public static int digitHeight = 10;

	/** the third argument of loadSprite: the sprite's image is loaded at once */
	public static boolean loadSpriteImages = true;

	private static Hashtable ids;
	private static Hashtable names;
	private static Hashtable images = new Hashtable();
	private static Hashtable layouts = new Hashtable();

	static Vector queue = new Vector();

	public static Image overlay;

	/** the preload cursor over the image table */
	private static int nextIndex;

	public static byte[] readBytes(String path) {
		byte[] data = (byte[]) DataArchive.cache.get(path);
		if (data != null) {
			return data;
		}
		InputStream in = "".getClass().getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			data = out.toByteArray();
		} catch (IOException e) {
			return null;
		}
		DataArchive.cache.put(path, data);
		return data;
	}

	/** the UTF-8 text of a resource, or null when it is missing */
	public static String readText(String path) {
		byte[] data = readBytes(path);
		if (data == null) {
			return null;
		}
		try {
			return new String(data, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	private static String normalise(String name) {
		if (name.startsWith("/")) {
			name = name.substring(1);
		}
		if (name.endsWith(".png")) {
			name = name.substring(0, name.length() - 4);
		}
		return name;
	}

	/** the file of image id */
	private static String path(int id) {
		imageIndexOf("");
		return "/" + names.get(new Integer(id)) + ".png";
	}

	/** -1 when the name is not in the table */
	public static int imageIndexOf(String name) {
		if (ids == null) {
			ids = new Hashtable();
			names = new Hashtable();
			DbTable table = MathUtil.loadTable("/images.db");
			for (int i = 0; i < table.rows.size(); i++) {
				String[] row = (String[]) table.rows.elementAt(i);
				ids.put(row[1], new Integer(row[0]));
				names.put(new Integer(row[0]), row[1]);
			}
		}
		Integer id = (Integer) ids.get(normalise(name));
		return id == null ? -1 : id.intValue();
	}

	/** the next image of the table, in turn; the loading screen preloads one a step */
	public static int nextId() {
		imageIndexOf("");
		Integer[] all = new Integer[names.size()];
		int n = 0;
		for (java.util.Enumeration e = names.keys(); e.hasMoreElements();) {
			all[n++] = (Integer) e.nextElement();
		}
		nextIndex = (nextIndex + 1) % n;
		return all[nextIndex].intValue();
	}

	/** music id plays /music/id.mid in a loop, in place of the current track */
	public static void playMusic(int id) {
		GameCanvas.playMusic("/music/" + id + ".mid", -1);
	}

	/** sound id plays /music/id.mid once beside the music; a missing file plays nothing */
	public static void playSound(int id) {
		try {
			Manager.createPlayer("".getClass().getResourceAsStream("/music/" + id + ".mid"), "audio/midi").start();
		} catch (Exception e) {
		}
	}

	public static Image loadImage(int id) {
		Integer key = new Integer(id);
		Image image = (Image) images.get(key);
		if (image == null) {
			byte[] data = readBytes(path(id));
			image = Image.createImage(data, 0, data.length);
			images.put(key, image);
		}
		return image;
	}

	/** The placeholder images have no palettes; the image is loaded as it is. */
	public static Image loadImage(int id, int palette) {
		return loadImage(id);
	}

	public static Image loadImageFile(String name) {
		return loadImage(imageIndexOf(name));
	}

	public static int imageWidth(int id) {
		return loadImage(id).getWidth();
	}

	public static int imageHeight(int id) {
		return loadImage(id).getHeight();
	}

	public static void releaseImage(int id) {
		images.remove(new Integer(id));
		DataArchive.cache.remove(path(id));
	}

	/** drops every image and sprite layout */
	public static void clearCache() {
		images.clear();
		layouts.clear();
	}

	public static void purge() {
		System.gc();
	}

	public static Sprite loadSprite(String spritePath, String imageName) {
		return loadSprite(spritePath, imageName, loadSpriteImages);
	}

	/** The layout of a .sprite file is read once; with load set the image is loaded now. */
	public static Sprite loadSprite(String spritePath, String imageName, boolean load) {
		Sprite layout = (Sprite) layouts.get(spritePath);
		if (layout == null) {
			layout = new Sprite(readText(spritePath));
			layouts.put(spritePath, layout);
		}
		Sprite sprite = new Sprite(layout);
		sprite.fileName = spritePath;
		sprite.imageName = imageName;
		sprite.resourceId = (short) imageIndexOf(imageName);
		if (load) {
			loadImage(sprite.resourceId);
		}
		return sprite;
	}

	public static Sprite copySprite(Sprite sprite) {
		return new Sprite(sprite);
	}

	public static Collider loadScript(String path, Drawable owner) {
		return ResourcePool.getInstance().acquireInstance(path, owner);
	}

	public static Config loadConfig(String path) {
		return new Config(readText(path));
	}

	/** Puts an entry after every entry of its layer and below. */
	private static void queue(int[] entry, String text) {
		int i = queue.size();
		while (i > 0 && ((int[]) ((Object[]) queue.elementAt(i - 1))[0])[0] > entry[0]) {
			i--;
		}
		queue.insertElementAt(new Object[] { entry, text }, i);
	}

	public static void drawImage(int id, int x, int y, int anchor) {
		drawImage(id, x, y, anchor, 0, DEFAULT_LAYER);
	}

	public static void drawImage(int id, int x, int y, int anchor, int transform, int layer) {
		Image image = loadImage(id);
		drawRegion(id, x, y, 0, 0, image.getWidth(), image.getHeight(), anchor, transform, layer);
	}

	public static void drawRegion(int id, int x, int y, int srcX, int srcY, int w, int h,
			int anchor) {
		drawRegion(id, x, y, srcX, srcY, w, h, anchor, 0, DEFAULT_LAYER);
	}

	public static void drawRegion(int id, int x, int y, int srcX, int srcY, int w, int h,
			int anchor, int transform, int layer) {
		queue(new int[] { layer, 2, id, x, y, srcX, srcY, w, h, anchor, transform }, null);
	}

	/** rect is {srcX, srcY, w, h} */
	public static void drawSlice(int id, int x, int y, short[] rect, int anchor, int transform,
			int layer) {
		drawRegion(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, layer);
	}

	/** kind is 1 */
	public static void fillRect(byte kind, int x, int y, int w, int h, boolean filled,
			int anchor, int color, int layer) {
		queue(new int[] { layer, kind, left(x, w, anchor), top(y, h, anchor), w, h,
				filled ? 1 : 0, color }, null);
	}

	/** kind is 0 */
	public static void drawRoundRect(int kind, int x, int y, int w, int h, int arcW, int arcH,
			boolean filled, int anchor, int color, int layer) {
		queue(new int[] { layer, kind, left(x, w, anchor), top(y, h, anchor), w, h,
				filled ? 1 : 0, color, arcW, arcH }, null);
	}

	public static void drawLine(int x1, int y1, int x2, int y2, int anchor, int color,
			int layer) {
		queue(new int[] { layer, 3, x1, y1, x2, y2, color }, null);
	}

	public static void drawString(String s, int x, int y, int anchor, int color, int layer) {
		queue(new int[] { layer, 4, x, y, anchor, color }, s);
	}

	public static void drawClippedString(String s, int x, int y, int clipX, int clipY,
			int clipW, int clipH, int anchor, int color, int layer) {
		queue(new int[] { layer, 5, x, y, anchor, color, clipX, clipY, clipW, clipH }, s);
	}

	private static int left(int x, int w, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			return x - w / 2;
		}
		return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
	}

	private static int top(int y, int h, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			return y - h / 2;
		}
		return (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
	}

	/** Draws and empties the queue. */
	public static void renderQueue(Graphics g) {
		for (int i = 0; i < queue.size(); i++) {
			int[] e = (int[]) ((Object[]) queue.elementAt(i))[0];
			String s = (String) ((Object[]) queue.elementAt(i))[1];
			switch (e[1]) {
			case 0:
				g.setColor(e[7]);
				if (e[6] == 1) {
					g.fillRoundRect(e[2], e[3], e[4], e[5], e[8], e[9]);
				} else {
					g.drawRoundRect(e[2], e[3], e[4], e[5], e[8], e[9]);
				}
				break;
			case 1:
				g.setColor(e[7]);
				if (e[6] == 1) {
					g.fillRect(e[2], e[3], e[4], e[5]);
				} else {
					g.drawRect(e[2], e[3], e[4], e[5]);
				}
				break;
			case 2:
				g.drawRegion(loadImage(e[2]), e[5], e[6], e[7], e[8], e[10], e[3], e[4], e[9]);
				break;
			case 3:
				g.setColor(e[6]);
				g.drawLine(e[2], e[3], e[4], e[5]);
				break;
			case 4:
				g.setColor(e[5]);
				g.drawString(s, e[2], e[3], e[4]);
				break;
			case 5:
				int cx = g.getClipX();
				int cy = g.getClipY();
				int cw = g.getClipWidth();
				int ch = g.getClipHeight();
				g.setClip(e[6], e[7], e[8], e[9]);
				g.setColor(e[5]);
				g.drawString(s, e[2], e[3], e[4]);
				g.setClip(cx, cy, cw, ch);
				break;
			}
		}
		queue.removeAllElements();
	}
}
