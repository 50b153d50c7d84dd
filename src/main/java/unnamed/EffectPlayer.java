package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of /effect.sprite over the middle of the screen. GameCanvas steps and
 * paints it from its own paint; while it plays (done false) no view updates.
 */
public class EffectPlayer {
	public static boolean done = true;
	// Set while the big map is open; MapScreen clears it when it closes.
	public static boolean suspended;
	public boolean released;
	private Sprite sprite;
	private long endTime;

	public EffectPlayer() {
	}

	/**
	 * The effect ends when its animation has played through, or after limit milliseconds.
	 */
	public void start(int index, int limit) {
		sprite = Renderer.loadSprite("/effect.sprite", "effect");
		sprite.setAction(index);
		endTime = System.currentTimeMillis() + limit;
		released = false;
		done = false;
	}

	public void step() {
		if (done) {
			return;
		}
		sprite.update();
		if (sprite.isFinished() || System.currentTimeMillis() >= endTime) {
			done = true;
			released = true;
			sprite = null;
		}
	}

	public void paint(Graphics g) {
		if (sprite != null) {
			sprite.paint(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 2000, null);
		}
	}
}
