package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A tile sheet: equal tiles in rows, drawn straight into the map buffer. */
public class TileSprite
{
	private Image image;
	private int tileWidth;
	private int tileHeight;

	public TileSprite(Image image, int tileWidth, int tileHeight)
	{
		this.image = image;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
	}

	/** frameIndex counts tiles left to right, row by row; mode is a MIDP transform. */
	public void draw(Graphics g, int x, int y, int frameIndex, int mode)
	{
		int perRow = image.getWidth() / tileWidth;
		int sx = (frameIndex % perRow) * tileWidth;
		int sy = (frameIndex / perRow) * tileHeight;
		g.drawRegion(image, sx, sy, tileWidth, tileHeight, mode, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
