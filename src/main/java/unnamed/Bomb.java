package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * A skill cast by the hero, a monster or an NPC. Its parts fly out from the owner along the
 * owner's facing; GameWorld tests them against the targets and ticks the bomb each frame.
 */
public class Bomb
{
	/** Effect sprites: name + ".sprite" with the image name; 5 hit, 7 bullet, 9 boss swing, 11 cursor, 12 blast. */
	public static final String[] names = {"/fx0", "/fx1", "/fx2", "/fx3", "/fx4", "/fx5", "/fx6", "/fx7", "/fx8", "/fx9",
			"/fx10", "/fx11", "/fx12"};
	public static Hashtable activeBombs = new Hashtable();

	public Entity owner;
	public GameWorld world;
	public boolean alive = true;
	public byte skillId;
	/** 0: the owner's animation starts at step 0, else at step 4. */
	public byte castKind;
	public short cost;
	public Entity[] parts = new Entity[0];
	public boolean exploding;
	public byte fragmentCount;
	public short damage;
	public byte[] effectIds = {-1, -1};
	/** Ticks the caster waits for the bomb. */
	public short timer;
	public boolean thrown;
	public short lifetime;

	public Bomb(GameWorld gameWorld, Entity caster)
	{
		world = gameWorld;
		this.owner = caster;
	}

	/** Loads the skill row; the parts start at the owner and spread across its facing. */
	public void setSkill(int id)
	{
		String[] row = SkillData.getInfo(id);
		skillId = (byte) id;
		castKind = (byte) Integer.parseInt(row[2]);
		cost = (short) Integer.parseInt(row[3]);
		damage = (short) Integer.parseInt(row[8]);
		effectIds[0] = (byte) Integer.parseInt(row[9]);
		effectIds[1] = (byte) Integer.parseInt(row[10]);
		timer = (short) Integer.parseInt(row[11]);
		lifetime = (short) Integer.parseInt(row[14]);
		int speed = Integer.parseInt(row[13]);
		parts = new Entity[Integer.parseInt(row[6])];
		int facing = owner.facing;
		for (int i = 0; i < parts.length; i++)
		{
			Entity part = new Entity(world);
			part.sprite = Renderer.loadSprite(row[4], row[5]);
			part.facing = (byte) facing;
			int side = (i - parts.length / 2) * 16;
			int dx = facing == 2 ? -speed : facing == 3 ? speed : 0;
			int dy = facing == 0 ? -speed : facing == 1 ? speed : 0;
			part.velX = (short) dx;
			part.velY = (short) dy;
			part.setPosition(owner.posX + (dx == 0 ? side : 0), owner.posY - owner.height / 2 + (dy == 0 ? side : 0));
			part.sprite.moveTo(part.posX - Camera.instance.getX(), part.posY - Camera.instance.getY());
			parts[i] = part;
		}
		thrown = true;
	}

	public void tick()
	{
		for (int i = 0; i < parts.length; i++)
		{
			Entity part = parts[i];
			part.setPosition(part.posX + part.velX, part.posY + part.velY);
			part.sprite.update();
		}
		if (--lifetime <= 0)
		{
			alive = false;
		}
	}

	public void paint(Graphics g)
	{
		Camera camera = Camera.instance;
		for (int i = 0; i < parts.length; i++)
		{
			Entity part = parts[i];
			// the parts keep their screen position: they are tested against the drawn actors
			part.sprite.paint(part.posX - camera.getX(), part.posY - camera.getY(), part.posY - camera.getY(), null);
		}
	}
}
