package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.app.Headless;

/**
 * Starts the whole game in this JVM as MicroEmulator runs it (basic.BeginMidlet on a 240x320
 * device, record stores in memory) and plays it with key presses. Each test class runs in a JVM
 * of its own, so every class starts a fresh game.
 */
public class Game {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7;

	public interface Condition {
		boolean holds() throws Exception;
	}

	private static boolean started;

	public static GameCanvas start() {
		if (!started) {
			started = true;
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--device",
					"org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
					"basic.BeginMidlet" });
		}
		return GameCanvas.getInstance();
	}

	/** Starts the game and answers the logo's questions until the main menu shows. */
	public static GameCanvas toMenu() throws Exception {
		start();
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				if (top() instanceof MenuScreen) {
					return true;
				}
				press(SOFT_RIGHT);
				return false;
			}
		}, 20000);
		return GameCanvas.getInstance();
	}

	/** Waits until the condition holds; fails after timeout milliseconds. */
	public static void waitFor(Condition condition, long timeout) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; views: " + viewNames());
			}
			Thread.sleep(50);
		}
	}

	/** Presses and releases a key, a few frames apart, as a player does. */
	public static void press(int keyCode) throws Exception {
		GameCanvas canvas = GameCanvas.getInstance();
		canvas.keyPressed(keyCode);
		Thread.sleep(200);
		canvas.keyReleased(keyCode);
		Thread.sleep(120);
	}

	/** Holds a key down for the given milliseconds. */
	public static void hold(int keyCode, long millis) throws Exception {
		GameCanvas canvas = GameCanvas.getInstance();
		canvas.keyPressed(keyCode);
		Thread.sleep(millis);
		canvas.keyReleased(keyCode);
		Thread.sleep(120);
	}

	public static Vector views() throws Exception {
		Field field = GameCanvas.class.getDeclaredField("views");
		field.setAccessible(true);
		return (Vector) field.get(null);
	}

	/** the view that gets the keys, or null */
	public static Object top() throws Exception {
		Vector views = views();
		return views.isEmpty() ? null : views.elementAt(0);
	}

	public static String viewNames() throws Exception {
		StringBuffer names = new StringBuffer();
		Vector views = views();
		for (int i = 0; i < views.size(); i++) {
			names.append(views.elementAt(i).getClass().getName()).append(' ');
		}
		return names.toString();
	}

	/** From the main menu as a player: fire on the title, on "start" and on the first (empty) slot, until the hero stands on m1. */
	public static void newGame() throws Exception {
		toMenu();
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				if (GameWorld.player != null && GameCanvas.mapScene.phase == 1 && top() == GameCanvas.mapScene) {
					return true;
				}
				if (top() instanceof MenuScreen) {
					press(FIRE);
				}
				return false;
			}
		}, 20000);
	}

	/** One step of a fight: walk toward the target (along x, then y), or swing when it is in reach. */
	public static void attack(Monster target) throws Exception {
		Monster hero = GameWorld.player;
		int dx = target.posX - hero.posX;
		int dy = target.posY - hero.posY;
		if (Math.abs(dx) > 30) {
			hold(dx < 0 ? LEFT : RIGHT, 60);
		} else if (Math.abs(dy) > 12) {
			hold(dy < 0 ? UP : DOWN, 60);
		} else {
			press(FIRE);
		}
	}
}
