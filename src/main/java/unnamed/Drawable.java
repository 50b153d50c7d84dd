package unnamed;

/**
 * A script command handler: registered in ResourcePool under a key, or given to a script as its
 * owner. The handler reads the command's arguments from the script in order.
 */
public interface Drawable
{
	void execute(Collider caller, String command);
}
