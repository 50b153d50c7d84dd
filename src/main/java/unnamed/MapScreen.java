package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The big map, registered as "bm": a list of places set by the script with "setPlace". Fire picks
 * the place under the cursor, the right soft key leaves with -1. Either way the panel reports, the
 * effect player may step again and the waiting script resumes; it reads the choice with
 * "getSelect" and brings the world view back itself.
 */
public class MapScreen extends Screen implements Drawable {
	// The script paused by "toBigMap".
	public static Collider callback;
	private String[] places = new String[0];
	private int cursor;
	private Frame frame;

	public MapScreen(int width, int height) {
		super(width, height);
	}

	public void open() {
		cursor = 0;
		if (frame == null) {
			frame = new Frame();
			frame.load("/ui/k5.ini");
		}
	}

	/**
	 * setPlace reads one comma-separated list of place names; getSelect gives the chosen index.
	 */
	public void execute(Collider caller, String command) {
		if (command.equals("setPlace")) {
			places = MathUtil.split(caller.readString(), ',');
		} else if (command.equals("getSelect")) {
			caller.pushInt(cursor);
		}
	}

	public void handleKeys() {
		if (Flags.testAndClear(16896)) {
			cursor = cursor < places.length - 1 ? cursor + 1 : 0;
		} else if (Flags.testAndClear(8200)) {
			cursor = cursor > 0 ? cursor - 1 : places.length - 1;
		} else if (Flags.testAndClear(393280)) {
			close();
		} else if (Flags.testAndClear(524288)) {
			cursor = -1;
			close();
		}
	}

	private void close() {
		listener.handleScreenEvent(id, 0, cursor, "");
		EffectPlayer.suspended = false;
		if (callback != null) {
			callback.setRunning(true);
			callback = null;
		}
	}

	public void paint(Graphics g) {
		int rowHeight = GameCanvas.fontHeight + 6;
		int h = rowHeight * places.length + 40;
		int x = (viewWidth - 176) / 2;
		int y = (viewHeight - h) / 2;
		frame.paint(g, x, y, 176, h);
		Renderer.drawString("地图", viewWidth / 2, y + 6, 17, 0xffff00, 2000);
		for (int i = 0; i < places.length; i++) {
			Renderer.drawString(places[i], viewWidth / 2, y + 28 + i * rowHeight, 17,
					i == cursor ? 0xffff00 : 0xffffff, 2000);
		}
		Renderer.drawString("返回", viewWidth - 2, viewHeight - 2, 40, 0xffffff, 2000);
	}
}
