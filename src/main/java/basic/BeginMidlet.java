package basic;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet. startApp builds the canvas once and starts its loop thread; the loop ends the
 * MIDlet through quit once exitRequested is set.
 */
public class BeginMidlet extends MIDlet {
	private static BeginMidlet instance;
	public static boolean exitRequested;
	// When set, the loop calls tick once a frame; nothing sets it.
	public static boolean tickEnabled;
	// Set while the canvas is hidden; a key clears it.
	public static boolean paused;
	private GameCanvas canvas;

	public BeginMidlet() {
		instance = this;
	}

	public static BeginMidlet getInstance() {
		return instance;
	}

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startThread();
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.stopMusic(true);
	}

	public void tick() {
	}

	public static void exitGame() {
		exitRequested = true;
	}

	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	/**
	 * Asks the phone to open url; with exitAfter the game then ends.
	 */
	public static void openUrl(String url, boolean exitAfter) {
		try {
			instance.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
		}
		if (exitAfter) {
			exitGame();
		}
	}
}
