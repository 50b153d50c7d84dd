package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * On m1 the hero walks up to a wolf, which strikes him; he swings with the fire key, hits
 * show numbers, and the wolf dies, pays exp and drops its coins; then the hero falls and the
 * death script revives him; the arrow tower shoots once per cycle of its attack action.
 */
public class CombatTest {
	/** the wolf of the open field south-east of the road */
	static Monster southWolf() {
		Monster wolf = null;
		for (int i = 0; i < GameWorld.enemies.size(); i++) {
			Monster m = (Monster) GameWorld.enemies.elementAt(i);
			if (m.enemyType == 1 && (wolf == null || m.posY > wolf.posY)) {
				wolf = m;
			}
		}
		return wolf;
	}

	@Test
	public void theHeroKillsAWolfAndIsRevivedAfterHisFall() throws Exception {
		Game.newGame();
		final Monster hero = GameWorld.player;
		final Monster wolf = southWolf();
		int wolfHealth = wolf.health;
		final boolean[] seen = new boolean[1];
		// on the open field, a step south of the wolf and in its column: it turns and strikes; then,
		// from the west, the hero swings until it falls (it wanders, so the chase takes as long as
		// it takes)
		hero.setPosition(wolf.posX, wolf.posY + 12);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return hero.health < hero.maxHealth;
			}
		}, 10000);
		hero.setPosition(wolf.posX - 40, wolf.posY);
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				if (wolf.lifeState != 0) {
					return true;
				}
				Game.attack(wolf);
				seen[0] |= wolf.damageTimer > 0 && wolf.damageValue < 0;
				return false;
			}
		}, 60000);
		assertEquals("the wolf is dead", 2, wolf.lifeState);
		assertTrue(wolf.health < wolfHealth);
		assertTrue("a damage number showed over the wolf", seen[0]);
		assertTrue("the wolf's exp: 25", hero.exp == 25 || hero.level > 1);
		boolean coins = false;
		for (int i = 0; i < GameWorld.groundItems.size(); i++) {
			coins |= ((Item2) GameWorld.groundItems.elementAt(i)).type == Item2.MONEY;
		}
		assertTrue("the wolf dropped its coins", coins);

		// the hero's fall runs the death script; its message goes and he stands again
		hero.addHealth(-hero.maxHealth);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return hero.lifeState == 2;
			}
		}, 10000);
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				if (hero.lifeState == 0) {
					return true;
				}
				Game.press(Game.FIRE);
				return false;
			}
		}, 10000);
		assertEquals(hero.maxHealth, hero.health);
		assertEquals(0, hero.state);

		// the arrow tower (row 3, x 312) shoots at the hero on the road below it once per cycle of
		// its attack action, far from every frame (80 ms)
		Monster tower = null;
		for (int i = 0; i < GameWorld.enemies.size(); i++) {
			Monster m = (Monster) GameWorld.enemies.elementAt(i);
			tower = m.enemyType == 4 ? m : tower;
		}
		hero.setPosition(tower.posX - 40, tower.posY + 64);
		Field field = GameWorld.class.getDeclaredField("attackEntities");
		field.setAccessible(true);
		Vector attacks = (Vector) field.get(null);
		Vector shots = new Vector();
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < 3000) {
			for (int i = attacks.size() - 1; i >= 0; i--) {
				Object shot = attacks.elementAt(i);
				if (((Entity) shot).type == tower.variant && !shots.contains(shot)) {
					shots.addElement(shot);
				}
			}
			Thread.sleep(20);
		}
		assertTrue("the tower shoots", shots.size() > 0);
		assertTrue(shots.size() + " shots in 3 s", shots.size() <= 3000 / 80 / 3);

		// a strike whose action has ended at its own target point goes, and only it: the arrow
		// listed after it stays
		Entity arrow = new Entity(GameCanvas.mapScene);
		arrow.type = 1;
		arrow.sprite = Renderer.loadSprite("/arrow.sprite", "arrow");
		arrow.setPosition(hero.posX - 60, hero.posY);
		Entity strike = new Entity(GameCanvas.mapScene);
		strike.type = 4;
		strike.sprite = Renderer.loadSprite("/arrow.sprite", "arrow");
		while (!strike.sprite.isFinished()) {
			strike.sprite.update();
		}
		strike.setPosition(hero.posX - 60, hero.posY - 40);
		strike.targetX = strike.posX;
		strike.targetY = strike.posY;
		attacks.insertElementAt(arrow, 0);
		attacks.insertElementAt(strike, 0);
		Thread.sleep(500);
		assertFalse(attacks.contains(strike));
		assertTrue(attacks.contains(arrow));
	}
}
