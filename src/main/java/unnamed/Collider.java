package unnamed;

import java.util.Hashtable;

/**
 * A running script (see Resource for the file format). state: 0 loaded, 1 running, 2 paused,
 * 3 finished. The arguments and the result variable of a command stay until the next command, so
 * a handler may read them or write the result while the script is paused.
 */
public class Collider
{
	public Drawable owner;
	public int state;
	Resource resource;
	int pc;
	// $var -> Integer, Boolean or String; an unset variable reads as 0, false or ""
	Hashtable vars = new Hashtable();
	Object[] args = new Object[0];
	int argPos;
	String resultVar;
	int index;
	int resourceIndex;

	public Collider(Resource resource, Drawable owner)
	{
		this.resource = resource;
		this.owner = owner;
	}

	/**
	 * Starts or restarts at label; an unknown label ends the run.
	 */
	public void call(String label)
	{
		Integer at = (Integer) resource.labels.get(label);
		pc = (at == null) ? resource.count : at.intValue();
		state = 1;
	}

	/**
	 * false pauses the script after the current command, true lets a paused script go on.
	 */
	public void setRunning(boolean running)
	{
		if (!running && state == 1)
		{
			state = 2;
		}
		else if (running && state == 2)
		{
			state = 1;
		}
	}

	public void update()
	{
		while (state == 1)
		{
			if (pc >= resource.count)
			{
				state = 3;
				return;
			}
			int at = pc++;
			Object[] list = resource.args[at];
			switch (resource.kinds[at])
			{
			case Resource.CALL:
				args = new Object[list.length];
				for (int i = 0; i < list.length; i++)
				{
					args[i] = value(list[i]);
				}
				argPos = 0;
				resultVar = resource.targets[at];
				set(resultVar, null);
				if (resource.keys[at] == null)
				{
					owner.execute(this, resource.names[at]);
				}
				else
				{
					ResourcePool.getInstance().dispatch(this, resource.keys[at], resource.names[at]);
				}
				break;
			case Resource.SET:
				set(resource.targets[at], value(list[0]));
				break;
			case Resource.IF:
				if (!test(resource.ops[at], value(list[0]), (list.length > 1) ? value(list[1]) : null))
				{
					break;
				}
				// a true test jumps like goto
			case Resource.GOTO:
				Integer to = (Integer) resource.labels.get(resource.names[at]);
				pc = (to == null) ? resource.count : to.intValue();
				break;
			default:
				state = 3;
			}
		}
	}

	static boolean test(String op, Object a, Object b)
	{
		if (op == null)
		{
			return isTrue(a);
		}
		if (op.equals("==") || op.equals("!="))
		{
			boolean same = (a instanceof String || b instanceof String) ? text(a).equals(text(b)) : number(a) == number(b);
			return same == op.equals("==");
		}
		int x = number(a);
		int y = number(b);
		if (op.equals("<"))
		{
			return x < y;
		}
		if (op.equals(">"))
		{
			return x > y;
		}
		return op.equals("<=") ? x <= y : x >= y;
	}

	Object value(Object arg)
	{
		if (arg instanceof String)
		{
			String word = (String) arg;
			return (word.charAt(0) == '$') ? vars.get(word) : word.substring(1);
		}
		return arg;
	}

	void set(String name, Object value)
	{
		if (name == null)
		{
			return;
		}
		if (value == null)
		{
			vars.remove(name);
		}
		else
		{
			vars.put(name, value);
		}
	}

	static int number(Object value)
	{
		if (value instanceof Boolean)
		{
			return ((Boolean) value).booleanValue() ? 1 : 0;
		}
		if (value instanceof String)
		{
			return Integer.parseInt((String) value);
		}
		return (value == null) ? 0 : ((Integer) value).intValue();
	}

	static String text(Object value)
	{
		return (value == null) ? "" : value.toString();
	}

	static boolean isTrue(Object value)
	{
		return (value instanceof Boolean) ? ((Boolean) value).booleanValue() : number(value) != 0;
	}

	Object next()
	{
		return (argPos < args.length) ? args[argPos++] : null;
	}

	public int readInt()
	{
		return number(next());
	}

	public String readString()
	{
		return text(next());
	}

	public boolean readBoolean()
	{
		return isTrue(next());
	}

	public void pushInt(int result)
	{
		set(resultVar, new Integer(result));
	}

	public void writeBoolean(boolean result)
	{
		set(resultVar, new Boolean(result));
	}

	public void push(String result)
	{
		set(resultVar, result);
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public int getResourceIndex()
	{
		return resourceIndex;
	}

	public void setResourceIndex(int resourceIndex)
	{
		this.resourceIndex = resourceIndex;
	}
}
