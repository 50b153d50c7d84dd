package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 5: walking into the elder runs his script's "touch" label; toSelectSay shows his question
 * with the options in MessageBox, getSelect hands the chosen option back to the script, and say
 * pages the answer until fire closes it.
 */
public class TalkTest {
	/** A new game from the menu (unless a game runs already), until the hero stands on m1. */
	static void newGame() throws Exception {
		Game.start();
		if (!(Game.top() instanceof GameWorld)) {
			Game.newGame();
		}
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return GameCanvas.mapScene.phase == 1 && GameWorld.mapId == 1;
			}
		}, 10000);
	}

	/** Presses the key, one step at a time, until the condition holds. */
	static void step(int key, Game.Condition until) throws Exception {
		for (int i = 0; i < 40 && !until.holds(); i++) {
			Game.press(key);
		}
		assertTrue("hero at " + GameWorld.player.posX + "," + GameWorld.player.posY + " views " + Game.viewNames() + " map " + GameWorld.mapId,
				until.holds());
	}

	static final Game.Condition TALKING = new Game.Condition() {
		public boolean holds() {
			return MessageBox.visible;
		}
	};

	/** From the start, up to the elder's row and right into him (npc 1 at column 6, row 4). */
	static void walkIntoElder() throws Exception {
		step(Game.UP, new Game.Condition() {
			public boolean holds() {
				return GameWorld.player.posY <= 80;
			}
		});
		step(Game.RIGHT, TALKING);
	}

	/** Waits until the question is written out and the options take keys. */
	static void waitForOptions() throws Exception {
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return MessageBox.textComplete && MessageBox.waitedOnce && MessageBox.pauseTimer <= 0;
			}
		}, 5000);
	}

	/** Fire until the box is closed and the hero has the keys again. */
	static void closeBox() throws Exception {
		step(Game.FIRE, new Game.Condition() {
			public boolean holds() {
				return !MessageBox.visible && GameWorld.mapId == 1;
			}
		});
	}

	@Test
	public void theElderAsksAndTheChoiceDecides() throws Exception {
		newGame();
		walkIntoElder();
		// question and options together, the script waits, the hero has no control
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return MessageBox.state == 3;
			}
		}, 3000);
		assertNotNull(GameWorld.pendingTemplate);
		assertFalse(GameWorld.controlEnabled);

		// the second option ("refuse"): no task is taken, he answers with a say box
		waitForOptions();
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return MessageBox.state == 1;
			}
		}, 3000);
		assertEquals(1, GameCanvas.selectedOption);
		assertEquals(0, GameWorld.findTask(1).kind);
		closeBox();
		assertNull(GameWorld.pendingTemplate);
		assertTrue(GameWorld.controlEnabled);

		// step back and talk again: the first option takes the task
		Game.press(Game.LEFT);
		step(Game.RIGHT, TALKING);
		waitForOptions();
		Game.press(Game.FIRE);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return MessageBox.state == 1;
			}
		}, 3000);
		assertEquals(0, GameCanvas.selectedOption);
		assertEquals(1, GameWorld.findTask(1).kind);
		closeBox();
	}
}
