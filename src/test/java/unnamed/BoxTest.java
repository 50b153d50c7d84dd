package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * m1.s adds box 1 (addBox) with a script tile; walking into it runs /npc/box1.s, whose
 * openBox records state 1 in BoxTable and shows the box opened. The states are saved with the
 * game: the scribe saves before the box is opened, and loading that save closes it again.
 */
public class BoxTest {
	static Building box() throws Exception {
		Field buildings = GameWorld.class.getDeclaredField("buildings");
		buildings.setAccessible(true);
		return (Building) GameWorld.getById(1, (Vector) buildings.get(null));
	}

	/** The scribe (npc 6, row 7 column 1) is met walking left along row 7. */
	static void askScribe(int key, int option) throws Exception {
		TalkTest.step(key, TalkTest.TALKING);
		TalkTest.waitForOptions();
		for (int i = 0; i < option; i++) {
			Game.hold(Game.DOWN, 500);
		}
		Game.hold(Game.FIRE, 500);
	}

	@Test
	public void openedBoxIsKeptInTheSave() throws Exception {
		TalkTest.newGame();
		assertEquals(0, BoxTable.check(1));
		assertEquals(0, box().sprite.getAction());
		int money = Item2.goldInBag;

		// save in record 0 while the box is closed
		askScribe(Game.LEFT, 0);
		TalkTest.closeBox();

		// right along row 7 to column 9, up into the box's tile
		WalkTest.walk(Game.RIGHT, new Game.Condition() {
			public boolean holds() {
				return GameWorld.player.posX >= 150;
			}
		});
		TalkTest.step(Game.UP, TalkTest.TALKING);
		assertEquals(1, BoxTable.check(1));
		assertEquals(1, box().sprite.getAction());
		TalkTest.closeBox();
		assertEquals(money + 50, Item2.goldInBag);

		// back down to row 7, left to the scribe, and load record 0: the box is closed again
		WalkTest.walk(Game.DOWN, new Game.Condition() {
			public boolean holds() {
				return GameWorld.player.posY >= 128;
			}
		});
		askScribe(Game.LEFT, 1);
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				return GameCanvas.mapScene.phase == 1 && GameWorld.playMode == 1 && box() != null
						&& BoxTable.check(1) == 0;
			}
		}, 30000);
		assertEquals(0, box().sprite.getAction());
		assertEquals(money, Item2.goldInBag);
	}
}
