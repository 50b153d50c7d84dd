/*
 * Enters the first map once for the class, then exercises the item rules two ways: labels of
 * items.s run through the script engine by run, and the pause menu driven by key presses through
 * choose and closeMenu. The tests share one game, so each reads Item2's static bag, gold and
 * counts first and asserts against those baselines.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The item and money commands, picking up a drop, potions, equipping and forging. */
public class ItemsTest {
	@BeforeClass
	public static void enterWorld() throws Exception {
		// newGame can return while the loading screen (phase 0) still shows, so this waits for
		// phase 1.
		NewGameTest.newGame();
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return GameCanvas.mapScene.phase == 1;
			}
		}, 10000);
	}

	/** Runs a label of /scripttest/items.s in the game loop until it ends. */
	static Collider run(String label) throws Exception {
		final Collider script = Renderer.loadScript("/scripttest/items.s", GameCanvas.mapScene);
		script.call(label);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				// run treats state 3 as the end of the script, then returns the script so the test
				// can read the variables the label set.
				return script.state == 3;
			}
		}, 5000);
		return script;
	}

	/** Opens the items page of the pause menu and chooses the bag slot holding item. */
	static void choose(Item2 item) throws Exception {
		Game.press(Game.SOFT_LEFT);
		Game.press(Game.FIRE);
		assertEquals(2, GameMenu.mode);
		int slot = 0;
		// The bag slot is found by identity, so the item passed in must already be in the bag.
		while (Item2.bag[slot] != item) {
			slot++;
		}
		// RIGHT is pressed once per slot from the first, so slot 3 takes three presses.
		for (int i = 0; i < slot; i++) {
			Game.press(Game.RIGHT);
		}
		Game.press(Game.FIRE);
		assertTrue(GameMenu.slotMenuOpen);
	}

	/** Backs out of the pause menu, as a player presses back until the map shows. */
	static void closeMenu() throws Exception {
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				if (Game.top() == GameCanvas.mapScene) {
					return true;
				}
				Game.press(Game.SOFT_RIGHT);
				return false;
			}
		}, 5000);
	}

	/**
	 * Returns the first bag entry with this type and id, or null when no entry matches.
	 */
	static Item2 find(int type, int id) {
		for (int i = 0; i < Item2.bag.length; i++) {
			if (Item2.bag[i] != null && Item2.bag[i].type == type && Item2.bag[i].id == id) {
				return Item2.bag[i];
			}
		}
		return null;
	}

	@Test
	public void scriptCommandsFillTheBagAndCountTheMoney() throws Exception {
		int money = Item2.goldInBag;
		int potions = Item2.countItems(Item2.GOODS, 1);
		Collider script = run("main");
		assertEquals(new Integer(2), script.vars.get("$given"));
		assertEquals(new Integer(money + 100), script.vars.get("$money"));
		assertEquals(new Integer(potions + 2), script.vars.get("$potions"));
		assertEquals(new Integer(potions + 1), script.vars.get("$left"));
		assertEquals(Boolean.FALSE, script.vars.get("$full"));
		// taking more than there is is refused and changes nothing
		assertEquals(new Integer(money + 100), script.vars.get("$after"));
		assertEquals(money + 100, Item2.goldInBag);
	}

	@Test
	public void moneyThatNoSlotCanHoldIsRefused() {
		Item2[] bag = Item2.bag;
		int money = Item2.goldInBag;
		// Every slot gets a weapon, so no slot is free. The finally block puts the original array
		// back, so later tests see the real bag.
		Item2.bag = new Item2[bag.length];
		for (int i = 0; i < Item2.bag.length; i++) {
			Item2.bag[i] = Item2.create(Item2.WEAPON, 1, 0);
		}
		try {
			assertFalse(Item2.addToBag(Item2.create(Item2.MONEY, 0, 50)));
			assertEquals(money, Item2.goldInBag);
		} finally {
			Item2.bag = bag;
		}
	}

	@Test
	public void aDropIsPickedUpAndAPotionHeals() throws Exception {
		int potions = Item2.countItems(Item2.GOODS, 1);
		run("drop");
		assertEquals(1, GameWorld.groundItems.size());
		Game.press(Game.FIRE);
		assertEquals(0, GameWorld.groundItems.size());
		assertEquals(potions + 1, Item2.countItems(Item2.GOODS, 1));

		GameWorld.player.health = 30;
		choose(find(Item2.GOODS, 1));
		Game.press(Game.FIRE);
		// Health started at 30, so reaching 80 means one potion healed 50.
		assertEquals(80, GameWorld.player.health);
		assertEquals(potions, Item2.countItems(Item2.GOODS, 1));
		closeMenu();
	}

	@Test
	public void aWeaponIsEquippedForgedAndTakenOff() throws Exception {
		run("gear");
		int power = GameWorld.player.power;
		Item2 sword = find(Item2.WEAPON, 1);
		choose(sword);
		Game.press(Game.FIRE);
		assertSame(sword, Item2.equipped[1]);
		assertNull(find(Item2.WEAPON, 1));
		// Equipping adds the sword's level 0 value to the base power. Forging to level 1 adds the
		// level 1 value on top, and taking the sword off returns to the base.
		int equippedPower = power + sword.levelValues[0];
		assertEquals(equippedPower, GameWorld.player.power);
		closeMenu();

		// the forging stone raises the equipped weapon one level
		choose(find(Item2.GOODS, 5));
		Game.press(Game.FIRE);
		assertEquals(1, sword.level);
		assertEquals(equippedPower + sword.levelValues[1], GameWorld.player.power);
		assertNull(find(Item2.GOODS, 5));
		closeMenu();

		run("doff");
		assertNull(Item2.equipped[1]);
		assertSame(sword, find(Item2.WEAPON, 1));
		assertEquals(power, GameWorld.player.power);
	}
}
