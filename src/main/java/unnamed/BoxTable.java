package unnamed;

/**
 * The "event" handler and the box state table: boxIds[i] has state boxStates[i], 0 closed, 1
 * opened, 2 gone. The table is saved with each slot's level data.
 */
public class BoxTable implements Drawable {
	public static short[] boxIds = new short[0];
	public static byte[] boxStates = new byte[0];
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
				return boxStates[i];
			}
		}
		return 0;
	}

	public static void setState(int id, int state) {
		for (int i = 0; i < boxIds.length; i++) {
			if (boxIds[i] == id) {
				boxStates[i] = (byte) state;
				return;
			}
		}
		short[] ids = new short[boxIds.length + 1];
		byte[] states = new byte[ids.length];
		System.arraycopy(boxIds, 0, ids, 0, boxIds.length);
		System.arraycopy(boxStates, 0, states, 0, boxStates.length);
		ids[boxIds.length] = (short) id;
		states[boxIds.length] = (byte) state;
		boxIds = ids;
		boxStates = states;
	}

	public static void reset() {
		boxIds = new short[0];
		boxStates = new byte[0];
	}
}
