package unnamed;

import java.util.Vector;

/**
 * A character on the map: script, route, markers, look and cartoon. Animations are numbered
 * per motion, four facings each: idle 0, walk 4, attack 8, cast 12, hurt 16, dying 20.
 */
public class Item extends Entity
{
	/** First animation of each motion state (0..5), plus the facing. */
	public static final byte[] MOTION_ANIMS = {0, 4, 8, 12, 16, 20};

	/** Script path run by triggerEvent. */
	public String name = "";
	public Collider script;
	public short homeX;
	public short homeY;
	public boolean alive = true;
	public boolean locked;
	public short arg;
	public byte nextAction;
	public byte kind;
	public byte subKind;
	/** "!" marker over a task giver. */
	public Sprite alertSprite;
	public Sprite lookSprite;
	public byte cartoonTime;
	public boolean flashing;
	public byte flashCount;
	public byte flashTimer;
	public boolean flashVisible = true;
	public boolean finished;
	public short age;
	public short duration;
	public byte flags;
	public boolean placed;
	public byte[] slotValues = new byte[0];
	public Vector slotEntries = new Vector();
	public boolean solid;
	public short linkId = -1;
	public boolean linked;
	public boolean hasLayout;
	public short layout;
	/** Walk target of moveTo, route steps and the step being walked. */
	public boolean autoMoving;
	public short moveX;
	public short moveY;
	public byte[] route;
	public byte routeIndex;
	public boolean looping;
	public byte cartoonEnd;
	public short cartoonTicks;

	public Item(GameWorld owner)
	{
		super(owner);
		category = 1;
		velX = 2;
		velY = 2;
	}

	public void setName(String path)
	{
		name = path;
	}

	/** Runs the label of this NPC's script; true when a script started. */
	public boolean triggerEvent(String label)
	{
		if (name == null || name.equals(""))
		{
			return false;
		}
		if (script == null)
		{
			script = Renderer.loadScript(name, world);
		}
		if (script == null)
		{
			return false;
		}
		script.call(label);
		return true;
	}

	/** Motion state setter; picks the animation for the facing. */
	public void setState(int value)
	{
		state = (byte) value;
		updateFacing(true);
	}

	/** Shows the animation of the current motion for the facing. */
	public void updateFacing(boolean value)
	{
		if (value && state < MOTION_ANIMS.length && sprite != null
				&& sprite.getAction() != MOTION_ANIMS[state] + (facing & 3))
		{
			setAnimation(MOTION_ANIMS[state] + (facing & 3));
		}
	}

	/** Reads the arguments of an entity sub-command from the script. */
	public void runScript(Collider in, String command)
	{
		if (command.equals("setAction"))
		{
			setAnimation(in.readInt());
		}
		else if (command.equals("setRoute"))
		{
			int count = in.readInt();
			byte[] steps = new byte[count];
			for (int i = 0; i < count; i++)
			{
				steps[i] = (byte) in.readInt();
			}
			setSaunter(name, velX, steps);
			looping = false;
		}
		else if (command.equals("moveTo"))
		{
			int row = in.readInt();
			int col = in.readInt();
			moveTo(col * 16 + 8, (row + 1) * 16);
		}
		else if (command.equals("setSpeed"))
		{
			velX = (short) in.readInt();
			velY = velX;
		}
	}

	/** Starts walking to a pixel point. */
	public void moveTo(int x, int y)
	{
		moveX = (short) x;
		moveY = (short) y;
		autoMoving = true;
		setState(1);
	}

	/** Walks the steps (facings, one tile each) again and again. */
	public void setSaunter(String label, int speed, byte[] steps)
	{
		velX = (short) speed;
		velY = (short) speed;
		route = steps;
		routeIndex = 0;
		looping = true;
		nextStep();
	}

	private void nextStep()
	{
		if (route == null || route.length == 0)
		{
			return;
		}
		if (routeIndex >= route.length)
		{
			if (!looping)
			{
				route = null;
				return;
			}
			routeIndex = 0;
		}
		facing = route[routeIndex++];
		int dx = facing == 2 ? -16 : facing == 3 ? 16 : 0;
		int dy = facing == 0 ? -16 : facing == 1 ? 16 : 0;
		moveTo(posX + dx, posY + dy);
	}

	/** Plays animation first for time ticks, then shows animation last. */
	public void setCartoon(int first, int time, int last)
	{
		setAnimation(first);
		cartoonTicks = (short) time;
		cartoonEnd = (byte) last;
	}

	public void setCue(Sprite marker)
	{
		alertSprite = marker;
	}

	/** The look marker over the head; null closes it. */
	public void setLook(Sprite marker)
	{
		lookSprite = marker;
	}

	public void setLook(int mode)
	{
		if (lookSprite != null)
		{
			lookSprite.setAction(mode);
		}
	}

	public void setDone(boolean value)
	{
		finished = value;
		age = 0;
	}

	public void setPlaced(boolean value)
	{
		placed = value;
		slotValues = new byte[0];
		slotEntries.removeAllElements();
	}

	public void addEntry(String label, byte value, byte[] data)
	{
		byte[] values = new byte[slotValues.length + 1];
		System.arraycopy(slotValues, 0, values, 0, slotValues.length);
		values[slotValues.length] = value;
		slotValues = values;
		slotEntries.addElement(label);
		slotEntries.addElement(data);
	}

	public void update()
	{
		if (finished)
		{
			age++;
		}
		if (cartoonTicks > 0 && --cartoonTicks == 0)
		{
			setAnimation(cartoonEnd);
		}
		if (flashing)
		{
			flashTimer++;
			if (flashTimer % 2 == 0)
			{
				flashVisible = !flashVisible;
				if (flashCount > 0 && --flashCount == 0)
				{
					flashing = false;
					flashVisible = true;
				}
			}
		}
		if (autoMoving)
		{
			walk();
		}
		super.update();
		if (alertSprite != null)
		{
			alertSprite.update();
		}
		if (lookSprite != null)
		{
			lookSprite.update();
		}
	}

	/** One step toward moveX/moveY; the route goes on when the point is reached. */
	protected void walk()
	{
		int dx = moveX - posX;
		int dy = moveY - posY;
		if (dx == 0 && dy == 0)
		{
			autoMoving = false;
			setState(0);
			nextStep();
			return;
		}
		if (dx != 0)
		{
			facing = (byte) (dx < 0 ? 2 : 3);
			dx = Math.max(-velX, Math.min(velX, dx));
		}
		else
		{
			facing = (byte) (dy < 0 ? 0 : 1);
			dy = Math.max(-velY, Math.min(velY, dy));
			dx = 0;
		}
		if (dx != 0)
		{
			dy = 0;
		}
		setPosition(posX + dx, posY + dy);
		updateFacing(true);
	}

	public void draw(int x, int y)
	{
		if (!alive || !flashVisible)
		{
			return;
		}
		super.draw(x, y);
		int top = y - (sprite != null ? sprite.frameHeight() : height) - 4;
		if (alertSprite != null)
		{
			alertSprite.paint(x, top, y + 1, null);
		}
		if (lookSprite != null)
		{
			lookSprite.paint(x, top, y + 1, null);
		}
	}
}
