/*
 * Holds the world state of a tile-based game screen in static fields: entity lists, camera bounds,
 * dialogue markers and many flags. Entities join through the add methods, which load their sprite
 * resource first; rebuildEntityList then flattens the lists into the actors array in a fixed
 * order. Movement code asks canMoveTo, isWalkable and isTileFree whether a spot is free, and each
 * of these writes the blocking box into clipRect when it says no. updateCamera eases the view
 * toward a tile or a followed entity inside the map bounds, and resumes a parked script once it
 * arrives. Tiles are 16 pixels square throughout.
 */
package unnamed;
import java.util.Random;
import java.util.Vector;

public class GameWorld extends Screen implements Updatable, Drawable {
	public static Camera camera = null;
	public static byte cameraSpeed = 10;

	// 1 = centre on a tile, 2 = follow an entity
	private static byte cameraMode;
	private static short tileX = 0;
	private static short tileY = 0;

	/**
	 * Entity the camera follows in mode 2; while it is null in that mode, updateCamera returns
	 * without moving.
	 */
	private static Entity focusTarget2;

	/**
	 * Script held paused until updateCamera reaches its target, then resumed and cleared; null
	 * when nothing is waiting.
	 */
	public static Collider activeScreen;

	/**
	 * Flattened entity list built by rebuildEntityList; slot 0 is the player and stays null if no
	 * player is set.
	 */
	public static Entity[] actors;
	public static Monster player;
	public static Vector npcList = new Vector();
	private static Vector effects = new Vector();
	public static Vector enemies = new Vector();
	private static Vector drops = new Vector();
	private static Vector blocks = new Vector();
	private static Vector projectiles = new Vector();
	/**
	 * Obstacles added by addObstacle with state 6; canMoveTo checks them for every kind of mover.
	 */
	private static Vector bullets2 = new Vector();
	public static Vector bullets = new Vector();

	public static byte mapId;
	private static Collider activeGroup;
	private static Collider cachedInput;
	public static Collider activePanel;
	public static Collider bldgTargetInput;
	private static String currentMapName;
	private static short idleTicks;
	public static boolean paused;
	public static boolean needsRedraw = true;
	public static boolean needsLayout;
	public static boolean cutsceneActive;
	public static boolean menuOpen;
	public static boolean inputLocked;

	// Groups of four: name, column, row, tag
	private static Vector dialogues = new Vector();
	private static byte fadeStep;

	// Bounds of the last blocking obstacle: top, bottom, left, right
	private static short[] clipRect = null;

	static String pendingText = "";
	/**
	 * Map bounds in pixels: x runs from cameraTop up to but not including cameraY, and y from
	 * cameraLeft up to but not including cameraX, as isOutOfBounds and updateCamera use them.
	 */
	static short cameraTop;
	static short cameraLeft;
	static short cameraY;
	static short cameraX;
	public static boolean mapLoaded;
	public static byte buildIndex = 0;
	/**
	 * Patterns cycled by startConstruction through buildIndex, wrapping back to the first after
	 * the last.
	 */
	public static short[] buildOrder = {13, 10, 3, 9};
	public static boolean soundEnabled = true;
	public static boolean musicEnabled = true;
	public static boolean vibrationEnabled;
	public static boolean debugMode;
	static Vector pendingEvents;
	Collider currentScript;
	public boolean scriptRunning;
	boolean scriptWaiting;
	public static Vector mapScripts = new Vector();
	public static byte[] saveData = new byte[0];
	public static Bomb activeBomb;
	public static Entity focusTarget;
	public static Npc currentNpc;
	public static short npcTalkTimer;
	static boolean inCombat;
	static String bgmName = "";
	public static boolean autoTarget = true;
	public static boolean showMinimap = true;
	public static boolean showHud = true;
	public static boolean entitiesChanged;
	public static boolean bossDefeated = false;
	public static String titleText;
	public static String messageText;
	public static String promptText;
	public static short menuX;
	public static short menuY;
	public static short menuWidth;
	public static short menuHeight;
	public static short menuCursor;
	public static short menuScroll;
	public static byte menuPage;
	public static boolean shopOpen;
	public static boolean questLogOpen;
	public static Vector shopItems;
	boolean dragging;
	public short touchX;
	public short touchY;
	public short touchTime;
	public byte selectedSlot = -1;
	private static boolean saving;
	public static Vector questFlags = new Vector();
	public static Vector questItems = new Vector();
	static Vector visitedMaps = new Vector();
	public int flashBaseTime = 0;
	private static byte attackPhase = 0;
	public static byte weatherType;
	public static short shakeX;
	public static short shakeY;
	public static short shakeTime;
	public static short shakePower;
	public static byte fadeMode;
	public static int frameCount = 0;
	public static boolean autoSave = true;
	public static short stepCount;
	public static short targetCol = -1;
	public static short targetRow = -1;
	public static Monster lockedEnemy;
	public static short spawnX;
	public static short spawnY;
	public static boolean spawnPending;
	public static boolean respawning;
	public static boolean canSave = true;
	public static byte lives = 3;
	private static Vector deferredRemovals = new Vector();
	private static byte[] tileFlags;
	private static byte fadeLevel;
	private static byte fadeTarget;
	public static boolean transitioning;
	public static short transitionTimer;
	private static String nextMapName;
	private static boolean mapChanged;
	private Animation cursorAnimation;
	private short[] cursorPos = new short[2];
	private Vector popups = new Vector();
	public short popupTimer;
	public byte[] itemIds;
	public byte[] itemCounts;
	public byte[] itemFlags;
	public short[] skillIds;
	public short[] skillLevels;
	public short[] skillCooldowns;
	public int gold = 0;
	public static byte[] unlockedMaps;
	public static int playTime;
	public static byte difficulty;
	private static Collider queuedScript;
	static Vector[] layerEntities = null;
	static Animation hitAnimation;
	Animation levelUpAnimation;
	public static short rallyY = 0;
	public static byte rallyMode = 0;
	public static short[][] rallyPoints = new short[4][2];
	public static byte maxRallyDistance = 64;
	public static byte comboCount = 0;
	public static boolean comboActive;
	public static short comboTimer;
	public static boolean showDamage = true;
	public static byte damageStyle;
	public byte blinkCount = 3;
	public byte blinkDuration = 30;
	public static byte tutorialStep;
	public static byte[] tutorialFlags;
	public static byte[] achievementFlags;
	public static boolean tutorialActive;
	public static Bomb pendingBomb;
	public static byte bombCount;
	public static Animation[] explosionAnimations;
	public short explosionRadius = 10;
	short[] explosionDamage = {100, 200};
	static byte[][] mapGrid;
	static byte gridCols;
	static byte gridRows;
	public static Vector pickups = new Vector();
	public short pickupTimer;
	public boolean pickupShown;
	public static short[][] spawnTable;
	public byte spawnIndex;
	static String[] mapNames;
	static byte mapCount;
	public static boolean worldMapOpen;
	private boolean worldMapReady;
	private byte worldMapCursor;
	private boolean worldMapMoving;
	public static byte[] keyStates = new byte[4];
	public static byte[] keyRepeat = new byte[4];
	static Indicator[] indicators = new Indicator[4];
	static Monster summon;
	static byte summonTimer;
	public static int score;
	public static byte rank;
	public static String rankTitle;
	public static String rankDescription;
	public static boolean rankChanged;
	public static short rankTimer;
	/**
	 * Four points derived from the screen size once, when the class initialises, so a later change
	 * to the screen size does not move them.
	 */
	public static short[][] cornerButtons = {{0, (short) (GameCanvas.screenHeight - 13)}, {32, GameCanvas.screenHeight},
			{(short) (GameCanvas.screenWidth - 30 - 32), GameCanvas.screenHeight},
			{(short) (GameCanvas.screenWidth - 30), (short) (GameCanvas.screenHeight - 13)}};
	Animation[] buttonAnimations;
	Animation selectAnimation;
	public short selectX;
	public short selectY;
	public short selectFrame;
	public boolean selectVisible;
	public Animation targetAnimation;
	public static Animation arrowAnimation;
	private short arrowTimer;
	private boolean arrowVisible;
	public static boolean warningShown;
	public static boolean alarmActive;
	public static short alarmTimer;
	public static byte alarmLevel = 3;
	public static short alarmDuration = 50;
	public static boolean allowEscape = true;
	public static boolean escaping;
	public static int escapeTime;
	public static int timeLimit = 0;
	private boolean timerPaused;
	Animation timerAnimation;
	Collider timeoutScript;
	public static Scene currentScene = null;
	public static String sceneName;
	public static String mapTitle = "\u5730\u56fe";
	public static boolean mapTitleShown;
	public static short mapTitleX;
	public static short mapTitleY;
	public static byte mapTitleTimer;
	public static boolean chatOpen;
	public static String[] chatLines = {"", "", "", ""};
	static byte chatLineCount = 0;
	public static short[][] pathNodes;
	public static byte[] pathDirections;
	public static short[] pathCosts;
	public static byte pathLimit = 10;
	// Horizontal camera drift: -1, 0 or 1
	public static byte moveDirection = -1;
	public static Random random = new Random();

	public GameWorld(int width, int height) {
		super(width, height);
		// clipRect is static but is recreated by every constructor call, so a new world discards
		// the previous box.
		clipRect = new short[4];
	}

	/**
	 * Appends one four-element group; col and row are tile coordinates, which canMoveTo multiplies
	 * by 16.
	 */
	public void addDialogue(String name, int col, int row, String tag) {
		dialogues.addElement(name);
		dialogues.addElement(new Integer(col));
		dialogues.addElement(new Integer(row));
		dialogues.addElement(tag);
	}

	public void removeDialogue(String name) {
		// Walks the groups from the last one down, so removing a group never shifts a group not
		// yet visited. Removing at i four times takes the whole group because the later elements
		// slide down each time. Every group with the name is removed, duplicates included, and the
		// size must stay a multiple of four.
		for (int i = dialogues.size() - 4; i >= 0; i -= 4) {
			if (((String) dialogues.elementAt(i)).equals(name)) {
				dialogues.removeElementAt(i);
				dialogues.removeElementAt(i);
				dialogues.removeElementAt(i);
				dialogues.removeElementAt(i);
			}
		}
	}

	public void removeDialoguesByTag(String tag) {
		for (int i = dialogues.size() - 4; i >= 0; i -= 4) {
			// Same backward walk as removeDialogue, but matches the tag at offset 3 of each group.
			if (((String) dialogues.elementAt(i + 3)).equals(tag)) {
				dialogues.removeElementAt(i);
				dialogues.removeElementAt(i);
				dialogues.removeElementAt(i);
				dialogues.removeElementAt(i);
			}
		}
	}

	/**
	 * Points the camera at target and, when deferred, parks the script until updateCamera has
	 * finished moving there.
	 */
	public void followTarget(Entity target, Collider script, boolean deferred) {
		focusTarget2 = target;
		setCameraMode(2);
		setPendingScript(script, deferred);
	}

	private void setPendingScript(Collider script, boolean deferred) {
		// With deferred true the script must be non-null, since it is paused at once. With false,
		// any waiting script is dropped without being resumed, and the argument is not used.
		if (deferred) {
			activeScreen = script;
			activeScreen.setRunning(false);
		} else {
			activeScreen = null;
		}
	}

	/**
	 * Sets map id 1 and forgets the NPC being talked to.
	 */
	public void enterMapState() {
		mapId = 1;
		if (currentNpc != null) {
			currentNpc = null;
		}
	}

	public static void clearMapState() {
		mapId = 0;
	}

	public static void setMapId(int id) {
		mapId = (byte) id;
	}

	public static void setCameraMode(int mode) {
		cameraMode = (byte) mode;
	}

	public static void addNpc(Npc npc) {
		// Each add method loads the sprite's resource before the entity joins its list and sets
		// entitiesChanged. The new entity is not in actors until rebuildEntityList runs.
		loadResource(npc.sprite.resourceId);
		npcList.addElement(npc);
		entitiesChanged = true;
	}

	public static void addObstacle(Entity obstacle) {
		// State 6 is set before the obstacle is listed; bullets2 is placed in actors after the
		// bomb fragments.
		obstacle.state = 6;
		loadResource(obstacle.sprite.resourceId);
		bullets2.addElement(obstacle);
		entitiesChanged = true;
	}

	public static Entity findUnitById(int id, Vector units) {
		// Searches from the end, so when ids are duplicated the most recently added unit wins;
		// returns null when none matches.
		for (int i = units.size() - 1; i >= 0; i--) {
			Entity unit = (Entity) units.elementAt(i);
			if (unit.id == id) {
				return unit;
			}
		}
		return null;
	}

	public static void addEffect(Effect effect) {
		loadResource(effect.sprite.resourceId);
		effects.addElement(effect);
		entitiesChanged = true;
	}

	public static void addEnemy(Monster enemy) {
		loadResource(enemy.sprite.resourceId);
		if (enemy.extraSprite != null) {
			loadResource(enemy.extraSprite.resourceId);
		}
		if (enemy.shadowSprite != null) {
			loadResource(enemy.shadowSprite.resourceId);
		}
		// Category 3 enemies reset the indicators, the current boss and MathUtil before their
		// variant's assets are preloaded; any other variant preloads nothing.
		if (enemy.category == 3) {
			Indicator.clearAll();
			Monster.currentBoss = null;
			MathUtil.reset();
			switch (enemy.variant) {
				case 1:
					Renderer.preload(151);
					Renderer.preload(155);
					break;
				case 2:
					Renderer.preload(159);
					loadResource(159);
					break;
				case 3:
					Renderer.preload(151);
					Renderer.preload(145);
					Renderer.preload(155);
					break;
				case 4:
					Renderer.preload(59);
					Renderer.preload(60);
					break;
				case 5:
					Renderer.preload(155);
					Renderer.preload(156);
					Renderer.preload(146);
					break;
				default:
					break;
			}
		}
		enemies.addElement(enemy);
		entitiesChanged = true;
	}

	/**
	 * Unlike the other add methods, this sets no entitiesChanged flag, and rebuildEntityList never
	 * copies projectiles into actors.
	 */
	public static void addProjectile(Entity projectile) {
		loadResource(projectile.sprite.resourceId);
		projectiles.addElement(projectile);
	}

	public static void setPlayer(Monster hero) {
		player = hero;
	}

	public static void centerViewOn(int col, int row) {
		Monster hero = player;
		Camera cam1 = camera;
		Camera cam2 = camera;
		// Places the player at the horizontal centre and bottom edge of the tile, matching the
		// bottom-centre anchor the collision code uses; col 2, row 3 gives (40, 64).
		int x = col * 16 + 16 / 2;
		Camera cam3 = camera;
		hero.setPosition(x, (row + 1) * 16);
	}

	/**
	 * Layout of actors: player, NPCs, effects, enemies, drops, fragments of exploding bombs,
	 * obstacles, bullets. With includeAll false, enemies and drops are left out; for example, 2
	 * NPCs and 1 effect with no exploding bomb put the first obstacle at index 4.
	 */
	public static void rebuildEntityList(boolean includeAll) {
		int base = 1;
		int npcCount = npcList.size();
		int effectCount = effects.size();
		int enemySize = enemies.size();
		int dropSize = drops.size();

		if (!includeAll) {
			enemySize = 0;
			dropSize = 0;
		}

		// The first pass sizes the fragment block so the array is allocated once. The second pass
		// must see the same exploding flags and fragment counts, or the later indices won't line
		// up.
		int blockSlotTotal = 0;
		int blockCount = blocks.size();
		for (int i = 0; i < blockCount; i++) {
			if (((Bomb)blocks.elementAt(i)).exploding) {
				blockSlotTotal += ((Bomb)blocks.elementAt(i)).fragmentCount;
			}
		}

		int bullets2Count = bullets2.size();
		int bulletCount = bullets.size();
		actors = new Entity[base + npcCount + effectCount + enemySize + dropSize + blockSlotTotal + bullets2Count + bulletCount];

		if (player != null) {
			actors[0] = player;
		}

		for (int i = 0; i < npcCount; i++) {
			actors[i + base] = (Entity) npcList.elementAt(i);
		}
		for (int i = 0; i < effectCount; i++) {
			actors[i + base + npcCount] = (Entity) effects.elementAt(i);
		}
		for (int i = 0; i < enemySize; i++) {
			actors[i + base + npcCount + effectCount] = (Entity) enemies.elementAt(i);
		}
		for (int i = 0; i < dropSize; i++) {
			actors[i + base + npcCount + effectCount + enemySize] = (Entity) drops.elementAt(i);
		}
		// slot counts fragments placed so far across all bombs, which gives each bomb's fragments
		// consecutive indices.
		int slot = 0;
		for (int i = 0; i < blockCount; i++) {
			Bomb block = (Bomb)blocks.elementAt(i);
			if (block.exploding) {
				byte slotCount = block.fragmentCount;
				for (int j = 0; j < slotCount; j++) {
					actors[base + npcCount + effectCount + enemySize + dropSize + slot] =
							((Bomb)blocks.elementAt(i)).fragments[j];
					slot++;
				}
			}
		}
		for (int i = 0; i < bullets2Count; i++) {
			actors[i + base + npcCount + effectCount + enemySize + dropSize + blockSlotTotal] = (Entity) bullets2.elementAt(i);
		}
		for (int i = 0; i < bulletCount; i++) {
			actors[i + base + npcCount + effectCount + enemySize + dropSize + blockSlotTotal + bullets2Count] =
					(Entity) bullets.elementAt(i);
		}
	}

	public static boolean isAreaClearFor(Entity e) {
		// Entities without a sprite count as clear.
		if (e == null || e.sprite == null) {
			return true;
		}

		short ex = e.posX;
		short ey = e.posY;

		int w = e.sprite.getWidth();
		int h = e.sprite.getHeight();

		// Builds the box from the bottom-centre anchor: left edge at posX minus half the width,
		// top edge at posY minus the height.
		return isRectFree(ex - (w >> 1), ey - h, w, h);
	}

	// True when the rectangle lies outside the visible screen area
	public static boolean isRectFree(int x, int y, int w, int h) {
		short screenW = GameCanvas.screenWidth;
		short screenH = GameCanvas.screenHeight;
		// The view rectangle is the camera position extended by the screen size.
		return !MathUtil.intersects(x, y, w, h, camera.getX(), camera.getY(), screenW, screenH);
	}

	public void updateCamera() {
		// In any mode other than 1 or 2 the target stays at -1, and the clamp below turns it into
		// the lower bounds.
		int tx = -1;
		int ty = -1;
		if (cameraMode == 2) {
			if (focusTarget2 == null) {
				return;
			}
			tx = focusTarget2.posX - GameCanvas.screenWidth / 2;
			ty = focusTarget2.posY - GameCanvas.screenHeight / 2;
		} else if (cameraMode == 1) {
			// The centre of tile (tileX, tileY) minus half a screen puts that tile in the middle
			// of the view.
			tx = 16 * tileX + 8 - GameCanvas.screenWidth / 2;
			ty = 16 * tileY + 8 - GameCanvas.screenHeight / 2;
		}

		// Clamps the target so the view never shows past the map: at least cameraTop and
		// cameraLeft, at most the far bound minus one screen.
		int maxX = Math.max(tx, cameraTop);
		int maxY = Math.max(ty, cameraLeft);
		int clampX = Math.min(maxX, cameraY - GameCanvas.screenWidth);
		int clampY = Math.min(maxY, cameraX - GameCanvas.screenHeight);

		// Moves half the remaining distance per frame, capped at cameraSpeed; with speed 10, 100
		// px away gives a step of 10, and 6 px away gives 3.
		int stepX = Math.min(cameraSpeed, Math.abs(clampX - camera.getX()) / 2);
		int stepY = Math.min(cameraSpeed, Math.abs(clampY - camera.getY()) / 2);

		int dx = 0;
		int dy = 0;

		if (camera.getY() < clampY) {
			// Once the distance is 5 px or less, the step works out to 2 or less and the camera
			// snaps onto the target, so it lands exactly instead of crawling.
			dy = stepY <= 2 ? clampY - camera.getY() : stepY;
		} else if (camera.getY() > clampY) {
			dy = stepY <= 2 ? clampY - camera.getY() : -stepY;
		}

		if (camera.getX() < clampX) {
			dx = stepX <= 2 ? clampX - camera.getX() : stepX;
		} else if (camera.getX() > clampX) {
			dx = stepX <= 2 ? clampX - camera.getX() : -stepX;
		}

		// A horizontal step of more than 3 px either way sets the drift direction; smaller steps
		// count as standing still.
		if (dx > 3) {
			moveDirection = -1;
		} else if (dx < -3) {
			moveDirection = 1;
		} else {
			moveDirection = 0;
		}

		camera.scroll(dx, dy);

		// Run the pending script once the camera has reached its target
		if (camera.getX() == clampX && camera.getY() == clampY && activeScreen != null) {
			activeScreen.setRunning(true);
			activeScreen = null;
		}
	}

	public static void updateFrame() {
		// Only turns off player control; player must be set before this is called.
		player.setControllable(false);
	}

	public static boolean canMoveTo(int x, int y, int w, int h, int kind) {
		// blocking is true only for kind 3. It makes collisions record focusTarget and lets
		// portals switch the map group.
		boolean blocking = false;
		if (kind == 3) {
			blocking = true;
			// Kind 3 is stopped by enemies only while autoTarget is on.
			if (autoTarget && !checkCollisionWith(true, x, y, w, h, enemies, true)) {
				return false;
			}
		} else if (kind == 5 && !player.ghostMode
				&& MathUtil.intersects(x, y, w, h, player.posX - player.width / 2, player.posY - player.height, player.width, player.height)) {
			// Kind 5 is stopped by the player's box unless ghostMode is on; the recorded box is
			// one pixel larger above and below.
			clipRect[0] = (short) (player.posY - player.height - 1);
			clipRect[1] = (short) (player.posY + 1);
			clipRect[2] = (short) (player.posX - player.width / 2);
			clipRect[3] = (short) (player.posX + player.width / 2);
			return false;
		}

		if (!checkCollisionWith(blocking, x, y, w, h, bullets2, false)) {
			return false;
		}
		// Effects are checked only for kinds 3 and 5; every other kind goes straight on to the NPC
		// check.
		if (kind != 3 && kind != 5 || checkCollisionWith(blocking, x, y, w, h, effects, false)) {
			if (!checkCollisionWith(blocking, x, y, w, h, npcList, false)) {
				return false;
			}

			// A portal tile blocks every mover. For a blocking mover it also loads the target's
			// group when the name has changed or no group is loaded, then sets currentMapName and
			// inCombat.
			if (camera.getPortals() != null) {
				Portal[] portals = camera.getPortals();
				for (int i = 0; i < portals.length; i++) {
					int tx = portals[i].getCol() * 16;
					int ty = portals[i].getRow() * 16;
					if (MathUtil.intersects(x, y, w, h, tx, ty, 16, 16)) {
						clipRect[0] = (short) (ty - 2);
						clipRect[1] = (short) (ty + 16 + 1);
						clipRect[2] = (short) (tx - 1);
						clipRect[3] = (short) (tx + 16 + 2);
						if (blocking) {
							String mapName = portals[i].getTargetName();
							if (!bgmName.equals(mapName) || activeGroup == null) {
								activeGroup = Renderer.load(mapName, GameCanvas.resources);
								bgmName = mapName;
							}
							currentMapName = "main";
							inCombat = true;
						}
						return false;
					}
				}
			}

			// Dialogue tiles block in the same way as portals, using the column and row stored at
			// offsets 1 and 2 of each group.
			int size = dialogues.size();
			for (int i = 0; i < size; i += 4) {
				int tx = ((Integer) dialogues.elementAt(i + 1)).intValue() * 16;
				int ty = ((Integer) dialogues.elementAt(i + 2)).intValue() * 16;
				if (MathUtil.intersects(x, y, w, h, tx, ty, 16, 16)) {
					clipRect[0] = (short) (ty - 2);
					clipRect[1] = (short) (ty + 16 + 1);
					clipRect[2] = (short) (tx - 1);
					clipRect[3] = (short) (tx + 16 + 2);
					return false;
				}
			}

			return true;
		}
		return false;
	}

	/**
	 * Returns false at the first active unit whose box overlaps the rectangle, scanning from the
	 * last added. A blocking mover records that unit in focusTarget, and clipRect gets the unit's
	 * box widened by a few pixels.
	 */
	public static boolean checkCollisionWith(boolean blocking, int x, int y, int w, int h, Vector list,
			boolean isMonsterList) {
		// When blocking, a ghost player passes through monsters without any check.
		if (blocking && isMonsterList && player.ghostMode) {
			return true;
		}

		int size = list.size();
		Object unused = null;
		for (int i = size - 1; i >= 0; i--) {
			Entity unit = (Entity) list.elementAt(i);
			if (unit.active) {
				short ux = unit.posX;
				short uy = unit.posY;

				if (isMonsterList) {
					Monster monster = (Monster) list.elementAt(i);
					// Fading monsters and monsters in action 5 or 6 never block.
					if (monster.fadeTimer != 0 || monster.action == 5 || monster.action == 6) {
						continue;
					}
				}

				// A passable unit still blocks while its blockTime is nonzero.
				if ((!unit.passable || unit.blockTime != 0) && MathUtil.intersects(x, y, w, h, ux - unit.width / 2,
						uy - unit.height, unit.width, unit.height)) {

					if (blocking) {
						focusTarget = unit;
					}
					clipRect[0] = (short) (unit.posY - unit.height - 3);
					clipRect[1] = (short) (unit.posY + 2);
					clipRect[2] = (short) (unit.posX - unit.width / 2 - 1);
					clipRect[3] = (short) (unit.posX + unit.width / 2 + 2);

					return false;
				}
			}
		}
		return true;
	}

	public static boolean isOutOfBounds(int x, int y) {
		// Uses the same half-open bounds as the camera clamp; outside them, clipRect is set from
		// the bounds fields.
		if (x >= cameraTop && x < cameraY && y >= cameraLeft && y < cameraX) {
			return false;
		}
		clipRect[0] = (short) (cameraX - 1);
		clipRect[1] = (short) cameraLeft;
		clipRect[2] = (short) cameraY;
		clipRect[3] = (short) cameraTop;
		return true;
	}

	/**
	 * Pixel coordinates are turned into tiles only after the bounds check, so positions outside
	 * the map never reach isTileFree.
	 */
	public static boolean isWalkable(int x, int y) {
		if (x >= cameraTop && x < cameraY && y >= cameraLeft && y < cameraX) {
			if (!isTileFree(x / 16, y / 16)) {
				return false;
			}
			return true;
		}
		clipRect[0] = (short) (cameraX - 1);
		clipRect[1] = (short) cameraLeft;
		clipRect[2] = (short) cameraY;
		clipRect[3] = (short) cameraTop;
		return false;
	}

	public static boolean overlaps(Entity a, Entity b) {
		if (MathUtil.intersects(a.posX - a.width / 2, a.posY - a.height, a.width, a.height,
				b.posX - b.width / 2, b.posY - b.height, b.width, b.height)) {
			return true;
		}
		return false;
	}

	public static boolean isTileFree(int col, int row) {
		// Out-of-range tiles are blocked without touching clipRect.
		if (col >= 0 && col < camera.getColumns()) {
			if (row >= 0 && row < camera.getRows()) {

				int layerCount = camera.getLayerCount();
				// Every layer is checked and the first blocking cell wins. Empty cells are
				// skipped, so a tile with no cells on any layer is free.
				for (int layer = 0; layer < layerCount; layer++) {
					MapCell cell = camera.getCell(layer, col, row);
					if (cell != null) {
						if (!cell.isPassable()) {
							clipRect[0] = (short) (row * 16 - 1);
							clipRect[1] = (short) ((row + 1) * 16);
							clipRect[2] = (short) (col * 16);
							clipRect[3] = (short) ((col + 1) * 16);
							return false;
						}
						Camera cam = camera;
						// When Camera.blockRaisedTiles is on, any cell with a height above 0
						// blocks even if it is passable.
						if (Camera.blockRaisedTiles && cell.getHeight() > 0) {
							clipRect[0] = (short) (row * 16 - 1);
							clipRect[1] = (short) ((row + 1) * 16);
							clipRect[2] = (short) (col * 16);
							clipRect[3] = (short) ((col + 1) * 16);
							return false;
						}
					}
				}

				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public void startConstruction() {
		// Allows only one construction at a time, and none while the player is already in action
		// 3.
		if (((Monster) player).action != 3 && activeBomb == null) {
			activeBomb = new Bomb(this, player);
			activeBomb.setPattern(buildOrder[buildIndex]);
			// Increments first, then wraps: index 3 becomes 4 % 4 = 0, so the four patterns repeat
			// in order.
			buildIndex = (byte) (++buildIndex % buildOrder.length);
			player.setAction(3);
			// The starting frame, 0 or 4, follows the bomb's orientation; after that, movable is
			// cleared with an action timer of 5.
			if (activeBomb.orientation == 0) {
				player.frame = 0;
			} else {
				player.frame = 4;
			}

			player.actionTimer = 5;
			player.movable = false;
		}
	}

}
