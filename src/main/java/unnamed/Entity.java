package unnamed;

/**
 * Base of every world object. posX/posY is the bottom centre of the width x height box, so the
 * box spans posX - width / 2 .. posX + width / 2 and posY - height .. posY.
 */
public class Entity
{
	/** Class tags: 1 npc, 2 building, 3 hero, 4 item, 5 monster, 7 never updated. */
	public byte category;
	public GameWorld world;
	public short id;
	public short posX;
	public short posY;
	public short width;
	public short height;
	public short offsetX;
	public short offsetY;
	public int layer;
	public Sprite sprite;
	/** Motion state: 0 idle, 1 walk, 2 attack, 3 cast, 4 hurt, 5 dying, 6 spawning, 30 always updated. */
	public byte state;
	public byte facing;
	/** Attack type of drops and the id reported to tasks. */
	public short type;
	public short power;
	/** Accuracy (per mille) of an attacker; delay of a drop before it acts. */
	public short timer;
	/** Critical rate (per mille) of an attacker; countdown of a drop. */
	public short counter;
	public short velX;
	public short velY;
	public short targetX;
	public short targetY;
	public short lifetime;
	public boolean done;
	public short rotation;
	public boolean active = true;
	public boolean passable;
	public short blockTime;
	public boolean blocking;
	/** Saved object state. */
	public short subtype;
	public boolean moved;
	public byte collisionSide;

	public Entity(GameWorld owner)
	{
		world = owner;
	}

	public void setPosition(int x, int y)
	{
		posX = (short) x;
		posY = (short) y;
	}

	public void setAnimation(int id)
	{
		if (sprite != null)
		{
			sprite.setAction(id);
		}
	}

	public void setActive(boolean value)
	{
		active = value;
	}

	public void setDone(boolean value)
	{
		done = value;
	}

	public void update()
	{
		if (sprite != null)
		{
			sprite.update();
		}
	}

	/** Draws at a screen position, sorted by the feet. */
	public void draw(int x, int y)
	{
		if (sprite != null)
		{
			sprite.paint(x, y, y, null);
		}
	}
}
