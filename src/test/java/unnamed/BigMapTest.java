package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The carriage driver's script (/npc/chefu.s) sets the places and calls toBigMap, which
 * swaps the world view for MapScreen and parks the script; leaving the big map resumes it, and
 * getSelect tells it the choice: back (-1) brings the same map back, the boss field loads m2.
 */
public class BigMapTest {
	static final Game.Condition BIG_MAP = new Game.Condition() {
		public boolean holds() throws Exception {
			return Game.top() instanceof MapScreen;
		}
	};

	@Test
	public void theCarriageDriverOpensTheBigMap() throws Exception {
		TalkTest.newGame();
		// the driver (npc 7) stands at row 9, column 6: down into row 9, the key let go at once so the
		// hero stops short of the merchant (row 10) and does not talk to him, then right
		WalkTest.walk(Game.DOWN, new Game.Condition() {
			public boolean holds() {
				return GameWorld.player.posY >= 152;
			}
		});
		TalkTest.step(Game.RIGHT, BIG_MAP);
		assertFalse(GameCanvas.hasView(GameCanvas.mapScene));
		assertNotNull(MapScreen.callback);

		// the right soft key leaves without a choice: the village map comes back with his answer
		Game.press(Game.SOFT_RIGHT);
		Game.waitFor(TalkTest.TALKING, 3000);
		assertSame(GameCanvas.mapScene, Game.top());
		assertNull(MapScreen.callback);
		assertEquals("/map/m1", GameWorld.currentMap);
		TalkTest.closeBox();

		// again, and the second place: the boss field
		Game.press(Game.LEFT);
		TalkTest.step(Game.RIGHT, BIG_MAP);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				return "/map/m2".equals(GameWorld.currentMap) && GameCanvas.mapScene.phase == 1
						&& Game.top() == GameCanvas.mapScene;
			}
		}, 10000);
		// to_m2.s places the hero a tile east of the west portal
		assertEquals(40, GameWorld.player.posX);
		assertEquals(96, GameWorld.player.posY);
	}
}
