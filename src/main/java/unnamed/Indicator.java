package unnamed;

/** HUD indicators; a boss entering the map resets them. */
public class Indicator
{
	public static void clearAll()
	{
	}
}
