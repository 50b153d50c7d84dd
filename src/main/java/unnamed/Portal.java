package unnamed;

/** A map tile that loads the script named by its target when the hero walks into it. */
public class Portal
{
	private int col;
	private int row;
	private String targetName;

	public Portal(int col, int row, String targetName)
	{
		this.col = col;
		this.row = row;
		this.targetName = targetName;
	}

	public int getCol()
	{
		return col;
	}

	public int getRow()
	{
		return row;
	}

	public String getTargetName()
	{
		return targetName;
	}
}
