/*
 * Renders layer 0 of a tile map through an off-screen image used as a wraparound ring buffer a
 * little larger than the view. updateScroll redraws only the tiles that come into view when the
 * scroll crosses a tile boundary, placing each by its map position modulo the buffer size. paint
 * copies the buffer to the screen in up to four pieces so the wrap seam lands in place. Call order
 * is: construct, createBuffer and setClip, then setScroll, updateScroll and paint each frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledView 
{
	int scrollX;
	int scrollY;
	int lastX;
	int lastY;
	int lastTileX;
	int lastTileY;
	Image buffer;
	int bufferWidth;
	int bufferHeight;
	int cols;
	int rows;	
	Graphics bufferGraphics;
	int clipX;
	int clipY;
	int clipWidth;
	int clipHeight;
	Camera map;
	int tileWidth;
	int tileHeight;
	int mapWidth;
	int mapHeight;
	boolean dirty;
	
	public void init()
	{
		mapWidth   = map.getLayer(0).getWidth();
		mapHeight  = map.getLayer(0).getHeight();
		tileWidth  = map.getLayer(0).getTileWidth();
		tileHeight = map.getLayer(0).getTileHeight();
		
		// -1 marks that nothing has been drawn yet, so the first updateScroll redraws the whole
		// buffer.
		lastTileX = -1;
		lastTileY = -1;		
		lastX     = -1;
		lastY     = -1;	
	}

	public TiledView(Camera camera)
	{
		map = camera;
		init();
	}
	
	public void setDirty(boolean value) 
	{
		dirty = value;
	}
	
	public void setScroll(int x, int y) 
	{
		scrollX = x;
		scrollY = y;		
	}
	
	public void setClip(int x, int y, int width, int height)
	{
		clipX      = x;
		clipY      = y;
		clipWidth  = width;
		clipHeight = height;	
	}
	
	public void createBuffer(int width, int height)
	{
		// Adds one spare column and row, plus one more when the size is not a whole number of
		// tiles. Example: width 176 with 16-pixel tiles gives 12 columns, and width 180 gives 13.
		cols = width / tileWidth + 1;
		if (width % tileWidth != 0) 
		{
			cols++;
		}
		rows = height / tileHeight + 1;
		if (height % tileHeight != 0)
		{
			rows++;
		}
		bufferWidth = cols * tileWidth;
		bufferHeight = rows * tileHeight;
		buffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = buffer.getGraphics();
		bufferGraphics.setColor(0);
		bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
	}

	public void updateScroll()
	{
		int tileX  = scrollX / tileWidth;
		int tileY  = scrollY / tileHeight;
		int prevTX = lastX  / tileWidth;
		int prevTY = lastY / tileHeight;
		
		// Within the same tile nothing new is exposed, so only the pixel position is recorded.
		if ((tileX == lastTileX) && (tileY == lastTileY)) 
		{
			lastX = scrollX;
			lastY = scrollY;
			return;
		}
		
		// The first call, or a jump of a full buffer or more, redraws the whole visible block.
		if (((lastTileX == -1) && (lastTileY == -1)) || (Math.abs(tileX - prevTX) >= cols) || (Math.abs(tileY - prevTY) >= rows))
		{
			redrawRegion(tileX, tileY, tileX + cols, tileY + rows);
		} 
		else 
		{
			// baseX and baseY are the smaller of the old and new tile positions, otherX and otherY
			// the larger. The first strip covers the columns between the old and new edges across
			// the new rows; the second covers the newly exposed rows across the remaining columns.
			int baseX = (scrollX >= lastX) ? prevTX : tileX;
			int baseY = (scrollY >= lastY) ? prevTY : tileY;		
			int otherX = (tileX + prevTX) - baseX;
			int otherY = (tileY + prevTY) - baseY;		
			// Example: moving right from tile 0 to 1 with 12 columns gives startX 12 and endX 13,
			// so only column 12 is redrawn, into the buffer cell column 0 used.
			int startX = (lastX < scrollX) ? baseX + cols : baseX;
			int endX   = startX - baseX + otherX;
			// When the tile column is unchanged but the pixels moved, the empty range is widened
			// by one column so a strip is still drawn; the row bounds below are handled the same
			// way.
			if (startX == endX) 
			{
				if (scrollX > lastX) 
				{
					startX--;
				}
				else if (scrollX < lastX) 
				{
					endX++;
				}
			}
			
			int rowY = (lastY <= scrollY) ? otherY : baseY;
			 
			redrawRegion(startX, rowY, endX, rowY + rows);		
			int sideX = otherX;
			int sideEndX = baseX + cols;

			int sideY = (lastY < scrollY) ? baseY + rows : baseY;
			int sideEndY =(lastY < scrollY) ? otherY + rows : otherY;

			if (sideY == sideEndY) 
			{
				if (scrollY > lastY)
				{
					sideY--;
				}
				else if (scrollY < lastY) 
				{
					sideEndY++;
				}
			}
			redrawRegion(sideX, sideY, sideEndX, sideEndY);
		}

		lastTileX = tileX;
		lastTileY = tileY;		
		lastX     = scrollX;			
		lastY     = scrollY;
	}
	
	public void redrawRegion(int startX, int startY, int endX, int endY) 
	{
		// Bounds are clamped to the map, and an empty range draws nothing.
		if (startX < 0) 
		{
			startX = 0;
		}
		
		if (startY < 0)
		{
			startY = 0;
		}
		
		if (endX > mapWidth) 
		{
			endX = mapWidth;
		}
		
		if (endY > mapHeight) 
		{
			endY = mapHeight;
		}
		
		if ((startX == endX) || (startY == endY))
		{
			return;
		}
		
		for (int tx = startX; tx < endX; tx++)
		{
			for (int ty = startY; ty < endY; ty++)
			{			
				// The map position modulo the buffer size gives the ring-buffer cell. Example:
				// column 12 with 16-pixel tiles and a 192-pixel buffer maps to x 0.
				int px = (tx * tileWidth) % bufferWidth;
				int py = (ty * tileHeight) % bufferHeight;

				TileInfo layer = map.getLayer(0);
				int layerTileWidth  =  layer.getTileWidth();
				int layerTileHeight =  layer.getTileHeight();								
				int tileIndex   =  layer.getTile(tx, ty);
				int imageIndex  =  layer.getImageIndex(tileIndex);		
				
				// The cell is cleared to black first, so a tile with image index 0 leaves it
				// empty; the clip is then restored to the whole buffer for the sprite draw.
				bufferGraphics.setColor(0);
				bufferGraphics.setClip(px, py, layerTileWidth, layerTileHeight);
				bufferGraphics.fillRect(px, py, layerTileWidth, layerTileHeight);
				bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);	
				
				if (imageIndex > 0)
				{
					// The image index is stored one-based with 0 meaning none, and the sprite
					// index is also shifted down by one.
					TileSprite tileSprite = map.getTileSprite(imageIndex-1);
					int spriteIndex = layer.getSpriteIndex(tileIndex) - 1;
					int spriteMode  = layer.getSpriteMode(tileIndex);
					if (tileSprite != null) 
					{
						tileSprite.draw(bufferGraphics, px, py, spriteIndex, spriteMode);
					}
				}
			}	
		}	
	}
	

	public void paint(Graphics gfx)
	{
		// offX is where the view's left edge falls in the ring buffer. Example: a 192-wide buffer
		// and scrollX 200 give offX 8, so screen x 0 to 183 shows buffer x 8 to 191 and screen x
		// 184 to 191 shows buffer x 0 to 7; rows split the same way.
		int offX = scrollX % bufferWidth;
		int offY = scrollY % bufferHeight;		
		int firstW = bufferWidth - offX;
		int secondW = bufferWidth - firstW;
		int firstH = bufferHeight - offY;
		int secondH = bufferHeight - firstH;		
		drawClippedImage(gfx, 0, 0, firstW, firstH, - offX, - offY);

		drawClippedImage(gfx, firstW, 0, secondW, firstH, firstW, - offY);

		drawClippedImage(gfx, 0, firstH, firstW, secondH, - offX, firstH);

		drawClippedImage(gfx, firstW, firstH, secondW, secondH, firstW, firstH);
	}

	/**
	 * srcX to srcH give a screen rectangle, and dstX and dstY give the screen position of the
	 * buffer's origin for that piece, so buffer coordinates are screen minus dst. The rectangle is
	 * trimmed to the area set by setClip and skipped if empty.
	 */
	public void drawClippedImage(Graphics g, int srcX, int srcY, int srcW, int srcH, int dstX, int dstY) 
	{
		if (srcX < clipX)
		{
			srcW = srcW - clipX + srcX;
			srcX = clipX;
		}
		if (srcY < clipY)
		{
			srcH = srcH - clipY + srcY;
			srcY = clipY;
		}
		if (srcX + srcW > clipX + clipWidth)
		{
			srcW = (clipX + clipWidth) - srcX;
		}
		if (srcY + srcH > clipY + clipHeight)
		{
			srcH = (clipY + clipHeight) - srcY;
		}
		if ((srcW <= 0) || (srcH <= 0)) 
		{
			return;
		}
		g.drawRegion(buffer, srcX - dstX, srcY - dstY, srcW, srcH, 0, srcX, srcY, Graphics.TOP | Graphics.LEFT);
	}
	
}
