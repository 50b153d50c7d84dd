/*
 * Builds sprites from a text form in which each "action" line starts an animation, "frame" lines
 * give a tick count and bounds, and "box" lines add hitboxes. The tests check frame timing, hitbox
 * collision and loading a shipped sprite.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SpriteTest {
	static final String TEXT = "# two animations\naction\nframe 2 -4 -8 8 8\npart 0 0 8 8 -4 -8 0\n"
			+ "box -4 -8 8 8\naction\nframe 1 -4 -8 8 8\nbox -4 -8 8 8\nbox 4 -8 6 8\nframe 3 -5 -9 10 9\n";

	@Test
	public void framesLastTheirTicksAndTheEndIsReported() {
		Sprite sprite = new Sprite(TEXT);
		assertEquals(2, sprite.getActionCount());
		sprite.setAction(1);
		// Action 1's first frame lasts one tick and is spent on this update, so the 10-wide second
		// frame is now current. Its 3 ticks end on the fourth update, which returns 0.
		assertEquals(1, sprite.update());
		assertEquals(10, sprite.getWidth());
		assertEquals(1, sprite.update());
		assertEquals(1, sprite.update());
		assertFalse(sprite.isFinished());
		assertEquals("the last frame lasts 3 ticks", 0, sprite.update());
		assertTrue(sprite.isFinished());
		sprite.setAction(0);
		assertFalse(sprite.isFinished());
	}

	@Test
	public void hitboxesFollowThePositionAndEndWithNull() {
		Sprite hero = new Sprite(TEXT);
		hero.moveTo(100, 100);
		Sprite enemy = new Sprite(hero);
		enemy.setAction(1);
		assertNotNull(enemy.getHitbox(1));
		// Action 1's first frame has two boxes, so index 2 is past the end.
		assertNull(enemy.getHitbox(2));
		enemy.moveTo(90, 100);
		assertTrue("attack box 4..10 right of 90 reaches the body at 96..104", enemy.collidesWith(hero));
		enemy.moveTo(70, 100);
		assertFalse(enemy.collidesWith(hero));
	}

	@Test
	public void shippedSpritesLoadWithTheirImageId() {
		Sprite sprite = Renderer.loadSprite("/tanhao.sprite", "/tanhao.png", false);
		assertEquals(Renderer.imageIndexOf("tanhao"), sprite.resourceId);
		assertEquals("/tanhao.png", sprite.imageName);
	}
}
