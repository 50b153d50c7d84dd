package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Walking into the elder runs his script's "touch" label; toSelectSay shows his question
 * with the options in DialogScene, getSelect hands the chosen option back to the script, and say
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
				return GameCanvas.mapScene.phase == 1 && GameWorld.playMode == 1;
			}
		}, 30000);
		// the enemies stand still (as "map.isEnemyRun false" makes them), so no wolf fights the hero
		GameWorld.controlEnabled = false;
	}

	/** Presses the key, one step at a time, until the condition holds. */
	static void step(int key, Game.Condition until) throws Exception {
		for (int i = 0; i < 40 && !until.holds(); i++) {
			Game.press(key);
		}
		assertTrue("hero at " + GameWorld.player.posX + "," + GameWorld.player.posY + " views " + Game.viewNames() + " map " + GameWorld.playMode,
				until.holds());
	}

	static final Game.Condition TALKING = new Game.Condition() {
		public boolean holds() {
			return DialogScene.visible;
		}
	};

	/** From the start along the road to the elder's column, then up into him (npc 1 at column 6, row 4). */
	static void walkIntoElder() throws Exception {
		toElderColumn();
		step(Game.UP, TALKING);
	}

	/** The key is held until the hero is there, so he never overshoots (straight up from the start is the cut-scene tile). */
	static void toElderColumn() throws Exception {
		WalkTest.walk(Game.RIGHT, new Game.Condition() {
			public boolean holds() {
				return GameWorld.player.posX >= 96;
			}
		});
	}

	/** Waits until the question is written out and the options take keys. */
	static void waitForOptions() throws Exception {
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return DialogScene.textComplete && DialogScene.waitedOnce && DialogScene.pauseTimer <= 0;
			}
		}, 20000);
	}

	/** Fire until the box is closed and the hero has the keys again. */
	static void closeBox() throws Exception {
		step(Game.FIRE, new Game.Condition() {
			public boolean holds() {
				return !DialogScene.visible && GameWorld.playMode == 1;
			}
		});
	}

	@Test
	public void theElderAsksAndTheChoiceDecides() throws Exception {
		newGame();
		toElderColumn();
		// the enemies run as in play, so the talk's lock is seen to take and give back control
		GameWorld.controlEnabled = true;
		step(Game.UP, TALKING);
		// question and options together, the script waits, the hero has no control
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return DialogScene.state == 3;
			}
		}, 10000);
		assertNotNull(GameWorld.talkingNpc);
		assertFalse(GameWorld.controlEnabled);

		// the second option ("refuse"): no task is taken, he answers with a say box
		waitForOptions();
		Game.hold(Game.DOWN, 500);
		Game.hold(Game.FIRE, 500);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return DialogScene.state == 1;
			}
		}, 10000);
		assertEquals(1, GameCanvas.selectedOption);
		assertEquals(0, GameWorld.findTask(1).kind);
		closeBox();
		assertNull(GameWorld.talkingNpc);
		assertTrue(GameWorld.controlEnabled);
		GameWorld.controlEnabled = false;

		// step back and talk again: the first option takes the task
		Game.press(Game.DOWN);
		step(Game.UP, TALKING);
		waitForOptions();
		Game.hold(Game.FIRE, 500);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return DialogScene.state == 1;
			}
		}, 10000);
		assertEquals(0, GameCanvas.selectedOption);
		assertEquals(1, GameWorld.findTask(1).kind);
		closeBox();
	}

	/** A say whose text ends in a colour mark (backslash, digit) shows its text, and fire closes it. */
	@Test
	public void aSayEndingInAColourMarkShows() throws Exception {
		newGame();
		Renderer.loadScript("/scripttest/say.s", GameCanvas.mapScene).call("main");
		Game.waitFor(TALKING, 5000);
		closeBox();
	}
}
