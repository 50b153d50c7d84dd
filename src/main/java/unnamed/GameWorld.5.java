/*
 * Spawns the objects a map needs, keeps quest tasks, runs one game frame and clears the shared
 * state when a map is left. Spawn helpers build a unit or effect, set its position and sprite, and
 * pass it to addBuilding or addProjectile. Tasks sit in enemies2 with parallel per-goal arrays;
 * checkTaskProgress and updateSkillTask advance them and runTaskScript starts a finishing script.
 * update recomputes lane points, may use restoring items, updates actors near the camera and then
 * calls the per-system steps in a fixed order. resetState and leaveGame empty the static lists
 * between maps, and backToTown keeps enemies and continuance data alive across that reset.
 */
package unnamed;
import java.util.Vector;

// This part of GameWorld handles spawning units, effects and objects, task bookkeeping, and the
// per-frame update together with the save and return logic. Members it uses from other parts:
// public static void addBuilding(Item item)
// public static void addProjectile(Entity entity)
// public void updateCamera()
// private void updateEffects()
// private void checkBossDefeat()
// private void updatePowerEffect()
// private void updateAllies()
// private void moveBullets()
// private void updateBattle()
// private void updateSpawners()
// private static void reset()
public class GameWorld extends Screen implements Updatable, Drawable {

	public static Camera camera;
	public static byte cameraSpeed = 10;
	private static byte cameraMode;
	private static Entity focusTarget2;
	/**
	 * Slots may be null; update skips null slots, and resetState nulls every slot whose category
	 * is not 3.
	 */
	public static Entity[] actors;
	public static Monster player;
	public static Vector npcList = new Vector();
	private static Vector effects = new Vector();
	public static Vector enemies = new Vector();
	private static Vector drops = new Vector();
	private static Vector blocks = new Vector();
	private static Vector projectiles = new Vector();
	private static Vector bullets2 = new Vector();
	public static Vector bullets = new Vector();
	public static byte mapId;
	private static Collider activeGroup;
	private static Collider cachedInput;
	public static Collider activePanel;
	public static Collider bldgTargetInput;
	public static boolean enabled;
	private static Vector dialogues = new Vector();
	private static byte cursorState;
	static String dialogueTitle = "";
	static short cameraTop;
	static short cameraLeft;
	static short cameraY;
	static short cameraX;
	public static boolean demoMode;
	public static boolean visible = true;
	public static Vector allObjects = new Vector();
	/**
	 * resetState replaces this with a new empty array on every map reset.
	 */
	public static byte[] rmsData = new byte[0];
	public static Bomb activeMenu;
	public static Entity focusTarget;
	public static Item pendingTemplate;
	static boolean inCombat;
	public static boolean dirty;
	/**
	 * Set by saveAndReturn; while true, resetState keeps the enemies list and the continuance
	 * fields.
	 */
	public static boolean backToTown = false;
	public static String backMapName;
	public static String backMap;
	public static String backMapKey;
	public static short backPlayerX;
	public static short backPlayerY;
	public static short enemyAiMode;
	public static short ammoCount;
	public static short mpLimit;
	public static short rallyY;
	public static byte backPlayerDir;
	public static boolean continuanceOn;
	/**
	 * Each element is a short[4] of x, y, width, height; update reads it only while continuanceOn
	 * is set, so it must be non-null then.
	 */
	public static Vector continuanceRects;
	boolean dirty2;
	private static boolean resetFlag;
	/**
	 * Holds Task objects, which findTask, addTask and the progress methods read and write.
	 */
	public static Vector enemies2 = new Vector();

	/**
	 * Ids are stored as decimal strings; resetState parses each back to an int and releases the
	 * image with that id.
	 */
	static Vector completedTaskIds = new Vector();

	private static byte attackPhase = 0;
	public static byte colorIndex;
	public static short panX;
	public static short panY;
	public static short bldgSequence;
	public static short rotation;
	public static byte musicVolume;
	public static int cameraOffset = 0;
	public static boolean allowNpcActions = true;
	public static short enemyCount = -1;
	public static short bossThreshold = -1;
	public static Monster boss;

	public static boolean cameraLocked;
	public static boolean ended;
	public static boolean active = true;
	private static Vector commandQueue = new Vector();
	/**
	 * Monster ids that updateAutoSpawn picks at random while lastOffset[1] is still zero;
	 * triggerRespawn sets this to null.
	 */
	private static byte[] repetitionIds;
	private static byte animA;
	/**
	 * Rises each time updateAutoSpawn finds no enemies; once it passes animA, triggerRespawn runs
	 * instead of another wave.
	 */
	private static byte animB;
	public static boolean editorMode;
	public static short cursorSize;
	private static String repetitionName;
	private static boolean ready;
	private Sprite centerEffect;
	/**
	 * Holds up to two monster ids that spawnMonster records in editorMode, filling the first zero
	 * slot; updateAutoSpawn draws from them once both slots are set.
	 */
	private short[] lastOffset = new short[2];
	public static byte[] fireData;
	public static int fireTimer;
	static Vector[] effectLayers = null;
	/**
	 * Four points around the player, rebuilt at the start of every update.
	 */
	public static short[][] laneOffsets = new short[4][2];
	public static boolean bossFlag;
	public static Sprite[] activeParticles;
	public short energy = 10;
	public byte gameMode;

	/**
	 * Compared by identity with bag entries; a slot is cleared when the last of its stack is used.
	 */
	static Item2[] particles = new Item2[4];
	static Monster bossEnemy;
	public static boolean blackScreenFade;
	public static boolean autoSave = true;
	public static boolean flashActive;
	public static String currentMap;
	public static String defaultMapName = "地图";

	/**
	 * Builds a 20 by 10 Item at the given spawn point, activates it and registers it through
	 * addBuilding; dir and id are truncated to byte and short.
	 */
	private void spawnPlayer(int id, int x, int y, String cfgPath, String sprPath, String imgPath, int dir) {
		Item building = new Item(this);
		building.itemId = (short) id;
		building.spawnX = (short) x;
		building.spawnY = (short) y;
		building.setPosition(building.spawnX, building.spawnY);
		building.setName(cfgPath);
		building.sprite = Assets.loadSprite(sprPath, imgPath, MathUtil.defaultFlag);
		building.dir = (byte) dir;
		building.width = 20;
		building.height = 10;
		building.setActive(true);
		GameWorld.addBuilding(building);
	}

	/**
	 * Resets bldgSequence, then uses setCameraOffset to set attackPhase to 1, colorIndex to 2 and
	 * cameraOffset and panX to dir1. rotation and panY both take dir2.
	 */
	private void setStartPosition(int dir1, int dir2, int dir3) {
		GameWorld.bldgSequence = 0;
		GameWorld.setCameraOffset(1, 2, dir1);
		GameWorld.rotation = (short) dir2;
		GameWorld.panY = GameWorld.rotation;
		GameWorld.musicVolume = (byte) dir3;
	}

	/**
	 * Builds a Building whose width and height come from elements 2 and 3 of its sprite bounds.
	 */
	private void spawnEffect(byte paramB, int paramX, String sprPath, String imgPath, String param, int posX, int posY,
			int frame, int mirrorPos) {
		Building obj = new Building(this, paramX);
		obj.kind = paramB;
		obj.setPosition(posX, posY);
		obj.scriptName = param;
		obj.sprite = Assets.loadSprite(sprPath, imgPath, MathUtil.defaultFlag);
		short[] bounds = obj.sprite.getBounds();
		obj.width = bounds[2];
		obj.height = bounds[3];
		obj.setFrame(frame);
		// Mirroring is on only when mirrorPos differs from posY; with posY 40 and mirrorPos 40 the
		// object is not mirrored.
		if (mirrorPos != posY) {
			obj.mirrored = true;
			obj.mirrorX = (short) mirrorPos;
		}
		GameWorld.addBuilding(obj);
	}

	/**
	 * spawnMode goes into trapHits, the key that findMonsterById and setMonsterLook match on; dir
	 * is taken from vanishFrames.
	 */
	private void spawnMonster(int monsterId, int spawnMode, int col, int row, int vanishFrames, boolean placed) {
		Monster monster = new Monster(this);
		monster.loadStats(monsterId);
		monster.trapHits = (short) spawnMode;
		// Grid cells are 16 pixels: col 3, row 2 gives x = 56 (cell centre) and y = 48 (bottom
		// edge of the row).
		monster.spawnX = (short) (col * 16 + 8);
		monster.spawnY = (short) ((row + 1) * 16);
		monster.setPosition(monster.spawnX, monster.spawnY);
		monster.dir = (byte) vanishFrames;
		// A placed monster gets anim 6 and an extra sprite through setCaughtBy and is not
		// activated here; any other monster becomes active at once.
		if (placed) {
			monster.anim = 6;
			monster.setCaughtBy(Assets.loadSprite("/cxdh.sprite", "/cxdh.png"));
		} else {
			monster.setActive(true);
		}
		if (editorMode) {
			// Stats grow by cursorSize percent with integer division: maxHealth 200 and cursorSize
			// 25 give 200 * 25 / 100 + 200 = 250, and health is refilled to match.
			monster.maxHealth = (short) (monster.maxHealth * GameWorld.cursorSize / 100 + monster.maxHealth);
			monster.power = (short) (monster.power * GameWorld.cursorSize / 100 + monster.power);
			monster.attack = (short) (monster.attack * GameWorld.cursorSize / 100 + monster.attack);
			monster.health = monster.maxHealth;
			// Only the first two calls are recorded; later ids are dropped until updateAutoSpawn
			// clears the array.
			if (lastOffset[0] == 0) {
				lastOffset[0] = (short) monsterId;
			} else if (lastOffset[1] == 0) {
				lastOffset[1] = (short) monsterId;
			}
		}
		GameWorld.addBuilding(monster);
	}

	/**
	 * Walks from the newest enemy back, so when trapHits values repeat, the one added last wins;
	 * returns null when none matches.
	 */
	private Monster findMonsterById(int targetTrapHits) {
		for (int i = GameWorld.enemies.size() - 1; i >= 0; --i) {
			final Monster monster = (Monster) GameWorld.enemies.elementAt(i);
			if (monster.trapHits == targetTrapHits) {
				return monster;
			}
		}
		return null;
	}

	/**
	 * Updates the task in place if the id already exists, so a repeated id never creates a second
	 * entry.
	 */
	private void addTask(int taskId, int type, String title, String desc) {
		Task task = GameWorld.findTask(taskId);
		if (task == null) {
			final Task newTask = new Task();
			newTask.id = (byte) taskId;
			newTask.kind = (byte) type;
			newTask.title = title;
			newTask.desc = desc;
			GameWorld.enemies2.addElement(newTask);
			System.out.println(new StringBuffer().append("添加任务---id").append(taskId).toString());
		} else {
			task.id = (byte) taskId;
			task.kind = (byte) type;
			task.title = title;
			task.desc = desc;
		}
	}

	/**
	 * Note the argument order: posY comes before posX. Types 1 and 2 pick alternate images and any
	 * other value uses the default one; the object blocks movement and its timer starts at 0.
	 */
	private void spawnSpecialObject(int spawnType, int posY, int posX) {
		Entity specialObj = new Entity(this);
		specialObj.setPosition(posX, posY);
		if (spawnType == 1) {
			specialObj.sprite = Assets.loadSprite("/dtcs.sprite", "/dtcs_p0");
		} else if (spawnType == 2) {
			specialObj.sprite = Assets.loadSprite("/dtcs.sprite", "/dtcs_p1");
		} else {
			specialObj.sprite = Assets.loadSprite("/dtcs.sprite", "/dtcs");
		}
		specialObj.subtype = (short) spawnType;
		specialObj.blocking = true;
		specialObj.timer = 0;
		GameWorld.addProjectile(specialObj);
	}

	/**
	 * Each call grows the three parallel arrays by one, copying the old contents, so index i
	 * refers to the same goal in all three.
	 */
	private void appendTaskStep(Task task, int stepType, int requiredCount) {
		task.itemGoalCount++;
		if (task.itemIds == null) {
			task.itemIds = new byte[0];
			task.itemProgress = new byte[0];
			task.itemRequired = new byte[0];
		}
		final byte[] oldE = task.itemIds;
		final byte[] oldC = task.itemProgress;
		final byte[] oldD = task.itemRequired;
		task.itemIds = new byte[task.itemGoalCount];
		task.itemProgress = new byte[task.itemGoalCount];
		task.itemRequired = new byte[task.itemGoalCount];
		System.arraycopy(oldE, 0, task.itemIds, 0, oldE.length);
		System.arraycopy(oldC, 0, task.itemProgress, 0, oldC.length);
		System.arraycopy(oldD, 0, task.itemRequired, 0, oldD.length);
		task.itemIds[task.itemGoalCount - 1] = (byte) stepType;
		// Starting progress is the count already held from Item2.countItems, so items owned before
		// the step was added already count.
		task.itemProgress[task.itemGoalCount - 1] = (byte) Item2.countItems(3, stepType);
		task.itemRequired[task.itemGoalCount - 1] = (byte) requiredCount;
	}

	/**
	 * Like appendTaskStep, but for target goals; the caller's targetIds array is stored as given
	 * and its progress starts at 0.
	 */
	private void addTaskRecord(Task task, byte[] targetIds, int requiredCount) {
		task.targetGoalCount++;
		if (task.targetIds == null) {
			task.targetIds = new byte[0][0];
			task.targetProgress = new byte[0];
			task.targetRequired = new byte[0];
		}
		final byte[][] oldA = task.targetIds;
		final byte[] oldB = task.targetProgress;
		final byte[] oldC = task.targetRequired;
		task.targetIds = new byte[task.targetGoalCount][];
		task.targetProgress = new byte[task.targetGoalCount];
		task.targetRequired = new byte[task.targetGoalCount];
		System.arraycopy(oldA, 0, task.targetIds, 0, oldA.length);
		System.arraycopy(oldB, 0, task.targetProgress, 0, oldB.length);
		System.arraycopy(oldC, 0, task.targetRequired, 0, oldC.length);
		task.targetIds[task.targetGoalCount - 1] = targetIds;
		task.targetProgress[task.targetGoalCount - 1] = 0;
		task.targetRequired[task.targetGoalCount - 1] = (byte) requiredCount;
	}

	/**
	 * Target goals take precedence: if a task has any, its item goals are not checked, and the
	 * finished flag is used only when neither kind exists. An unknown id gives false.
	 */
	private boolean isTaskComplete(int taskId) {
		final Task task = GameWorld.findTask(taskId);
		if (task != null) {
			if (task.targetGoalCount != 0) {
				int isComplete = 0;
				for (int j = 0; j < task.targetGoalCount; ++j) {
					if (task.targetProgress[j] >= task.targetRequired[j]) {
						++isComplete;
					}
				}
				return isComplete == task.targetGoalCount;
			}
			if (task.itemGoalCount != 0) {
				int isComplete = 0;
				for (int k = 0; k < task.itemGoalCount; ++k) {
					if (task.itemProgress[k] >= task.itemRequired[k]) {
						++isComplete;
					}
				}
				return isComplete == task.itemGoalCount;
			}
			return task.finished;
		}
		return false;
	}
	/**
	 * Linear scan that returns the first task with that id, or null.
	 */
	public static Task findTask(int taskId) {
		final int count = GameWorld.enemies2.size();
		for (int i = 0; i < count; ++i) {
			final Task task = (Task) GameWorld.enemies2.elementAt(i);
			if (task.id == taskId) {
				return task;
			}
		}
		return null;
	}

	/**
	 * Each goal adds one for every entry in its id list that equals npcId or is 0, so a list
	 * naming the same id twice adds two per call.
	 */
	public static void checkTaskProgress(int npcId) {
		final int count = GameWorld.enemies2.size();
		for (int i = 0; i < count; ++i) {
			final Task task = (Task) GameWorld.enemies2.elementAt(i);
			if (task.targetGoalCount > 0) {
				int isComplete = 0;
				for (int j = 0; j < task.targetGoalCount; ++j) {
					for (int k = 0; k < task.targetIds[j].length; ++k) {
						// a target id of 0 matches any id
						if (task.targetIds[j][k] == npcId || task.targetIds[j][k] == 0) {
							final byte[] progress = task.targetProgress;
							final int index = j;
							++progress[index];
						}
					}
					if (task.targetProgress[j] >= task.targetRequired[j]) {
						++isComplete;
					}
				}
				// Only the first task found complete is handled, and the loop then stops, so later
				// tasks are not advanced by this call.
				if (isComplete == task.targetGoalCount) {
					// The target arrays are cleared only when a script actually started; otherwise
					// they stay and keep counting on later calls.
					if (GameWorld.runTaskScript(task)) {
						task.targetGoalCount = 0;
						task.targetIds = null;
						task.targetProgress = null;
						task.targetRequired = null;
					}
					break;
				}
			}
		}
	}

	/**
	 * Only items of type 3 count; flag true adds one to each matching goal and flag false takes
	 * one away.
	 */
	public static void updateSkillTask(Item2 skill, boolean flag) {
		if (skill.type == 3) {
			final int count = GameWorld.enemies2.size();
			for (int i = 0; i < count; ++i) {
				final Task task = (Task) GameWorld.enemies2.elementAt(i);
				if (task.itemGoalCount > 0) {
					int isComplete = 0;
					for (int j = 0; j < task.itemGoalCount; ++j) {
						if (task.itemIds[j] == skill.id) {
							if (flag) {
								final byte[] progress = task.itemProgress;
								final int index = j;
								++progress[index];
							} else {
								final byte[] progress = task.itemProgress;
								final int index = j;
								--progress[index];
							}
							if (task.itemProgress[j] >= task.itemRequired[j]) {
								++isComplete;
							}
						}
					}
					if (isComplete == task.itemGoalCount) {
						GameWorld.runTaskScript(task);
						break;
					}
				}
			}
		}
	}

	/**
	 * An empty finishScript returns false. A name ending in .s is loaded as its own script and
	 * started at main; any other name is used as an entry label in the shared npc_finish script.
	 * The method returns true only when loadScript gave a non-null script.
	 */
	public static boolean runTaskScript(Task task) {
		Collider script = null;
		if (!task.finishScript.equals("")) {
			if (task.finishScript.endsWith(".s")) {
				script = Assets.loadScript(task.finishScript, GameCanvas.mapScene);
				if (script != null) {
					script.start("main");
					return true;
				}
			} else {
				script = Assets.loadScript("/npc/npc_finish.s", GameCanvas.mapScene);
				if (script != null) {
					script.start(task.finishScript);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Pauses the game, hides the note scene if it is shown, and replaces the whole view stack with
	 * this world. The given panel, which may be null, is stored and disabled.
	 */
	public void enterMap(String mapFile, Collider panel) {
		GameWorld.currentMap = mapFile;
		GameWorld.this.setGameMode(0);
		this.gameMode = 1;
		GameState.paused = true;
		if (GameCanvas.hasView(GameCanvas.noteScene)) {
			GameCanvas.noteScene.hide();
		}
		GameCanvas.clearViews();
		GameCanvas.pushView(this);
		GameWorld.activePanel = panel;
		if (GameWorld.activePanel != null) {
			GameWorld.activePanel.setEnabled(false);
		}
	}

	/**
	 * heroId 0 means the player; any other id is looked up in npcList, and nothing happens when it
	 * is not found.
	 */
	public void setPlayerLook(int heroId, int lookMode) {
		Item hero = null;
		if (heroId == 0) {
			hero = GameWorld.player;
		} else {
			hero = (Item) GameWorld.findUnitById(heroId, GameWorld.npcList);
		}
		if (hero != null) {
			hero.setSprite(Assets.loadSprite("/look.sprite", "/look.png"));
			hero.setLook(lookMode);
		}
	}

	/**
	 * Uses the same newest-first match on trapHits as findMonsterById.
	 */
	public void setMonsterLook(int enemyId, int lookMode) {
		Monster enemy = null;
		for (int j = GameWorld.enemies.size() - 1; j >= 0; --j) {
			final Monster candidate = (Monster) GameWorld.enemies.elementAt(j);
			if (candidate.trapHits == enemyId) {
				enemy = candidate;
				break;
			}
		}
		if (enemy != null) {
			enemy.setSprite(Assets.loadSprite("/look.sprite", "/look.png"));
			enemy.setLook(lookMode);
		}
	}

	/**
	 * Setting dirty after each removal marks the shared lists as changed.
	 */
	public static void removeNpc(Entity obj) {
		npcList.removeElement(obj);
		dirty = true;
	}

	public static void removeEffect(Building obj) {
		effects.removeElement(obj);
		dirty = true;
	}

	/**
	 * Null is ignored, and a non-Monster argument would fail on the cast. Monsters of enemyType 3
	 * release their own sprite image, plus a fixed set of images for variants 4, 5 and 6, before
	 * leaving the list.
	 */
	public static void removeMonster(Entity enemy) {
		if (enemy != null) {
			Monster remove = (Monster) enemy;
			if (remove.enemyType == 3) {
				Assets.releaseImage(enemy.sprite.imageId);
				switch (remove.variant) {
					case 4:
						Assets.releaseImage(59);
						Assets.releaseImage(60);
						Assets.releaseImage(61);
						break;
					case 5:
						Assets.releaseImage(155);
						Assets.releaseImage(156);
						Assets.releaseImage(146);
						break;
					case 6:
						Assets.releaseImage(1);
						break;
				}
			}
			enemies.removeElement(enemy);
			dirty = true;
		}
	}

	/**
	 * Ids are compared as strings, so adding the same id twice keeps a single entry.
	 */
	public static void addCompletedTask(int id) {
		for (int i = GameWorld.completedTaskIds.size() - 1; i >= 0; --i) {
			if (((String) GameWorld.completedTaskIds.elementAt(i)).equals("" + id)) {
				return;
			}
		}
		GameWorld.completedTaskIds.addElement(new StringBuffer().append("").append(id).toString());
	}

	/**
	 * Clears per-map lists, caches and flags so the next map starts empty; enemies and continuance
	 * data survive when backToTown is set, and actors of category 3 keep their slots.
	 */
	public static void resetState() {
		resetFlag = true;
		Monster.expMultiplier = 1;
		GameWorld.demoMode = false;
		GameWorld.visible = true;
		npcList.removeAllElements();
		effects.removeAllElements();
		if (!backToTown) {
			enemies.removeAllElements();
		}
		projectiles.removeAllElements();
		dialogues.removeAllElements();
		bullets2.removeAllElements();
		bullets.removeAllElements();
		blocks.removeAllElements();
		drops.removeAllElements();
		if (completedTaskIds != null) {
			for (int i = GameWorld.completedTaskIds.size(), j = 0; j < i; ++j) {
				Assets.releaseImage(Integer.parseInt((String) GameWorld.completedTaskIds.elementAt(j)));
			}
			GameWorld.completedTaskIds.removeAllElements();
		}
		if (GameWorld.actors != null) {
			for (int k = 0; k < GameWorld.actors.length; ++k) {
				final Entity obj = GameWorld.actors[k];
				if (obj != null && obj.category != 3) {
					GameWorld.actors[k] = null;
				}
			}
		}
		GameWorld.cachedInput = null;
		GameWorld.activeGroup = null;
		GameWorld.inCombat = false;
		GameWorld.focusTarget = null;
		GameWorld.enemyCount = -1;
		GameWorld.boss = null;
		GameWorld.bossThreshold = -1;
		GameWorld.allObjects = new Vector();
		GameWorld.rmsData = new byte[0];
		GameWorld.blackScreenFade = false;
		GameWorld.flashActive = false;
		GameWorld.bossEnemy = null;
		GameWorld.autoSave = true;
		GameWorld.fireData = null;
		GameWorld.fireTimer = 0;
		GameWorld.effectLayers = null;
		GameWorld.pendingTemplate = null;
		Assets.clearAll();
		DataArchive.cache.clear();
		Assets.purge();
		// Releases the image of every bomb type after the general asset purge.
		for (int i = 0; i < Bomb.bombTypes.length; ++i) {
			Assets.releaseImage(Assets.imageIdOf(Bomb.bombTypes[i]));
		}
		if (!backToTown) {
			GameWorld.continuanceOn = false;
			GameWorld.continuanceRects = null;
		}
		GameWorld.bldgTargetInput = null;
		GameWorld.editorMode = false;
		GameWorld.reset();
		GameWorld.activeParticles = null;
		GameWorld.activeMenu = null;
		Bomb.activeBombs.clear();
	}

	/**
	 * Releases the camera and clears actors before resetState, so the reset's actor loop has
	 * nothing to walk.
	 */
	public void leaveGame() {
		GameWorld.this.setGameMode(2);
		this.gameMode = 1;
		GameWorld.mapId = 0;
		if (GameWorld.camera != null) {
			GameWorld.camera.release();
			GameWorld.camera = null;
		}
		GameWorld.actors = null;
		resetState();
		GameWorld.focusTarget2 = null;
	}

	/**
	 * panX follows the offset, truncated to short.
	 */
	public static void setCameraOffset(int byte0, int byte1, int offset) {
		GameWorld.attackPhase = (byte) byte0;
		GameWorld.colorIndex = (byte) byte1;
		GameWorld.cameraOffset = offset;
		GameWorld.panX = (short) GameWorld.cameraOffset;
	}

	public void update() {
		GameWorld.this.updateCamera();
		// Index 0 is 24 pixels above the player, 1 is 24 below, 2 is 30 to the left and 3 is 30 to
		// the right.
		for (int i = 0; i < GameWorld.laneOffsets.length; ++i) {
			GameWorld.laneOffsets[i][0] = (short) (GameWorld.player.posX
					+ ((i < 2) ? 0 : 1) * (((i == 2) ? -1 : 1) * 30));
			GameWorld.laneOffsets[i][1] = (short) (GameWorld.player.posY
					+ ((i < 2) ? 1 : 0) * (((i == 0) ? -1 : 1) * 24));
		}
		if (Item2.unusedFlag) {
			// use a restoring item from the bag when health or mana runs low
			boolean hasOneTarget = false;
			int targetType = -1;
			// Health is checked first, so mana is only restored while health is above one fifth;
			// with maxHealth 103 the limit is 20, and health 20 already triggers.
			if (GameWorld.player.health <= GameWorld.player.maxHealth / 5) {
				hasOneTarget = true;
				targetType = 9;
			} else if (GameWorld.player.mana <= GameWorld.player.maxMana / 5) {
				hasOneTarget = true;
				targetType = 8;
			}
			if (hasOneTarget) {
				for (int j = 0; j < Item2.bag.length; ++j) {
					// Uses the first bag item of the wanted useType, clears its matching particle
					// slot if that was the last of the stack, then removes it from the bag.
					if (Item2.bag[j] != null && Item2.bag[j].useType == targetType) {
						Item2.useItem(GameWorld.player, Item2.bag[j]);
						for (int k = 0; k < GameWorld.particles.length; ++k) {
							if (GameWorld.particles[k] == Item2.bag[j]) {
								if (GameWorld.particles[k].stackCount == 1) {
									GameWorld.particles[k] = null;
								}
								break;
							}
						}
						Item2.removeFromBag(j);
						hasOneTarget = false;
						break;
					}
				}
				// When no health item (useType 9) was found, falls back to the first item of
				// useType 10.
				if (hasOneTarget && targetType == 9) {
					for (int j = 0; j < Item2.bag.length; ++j) {
						if (Item2.bag[j] != null && Item2.bag[j].useType == 10) {
							Item2.useItem(GameWorld.player, Item2.bag[j]);
							for (int k = 0; k < GameWorld.particles.length; ++k) {
								if (GameWorld.particles[k] == Item2.bag[j]) {
									if (GameWorld.particles[k].stackCount == 1) {
										GameWorld.particles[k] = null;
									}
									break;
								}
							}
							Item2.removeFromBag(j);
							break;
						}
					}
				}
			}
		}
		if (GameWorld.camera != null) {
			GameWorld.camera.update();
			GameWorld.this.updatePowerEffect();
		}
		// Actors of category 5 update only while allowNpcActions is set and they are enemyType 3,
		// have anim 30, or stand inside the screen grown by 100 pixels on each side. That last
		// test reads the camera, so it must exist then. Category 7 is never updated here.
		final int marginX = 100;
		final int marginY = 100;
		if (GameWorld.actors != null) {
			for (int i = 0; i < GameWorld.actors.length; ++i) {
				if (GameWorld.actors[i] != null && GameWorld.actors[i].category != 7
						&& GameWorld.actors[i].updatable
						&& (GameWorld.actors[i].category != 5 || GameWorld.allowNpcActions)
						&& (GameWorld.actors[i].category != 5 || ((Monster) GameWorld.actors[i]).enemyType == 3
								|| ((Entity) GameWorld.actors[i]).anim == 30
								|| MathUtil.intersects(GameWorld.actors[i].posX, GameWorld.actors[i].posY, 1, 1,
										GameWorld.camera.centerX() - marginX, GameWorld.camera.centerY() - marginY,
										GameCanvas.screenWidth + marginX * 2, GameCanvas.screenHeight + marginY * 2))) {
					GameWorld.actors[i].update();
				}
			}
		}
		if (GameWorld.continuanceOn) {
			for (int size = GameWorld.continuanceRects.size(), i = 0; i < size; ++i) {
				final short[] rect = (short[]) GameWorld.continuanceRects.elementAt(i);
				// Attacking inside a rect costs 1 health, sets cooldown 5 and ends the attack, so
				// at most one rect can hurt the player per frame; health at or below 0 sets anim
				// 5.
				if (GameWorld.player.attacking && MathUtil.intersects(GameWorld.player.posX, GameWorld.player.posY, 1,
						1, rect[0], rect[1], rect[2], rect[3])) {
					GameWorld.player.addHealth(-1);
					GameWorld.player.showDamage(-1, false);
					GameWorld.player.cooldown = 5;
					GameWorld.player.attacking = false;
					if (GameWorld.player.health <= 0) {
						((Monster) GameWorld.player).anim = 5;
					}
				}
			}
		}
		// The subsystem steps always run in this order after actors have moved.
		GameWorld.this.checkBossDefeat();
		GameWorld.this.updateBattle();
		GameWorld.this.updateSpawners();
		GameWorld.this.moveBullets();
		GameWorld.this.updateAllies();
		GameWorld.this.updateEffects();
		GameWorld.this.updateAutoSpawn();
		if (GameWorld.effectLayers != null) {
			for (int i = 0; i < GameWorld.effectLayers.length; ++i) {
				if (GameWorld.effectLayers[i] != null) {
					// Walks each layer backwards so that removing a finished effect does not skip
					// the next one; only element 0 of each Sprite array is updated.
					for (int j = GameWorld.effectLayers[i].size() - 1; j >= 0; --j) {
						final Sprite[] effect = (Sprite[]) GameWorld.effectLayers[i].elementAt(j);
						effect[0].update();
						if (effect[0].isFinished()) {
							GameWorld.effectLayers[i].removeElementAt(j);
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only in editorMode. A running centerEffect is redrawn at screen centre each frame and
	 * holds back spawning until it is done.
	 */
	private void updateAutoSpawn() {
		if (GameWorld.editorMode) {
			if (this.centerEffect != null) {
				this.centerEffect.update();
				this.centerEffect.startAt(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 2000, null);
				if (this.centerEffect.isDone()) {
					this.centerEffect = null;
				}
				return;
			}
			if (GameWorld.enemies.size() == 0) {
				++GameWorld.animB;
				if (GameWorld.animB > GameWorld.animA) {
					GameWorld.this.triggerRespawn(true);
				} else {
					int spawnedCount = 0;
					final short[] temp = new short[3];
					// the queue holds spawn entries as groups of three values
					for (int size = GameWorld.commandQueue.size(), i = 0; i < size; i += 3) {
						temp[2] = (short) Integer.parseInt((String) GameWorld.commandQueue.elementAt(i));
						temp[1] = (short) Integer.parseInt((String) GameWorld.commandQueue.elementAt(i + 1));
						temp[0] = (short) Integer.parseInt((String) GameWorld.commandQueue.elementAt(i + 2));
						final short monsterId = (this.lastOffset[1] != 0)
								? this.lastOffset[MathUtil.randomIndex(this.lastOffset.length)]
								: GameWorld.repetitionIds[MathUtil.randomIndex(GameWorld.repetitionIds.length)];
						GameWorld.this.spawnMonster(monsterId, 0, temp[0], temp[1], temp[2], true);
					}
					// Clearing the array after each wave drops the ids spawnMonster recorded
					// during it.
					this.lastOffset = new short[2];
				}
			}
		}
	}

	/**
	 * Turning editorMode off stops updateAutoSpawn; the queue and id list are emptied before the
	 * script named by repetitionName starts at main.
	 */
	public void triggerRespawn(boolean enabled) {
		GameWorld.ready = enabled;
		GameWorld.editorMode = false;
		GameWorld.commandQueue.removeAllElements();
		GameWorld.repetitionIds = null;
		Assets.loadScript(GameWorld.repetitionName, this).start("main");
	}

	/**
	 * With toTown set, records the map, script, player position, direction and the four camera
	 * shorts so the map can be restored later; the backTown script starts in either case.
	 */
	public void saveAndReturn(boolean toTown) {
		GameWorld.backToTown = toTown;
		if (GameWorld.backToTown) {
			GameWorld.backMapName = GameWorld.defaultMapName;
			GameWorld.backMap = GameWorld.currentMap;
			GameWorld.backMapKey = ScriptManager.currentScript;
			GameWorld.backPlayerX = GameWorld.player.posX;
			GameWorld.backPlayerY = GameWorld.player.posY;
			GameWorld.enemyAiMode = GameWorld.cameraTop;
			GameWorld.ammoCount = GameWorld.cameraLeft;
			GameWorld.mpLimit = GameWorld.cameraY;
			GameWorld.rallyY = GameWorld.cameraX;
			GameWorld.backPlayerDir = GameWorld.player.dir;
		}
		Assets.loadScript("/npc/backTown.s", this).start("main");
	}
}
