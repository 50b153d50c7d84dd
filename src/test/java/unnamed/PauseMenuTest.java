package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The left soft key opens the pause menu; its pages (items and tasks, attributes, system) and back to the map. */
public class PauseMenuTest {
	@BeforeClass
	public static void enterWorld() throws Exception {
		NewGameTest.newGame();
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return GameCanvas.mapScene.phase == 1;
			}
		}, 10000);
		final Collider script = Renderer.loadScript("/scripttest/pause.s", GameCanvas.mapScene);
		script.call("main");
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return script.state == 3;
			}
		}, 5000);
	}

	/** Opens the pause menu and enters the entry the key points at (UP items, LEFT attributes, RIGHT system). */
	static void open(int key) throws Exception {
		assertSame(GameCanvas.mapScene, Game.top());
		Game.press(Game.SOFT_LEFT);
		assertTrue(Game.top() instanceof GameMenu);
		assertEquals(1, GameMenu.mode);
		Game.press(key);
		Game.press(Game.FIRE);
	}

	/** Backs out page by page until the map shows and takes the keys again. */
	static void backToMap() throws Exception {
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				if (Game.top() == GameCanvas.mapScene) {
					return true;
				}
				Game.press(Game.SOFT_RIGHT);
				return false;
			}
		}, 5000);
		assertTrue(GameWorld.controlEnabled);
	}

	@Test
	public void theTaskBookInTheBagListsTheTasks() throws Exception {
		open(Game.UP);
		assertEquals(2, GameMenu.mode);
		// a new game puts the task book into the first bag slot
		assertEquals(Item2.INFO, Item2.bag[0].type);
		Game.press(Game.FIRE);
		assertEquals(10, GameMenu.mode);
		assertEquals("巡视", GameCanvas.noteScene.noteTitles.elementAt(0));
		Game.press(Game.SOFT_RIGHT);
		assertEquals(2, GameMenu.mode);
		backToMap();
	}

	@Test
	public void pointsAreSpentOnTheAttributePage() throws Exception {
		int vitality = GameWorld.player.stamina;
		int maxHealth = GameWorld.player.maxHealth;
		open(Game.LEFT);
		assertEquals(3, GameMenu.mode);
		// with points to spend the cursor is on the first row (vitality): two points, confirm twice
		Game.press(Game.LEFT);
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		assertTrue(GameCanvas.dialogShown);
		Game.press(Game.FIRE);
		assertEquals(vitality + 2, GameWorld.player.stamina);
		assertEquals(maxHealth + 20, GameWorld.player.maxHealth);
		assertEquals(1, GameWorld.player.attrPoints);
		backToMap();
	}

	/** Up from the first stat row reaches the level-up button, whose fire opens the points offer (note page). */
	@Test
	public void upFromTheStatRowsReachesTheLevelUpButton() throws Exception {
		open(Game.LEFT);
		assertEquals(3, GameMenu.mode);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals(9, GameMenu.mode);
		backToMap();
	}

	/** A confirm dialog's text with a line break before its last character has two lines. */
	@Test
	public void aConfirmTextBrokenBeforeItsLastCharacterHasTwoLines() {
		assertEquals(2, GameCanvas.countLines("存档/n吗", 170));
	}

	@Test
	public void theSystemPageHasSaveSlotsVolumeAndHelp() throws Exception {
		open(Game.RIGHT);
		assertEquals(5, GameMenu.mode);
		// the save tab offers the slot's actions, back closes them
		Game.press(Game.FIRE);
		assertTrue(GameMenu.slotMenuOpen);
		Game.press(Game.SOFT_RIGHT);
		assertFalse(GameMenu.slotMenuOpen);
		// right to the help tab, then to the volume tab, where up raises the volume
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		int volume = GameCanvas.musicVolume;
		Game.press(Game.RIGHT);
		Game.press(Game.UP);
		assertTrue(GameCanvas.musicVolume > volume || volume == 100);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(1, GameMenu.mode);
		backToMap();
	}
}
