package unnamed;

/**
 * Told by a panel when it is done; screenId is the id the panel was given with setId.
 */
public interface InputListener {
	void handleScreenEvent(int screenId, int eventId, int selectedIndex, String text);
}
