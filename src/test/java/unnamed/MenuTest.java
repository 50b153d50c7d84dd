package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The main menu as menu.s builds it: the title, the cursor over the items, the help text,
 * the save-slot page with the continue popup on a used slot, and a new game from an empty slot
 * that reaches the first map.
 */
public class MenuTest {
	static Object field(MenuScreen menu, String name) throws Exception {
		Field field = MenuScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(menu);
	}

	static int state(MenuScreen menu) throws Exception {
		return ((Byte) field(menu, "state")).intValue();
	}

	static int cursor(MenuScreen menu) throws Exception {
		return ((Byte) field(menu, "cursor")).intValue();
	}

	/** Presses the key, then waits until the menu's page has slid into place */
	static void pressOn(final MenuScreen menu, int key) throws Exception {
		Game.hold(key, 400);
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				return !((Boolean) field(menu, "sliding")).booleanValue();
			}
		}, 10000);
	}

	@Test
	public void titleHelpContinueAndNewGame() throws Exception {
		Game.toMenu();
		final MenuScreen menu = (MenuScreen) Game.top();
		// "init" set five items, the help text of the pause menu and the title page
		assertEquals(5, menu.menuCount);
		assertTrue(MenuScreen.helpText.startsWith("方向键移动"));
		assertEquals(1, state(menu));
		// the title takes fire once its animation has run
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				if (state(menu) == 2) {
					return true;
				}
				Game.press(Game.FIRE);
				return false;
			}
		}, 15000);

		// the cursor wraps: up from "start" is "exit", down again is "start", then "help"
		pressOn(menu, Game.UP);
		assertEquals(4, cursor(menu));
		pressOn(menu, Game.DOWN);
		pressOn(menu, Game.DOWN);
		assertEquals(1, cursor(menu));
		pressOn(menu, Game.FIRE);
		assertEquals(4, state(menu));
		assertTrue(((String) field(menu, "text")).startsWith("操作说明"));
		pressOn(menu, Game.SOFT_RIGHT);
		assertEquals(2, state(menu));

		// "start" shows the three slots; a used slot opens the continue popup, whose cursor
		// wraps and which the right soft key closes
		GameWorld.saveSlotLabels[1] = "等级 3/n村庄";
		pressOn(menu, Game.UP);
		pressOn(menu, Game.FIRE);
		assertEquals(3, state(menu));
		pressOn(menu, Game.DOWN);
		pressOn(menu, Game.FIRE);
		assertTrue(GameMenu.slotMenuOpen);
		assertEquals(0, GameMenu.noteSelect);
		pressOn(menu, Game.UP);
		assertEquals(2, GameMenu.noteSelect);
		pressOn(menu, Game.SOFT_RIGHT);
		assertFalse(GameMenu.slotMenuOpen);
		assertEquals(3, state(menu));
		GameWorld.saveSlotLabels[1] = "";

		// an empty slot runs "newGame": the menu goes and the hero stands on m1
		pressOn(menu, Game.UP);
		pressOn(menu, Game.FIRE);
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				return GameWorld.player != null && GameCanvas.mapScene.phase == 1;
			}
		}, 30000);
		assertSame(GameCanvas.mapScene, Game.top());
		assertEquals(1, Game.views().size());
		assertEquals("/map/m1", GameWorld.currentMap);
	}
}
