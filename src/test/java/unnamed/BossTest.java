package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The east portal's script /map/to_m2.s sends the crawler, then the chaser, then the
 * shooter; each acts on its own, shows its health bar when hit and falls through its defeat
 * sequence; the last fall leaves the boss box, which spills the loot when the hero steps up to it.
 */
public class BossTest {
	static Monster boss(int template) {
		return (Monster) GameWorld.getById(template, GameWorld.enemies);
	}

	/** the boss box, once the world lists it */
	static Building box() {
		for (int i = 0; GameWorld.actors != null && i < GameWorld.actors.length; i++) {
			if (GameWorld.actors[i] instanceof Building && GameWorld.actors[i].id == 20) {
				return (Building) GameWorld.actors[i];
			}
		}
		return null;
	}

	/** Holds the key until the hero stands where he should (at most a second). */
	static void walk(int key, Game.Condition there) throws Exception {
		GameCanvas.getInstance().keyPressed(key);
		long end = System.currentTimeMillis() + 1000;
		while (!there.holds() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		GameCanvas.getInstance().keyReleased(key);
		Thread.sleep(100);
	}

	/**
	 * One step of the fight, as a player: level with the boss (off its 40 px body first, or the
	 * body blocks the way up or down), then up to it, face it and swing. The bosses move, vanish
	 * and reappear (the shooter right beside the hero), so each step looks again where it stands.
	 */
	static void strike(final Monster boss) throws Exception {
		final Monster hero = GameWorld.player;
		// the side the hero fights from: his own, unless the wall leaves no room there (and never
		// near the west portal, in column 0 of row 5)
		final int side = hero.posX < boss.posX && boss.posX >= 80 || boss.posX > 190 ? -1 : 1;
		if (Math.abs(boss.posY - hero.posY) > 8 && Math.abs(boss.posX - hero.posX) < 36) {
			walk(side < 0 ? Game.LEFT : Game.RIGHT, new Game.Condition() {
				public boolean holds() {
					return side * (hero.posX - boss.posX) >= 40;
				}
			});
		} else if (Math.abs(boss.posY - hero.posY) > 8) {
			walk(hero.posY < boss.posY ? Game.DOWN : Game.UP, new Game.Condition() {
				public boolean holds() {
					return Math.abs(boss.posY - hero.posY) <= 6;
				}
			});
		} else if (Math.abs(boss.posX - hero.posX) > 38) {
			walk(hero.posX < boss.posX ? Game.RIGHT : Game.LEFT, new Game.Condition() {
				public boolean holds() {
					return Math.abs(boss.posX - hero.posX) <= 34;
				}
			});
		} else {
			Game.hold(hero.posX < boss.posX ? Game.RIGHT : Game.LEFT, 80);
			Game.press(Game.FIRE);
		}
	}

	/** Watches the boss act, then strikes it down (a few blows are enough here). */
	static void beat(final int template) throws Exception {
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return boss(template) != null;
			}
		}, 20000);
		final Monster boss = boss(template);
		final int x = boss.posX;
		final int y = boss.posY;
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return boss.state != 0 || boss.phase != 0 || boss.posX != x || boss.posY != y;
			}
		}, 15000);
		// more than one swing can take (two blows, both critical, are 40), so the bar is seen
		// between two swings and not only in the frame of the fall
		boss.health = 60;
		final boolean[] bar = { false };
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				strike(boss);
				bar[0] |= GameWorld.hitEnemy == boss;
				return boss.health == 0;
			}
		}, 60000);
		assertTrue("the health bar of boss " + template + " showed", bar[0]);
		// its defeat sequence
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return boss.state == 5;
			}
		}, 10000);
	}

	@Test
	public void theThreeBossesFallOneAfterAnotherAndLeaveTheirBox() throws Exception {
		Game.newGame();
		// what the east portal of m1 runs
		Renderer.loadScript("/map/to_m2.s", GameCanvas.mapScene).call("main");
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return "/map/m2".equals(GameWorld.currentMap) && GameCanvas.mapScene.phase == 1 && boss(4) != null;
			}
		}, 20000);
		Monster hero = GameWorld.player;
		// kept from harm (what the script command setPlayerInv does): the bosses' blows would throw
		// him about, towards the west portal too, and could fell him
		hero.paused = true;
		// away from the west portal, in the middle of the field, below the bosses' spot
		hero.setPosition(128, 120);
		beat(4);
		beat(5);
		beat(6);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return box() != null;
			}
		}, 20000);
		assertEquals("m2 still", "/map/m2", GameWorld.currentMap);
		Building box = box();
		// up to the box from below: its script tile opens it
		hero.setPosition(box.posX + 8, box.posY + 30);
		Game.hold(Game.UP, 600);
		assertTrue("the box opened", box.triggered);
		boolean potion = false;
		for (int i = 0; i < GameWorld.groundItems.size(); i++) {
			Item2 item = (Item2) GameWorld.groundItems.elementAt(i);
			potion |= item.type == Item2.GOODS && item.id == 1;
		}
		assertTrue("the boss potion lies by the box", potion);

		// a boss state for an enemy that is not listed is passed over, and the script goes on
		final Collider script = Renderer.loadScript("/scripttest/boss.s", GameCanvas.mapScene);
		script.call("main");
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return script.state == 3;
			}
		}, 5000);
	}
}
