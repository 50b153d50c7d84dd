package unnamed;

/**
 * The skill table /data/skill.db, one row per skill id: 0 id, 1 name, 2 cast kind (0 quick,
 * else long), 3 mana cost, 4 sprite file, 5 image, 6 parts, 7 hint text, 8 damage, 9 and 10
 * effect ids (-1 none), 11 timeout ticks, 12 icon frame, 13 part speed, 14 part lifetime.
 */
public class SkillData
{
	/** Skill icons, one action per icon frame. */
	public static Sprite iconSprite = Renderer.loadSprite("/skillicon.sprite", "/skillicon.png");
	private static DbTable table;

	public static String[] getInfo(int id)
	{
		if (table == null)
		{
			table = MathUtil.loadTable("/data/skill.db");
		}
		return MathUtil.findRecord(table, "" + id);
	}
}
