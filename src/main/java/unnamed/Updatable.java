package unnamed;

/**
 * The map loader's callback into the world: each map object it reads is handed over with its
 * type, sub-type, pixel position and comma-separated data. Returns true when the object is taken.
 */
public interface Updatable {
	boolean spawnObject(int type, int subType, int posX, int posY, String data, int extra);
}
