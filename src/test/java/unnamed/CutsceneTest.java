package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The hero walks onto the script tile north of the start of m1 and its cut-scene
 * plays: black bars, subtitles, the camera on a tile, the elder, a wolf and a grid, a tremor and
 * a flash, an effect, a cue, the illustrated start and end texts. Each waiting command pauses the
 * script until its effect is over; at the end the hero has the keys again.
 */
public class CutsceneTest {
	static Object get(Class type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	@Test
	public void cutSceneRunsEachStepAndGivesTheKeysBack() throws Exception {
		Game.newGame();
		// north from the start to row 2
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				if (GameWorld.blackScreenFade) {
					return true;
				}
				Game.hold(Game.UP, 200);
				return false;
			}
		}, 30000);
		final Hashtable seen = new Hashtable();
		final Entity elder = GameWorld.getById(1, GameWorld.npcList);
		final Entity wolf = GameWorld.getById(1, GameWorld.enemies);
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				if (GameWorld.curtainHeight >= GameWorld.curtainMax) {
					seen.put("curtain", "");
				}
				if (((Boolean) get(GameCanvas.class, "subtitleActive")).booleanValue()) {
					seen.put(get(GameCanvas.class, "subtitleSprite") == null ? "subtitles" : "picture", "");
					// the 0 key skips what may be skipped
					Game.press(48);
				}
				Object target = get(GameWorld.class, "cameraTarget");
				if (target == elder) {
					seen.put("elder", "");
				}
				if (target == wolf) {
					seen.put("wolf", "");
				}
				if (GameWorld.flashActive) {
					seen.put("flash", "");
				}
				if (!EffectPlayer.done) {
					seen.put("effect", "");
				}
				if (GameCanvas.cueVisible) {
					seen.put("cue", "");
				}
				return GameWorld.playMode == 1 && GameWorld.curtainMax <= 1 && !GameCanvas.cueVisible
						&& GameWorld.player != null && seen.size() > 3;
			}
		}, 120000);
		assertEquals(8, seen.size());
		int x = GameWorld.player.posX;
		Game.hold(Game.LEFT, 400);
		assertTrue(GameWorld.player.posX < x);
	}
}
