package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * m1.s teaches the hero two skills; bound to the shortcut keys 7 and 9 (what the menu's
 * slot panel does through setSlot) they cast for mana and the ice hits the wolf in front; key 1
 * takes off and lands again where the map allows flying.
 */
public class SkillTest {
	/** Presses the key until the hero casts (a busy frame can swallow a press). */
	static void cast(final int key) throws Exception {
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				if (GameWorld.player.state == 3) {
					return true;
				}
				Game.press(key);
				return false;
			}
		}, 10000);
	}

	@Test
	public void shortcutKeysCastSkillsForManaAndKey1Flies() throws Exception {
		Game.newGame();
		final Monster hero = GameWorld.player;
		final Monster wolf = CombatTest.southWolf();
		int wolfHealth = wolf.health;
		// the wolves wander and strike at random: hold them as "map.isEnemyRun false" does,
		// at a moment the wolf stands and can be hit
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				GameWorld.controlEnabled = false;
				Thread.sleep(100);
				if (wolf.state == 0 && wolf.vulnerable && wolf.lifeState == 0) {
					return true;
				}
				GameWorld.controlEnabled = true;
				return false;
			}
		}, 10000);
		assertEquals(1, hero.skillIds[0]);
		assertEquals(2, hero.skillIds[1]);
		GameWorld.setSlot(0, 2, 0);
		GameWorld.setSlot(3, 2, 1);
		Game.Condition done = new Game.Condition() {
			public boolean holds() {
				return hero.state == 0 && GameWorld.activeSkill == null;
			}
		};
		int mana = hero.mana;
		cast('7');
		assertEquals("the fireball costs 10", mana - 10, hero.mana);
		Game.waitFor(done, 10000);
		// key 1 takes off (faster, other sprites) and lands again
		Game.press('1');
		assertTrue(hero.airborne);
		assertEquals(10, hero.velX);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return !hero.takingOff;
			}
		}, 10000);
		Game.press('1');
		assertFalse(hero.airborne);
		assertEquals(6, hero.velX);

		// west of the wolf, facing it: the ice hits it
		hero.setPosition(wolf.posX - 46, wolf.posY);
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				if (hero.facing == 3 && hero.state == 0) {
					return true;
				}
				Game.hold(Game.RIGHT, 60);
				return false;
			}
		}, 10000);
		cast('9');
		assertEquals("the ice costs 15 mana", mana - 25, hero.mana);
		Game.waitFor(done, 10000);
		assertTrue("the ice hit the wolf", wolf.health < wolfHealth);
	}
}
