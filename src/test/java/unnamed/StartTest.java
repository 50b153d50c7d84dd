package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the MIDlet starts GameCanvas, begin.s shows the logo items and then the main menu. */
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
		Game.toMenu();
		assertTrue(Game.top() instanceof MenuScreen);
	}
}
