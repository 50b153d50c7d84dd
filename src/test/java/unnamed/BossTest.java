package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 7: the east portal's script /map/to_m2.s sends the crawler, then the chaser, then the
 * shooter; each acts on its own, shows its health bar when hit and falls through its defeat
 * sequence; the last fall leaves the boss box, which spills the loot when the hero steps up to it.
 */
public class BossTest {
	static Monster boss(int template) {
		return (Monster) GameWorld.findUnitById(template, GameWorld.enemies);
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

	/** Watches the boss act, then walks up to it and strikes it down (a few blows are enough here). */
	static void beat(final int template) throws Exception {
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return boss(template) != null;
			}
		}, 10000);
		final Monster boss = boss(template);
		final int x = boss.posX;
		final int y = boss.posY;
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return boss.state != 0 || boss.phase != 0 || boss.posX != x || boss.posY != y;
			}
		}, 8000);
		boss.health = 30;
		boolean bar = false;
		for (int i = 0; i < 150 && boss.health > 0; i++) {
			Game.attack(boss);
			bar |= GameWorld.bossEnemy == boss;
		}
		assertEquals("boss " + template + " is down", 0, boss.health);
		assertTrue("its health bar showed", bar);
		// its defeat sequence
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return boss.state == 5;
			}
		}, 3000);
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
		}, 10000);
		Monster hero = GameWorld.player;
		// away from the west portal, in the middle of the field
		hero.setPosition(128, 200);
		beat(4);
		beat(5);
		beat(6);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return box() != null;
			}
		}, 10000);
		Building box = box();
		// up to the box from below: its script tile opens it
		hero.setPosition(box.posX + 8, box.posY + 30);
		Game.hold(Game.UP, 600);
		assertTrue("the box opened", box.triggered);
		boolean potion = false;
		for (int i = 0; i < GameWorld.bullets.size(); i++) {
			Item2 item = (Item2) GameWorld.bullets.elementAt(i);
			potion |= item.type == 2 && item.id == 1;
		}
		assertTrue("the boss potion lies by the box", potion);
	}
}
