package unnamed;

/** A quest: its texts, the NPC that hands it in, and its kill and item goals. */
public class Task
{
	public byte id;
	public String title = "";
	/** Name of the NPC the task is handed in to. */
	public String target = "";
	/** Text with the # (kills), @ (items) and * markers. */
	public String content = "";
	public String finishText = "";
	/** A script path ending in .s, or a label of /npc/npc_finish.s. */
	public String finishScript = "";
	public byte kind;
	public byte npcId;
	public boolean finished;
	public byte targetGoalCount;
	public byte[][] targetIds = new byte[0][];
	public byte[] targetProgress = new byte[0];
	public byte[] targetRequired = new byte[0];
	public byte itemGoalCount;
	public byte[] itemIds = new byte[0];
	public byte[] itemProgress = new byte[0];
	public byte[] itemRequired = new byte[0];
}
