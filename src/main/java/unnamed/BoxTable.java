package unnamed;

/**
 * The "event" handler and the box state table: boxIds[i] has state boxLevels[i], 0 closed, 1
 * opened, 2 gone. The table is saved with each slot's level data.
 */
public class BoxTable implements Drawable {
	public static short[] boxIds = new short[0];
	public static byte[] boxLevels = new byte[0];
	// Saved in rmsN without a length, so its size must not change.
	public static short[] boxCounts = new short[0];

	public BoxTable() {
	}

	/**
	 * The scripts send this handler no commands of their own.
	 */
	public void execute(Collider caller, String command) {
	}

	/**
	 * Unknown ids give 0, a closed box.
	 */
	public static int check(int id) {
		for (int i = 0; i < boxIds.length; i++) {
			if (boxIds[i] == id) {
				return boxLevels[i];
			}
		}
		return 0;
	}

	public static void setState(int id, int state) {
		for (int i = 0; i < boxIds.length; i++) {
			if (boxIds[i] == id) {
				boxLevels[i] = (byte) state;
				return;
			}
		}
		short[] ids = new short[boxIds.length + 1];
		byte[] levels = new byte[ids.length];
		System.arraycopy(boxIds, 0, ids, 0, boxIds.length);
		System.arraycopy(boxLevels, 0, levels, 0, boxLevels.length);
		ids[boxIds.length] = (short) id;
		levels[boxIds.length] = (byte) state;
		boxIds = ids;
		boxLevels = levels;
	}

	public static void reset() {
		boxIds = new short[0];
		boxLevels = new byte[0];
	}
}
