package unnamed;

/** Collision of one tile on one layer. */
public class MapCell
{
	private boolean passable;
	private int height;

	public MapCell(boolean passable, int height)
	{
		this.passable = passable;
		this.height = height;
	}

	public boolean isPassable()
	{
		return passable;
	}

	public int getHeight()
	{
		return height;
	}
}
