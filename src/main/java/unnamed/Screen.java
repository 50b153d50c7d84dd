package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every panel GameCanvas keeps in its views. A panel reports to its listener with its id
 * as the first argument. Phase 0 means preparing: draw calls beginPaint, which sets phase 1 when it
 * is done. Phase 1 draws with paint, and phase 2 draws nothing.
 */
public abstract class Screen {
	public int viewWidth;
	public int viewHeight;
	public int id;
	public InputListener listener;
	// Starts at 1, since a panel that never prepares must still paint.
	public int phase = 1;
	// True by default; nothing in the game turns them off.
	public boolean shown = true;
	public boolean updating = true;
	public boolean receivesKeys = true;

	public Screen(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setListener(InputListener listener) {
		this.listener = listener;
	}

	public void setPhase(int phase) {
		this.phase = phase;
	}

	public final void draw(Graphics g) {
		if (phase == 0) {
			beginPaint(g);
		} else if (phase == 1) {
			paint(g);
		}
	}

	public void beginPaint(Graphics g) {
	}

	public abstract void paint(Graphics g);

	public void update() {
	}

	public void handleKeys() {
	}
}
