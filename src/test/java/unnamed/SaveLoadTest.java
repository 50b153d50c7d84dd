package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The pause menu saves the game to a slot; back in the main menu (with the slot labels
 * read from rmsN again, as at a start) "continue" loads it. The scribe's script saves, loads and
 * keeps a quick record with saveRMS/isHaveRMS/loadRMS and saveEvent/loadEvent.
 */
public class SaveLoadTest {
	static boolean inWorld;

	static void enterWorld() throws Exception {
		if (inWorld) {
			return;
		}
		inWorld = true;
		Game.newGame();
	}

	static void waitForWorld() throws Exception {
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				return GameWorld.player != null && GameCanvas.mapScene.phase == 1 && Game.top() == GameCanvas.mapScene;
			}
		}, 30000);
		Thread.sleep(300);
	}

	/** Pages the scribe's words away */
	static void closeSay() throws Exception {
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				if (!DialogScene.visible) {
					return true;
				}
				Game.hold(Game.FIRE, 400);
				return false;
			}
		}, 15000);
	}

	/** Runs a label of the scribe's script (npc 6), as his option list does once an option is picked */
	static void askScribe(String label) throws Exception {
		((Item) GameWorld.getById(6, GameWorld.npcList)).triggerEvent(label);
		Thread.sleep(300);
	}

	@Test
	public void savedSlotLoadsFromContinue() throws Exception {
		enterWorld();
		Game.hold(Game.RIGHT, 600);
		int x = GameWorld.player.posX, capacity = Item2.capacity;
		// pause menu, the save page (right), slot 1 (the scribe keeps slot 0), save
		Game.hold(Game.SOFT_LEFT, 400);
		Game.hold(Game.RIGHT, 400);
		Game.hold(Game.FIRE, 400);
		Game.hold(Game.DOWN, 400);
		Game.hold(Game.FIRE, 400);
		Game.hold(Game.FIRE, 400);
		assertEquals("等级 1/n" + GameWorld.mapTitle, GameWorld.saveSlotLabels[1]);
		Game.hold(Game.SOFT_RIGHT, 400);
		Game.hold(Game.SOFT_RIGHT, 400);
		Game.hold(Game.RIGHT, 800);
		assertTrue(GameWorld.player.posX != x);
		// back to the main menu
		Game.hold(Game.SOFT_LEFT, 400);
		Game.hold(Game.DOWN, 400);
		Game.hold(Game.FIRE, 400);
		Game.hold(Game.SOFT_LEFT, 400);
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.top() instanceof MenuScreen;
			}
		}, 15000);
		// the labels come from rmsN, as when the game starts
		GameWorld.saveSlotLabels = new String[] { "", "", "", "" };
		GameWorld.loadFromStore();
		assertEquals("等级 1/n" + GameWorld.mapTitle, GameWorld.saveSlotLabels[1]);
		// title, start, slot 1, load (each key once the page has slid into place)
		final MenuScreen menu = (MenuScreen) Game.top();
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				if (MenuTest.state(menu) == 2) {
					return true;
				}
				Game.press(Game.FIRE);
				return false;
			}
		}, 15000);
		MenuTest.pressOn(menu, Game.FIRE);
		MenuTest.pressOn(menu, Game.DOWN);
		MenuTest.pressOn(menu, Game.FIRE);
		MenuTest.pressOn(menu, Game.FIRE);
		waitForWorld();
		assertEquals(x, GameWorld.player.posX);
		assertEquals(capacity, Item2.capacity);
		// the loaded game plays on
		Game.hold(Game.LEFT, 300);
		assertTrue(GameWorld.player.posX < x);
		// the load tab of the pause menu loads it once more; the bag keeps its size
		Game.hold(Game.SOFT_LEFT, 400);
		Game.hold(Game.RIGHT, 400);
		Game.hold(Game.FIRE, 400);
		Game.hold(Game.RIGHT, 400);
		Game.hold(Game.DOWN, 400);
		Game.hold(Game.FIRE, 400);
		Game.hold(Game.FIRE, 400);
		waitForWorld();
		assertEquals(x, GameWorld.player.posX);
		assertEquals(capacity, Item2.capacity);
	}

	@Test
	public void scribeSavesLoadsAndMarks() throws Exception {
		enterWorld();
		int x = GameWorld.player.posX;
		askScribe("save");
		assertEquals("等级 1/n" + GameWorld.mapTitle, GameWorld.saveSlotLabels[0]);
		closeSay();
		Game.hold(Game.RIGHT, 500);
		assertTrue(GameWorld.player.posX != x);
		askScribe("load");
		waitForWorld();
		assertEquals(x, GameWorld.player.posX);
		askScribe("mark");
		assertTrue(GameWorld.eventActive);
		closeSay();
		Game.hold(Game.RIGHT, 500);
		askScribe("back");
		waitForWorld();
		// saveEvent kept the hero on the tile right of the scribe
		assertEquals(2 * 16 + 8, GameWorld.player.posX);
		assertEquals((7 + 1) * 16, GameWorld.player.posY);
		Game.hold(Game.RIGHT, 300);
		assertTrue(GameWorld.player.posX > 2 * 16 + 8);
	}
}
