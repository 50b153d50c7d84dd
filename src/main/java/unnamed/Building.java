package unnamed;

/**
 * Boxes, breakables, sites and moving platforms. The kind selects what GameWorld does with it
 * each frame; for boxes it also indexes BOX_SPRITES and BOX_IMAGES.
 */
public class Building extends Entity
{
	public static final byte KIND_IDLE = 0;
	public static final byte KIND_BREAKABLE = 1;
	/** Boss box: drops the boss loot once sequence is -1. */
	public static final byte KIND_LOOT = 2;
	/** Moves toward targetX/targetY by velX/velY, then turns idle. */
	public static final byte KIND_MOVING = 3;
	public static final byte KIND_SITE = 4;
	public static final String[] BOX_SPRITES = {"/box.sprite", "/box.sprite", "/box.sprite", "/box.sprite", "/box.sprite"};
	public static final String[] BOX_IMAGES = {"/box.png", "/jar.png", "/box.png", "/box.png", "/box.png"};
	/** Map buildings, by the spawn subtype. */
	public static final String[] modelPaths = {"/box.sprite", "/box.sprite"};
	public static final String[] modelFiles = {"/box.png", "/jar.png"};

	public byte kind;
	public short level;
	public String scriptPath = "";
	public short scriptArg;
	public byte[] params;
	public String text = "";
	public String label = "";
	public short[] itemIds;
	public boolean triggered;
	public short sequence;
	public boolean dead;
	public short linkId = -1;
	public boolean linked;
	public boolean mirrored;
	public short mirrorX;

	public Building(GameWorld owner, int buildingId)
	{
		super(owner);
		id = (short) buildingId;
		category = 2;
	}

	public void setLevel(int value)
	{
		level = (short) value;
	}

	public short getStatus()
	{
		return subtype;
	}

	public void setState(int value)
	{
		subtype = (short) value;
	}
}
