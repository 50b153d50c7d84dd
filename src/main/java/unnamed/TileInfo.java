package unnamed;

/**
 * One map layer: a grid of tile numbers and the tile table. Tile n draws frame spriteIndex[n]-1
 * of tile sheet imageIndex[n]-1 with transform spriteMode[n]; 0 is no image.
 */
public class TileInfo
{
	private int width;
	private int height;
	private int tileWidth;
	private int tileHeight;
	private short[][] tiles;
	private byte[] imageIndex;
	private byte[] spriteIndex;
	private byte[] spriteMode;

	public TileInfo(short[][] tiles, int tileWidth, int tileHeight, byte[] imageIndex, byte[] spriteIndex, byte[] spriteMode)
	{
		this.tiles = tiles;
		height = tiles.length;
		width = tiles[0].length;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.imageIndex = imageIndex;
		this.spriteIndex = spriteIndex;
		this.spriteMode = spriteMode;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int getTileWidth()
	{
		return tileWidth;
	}

	public int getTileHeight()
	{
		return tileHeight;
	}

	public int getTile(int tx, int ty)
	{
		return tiles[ty][tx];
	}

	public int getImageIndex(int tile)
	{
		return imageIndex[tile];
	}

	public int getSpriteIndex(int tile)
	{
		return spriteIndex[tile];
	}

	public int getSpriteMode(int tile)
	{
		return spriteMode[tile];
	}
}
