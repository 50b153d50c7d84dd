package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The merchant's toBuyMenu lists goods from the tables by level, buying costs money, and his script goes on when the shop closes. */
public class ShopTest {
	static Item merchant;

	@BeforeClass
	public static void enterWorld() throws Exception {
		Game.newGame();
		merchant = (Item) GameWorld.getById(5, GameWorld.npcList);
	}

	/** Walks down into the merchant (he stands below the hero) and picks an answer. */
	static void talk(int option) throws Exception {
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				if (DialogScene.visible) {
					return true;
				}
				Game.hold(Game.DOWN, 300);
				return false;
			}
		}, 15000);
		// the answers take keys once the question is written out and a short pause is over
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return DialogScene.textComplete && DialogScene.waitedOnce && DialogScene.pauseTimer <= 0;
			}
		}, 15000);
		for (int i = 0; i < option; i++) {
			Game.hold(Game.DOWN, 500);
		}
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				if (Game.top() instanceof GameMenu) {
					return true;
				}
				Game.press(Game.FIRE);
				return false;
			}
		}, 15000);
	}

	static Item2[] goods() throws Exception {
		Field field = GameMenu.class.getDeclaredField("slots");
		field.setAccessible(true);
		return (Item2[]) field.get(GameCanvas.noteScene);
	}

	/** Leaves the shop and lets the merchant's goodbye run to its end. */
	static void leave() throws Exception {
		Game.press(Game.SOFT_RIGHT);
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.top() == GameCanvas.mapScene && DialogScene.visible;
			}
		}, 3000);
		assertEquals(2, merchant.script.state);
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				if (merchant.script.state == 3) {
					return true;
				}
				Game.press(Game.FIRE);
				return false;
			}
		}, 15000);
	}

	@Test
	public void buyingGoodsTakesTheirPrice() throws Exception {
		Item2.addGold(100);
		int money = Item2.goldInBag;
		talk(0);
		assertEquals(6, GameMenu.mode);
		// goods of physic.db from level 1 to 5
		Item2[] goods = goods();
		assertEquals("小还丹", goods[0].name);
		assertEquals("初级锻造石", goods[4].name);
		assertNull(goods[5]);

		// up to the goods, choose the first, one more than one, buy
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertTrue(GameMenu.slotMenuOpen);
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		assertEquals(money - 2 * goods[0].count, Item2.goldInBag);
		assertEquals(2, Item2.countItems(Item2.GOODS, 1));

		// the stone costs more than is left: a tip, and nothing is bought
		for (int i = 0; i < 4; i++) {
			Game.press(Game.RIGHT);
		}
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertTrue(GameMenu.popupVisible);
		assertEquals(money - 2 * goods[0].count, Item2.goldInBag);
		assertEquals(0, Item2.countItems(Item2.GOODS, 5));
		Game.press(Game.FIRE);
		leave();
	}

	@Test
	public void theEquipmentShopListsWeaponsAndArmourUpToLevelFive() throws Exception {
		talk(1);
		Item2[] goods = goods();
		// weapons 1 and 2, then armour 1 and 2; the level-12 pieces are left out
		assertEquals(0, goods[0].type);
		assertEquals(2, goods[1].id);
		assertEquals(1, goods[2].type);
		assertEquals("皮甲", goods[3].name);
		assertNull(goods[4]);
		leave();
	}
}
