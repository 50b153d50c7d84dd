package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A script file (.s, UTF-8 text), parsed once. One statement a line, blanks around it ignored:
 * "# comment", ":label", "key.command arg ..." (dispatched to the handler registered under key),
 * "command arg ..." (no key: sent to the script's owner), "$var = key.command arg ..." (the result
 * goes into $var), "$var = arg", "if arg goto label", "if arg op arg goto label" (op: == != < > <=
 * >=), "goto label", "end". An arg is an int, true/false, a "quoted text" (\" and \\ escapes) or a
 * $var. Running off the end is the same as end.
 * call(label) only sets the place and marks the script running; the statements run in update(),
 * once a frame from ResourcePool.updateAll, until a handler pauses the script or the run ends.
 */
public class Resource
{
	static final int CALL = 0;
	static final int SET  = 1;
	static final int IF   = 2;
	static final int GOTO = 3;
	static final int END  = 4;

	public String path;
	public byte index;
	// label name -> Integer statement number
	Hashtable labels = new Hashtable();
	int count;
	int[] kinds;
	// handler key (null: the owner), command name or jump label, $var of the result, compare op
	String[] keys;
	String[] names;
	String[] targets;
	String[] ops;
	// Integer, Boolean, or a String that starts with '"' (the text follows) or '$' (a variable)
	Object[][] args;

	public void load(String path)
	{
		this.path = path;
		String line = null;
		try
		{
			InputStream in = path.getClass().getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0; )
			{
				out.write(buffer, 0, n);
			}
			in.close();
			String text = new String(out.toByteArray(), "UTF-8");
			Vector lines = new Vector();
			for (int start = 0; start < text.length(); )
			{
				int end = text.indexOf('\n', start);
				if (end < 0)
				{
					end = text.length();
				}
				line = text.substring(start, end).trim();
				start = end + 1;
				if (line.length() == 0 || line.charAt(0) == '#')
				{
					continue;
				}
				if (line.charAt(0) == ':')
				{
					labels.put(line.substring(1).trim(), new Integer(lines.size()));
					continue;
				}
				lines.addElement(line);
			}
			count = lines.size();
			kinds   = new int[count];
			keys    = new String[count];
			names   = new String[count];
			targets = new String[count];
			ops     = new String[count];
			args    = new Object[count][];
			for (int at = 0; at < count; at++)
			{
				line = (String) lines.elementAt(at);
				parse(at, split(line));
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException("script " + path + ": " + line + " " + e);
		}
	}

	void parse(int at, Vector words)
	{
		String first = (String) words.elementAt(0);
		int size = words.size();
		args[at] = new Object[0];
		if (first.equals("end"))
		{
			kinds[at] = END;
			return;
		}
		if (first.equals("goto"))
		{
			kinds[at] = GOTO;
			names[at] = (String) words.elementAt(1);
			return;
		}
		if (first.equals("if"))
		{
			kinds[at] = IF;
			names[at] = (String) words.elementAt(size - 1);
			if (!words.elementAt(size - 2).equals("goto") || (size != 4 && size != 6))
			{
				throw new IllegalArgumentException();
			}
			if (size == 4)
			{
				args[at] = new Object[] { arg((String) words.elementAt(1)) };
				return;
			}
			ops[at] = (String) words.elementAt(2);
			if (" == != < > <= >= ".indexOf(" " + ops[at] + " ") < 0)
			{
				throw new IllegalArgumentException(ops[at]);
			}
			args[at] = new Object[] { arg((String) words.elementAt(1)), arg((String) words.elementAt(3)) };
			return;
		}
		int from = 1;
		if (first.charAt(0) == '$' && size > 2 && words.elementAt(1).equals("="))
		{
			targets[at] = first;
			first = (String) words.elementAt(2);
			from = 3;
			char c = first.charAt(0);
			if (size == 3 && (c == '"' || c == '$' || c == '-' || Character.isDigit(c) || first.equals("true") || first.equals("false")))
			{
				kinds[at] = SET;
				args[at] = new Object[] { arg(first) };
				return;
			}
		}
		kinds[at] = CALL;
		int dot = first.indexOf('.');
		keys[at]  = (dot < 0) ? null : first.substring(0, dot);
		names[at] = first.substring(dot + 1);
		args[at]  = new Object[size - from];
		for (int i = from; i < size; i++)
		{
			args[at][i - from] = arg((String) words.elementAt(i));
		}
	}

	static Object arg(String word)
	{
		char c = word.charAt(0);
		if (c == '"' || c == '$')
		{
			return word;
		}
		if (word.equals("true") || word.equals("false"))
		{
			return new Boolean(word.equals("true"));
		}
		return new Integer(Integer.parseInt(word));
	}

	/**
	 * Words split at blanks; a quoted text is one word, kept with its opening quote.
	 */
	static Vector split(String line)
	{
		Vector words = new Vector();
		int size = line.length();
		for (int i = 0; i < size; )
		{
			char c = line.charAt(i);
			if (c <= ' ')
			{
				i++;
				continue;
			}
			StringBuffer word = new StringBuffer();
			if (c == '"')
			{
				word.append(c);
				for (i++; i < size && line.charAt(i) != '"'; i++)
				{
					c = line.charAt(i);
					if (c == '\\' && i + 1 < size && (line.charAt(i + 1) == '"' || line.charAt(i + 1) == '\\'))
					{
						c = line.charAt(++i);
					}
					word.append(c);
				}
				i++;
			}
			else
			{
				while (i < size && line.charAt(i) > ' ')
				{
					word.append(line.charAt(i++));
				}
			}
			words.addElement(word.toString());
		}
		return words;
	}

	public Collider newInstance(Drawable owner, boolean fresh)
	{
		return new Collider(this, owner);
	}

	/**
	 * Called by ResourcePool.keepOnly with 1; scripts run the same in every mode.
	 */
	public void setMode(int mode)
	{
	}
}
