/*
 * Holds a static bit mask; testAndClear reads then clears bits, and a mask of 0 or 1 means no key.
 */
package unnamed;

public class Flags {
	public static int[] keyCodes;
	public static int bits;

	public static boolean isSet(int flag) {
		return (bits & flag) != 0;
	}

	public static boolean testAndClear(int flag) {
		boolean result = (bits & flag) != 0;
		bits &= (flag ^ 0xFFFFFFFF);
		return result;
	}

	public static boolean anyKeyPressed() {
		return ((bits == 1) || (bits == 0)) ? false : true;
	}
}
