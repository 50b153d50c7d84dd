package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The item page's last equipment slot opens the note that sells a weapon for an SMS; its
 * order key sends through
 * javax.wireless.messaging, which MicroEmulator cannot deliver. sms.s is told false, says so, and
 * nothing is unlocked: no item, no buy-game flag.
 */
public class SmsTest {
	@Test
	public void anOrderThatIsNotDeliveredUnlocksNothing() throws Exception {
		Game.toMenu();
		Renderer.loadScript("/gamess/menu.s", (MenuScreen) Game.top()).call("newGame");
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				return GameWorld.player != null && GameCanvas.mapScene.phase == 1 && Game.top() == GameCanvas.mapScene;
			}
		}, 20000);
		Thread.sleep(300);
		int items = Item2.countEmptySlots();
		// pause menu, items (up), the equipment row (up), the slot above the skills: the weapon offer
		Game.press(Game.SOFT_LEFT);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.press(Game.UP);
		for (int i = 0; i < 3; i++) {
			Game.press(Game.RIGHT);
		}
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals(9, GameMenu.mode);
		// read the offer to its end, then the order key
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				if (MathUtil.scrolledToEnd) {
					return true;
				}
				Game.press(Game.DOWN);
				return false;
			}
		}, 5000);
		Game.press(Game.SOFT_LEFT);
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				return !GameMenu.smsSending && GameMenu.smsThread == null && GameCanvas.cueVisible;
			}
		}, 5000);
		assertEquals("发送失败，未购买", GameCanvas.cueLines.elementAt(0));
		assertEquals(items, Item2.countEmptySlots());
		assertNull(Item2.equipped[1]);
		assertEquals(0, GameWorld.buyGame);
		GameWorld.loadBuyGame();
		assertEquals(0, GameWorld.buyGame);
	}
}
