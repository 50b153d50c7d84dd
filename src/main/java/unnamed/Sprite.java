package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * A .sprite file is UTF-8 text, one statement per line; empty lines and lines starting with #
 * are skipped. Coordinates are relative to the feet (bottom centre) of the sprite.
 *
 *   action                          starts the next animation (the first is 0)
 *   frame TICKS BX BY BW BH         adds a frame to it, shown TICKS calls of update, with the
 *                                   bounds BX BY BW BH
 *   part SX SY W H DX DY TRANSFORM  a rectangle SX SY W H of the paired image, drawn with its
 *                                   top-left corner at DX DY and the MIDP transform
 *   box DX DY W H                   the next collision box of the frame: box 0 the body, 1.. attacks
 *
 * One layout serves every image of the same sheet layout. An animation starts again after its
 * last frame; isFinished() is true from then until the next setAction.
 */
public class Sprite {
	public short resourceId;
	public int paletteId;
	public String imageName;
	public String fileName;
	public int frameIndex;
	/** when above 0, the milliseconds between frames in place of the frame ticks */
	public int frameDelay;
	public byte priority;

	/** [action][frame] = {ticks, bx, by, bw, bh} */
	private short[][][] frames;
	/** [action][frame][part] = {sx, sy, w, h, dx, dy, transform} */
	private short[][][][] parts;
	/** [action][frame][box] = {dx, dy, w, h} */
	private short[][][][] boxes;

	private int action;
	private int ticks;
	private long lastStep;
	private boolean finished;
	private short[] box;
	private int x;
	private int y;

	public Sprite(String text) {
		Vector actions = new Vector();
		Vector frame = null;
		String[] lines = MathUtil.split(text, '\n');
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			String[] words = MathUtil.split(line, ' ');
			String[] numbers = new String[words.length - 1];
			System.arraycopy(words, 1, numbers, 0, numbers.length);
			int[] v = MathUtil.toInts(numbers);
			short[] values = new short[v.length];
			for (int j = 0; j < v.length; j++) {
				values[j] = (short) v[j];
			}
			if (words[0].equals("action")) {
				actions.addElement(new Vector());
			} else if (words[0].equals("frame")) {
				// a frame is its head, its parts and its boxes
				frame = new Vector();
				frame.addElement(values);
				frame.addElement(new Vector());
				frame.addElement(new Vector());
				((Vector) actions.lastElement()).addElement(frame);
			} else if (words[0].equals("part")) {
				((Vector) frame.elementAt(1)).addElement(values);
			} else if (words[0].equals("box")) {
				((Vector) frame.elementAt(2)).addElement(values);
			}
		}
		frames = new short[actions.size()][][];
		parts = new short[actions.size()][][][];
		boxes = new short[actions.size()][][][];
		for (int a = 0; a < actions.size(); a++) {
			Vector list = (Vector) actions.elementAt(a);
			frames[a] = new short[list.size()][];
			parts[a] = new short[list.size()][][];
			boxes[a] = new short[list.size()][][];
			for (int f = 0; f < list.size(); f++) {
				Vector one = (Vector) list.elementAt(f);
				frames[a][f] = (short[]) one.elementAt(0);
				parts[a][f] = new short[((Vector) one.elementAt(1)).size()][];
				((Vector) one.elementAt(1)).copyInto(parts[a][f]);
				boxes[a][f] = new short[((Vector) one.elementAt(2)).size()][];
				((Vector) one.elementAt(2)).copyInto(boxes[a][f]);
			}
		}
	}

	/** shares the layout, copies the state */
	public Sprite(Sprite sprite) {
		frames = sprite.frames;
		parts = sprite.parts;
		boxes = sprite.boxes;
		resourceId = sprite.resourceId;
		paletteId = sprite.paletteId;
		imageName = sprite.imageName;
		fileName = sprite.fileName;
		frameIndex = sprite.frameIndex;
		frameDelay = sprite.frameDelay;
		priority = sprite.priority;
		action = sprite.action;
		ticks = sprite.ticks;
		finished = sprite.finished;
		box = sprite.box;
		x = sprite.x;
		y = sprite.y;
	}

	/** selects animation a from its first frame; the animation already shown goes on */
	public void setAction(int a) {
		if (a == action) {
			return;
		}
		action = a;
		frameIndex = 0;
		ticks = 0;
		finished = false;
	}

	public int getAction() {
		return action;
	}

	public int getActionCount() {
		return frames.length;
	}

	/** frames of the current animation */
	public int frameCount() {
		return frames[action].length;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	/** one tick; gives the frame now shown */
	public int update() {
		boolean step;
		if (frameDelay > 0) {
			long now = System.currentTimeMillis();
			step = now - lastStep >= frameDelay;
			if (step) {
				lastStep = now;
			}
		} else {
			step = ++ticks >= frames[action][frameIndex][0];
		}
		if (step) {
			ticks = 0;
			frameIndex++;
			if (frameIndex >= frames[action].length) {
				frameIndex = 0;
				finished = true;
			}
		}
		return frameIndex;
	}

	public boolean isFinished() {
		return finished;
	}

	/** Queues the frame with its feet at x, y; g is not used, drawing goes through the queue. */
	public void paint(int x, int y, int layer, Graphics g) {
		moveTo(x, y);
		short[][] list = parts[action][frameIndex];
		for (int i = 0; i < list.length; i++) {
			short[] p = list[i];
			Renderer.drawRegion(resourceId, x + p[4], y + p[5], p[0], p[1], p[2], p[3], 20, p[6],
					layer);
		}
	}

	public void moveTo(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	/** {x, y, w, h} of the current frame, relative to the feet */
	public short[] getFrameRect() {
		short[] head = frames[action][frameIndex];
		return new short[] { head[1], head[2], head[3], head[4] };
	}

	public int getWidth() {
		return frames[action][frameIndex][3];
	}

	public int frameHeight() {
		return frames[action][frameIndex][4];
	}

	/** box i of the current frame relative to the feet, or null past the last */
	public short[] getHitbox(int i) {
		if (i == 0 && box != null) {
			return box;
		}
		short[][] list = boxes[action][frameIndex];
		return i < list.length ? list[i] : null;
	}

	/** replaces box 0; null gives back the frame's own */
	public void setBox(short[] box) {
		this.box = box;
	}

	/** any attack box of this sprite on the body of the other */
	public boolean collidesWith(Sprite other) {
		for (int i = 1; getHitbox(i) != null; i++) {
			if (MathUtil.spritesOverlap(this, other, i, 0)) {
				return true;
			}
		}
		return false;
	}

	/** box i of this sprite on a rectangle */
	public boolean collidesWith(int i, int x, int y, int w, int h) {
		short[] r = getHitbox(i);
		return r != null && MathUtil.intersects(this.x + r[0], this.y + r[1], r[2], r[3], x, y, w, h);
	}
}
