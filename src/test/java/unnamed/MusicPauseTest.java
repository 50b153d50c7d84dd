package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

import basic.BeginMidlet;

/**
 * With sound on, the menu track plays through MMAPI at the chosen level and the menu's
 * sound page changes it; the first map's loadMusic puts its own track in place. Hiding the canvas
 * pauses the game and the music under the "暂停" cue, and a key resumes both.
 */
public class MusicPauseTest {
	static Object field(Object owner, Class type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static Player player() throws Exception {
		return (Player) field(null, GameCanvas.class, "player");
	}

	/** Waits until the track plays and has taken the level through its VolumeControl (MicroEmulator's control keeps no level to read back) */
	static void waitForTrack(final String path) throws Exception {
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				return path.equals(GameCanvas.musicPath) && player() != null
						&& player().getState() == Player.STARTED
						&& field(null, GameCanvas.class, "volumeControl") != null;
			}
		}, 5000);
	}

	@Test
	public void musicVolumeAndPause() throws Exception {
		// "yes" to the logo's sound question
		Game.start();
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				if (Game.top() instanceof MenuScreen) {
					return true;
				}
				Game.press(Game.SOFT_LEFT);
				return false;
			}
		}, 20000);
		waitForTrack("/music/menu.mid");
		assertEquals(60, GameCanvas.musicVolume);

		// title, then the sound page: up raises the level while held, down lowers it
		final MenuScreen menu = (MenuScreen) Game.top();
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				if (((Byte) field(menu, MenuScreen.class, "state")).intValue() == 2) {
					return true;
				}
				Game.press(Game.FIRE);
				return false;
			}
		}, 5000);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Thread.sleep(800);
		assertEquals(8, ((Byte) field(menu, MenuScreen.class, "state")).intValue());
		Game.hold(Game.UP, 300);
		int raised = GameCanvas.musicVolume;
		assertTrue(raised > 60);
		Game.hold(Game.DOWN, 200);
		assertTrue(GameCanvas.musicVolume < raised);
		int volume = GameCanvas.musicVolume;
		Game.press(Game.SOFT_RIGHT);
		Thread.sleep(800);
		Game.press(Game.UP);
		Game.press(Game.UP);

		// the first map's script loads its own track at the same level
		Game.newGame();
		waitForTrack("/music/m1.mid");
		assertEquals(volume, GameCanvas.musicVolume);

		// hidden: the game stops under the pause cue and the music stops with it
		GameCanvas.getInstance().hideNotify();
		assertTrue(BeginMidlet.paused);
		assertEquals("暂停", GameCanvas.cueLines.elementAt(0));
		assertTrue(player().getState() != Player.STARTED);
		int x = GameWorld.player.posX;
		Game.hold(Game.RIGHT, 150);
		assertEquals(x, GameWorld.player.posX);
		assertTrue(BeginMidlet.paused);
		// a key after the cue's delay (5 frames) resumes the game and the same track
		Thread.sleep(400);
		Game.press(Game.FIRE);
		assertFalse(BeginMidlet.paused);
		assertFalse(GameCanvas.cueVisible);
		waitForTrack("/music/m1.mid");
		Game.hold(Game.RIGHT, 300);
		assertTrue(GameWorld.player.posX > x);
	}
}
