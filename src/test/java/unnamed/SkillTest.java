package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 8: m1.s teaches the hero two skills; bound to the shortcut keys 7 and 9 (what the menu's
 * slot panel does through setSlot) they cast for mana and the ice hits the wolf in front; key 1
 * takes off and lands again where the map allows flying.
 */
public class SkillTest {
	/** Presses the key until the hero casts (a blow from the wolf can swallow a press). */
	static void cast(final int key) throws Exception {
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				if (GameWorld.player.state == 3) {
					return true;
				}
				Game.press(key);
				return false;
			}
		}, 5000);
	}

	@Test
	public void shortcutKeysCastSkillsForManaAndKey1Flies() throws Exception {
		Game.newGame();
		final Monster hero = GameWorld.player;
		assertEquals(1, hero.skillIds[0]);
		assertEquals(2, hero.skillIds[1]);
		GameWorld.setSlot(0, 2, 0);
		GameWorld.setSlot(3, 2, 1);
		Game.Condition done = new Game.Condition() {
			public boolean holds() {
				return hero.state == 0 && GameWorld.activeMenu == null;
			}
		};
		int mana = hero.mana;
		cast('7');
		assertEquals("the fireball costs 10", mana - 10, hero.mana);
		Game.waitFor(done, 5000);
		// key 1 takes off (faster, other sprites) and lands again
		Game.press('1');
		assertTrue(hero.airborne);
		assertEquals(10, hero.speedX);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return !hero.takingOff;
			}
		}, 3000);
		Game.press('1');
		assertFalse(hero.airborne);
		assertEquals(6, hero.speedX);

		final Monster wolf = CombatTest.southWolf();
		int wolfHealth = wolf.health;
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return wolf.state != 6;
			}
		}, 5000);
		// west of the wolf, facing it: the ice hits it
		hero.setPosition(wolf.posX - 46, wolf.posY);
		Game.hold(Game.RIGHT, 60);
		cast('9');
		assertEquals("the ice costs 15 mana", mana - 25, hero.mana);
		Game.waitFor(done, 5000);
		assertTrue("the ice hit the wolf", wolf.health < wolfHealth);
	}
}
