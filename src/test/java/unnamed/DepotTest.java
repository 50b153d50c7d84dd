package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The merchant's toDepotMenu moves items between bag and trunk, and his script goes on when the trunk closes. */
public class DepotTest {
	static Item merchant;

	@BeforeClass
	public static void enterWorld() throws Exception {
		Game.newGame();
		merchant = (Item) GameWorld.getById(5, GameWorld.npcList);
	}

	/** Walks down into the merchant and answers "trunk" (the third answer). */
	static void openTrunk() throws Exception {
		ShopTest.talk(2);
		assertEquals(8, GameMenu.mode);
	}

	@Test
	public void itemsGoIntoTheTrunkAndBack() throws Exception {
		Item2 potion = Item2.create(Item2.GOODS, 1, 0);
		Item2.bag = new Item2[Item2.capacity];
		Item2.bag[0] = potion;
		openTrunk();

		// the bag cursor starts on slot 0: store the potion
		Game.press(Game.FIRE);
		assertTrue(GameMenu.slotMenuOpen);
		Game.press(Game.FIRE);
		assertNull(Item2.bag[0]);
		assertSame(potion, Item2.storage[0]);

		// up into the trunk and take it back
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertTrue(GameMenu.slotMenuOpen);
		Game.press(Game.FIRE);
		assertSame(potion, Item2.bag[0]);
		assertNull(Item2.storage[0]);

		// leaving the trunk lets the merchant's script say goodbye
		Game.press(Game.SOFT_RIGHT);
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.top() == GameCanvas.mapScene && DialogScene.visible;
			}
		}, 3000);
		assertEquals(2, merchant.script.state);
	}
}
