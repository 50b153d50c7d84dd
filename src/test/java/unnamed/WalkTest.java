package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The direction keys walk the hero over m1; walls, the box and the signpost stop him, the
 * box's script tile and the signpost's touch zone run their scripts, the camera scrolls, and the
 * east portal loads m2, whose west portal leads back.
 */
public class WalkTest {
	/** Holds the key until the condition holds, as a player lets go when he gets there. */
	static void walk(int key, Game.Condition until) throws Exception {
		GameCanvas canvas = GameCanvas.getInstance();
		canvas.keyPressed(key);
		try {
			Game.waitFor(until, 20000);
		} finally {
			canvas.keyReleased(key);
		}
		Thread.sleep(150);
	}

	static void closeMessage() throws Exception {
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				if (!DialogScene.visible && GameWorld.playMode == 1) {
					return true;
				}
				Game.press(Game.FIRE);
				return false;
			}
		}, 15000);
	}

	static void waitForMap(final String map) throws Exception {
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				return map.equals(GameWorld.currentMap) && GameCanvas.mapScene.phase == 1 && GameWorld.playMode == 1;
			}
		}, 30000);
		// the enemies stand still (as "map.isEnemyRun false" makes them), so none walks into the way
		GameWorld.controlEnabled = false;
	}

	@Test
	public void walkTheVillageAndThroughThePortalToM2AndBack() throws Exception {
		Game.newGame();
		waitForMap("/map/m1");
		final Monster hero = GameWorld.player;
		assertEquals(56, hero.posX);

		// east along the road: the camera scrolls with the hero
		walk(Game.RIGHT, new Game.Condition() {
			public boolean holds() {
				return hero.posX >= 200;
			}
		});
		assertTrue(GameWorld.camera.getX() > 0);

		// north into the signpost (row 6, column 12): its touch zone stops him and runs /npc/sign.s
		walk(Game.UP, new Game.Condition() {
			public boolean holds() {
				return DialogScene.visible;
			}
		});
		assertEquals(7 * 16 + 10, hero.posY);
		closeMessage();

		// west to the box (row 4, column 9): the box stops him and its script tile opens it
		walk(Game.LEFT, new Game.Condition() {
			public boolean holds() {
				return hero.posX <= 164;
			}
		});
		final int gold = Item2.goldInBag;
		walk(Game.UP, new Game.Condition() {
			public boolean holds() {
				return DialogScene.visible;
			}
		});
		assertEquals(5 * 16 + 2 + 10, hero.posY);
		assertEquals(gold + 50, Item2.goldInBag);
		closeMessage();

		// back to the road and east into the portal at column 21: m2 loads
		walk(Game.DOWN, new Game.Condition() {
			public boolean holds() {
				return hero.posY >= 122;
			}
		});
		walk(Game.RIGHT, new Game.Condition() {
			public boolean holds() {
				return "/map/m2".equals(GameWorld.currentMap);
			}
		});
		waitForMap("/map/m2");
		assertSame(hero, GameWorld.player);
		assertEquals(40, hero.posX);
		assertEquals(96, hero.posY);

		// the east wall of m2 (column 15) is a blocked tile: he stops in front of it
		walk(Game.RIGHT, new Game.Condition() {
			public boolean holds() {
				return hero.posX >= 15 * 16 - 10;
			}
		});
		Game.hold(Game.RIGHT, 500);
		assertEquals(15 * 16 - 10, hero.posX);
		assertFalse(GameWorld.isWalkable(15 * 16, hero.posY - 1));

		// west into m2's portal at column 0: back on m1 next to its east portal
		walk(Game.LEFT, new Game.Condition() {
			public boolean holds() {
				return "/map/m1".equals(GameWorld.currentMap);
			}
		});
		waitForMap("/map/m1");
		assertEquals(320, hero.posX);
		assertEquals(128, hero.posY);
		Thread.sleep(500);
		assertEquals(22 * 16 - 240, GameWorld.camera.getX());

		// a push shorter than a step (a knock-back's 2 px) moves him only that far
		GameCanvas.mapScene.moveEntity(hero, -2, 0, false);
		assertEquals(318, hero.posX);
	}
}
