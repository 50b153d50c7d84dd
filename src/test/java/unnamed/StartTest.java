package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The MIDlet starts GameCanvas, begin.s shows the logo items and then the main menu. */
public class StartTest {
	@Test
	public void logoSequenceEndsInTheMainMenu() throws Exception {
		GameCanvas canvas = Game.start();
		assertNotNull(canvas);
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.top() instanceof LogoScene;
			}
		}, 10000);
		// the key codes come from /config.ini: slot 17 is fire, 18 and 19 the soft keys
		assertEquals(-5, Flags.keyCodes[17]);
		assertEquals(-7, Flags.keyCodes[19]);
		// the image, the sprite and the game logo pass by themselves; the sound question waits for a soft key
		final LogoScene logo = (LogoScene) Game.top();
		final java.lang.reflect.Field asking = LogoScene.class.getDeclaredField("asking");
		asking.setAccessible(true);
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				return asking.getBoolean(logo);
			}
		}, 10000);
		Thread.sleep(500);
		assertSame(logo, Game.top());
		Game.toMenu();
		assertTrue(Game.top() instanceof MenuScreen);
		assertEquals(0, GameCanvas.musicVolume);
	}
}
