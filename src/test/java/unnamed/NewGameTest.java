package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A new game from the menu runs initGame and /map/m1.s, whose loadMap shows the loading
 * screen while GameWorld loads the map step by step; then the hero stands on m1 and the camera
 * follows him.
 */
public class NewGameTest {
	/** Fire on the title, on "start" and on the first (empty) save slot. */
	static void newGame() throws Exception {
		Game.toMenu();
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				if (Game.top() instanceof GameWorld) {
					return true;
				}
				Game.press(Game.FIRE);
				return false;
			}
		}, 30000);
	}

	@Test
	public void newGameLoadsM1AndPlacesTheHero() throws Exception {
		newGame();
		final GameWorld world = GameCanvas.mapScene;
		assertSame(world, Game.top());
		// the loading screen (phase 0) shows until the map and its script are done
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return world.phase == 1;
			}
		}, 30000);
		assertEquals("/map/m1", GameWorld.currentMap);
		assertEquals(1, GameWorld.playMode);
		assertTrue(GameWorld.playerControl);
		Monster hero = GameWorld.player;
		assertNotNull(hero);
		assertSame(hero, GameWorld.actors[0]);
		assertEquals(56, hero.posX);
		assertEquals(128, hero.posY);
		assertNotNull(GameWorld.getById(1, GameWorld.npcList));
		assertEquals(4, GameWorld.enemies.size());
		assertEquals(22 * 16, GameWorld.camera.pixelWidth);
		assertEquals(0, GameWorld.camera.getX());

		// the camera follows him east, half a screen behind
		GameWorld.controlEnabled = false;
		final Monster walker = hero;
		WalkTest.walk(Game.RIGHT, new Game.Condition() {
			public boolean holds() {
				return walker.posX >= 160;
			}
		});
		Thread.sleep(600);
		assertEquals(hero.posX - 120, GameWorld.camera.getX());
		assertEquals(0, GameWorld.camera.getY());

		// a view of the map painted with a clip smaller than its buffer draws inside the clip only
		TiledView view = new TiledView(GameWorld.camera);
		view.createBuffer(64, 64);
		view.setClip(0, 0, 32, 32);
		Image screen = Image.createImage(80, 80);
		view.paint(screen.getGraphics());
		int[] pixel = new int[2];
		screen.getRGB(pixel, 0, 1, 10, 10, 1, 1);
		screen.getRGB(pixel, 1, 1, 40, 40, 1, 1);
		assertEquals(0, pixel[0] & 0xffffff);
		assertEquals(0xffffff, pixel[1] & 0xffffff);
	}
}
