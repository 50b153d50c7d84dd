package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

import basic.BeginMidlet;

/**
 * The menu's exit item asks "确定退出", then shows the game channel page; its left soft key
 * opens the exit link and asks the loop to end the game, which destroys the MIDlet once and ends
 * the loop thread.
 */
public class ExitTest {
	static Object field(Object owner, Class type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Presses the key, then waits until the menu's page has slid into place */
	static void pressOn(final MenuScreen menu, int key) throws Exception {
		Game.press(key);
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				return !((Boolean) field(menu, MenuScreen.class, "sliding")).booleanValue();
			}
		}, 3000);
	}

	@Test
	public void exitPageEndsTheMidlet() throws Exception {
		Game.toMenu();
		final MenuScreen menu = (MenuScreen) Game.top();
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				if (((Byte) field(menu, MenuScreen.class, "state")).intValue() == 2) {
					return true;
				}
				Game.press(Game.FIRE);
				return false;
			}
		}, 5000);
		Thread loop = (Thread) field(null, GameCanvas.class, "thread");
		assertNotNull(MIDletBridge.getMIDletContext(BeginMidlet.getInstance()));
		// up from "start" is "exit"; the right soft key says yes, then the channel page shows
		pressOn(menu, Game.UP);
		pressOn(menu, Game.FIRE);
		assertEquals(5, ((Byte) field(menu, MenuScreen.class, "state")).intValue());
		pressOn(menu, Game.SOFT_RIGHT);
		assertEquals(7, ((Byte) field(menu, MenuScreen.class, "state")).intValue());
		assertTrue(loop.isAlive());
		// the left soft key opens the exit link and ends the game
		Game.press(Game.SOFT_LEFT);
		loop.join(3000);
		assertTrue(BeginMidlet.exitRequested);
		assertFalse(loop.isAlive());
		assertNull(MIDletBridge.getMIDletContext(BeginMidlet.getInstance()));
	}
}
