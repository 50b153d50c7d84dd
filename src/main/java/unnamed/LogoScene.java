package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows one logo item at a time on a plain background: an image or the game logo for a fixed
 * number of frames, a sprite until its animation ends, or the sound question until a soft key
 * answers it. When the item ends the panel reports its current id once.
 */
public class LogoScene extends Screen {
	private static final int IMAGE_FRAMES = 25;
	private int background;
	private Image image;
	private int imageX;
	private int imageY;
	private int anchor;
	private Sprite sprite;
	private int spriteX;
	private int spriteY;
	private boolean asking;
	private boolean gameLogo;
	// Frames the current image or game logo has left; 0 when nothing is timed.
	private int timer;

	public LogoScene(int width, int height) {
		super(width, height);
	}

	public void setBackground(int r, int g, int b) {
		background = (r << 16) | (g << 8) | b;
	}

	public void addImage(Image image, int x, int y, int anchor) {
		this.image = image;
		imageX = x;
		imageY = y;
		this.anchor = anchor;
		timer = IMAGE_FRAMES;
	}

	public void addSprite(Sprite sprite, int x, int y) {
		this.sprite = sprite;
		spriteX = x;
		spriteY = y;
	}

	/**
	 * Asks whether to play sound. Yes sets the volume that the menu music starts with; no leaves
	 * it at 0, so no music is opened.
	 */
	public void addSoundQuestion() {
		asking = true;
		Flags.bits = 0;
	}

	public void addGameLogo() {
		gameLogo = true;
		timer = IMAGE_FRAMES;
	}

	public void release() {
		image = null;
		sprite = null;
	}

	public void update() {
		if (timer > 0) {
			timer--;
			if (timer == 0) {
				image = null;
				gameLogo = false;
				finish();
			}
		} else if (sprite != null && sprite.isFinished()) {
			sprite = null;
			finish();
		}
	}

	public void handleKeys() {
		if (!asking) {
			return;
		}
		if (Flags.testAndClear(262144)) {
			GameCanvas.musicVolume = 60;
		} else if (!Flags.testAndClear(524288)) {
			return;
		}
		asking = false;
		finish();
	}

	private void finish() {
		listener.handleScreenEvent(id, 0, 0, "");
	}

	public void paint(Graphics g) {
		g.setColor(background);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (image != null) {
			g.drawImage(image, imageX, imageY, anchor);
		}
		if (sprite != null) {
			sprite.update();
			sprite.paint(spriteX, spriteY, 2000, null);
		}
		int contrast = 0xffffff - background;
		if (gameLogo) {
			g.setColor(contrast);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
			g.drawString("GAME", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
					Graphics.HCENTER | Graphics.BASELINE);
			g.setFont(GameCanvas.font);
		}
		if (asking) {
			g.setColor(contrast);
			g.drawString("是否开启声音？", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
					Graphics.HCENTER | Graphics.BASELINE);
			g.drawString("是", 2, GameCanvas.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("否", GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2,
					Graphics.RIGHT | Graphics.BOTTOM);
		}
	}
}
