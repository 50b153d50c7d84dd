package unnamed;

/**
 * One entry of ScriptManager's stack: the paused caller and the script it called. The context is
 * the called script's owner, so a command without a handler key goes on to the caller's owner.
 */
public class ScriptContext implements Drawable
{
	public Collider caller;
	public Collider script;

	public void execute(Collider current, String command)
	{
		caller.owner.execute(current, command);
	}
}
