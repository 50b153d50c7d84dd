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
import basic.BeginMidlet;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A Screen that is both updated and drawn. Nearly all of its world state is static, so every
 * instance shares the same entity lists, camera and suspended-script hooks. Only a few fields,
 * such as the boss loot tables, the teaching-key flags and the become sprite, belong to each
 * instance.
 *
 * Acts as the attached screen for the `Camera` created while loading, and as the drawable whose
 * `paint` runs each frame.
 *
 * The static fields are shared by every instance. The readers are instance methods because they
 * construct entities with this as their owner, so a load fills the same global state that the
 * static writers save.
 */
public class GameWorld extends Screen implements Updatable, Drawable {

    /** 镜头. */
   /**
    * Its shakeX and shakeY are changed frame by frame in updateScreenShake, and its getX() and
    * getY() are used to shift the player's box before sprite tests in updateBombs.
     * Its scroll offsets turn world coordinates into screen coordinates for the defeat screen
     * shake, and give the visible area that crawler spawn points are tested against.
    */
    public static Camera camera;

    /** 镜头移动的速度. */
    public static byte cameraSpeed = 10;

	// 1 = centre on a tile, 2 = follow an entity
    /**
     * Set to 2 by centerCamera together with cameraTarget.
     */
	private static byte cameraMode;

    /** 镜头目标的格子X. */
    private static short cameraTileX;

    /** 镜头目标的格子Y. */
    private static short cameraTileY;

	/**
	 * Entity the camera follows in mode 2; while it is null in that mode, updateCamera returns
	 * without moving.
	 */
	private static Entity cameraTarget;

	/**
	 * Script held paused until updateCamera reaches its target, then resumed and cleared; null
	 * when nothing is waiting.
	 */
	public static Collider cameraScript;

	/**
	 * Flattened entity list built by rebuildEntityList; slot 0 is the player and stays null if no
	 * player is set.
	 * Slots may be null; update skips null slots, and resetState nulls every slot whose category
	 * is not 3.
	 */
	public static Entity[] actors;

    /** 玩家对象. */
    /** Main player-controlled actor. */
    public static Monster player;

    /** NPC列表. */
    /**
     * Holds Item objects; the NPC commands look entries up here by id and cast them to Item.
    * Holds Item NPCs; updateNpcs drops finished ones, and getById searches here for units
    * tied to monsters.
     * Holds Item objects, which writeNpcs and readNpcs save and rebuild in list order.
     */
    public static Vector npcList = new Vector();

    /** 建筑对象列表. */
   /**
    * Holds Building entries, which updateBuildings handles according to each one's kind.
     * Holds Building objects, which are saved and restored as building records by writeBuildings and
     * readBuildings.
    */
    private static Vector buildings = new Vector();

    /** 敌人列表. */
    /**
     * Holds Monster objects, searched by id and filtered by enemyType in clearEnemy and
     * setMachinery.
    * Holds Monster entries; updateBattle removes null slots, and checkBossDefeat compares its size
    * with enemyCount.
     * Holds Monster objects, including dead ones; writeMonsters still counts a dead one but saves
     * only its flag.
     */
    public static Vector enemies = new Vector();

    /**
     * Emptied together with enemies when clearEnemy removes type 2.
    * Holds attack Entities, handled by type in updateBattle (moving, timed, fading), each removed
    * once done or near its target.
     * Holds every attack entity spawnAttack creates; updateAi removes a monster's pendingStrike entity
     * from it once that entity overlaps the player.
     * updateChaser's tier 2 attack holds the monster in state 2 until this list is empty.
   * Only read here: both attack loops count Entity elements with lifetime of at least 50 and treat
   * a count of zero as the attack having finished.
     */
    private static Vector attackEntities = new Vector();

   /**
    * Holds Bomb entries; updateBombs removes them once alive is false and ticks the rest.
     * Receives Bomb objects through addEffect.
    */
	private static Vector bombs = new Vector();

    /**
     * Entities saved by writeSpecialObjects as a pixel position plus a state byte.
     */
    private static Vector specialObjects = new Vector();

	/**
	 * Obstacles added by addObstacle with state 6; canMoveTo checks them for every kind of mover.
     * Entities whose `sprite.resourceId` is shifted by `mapTone` at the end of both
     * loaders, so their old image is unloaded and the shifted one loaded.
	 */
    private static Vector obstacles = new Vector();

   /**
    * Holds Item2 entries that moveLoot eases toward their target points.
     * Ground items added by `addGroundItem`, removed by `removeGroundItem` and drawn each frame by
     * `drawGroundItems`.
    */
    public static Vector groundItems = new Vector();
	public static byte playMode;
	// Set by enterMap; nothing reads it
	public static boolean paused;
    private static Collider zoneScript;
    private static Collider buildingScript;

    /** 黑屏期间等待的脚本. */
    public static Collider waitingScript;

    /** 等待建筑到达目标的脚本. */
   /**
    * Revealed and cleared by updateBuildings when a moving building reaches its target.
     * When the chaser returns to idle height, when it leaves after defeat, or when the shooter
     * finishes its phase 1 animation, this collider is set active and the field is cleared, so
     * each assignment is acted on at most once.
    */
    public static Collider motionScript;
	private static String portalEntry;

    /**
     * getBoxId writes this value back to the script as an int.
     */
    private static short boxId;

    /** 是否由玩家控制. */
    /**
     * Set false when a boss dies and true once its defeat sequence reaches reset(), so it is false
     * throughout the death animation and shake.
     */
    public static boolean playerControl;
    public static boolean canAttack = true;
    public static boolean skillTutorialShown;
    public static boolean hasWon;
    public static boolean enabled;
    public static boolean manaTipShown;

	// Groups of four: name, column, row, tag
   /**
    * Flat list holding four entries per trigger zone: script path, tile column, tile row and the
    * entry point passed to load.
    */
   private static Vector dialogues = new Vector();

    /** 地图色调. */
    /**
     * Offset read from the save or zeroed on map entry; both loaders pass it to `camera.setZoom`
     * and add it to each `obstacles` image id.
     */
    private static byte mapTone;

	// Bounds of the last blocking obstacle: top, bottom, left, right
	private static short[] clipRect = null;

    /** 触摸脚本的名称. */
    static String touchScriptName = "";

	/**
	 * Map bounds in pixels: x runs from cameraTop up to but not including cameraY, and y from
	 * cameraLeft up to but not including cameraX, as isOutOfBounds and updateCamera use them.
     * cameraX, cameraY, cameraLeft and cameraTop are written by setNowCamera, setOldCamera and
     * setCamera, and partly by backMap.
     * Four view bounds restored from the save in step 5, or reset in `loadNewMap` step 5, where
     * `cameraY` receives the view width and `cameraX` the view height.
	 */
    static short cameraTop;

    /**
     * updateChaser adds this to every vertical threshold (baseY + n + cameraLeft) and to the
     * energy target, shifting the chaser's whole movement band.
     */
    static short cameraLeft;
	static short cameraY;
	static short cameraX;
    public static boolean demoMode;
	public static byte demoSkillIndex = 0;

	/**
	 * Patterns cycled by castNextDemoSkill through demoSkillIndex, wrapping back to the first after
	 * the last.
	 */
	public static short[] demoSkillIds = {13, 10, 3, 9};

    /** 是否可以使用数字键1. */
    public static boolean key1Enabled = true;

    /** 地图是否可以飞行. */
    public static boolean mapCanFly = true;

    /** 是否可以飞行. */
    public static boolean canFly;
    public static boolean tempCanFly;

    /** 教学按键队列. */
   /**
    * Integer key masks, scanned from the newest entry; null means no key prompt is pending.
    */
   static Vector teachKeys;

    /**
     * The script suspended by setTeachKey, kept so that it can be resumed after the queued keys
     * are handled.
     */
    Collider teachScript;

    /**
     * Holds the value playerControl had before setTeachKey or setPlayerRoute changed it.
     */
    public boolean savedPlayerControl;

    /**
     * Set from the first boolean argument of setTeachKey.
     */
    boolean teachAllKeys;

   /**
    * Message strings in the order they were added; pickUpItems reads the newest one to decide
    * whether to stop picking up.
    */
   public static Vector floatingTexts = new Vector();

   /**
    * Kept one byte per message in floatingTexts; addMessage stores the message count at each new
    * slot.
	 * resetState replaces this with a new empty array on every map reset.
     * Parallel to floatingTexts: entry n is the countdown for text n, so both must always have the
     * same length and be changed together.
    */
    public static byte[] floatingTextTimers = new byte[0];

    /**
     * The Bomb created by the most recent playSkill, enemyPlaySkill or npcPlaySkill. Each of those
     * commands overwrites it.
    * Cleared when it is no longer alive or when its timer goes below zero in updateBombs.
     */
    public static Bomb activeSkill;
	public static Entity blockingUnit;
   public static Item talkingNpc;

    /** Npc的id. */
    public static short npcId;
    static boolean portalPending;

   /**
    * Name of the script last loaded by checkTriggerZones; a zone with the same script reuses
    * zoneScript.
    */
   static String zoneScriptName = "";

    /** 是否显示敌人. */
   /**
    * updateBattle does anything only while this, controlEnabled and a nonzero playMode all hold.
    */
   public static boolean enemiesShown = true;

    /**
     * setLoadEnemy sets this flag.
     */
    public static boolean loadEnemies = true;
    public static boolean mapLoadsEnemies = true;

   /**
    * Set whenever attackEntities or deadEnemies change, so other code can tell the lists have changed.
     * Set whenever attackEntities or buildings gain or lose an element.
    */
   public static boolean dirty;

    /**
     * While this is true, addEnemy returns before reading any argument.
	 * Set by saveAndReturn; while true, resetState keeps the enemies list and the continuance
	 * fields.
     */
	public static boolean backToTown = false;

    /**
     * The back* fields form a snapshot that the getBack* commands report and that backMap
     * restores.
     */
    public static String backMapName;
    public static String backMap;
    public static String backScript;
    public static short backPlayerX;
    public static short backPlayerY;
    public static short backCameraTop;
    public static short backCameraLeft;
    public static short backCameraY;
    public static short backCameraX;
    public static byte backPlayerDir;

    /** When true, treat gameplay as inside a scripted event. */
    public static boolean eventActive;
    public static boolean continuanceOn;

   /**
    * Each element is a short[4]; saveGameState writes all four values for each element, but only
    * while continuanceOn is set.
     * Created on the first setContinuance call. Each element is a short[4] of pixel x, y, width
     * and height, and later calls append without clearing.
	 * Each element is a short[4] of x, y, width, height; update reads it only while continuanceOn
	 * is set, so it must be non-null then.
    */
   public static Vector continuanceRects;

    /**
     * When true on entering a map, `eventActive` and the stored "event" record survive that one
     * entry; `loadNewMap` step 1 always clears it again.
     */
    boolean keepEvent;

    /**
     * longAttackRect fills longRectX, longRectY and longRectLayer from its three integers, in reverse of
     * the order they are read.
     */
    public short longRectX;
    public short longRectY;
    public short longRectLayer;

    /**
     * -1 is the value both at start and after closeLongRect. longAttackRect sets it to 0.
     * -1 means no hover box; 0 waits one painted frame; from 1 on the box is drawn every frame.
     */
    public byte longRectState = -1;
    private static boolean manaCostEnabled;

    /**
     * tasks holds Task objects; finishedTasks holds Integer task ids marked by setOnlyMission and
     * checked by getMissionLabel and setMissionNpc.
	 * Holds Task objects, which findTask, addTask and the progress methods read and write.
    * Holds Task entries whose npcId is matched against NPC types in updateNpcs.
     * Holds Task objects; writeLevelData writes their count with writeUnsignedByte and then one
     * full record per task.
     */
    public static Vector tasks = new Vector<>();

    /**
     * Integer ids, each saved as a single unsigned byte by writeLevelData.
     */
    public static Vector finishedTasks = new Vector<>();

	/**
	 * Ids are stored as decimal strings; resetState parses each back to an int and releases the
	 * image with that id.
	 */
	static Vector loadedImageIds = new Vector();

    /**
     * playFlash adds its duration to this value to get flashEnd.
    * Frame counter for shaking; its remainder mod 2 or 4 picks each frame's shake direction.
     * Read by drawFlash for the even-frame blink and the end test; nothing in this class advances
     * it.
     */
    public int frameCount = 0;

   /**
    * Selects the shake pattern (1 to 4, 0 for none); it goes back to 0 when shakeFrames counts
    * down to 0.
    */
   private static byte shakePattern = 0;

   /**
    * Shake amplitude in pixels for patterns 1 and 2.
    */
   public static byte shakeAmplitude;
   public static short lastShakeFrames;
	public static short tremorTotal;
   public static short tremorTimer;
   public static short tremorsLeft;
   public static byte tremorInterval;

   /**
    * Remaining shake frames; only a positive value counts down and ends the pattern.
    */
   public static int shakeFrames = 0;
    public static boolean controlEnabled = true;

    /** BOSS血条的百分比. */
   /**
    * A value of 0 waits for the boss to die; any other value is the health percentage at which the
    * boss stage ends.
    */
   public static short enemyHpPercent;

    /** 敌人数量. */
   /**
    * A value of -1 turns the check off; otherwise the stage ends once the enemy count is this
    * value or less.
    */
   public static short enemyCount = -1;

    /**
     * getPlayerHp sets this from a script integer and then suspends the script in conditionScript.
    * A value of -1 turns the check off; otherwise it is the player health percentage that ends the
    * stage.
     */
   public static short playerHpPercent = -1;
    public static Monster boss;

    /**
     * Countdown state that setWantTime sets, with countdownElapsed reset on every call.
     */
   public static short countdownElapsed;
   public static short countdownTime;
	public static boolean countdownOn;
    public static boolean hasTempSave;
    public static boolean active = true;

    /**
     * Slot number used by saveTemp and delectTemp for the temporary save.
     */
    public static byte tempSlot = 3;

    /**
     * A flat list: each site adds three integers as decimal strings, so two sites give six
     * elements. setRepetitionSite appends and never clears it.
     */
	private static Vector repetitionSites = new Vector();

    /**
     * setRepetitionId fills this from the last index down to 0, so the first value read goes into
     * the highest slot.
	 * Monster ids that updateAutoSpawn picks at random while waveMonsterIds[1] is still zero;
	 * endRepetition sets this to null.
     */
    private static byte[] repetitionIds;
    private static byte repetitionWaves;

	/**
	 * Rises each time updateAutoSpawn finds no enemies; once it passes repetitionWaves, endRepetition runs
	 * instead of another wave.
	 */
	private static byte repetitionWave;
    public static boolean repetitionOn;
	public static short repetitionBonus;
    private static String repetitionName;
    public static boolean repetitionWon;

    /**
     * setRepetition loads the /djs.sprite sheet into this field.
     */
	private Sprite centerEffect;

	/**
	 * Holds up to two monster ids that spawnMonster records in repetitionOn, filling the first zero
	 * slot; updateAutoSpawn draws from them once both slots are set.
	 */
	private short[] waveMonsterIds = new short[2];

    /**
     * Queue of entities to take out of `enemies`; `flushPending` removes one per frame.
     */
    private Vector deadEnemies = new Vector();

    /** BOSS钱. */
   /**
    * Split into four equal coin drops by updateBuildings.
    */
   public short bossMoney;

    /**
     * The three boss tables are parallel pairs of arrays. Index i of each Chances array matches index
     * i of its Items array, and each addBossPhysic, addBossWeapon or addBossRecovery command
     * replaces both arrays of its pair.
    * The loot arrays are read in pairs by index: bossPhysicItems, bossWeaponItems and
    * bossRecoveryItems give the item id, while bossPhysicChances, bossWeaponChances and
    * bossRecoveryChances give the matching chance per thousand.
     */
   public byte[] bossPhysicItems;
    public byte[] bossWeaponItems;
    public byte[] bossRecoveryItems;
    public short[] bossPhysicChances;
    public short[] bossWeaponChances;
    public short[] bossRecoveryChances;

   /**
    * Frame counter for updateNpcs, which refreshes alert markers only when it is a multiple of
    * 10.
    */
   public int elapsed = 0;

    /**
     * fireData, baseDamage and fireCenterX are filled by addFire, which also resets fireIndex to 0
     * and fireTimer to 10.
    * Values passed one by one to spawnAttack whenever fireTimer runs out; fireIndex wraps back to
    * 0 after the last entry.
     */
    public static byte[] fireData;
    public static int fireTimer;
    public static byte fireIndex;

    /**
     * Shared hook for the script suspended by getEnemyHp, getEnemyNum or getPlayerHp. Only the
     * most recent of these is kept.
    * Enabled, shown and set to null by checkBossDefeat when any of its end conditions is met.
     */
    private static Collider conditionScript;

   /**
    * Created lazily as two Vectors of Sprite pairs; layer 0 holds hit effects and damage numbers,
    * layer 1 holds offset effects.
     * Each routine sets this to null on its defeat path; the crawler and shooter do it when the
     * monster dies, the chaser when it calls reset().
   * Set to null when a death begins and between the two damage-text rounds, so a null value is
   * what triggers the next spawnDamageText call.
     * Each layer is a Vector of two-element Sprite arrays: a base sprite and an optional overlay,
     * both positioned in world coordinates.
    */
    static Vector[] effectLayers = null;

   /**
    * Template that spawnEffect clones for every effect.
    */
   static Sprite effectTemplate;

   /**
    * Cloned as the second sprite of the pair whenever an effect uses frame 5.
    */
   Sprite overlayTemplate;

    /**
     * Used by spawnAttack as the x of the middle column of the grid attacks (types 10 to 49), not
     * the player's x.
     */
    public static short fireCenterX = 0;

    /**
     * Base power for grid attacks of groups 2 to 4; group 1 uses the player's health instead.
     */
    public static byte baseDamage = 0;

   /**
    * One x,y pair per facing 0..3; handlePlayerInput tests a 10x10 box at that point against
    * enemies before turning the player.
	 * Four points around the player, rebuilt at the start of every update.
    * Four x/y pairs handed to updateMonster; the lane index is capped at 3, so the fifth and later
    * monsters share the last pair.
    */
   public static short[][] playerSidePoints = new short[4][2];

    /**
     * Side of the square around a monster's home point inside which wanderNearHome lets it wander;
     * 64 gives a box 64 wide centred on home.
     */
    public static byte wanderRange = 64;

    /**
     * Shared by all monsters: wanderNearHome rerolls it to 6..10 whenever a monster starts a random
     * walk, and every other monster then reads that same value.
     * Random step limit of 6 to 10, chosen when the crawler picks a new wander direction.
     */
    public static byte wanderSteps = 0;
    public static boolean scrollBackground;
    public static short backgroundScrollX;

    /**
     * When false, updateBossAi dispatches nothing; reset sets it back to true.
     */
    public static boolean aiEnabled = true;

    /**
     * Position in row 0 of attackPatterns; it is static, so the combo sequence advances across
     * every monster run by updateMirror.
     * Shared cursor into an attackPatterns row for the crawler and chaser. The shooter reuses it
     * to count consecutive phase 1 moves, capped at 2.
     */
    public static byte patternIndex;
  public byte attackLimit=3;

    /**
     * Ticks an aligned monster in updateMirror must charge before striking; after a combo ends
     * early, chargeTicks is set to this minus 5, so with 30 it restarts at 25 and strikes again on
     * the sixth tick, when it exceeds 30.
     * Number of ticks monster.chargeTicks must count up before an attack can start. updateChaser and
     * updateShooter set it to 40 each idle tick; updateCrawler uses whatever value it holds,
     * initially 30.
     */
    public byte chargeTicks = 30;

    /**
     * Selects the attackPatterns row for the chaser, widens its slideTurnStep range from 25..30 to
     * 25..40, and enables the chaser's death screen shake only when it equals 1.
     */
    public static byte bonus;

    /**
     * Bomb kinds indexed by monster tier. It is built only when null, so the crawler's {39, 40,
     * 41} or the shooter's {17} stays in place for whichever routine runs later.
   * Filled lazily with bomb kinds: updateBomber picks them by bonus, while updateAttackAi only
   * makes sure specialBombKinds is non-null.
     */
    public static byte[] specialBombKinds;

  /**
   * Index 0 is the ordinary bomb kind; when an unthrown bomb of that kind finishes its throw, it
   * is replaced by one of the kind at index 1.
   */
  public static byte[] plainBombKinds = null;

   /**
    * For a boss with enemyType 3, a zero-health boss ends the stage only once this is set.
     * Guards the single reset call from updateMirror's state 5.
     * Cleared on every state 0 tick and set just before reset() on a defeat path, so reset() runs
     * once per defeat even though state 5 is processed every frame.
    */
    public static boolean defeatHandled;

    /**
     * Skill bomb armed in updateMirror; the monster stays in state 3 until this bomb reports it
     * is no longer alive.
     * At most one Bomb exists at a time: a new one is created only while this is null, and the
     * field is cleared once the bomb's alive flag turns false.
     */
    public static Bomb activeBomb;

   /**
    * Incremented whenever an enemyType 3 target is hit, by applyHit or by applyBombHit.
     * Once this exceeds 10 while the monster still has health, updateMirror zeroes it and forces
     * a skill cast on that tick.
     * Only read and zeroed here. Once it exceeds 10, the next idle tick forces a special move:
     * phase 1 for the crawler and shooter, a random tier 1 or 2 attack for the chaser.
    */
    public static byte bossHitCount;
	public static Sprite[] activeParticles;

    /**
     * The chaser moves this toward 10 + cameraLeft in steps of 5, so it can overshoot: with
     * cameraLeft 0, a value of 12 drops to 7. During the defeat exit it falls by 5 per tick until
     * it passes -10, and the monster is then removed.
     */
    public short energy = 10;
	short[] explosionDamage = {100, 200};

    /**
     * Built lazily on first use in updateMirror and nulled by reset.
     * Rows of attack tiers indexed by patternIndex. The crawler builds one row {1, 2, 2, 0}, and
     * the chaser builds rows of 6 and 9 entries selected by bonus.
     */
    static byte[][] attackPatterns;

    /**
     * Signed per-tick horizontal step, -3 or 3, for the chaser's tier 1 slide.
     */
    static byte slideStep;

    /**
     * Step count, 25 or more, at which the chaser's tier 1 slide switches branches.
     */
    static byte slideTurnStep;

    /**
     * The shooter appends three elements per entry: a sprite copy, then its x and y as decimal
     * strings.
     * Flat list of triples: sprite, then x and y as decimal strings in world coordinates.
     */
    public static Vector afterimages = new Vector();

    /**
     * Countdown from 40 for the crawler's phase 2. This is separate from monster.wanderTicks,
     * which counts wander ticks.
     */
    public short phaseCountdown;

    /**
     * Chooses which animation the crawler's phase 1 plays and flips each time that animation ends.
     * Its initial false means the first phase 1 plays animation 5.
     */
    public boolean facingRight;

    /**
     * Flattened x,y pairs: 32 values give 16 candidate points, with point i at [0][2i] and
     * [0][2i+1].
   * Each row holds flattened x,y pairs and is selected by bonus, so bonus must stay within 0 to 4
   * wherever a row is read.
     */
    public static short[][] spawnPoints;
   public byte loadMode;
  static String[] loadingQuotes = null;
  static byte quoteIndex = 0;
    public static boolean sunShown;

   /**
    * Both set when the player takes a hit, in applyHit from a non-player attacker or in applyBombHit.
    */
   private boolean hurtFlash;
    private byte hurtFlashFrames;
    private boolean haveStar;

    /**
     * Per shortcut slot, the bound kind: 0 none, 1 item, 2 skill (the values `drawSlotIcon` and
     * `activateSlot` switch on).
     * One byte for each of four slots. writeMainState saves slotKinds and slotIndexes interleaved, slot
     * by slot.
     */
    public static byte[] slotKinds = new byte[4];

    /**
     * Per slot, the bag index for an item or the `skillIds` index for a skill.
     */
    public static byte[] slotIndexes = new byte[4];

	/**
	 * Compared by identity with bag entries; a slot is cleared when the last of its stack is used.
     * Per slot, the bag item bound when the kind is 1; null otherwise or once no matching item is
     * left.
	 */
	static Item2[] slotItems = new Item2[4];

    /**
     * setBossAiLevel clears this reference whenever it sets patternIndex.
    * The last monster hit by the player, recorded with hitBarFrames reset to 0.
     */
    static Monster hitEnemy;

    /**
     * Frames the boss health bar has been shown; `paint` clears `hitEnemy` after 21 frames.
     */
    static byte hitBarFrames;

    /**
     * Counter raised by `advanceMilestone`; it is saved and restored in load step 10.
     */
    public static int killCount;
    public static byte gameLevel;
    public static String hintCaption;
    public static String hintDetail;
    public static boolean hintShown;

    /**
     * Frames left before the hint dialog in `drawDialog` may be dismissed.
     */
    public static short hintDelay;

	/**
	 * Four points derived from the screen size once, when the class initialises, so a later change
	 * to the screen size does not move them.
     * Four anchor points for the bottom slots, two on each side of the screen, with the outer ones
     * raised 13 pixels above the bottom edge.
	 */
    public static short[][] slotPositions = {{0, (short) (GameCanvas.screenHeight - 13)}, {32, GameCanvas.screenHeight}, {(short) (GameCanvas.screenWidth - 30 - 32), GameCanvas.screenHeight},
            {(short) (GameCanvas.screenWidth - 30), (short) (GameCanvas.screenHeight - 13)}};
    Sprite[] unitCursors;
    Sprite selectionCursor;

    /**
     * The hint fields are set by setHintSite with pixel coordinates and a timer of 20.
     */
    public short hintX;
    public short hintY;

    /**
     * Blink counter for the target arrow; see `updateTargetArrow` for the cycle.
     */
    public short hintCount;
    public boolean hintActive;
    public Sprite targetArrow;
    public static Sprite hintSprite;

    /**
     * Transform fade clock, in the units drawTransform adds 75 of per frame while fading is set.
     */
    private short fadeTime;

    /**
     * beginBecome sets this flag and keeps its paused script in transformCallback.
     */
    private boolean fading;
    public static boolean blackScreenOn;
    public static boolean blackScreenFade;

    /**
     * Current bar height in pixels, grown or shrunk by curtainSpeed each frame by drawCurtain.
     */
    public static short curtainHeight;

    /**
     * setBlackScreen sets this from a script integer cast to byte.
     */
    public static byte curtainSpeed = 3;

    /**
     * Stored in screen pixels. setBlackScreen scales the script value as if it were given for a
     * screen 320 pixels high.
     * Target height for closing. Opening also counts this value down, so it has to be restored
     * before the next close.
     */
    public static short curtainMax = 50;

    /**
     * drawPlaerState sets this flag.
     */
    public static boolean hudVisible = true;
    public static boolean flashActive;

    /**
     * The frame count at which the flash set by playFlash ends: frameCount plus the requested
     * duration.
     * A frameCount value after which the flash stops; 0 means the flash runs until flashActive is
     * cleared elsewhere.
     */
    public static int flashEnd;

    /**
     * playFlash parses this colour from a hexadecimal string.
     */
    public static int flashColor = 0;

    /**
     * setBecome always sets this flag, even when it clears becomeImage.
     * When true, `paint` draws only the boss bar in place of the map, then the usual overlays.
     */
    private boolean becomeFlag;

    /**
     * Null when either name passed to setBecome is empty. Otherwise it holds the sprite loaded
     * from the image and sprite names.
     */
    Sprite becomeImage;
    Collider transformCallback;

    /**
     * Save stream read sequentially by `readSaveData`; it is closed in step 10 only when no event
     * was active on entry.
     * readSpecialObjects reads its records from this stream, not from the stream it is passed, so
     * this must be the open save stream when a load runs.
     */
    public static RmsStream saveStream = null;
    public static String currentMap;
    public static String mapTitle = "地图";
    public static boolean isCastle;
    public static short bannerWidth;
    public static short bannerHeight;

    /**
     * Frames the banner title has been fully shown; the banner hides once it passes 20.
     */
    public static byte bannerTimer;
    public static boolean bannerActive;

    /**
     * Four strings persisted in the rmsN store. No count is written; writer and reader both loop
     * over this array's length, so changing its size changes the record layout.
     */
    public static String[] saveSlotLabels = new String[]
    {
        "", "", "", ""
    };

    /**
     * Pushed by getBuyGame and persisted through saveBuyGame and loadBuyGame.
     */
    static byte buyGame = 0;
    public static short[][] particlePositions; // current position of each particle
    public static byte[] particleSpeeds; // speed of each particle
    public static short[] particleLife; // >=0 falling distance, <0 splash frames on the ground
    public static byte maxSpeed = 10; // base particle speed, a random 0..9 is added

	// Horizontal camera drift: -1, 0 or 1
	public static byte moveDirection = -1;

    /**
     * Shared by resetParticle. Every random particle value comes from Math.abs of its next int,
     * reduced with %.
     */
    public static Random random = new Random();

	// Width and fall height of the rain particles, in pixels
	static int windRange = GameCanvas.screenWidth;
	static int fallLimit = GameCanvas.screenHeight;

	// Loading-screen step, advanced by beginPaint and set back to 0 by setScreenPhase
	private byte loadStep;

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
	public void addScriptTile(String name, int col, int row, String tag) {
		dialogues.addElement(name);
		dialogues.addElement(new Integer(col));
		dialogues.addElement(new Integer(row));
		dialogues.addElement(tag);
	}

	public void removeScriptTiles(String name) {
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

	public void removeScriptTilesByTag(String tag) {
		for (int i = dialogues.size() - 4; i >= 0; i -= 4) {
			// Same backward walk as removeScriptTiles, but matches the tag at offset 3 of each group.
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
	public void focusCameraOn(Entity target, Collider script, boolean deferred) {
		cameraTarget = target;
		setCameraMode(2);
		waitForCamera(script, deferred);
	}

	private void waitForCamera(Collider script, boolean deferred) {
		// With deferred true the script must be non-null, since it is paused at once. With false,
		// any waiting script is dropped without being resumed, and the argument is not used.
		if (deferred) {
			cameraScript = script;
			cameraScript.setRunning(false);
		} else {
			cameraScript = null;
		}
	}

	/**
	 * Sets map id 1 and forgets the NPC being talked to.
	 */
	public void enterMapState() {
		playMode = 1;
		if (talkingNpc != null) {
			talkingNpc = null;
		}
	}

	public static void setModeIdle() {
		playMode = 0;
	}

	public static void setPlayMode(int id) {
		playMode = (byte) id;
	}

	public static void setCameraMode(int mode) {
		cameraMode = (byte) mode;
	}

	public static void addNpc(Item npc) {
		// Each add method loads the sprite's resource before the entity joins its list and sets
		// dirty. The new entity is not in actors until rebuildEntityList runs.
		loadResource(npc.sprite.resourceId);
		npcList.addElement(npc);
		dirty = true;
	}

	public static void addObstacle(Entity obstacle) {
		// State 6 is set before the obstacle is listed; obstacles is placed in actors after the
		// bomb fragments.
		obstacle.subtype = 6;
		loadResource(obstacle.sprite.resourceId);
		obstacles.addElement(obstacle);
		dirty = true;
	}

	public static Entity getById(int id, Vector units) {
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

	public static void addStructure(Building building) {
		loadResource(building.sprite.resourceId);
		buildings.addElement(building);
		dirty = true;
	}

	public static void addEnemy(Monster enemy) {
		loadResource(enemy.sprite.resourceId);
		if (enemy.attackSprite != null) {
			loadResource(enemy.attackSprite.resourceId);
		}
		if (enemy.flyEffect != null) {
			loadResource(enemy.flyEffect.resourceId);
		}
		// Category 3 enemies reset the indicators, the current boss and MathUtil before their
		// variant's assets are preloaded; any other variant preloads nothing.
		if (enemy.enemyType == 3) {
			Indicator.clearAll();
			Monster.currentBoss = null;
			MathUtil.reset();
			switch (enemy.variant) {
				case 1:
					Renderer.loadImage(151);
					Renderer.loadImage(155);
					break;
				case 2:
					Renderer.loadImage(159);
					loadResource(159);
					break;
				case 3:
					Renderer.loadImage(151);
					Renderer.loadImage(145);
					Renderer.loadImage(155);
					break;
				case 4:
					Renderer.loadImage(59);
					Renderer.loadImage(60);
					break;
				case 5:
					Renderer.loadImage(155);
					Renderer.loadImage(156);
					Renderer.loadImage(146);
					break;
				default:
					break;
			}
		}
		enemies.addElement(enemy);
		dirty = true;
	}

	/**
	 * Unlike the other add methods, this sets no dirty flag, and rebuildEntityList never
	 * copies specialObjects into actors.
	 */
	public static void addProjectile(Entity projectile) {
		loadResource(projectile.sprite.resourceId);
		specialObjects.addElement(projectile);
	}

	public static void setPlayer(Monster hero) {
		player = hero;
	}

	public static void placePlayerOnTile(int col, int row) {
		// Places the player at the horizontal centre and bottom edge of the tile, matching the
		// bottom-centre anchor the collision code uses; col 2, row 3 gives (40, 64).
		int x = col * 16 + 16 / 2;
		player.setPosition(x, (row + 1) * 16);
	}

	/**
	 * Layout of actors: player, NPCs, buildings, enemies, attackEntities, fragments of exploding
	 * bombs, obstacles, groundItems. With includeAll false, enemies and attackEntities are left
	 * out; for example, 2 NPCs and 1 building with no exploding bomb put the first obstacle at
	 * index 4.
	 */
	public static void rebuildEntityList(boolean includeAll) {
		int base = 1;
		int npcCount = npcList.size();
		int effectCount = buildings.size();
		int enemySize = enemies.size();
		int dropSize = attackEntities.size();

		if (!includeAll) {
			enemySize = 0;
			dropSize = 0;
		}

		// The first pass sizes the fragment block so the array is allocated once. The second pass
		// must see the same exploding flags and fragment counts, or the later indices won't line
		// up.
		int blockSlotTotal = 0;
		int blockCount = bombs.size();
		for (int i = 0; i < blockCount; i++) {
			if (((Bomb)bombs.elementAt(i)).exploding) {
				blockSlotTotal += ((Bomb)bombs.elementAt(i)).fragmentCount;
			}
		}

		int bullets2Count = obstacles.size();
		int bulletCount = groundItems.size();
		actors = new Entity[base + npcCount + effectCount + enemySize + dropSize + blockSlotTotal + bullets2Count + bulletCount];

		if (player != null) {
			actors[0] = player;
		}

		for (int i = 0; i < npcCount; i++) {
			actors[i + base] = (Entity) npcList.elementAt(i);
		}
		for (int i = 0; i < effectCount; i++) {
			actors[i + base + npcCount] = (Entity) buildings.elementAt(i);
		}
		for (int i = 0; i < enemySize; i++) {
			actors[i + base + npcCount + effectCount] = (Entity) enemies.elementAt(i);
		}
		for (int i = 0; i < dropSize; i++) {
			actors[i + base + npcCount + effectCount + enemySize] = (Entity) attackEntities.elementAt(i);
		}
		// slot counts fragments placed so far across all bombs, which gives each bomb's fragments
		// consecutive indices.
		int slot = 0;
		for (int i = 0; i < blockCount; i++) {
			Bomb bomb = (Bomb)bombs.elementAt(i);
			if (bomb.exploding) {
				byte slotCount = bomb.fragmentCount;
				for (int j = 0; j < slotCount; j++) {
					actors[base + npcCount + effectCount + enemySize + dropSize + slot] =
							((Bomb)bombs.elementAt(i)).parts[j];
					slot++;
				}
			}
		}
		for (int i = 0; i < bullets2Count; i++) {
			actors[i + base + npcCount + effectCount + enemySize + dropSize + blockSlotTotal] = (Entity) obstacles.elementAt(i);
		}
		for (int i = 0; i < bulletCount; i++) {
			actors[i + base + npcCount + effectCount + enemySize + dropSize + blockSlotTotal + bullets2Count] =
					(Entity) groundItems.elementAt(i);
		}
	}

	public static boolean isOffScreen(Entity e) {
		// Entities without a sprite count as clear.
		if (e == null || e.sprite == null) {
			return true;
		}

		short ex = e.posX;
		short ey = e.posY;

		int w = e.sprite.getWidth();
		int h = e.sprite.frameHeight();

		// Builds the box from the bottom-centre anchor: left edge at posX minus half the width,
		// top edge at posY minus the height.
		return isRectOffScreen(ex - (w >> 1), ey - h, w, h);
	}

	// True when the rectangle lies outside the visible screen area
	public static boolean isRectOffScreen(int x, int y, int w, int h) {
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
			if (cameraTarget == null) {
				return;
			}
			tx = cameraTarget.posX - GameCanvas.screenWidth / 2;
			ty = cameraTarget.posY - GameCanvas.screenHeight / 2;
		} else if (cameraMode == 1) {
			// The centre of tile (cameraTileX, cameraTileY) minus half a screen puts that tile in the middle
			// of the view.
			tx = 16 * cameraTileX + 8 - GameCanvas.screenWidth / 2;
			ty = 16 * cameraTileY + 8 - GameCanvas.screenHeight / 2;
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
		if (camera.getX() == clampX && camera.getY() == clampY && cameraScript != null) {
			cameraScript.setRunning(true);
			cameraScript = null;
		}
	}

	public static void stopPlayerWalking() {
		// Only turns off player control; player must be set before this is called.
		player.setControllable(false);
	}

	public static boolean canMoveTo(int x, int y, int w, int h, int kind) {
		// isPlayer is true only for kind 3. It makes collisions record blockingUnit and lets
		// portals switch the map group.
		boolean isPlayer = false;
		if (kind == 3) {
			isPlayer = true;
			// Kind 3 is stopped by enemies only while enemiesShown is on.
			if (enemiesShown && !checkCollisionWith(true, x, y, w, h, enemies, true)) {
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

		if (!checkCollisionWith(isPlayer, x, y, w, h, obstacles, false)) {
			return false;
		}
		// Effects are checked only for kinds 3 and 5; every other kind goes straight on to the NPC
		// check.
		if (kind != 3 && kind != 5 || checkCollisionWith(isPlayer, x, y, w, h, buildings, false)) {
			if (!checkCollisionWith(isPlayer, x, y, w, h, npcList, false)) {
				return false;
			}

			// A portal tile blocks every mover. For an isPlayer mover it also loads the target's
			// group when the name has changed or no group is loaded, then sets portalEntry and
			// portalPending.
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
						if (isPlayer) {
							String mapName = portals[i].getTargetName();
							if (!zoneScriptName.equals(mapName) || zoneScript == null) {
								zoneScript = Renderer.loadScript(mapName, GameCanvas.mapScene);
								zoneScriptName = mapName;
							}
							portalEntry = "main";
							portalPending = true;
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
	 * last added. An isPlayer mover records that unit in blockingUnit, and clipRect gets the unit's
	 * box widened by a few pixels.
	 */
	public static boolean checkCollisionWith(boolean isPlayer, int x, int y, int w, int h, Vector list,
			boolean isMonsterList) {
		// When isPlayer, a ghost player passes through monsters without any check.
		if (isPlayer && isMonsterList && player.ghostMode) {
			return true;
		}

		int size = list.size();
		for (int i = size - 1; i >= 0; i--) {
			Entity unit = (Entity) list.elementAt(i);
			if (unit.active) {
				short ux = unit.posX;
				short uy = unit.posY;

				if (isMonsterList) {
					Monster monster = (Monster) list.elementAt(i);
					// Fading monsters and monsters in action 5 or 6 never block.
					if (monster.fadeTimer != 0 || monster.state == 5 || monster.state == 6) {
						continue;
					}
				}

				// A passable unit still blocks while its blockTime is nonzero.
				if ((!unit.passable || unit.blockTime != 0) && MathUtil.intersects(x, y, w, h, ux - unit.width / 2,
						uy - unit.height, unit.width, unit.height)) {

					if (isPlayer) {
						blockingUnit = unit;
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
		clipRect[1] = cameraLeft;
		clipRect[2] = cameraY;
		clipRect[3] = cameraTop;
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
		clipRect[1] = cameraLeft;
		clipRect[2] = cameraY;
		clipRect[3] = cameraTop;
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

	public void castNextDemoSkill() {
		// Allows only one construction at a time, and none while the player is already in action
		// 3.
		if (player.state != 3 && activeSkill == null) {
			activeSkill = new Bomb(this, player);
			activeSkill.setSkill(demoSkillIds[demoSkillIndex]);
			// Increments first, then wraps: index 3 becomes 4 % 4 = 0, so the four patterns repeat
			// in order.
			demoSkillIndex = (byte) (++demoSkillIndex % demoSkillIds.length);
			player.setState(3);
			// The starting frame, 0 or 4, follows the bomb's orientation; after that, movable is
			// cleared with an action timer of 5.
			if (activeSkill.castKind == 0) {
				player.stepIndex = 0;
			} else {
				player.stepIndex = 4;
			}

			player.cooldown = 5;
			player.vulnerable = false;
		}
	}

	/*
	 * Runs the game's field screen: it reads the player's keys each frame, moves entities against
	 * walkability checks, picks up dropped items, fires tile trigger zones and building or item
	 * interactions, advances two frame timers, writes the "event" save record and builds map objects
	 * from comma-separated spawn data. Nearly all state is held in static fields shared with the rest
	 * of the game, so one instance's input handling changes what other screens see. Direction keys go
	 * through interactAhead, which tries checkTriggerZones first and tryTalkToNpc second. The attack
	 * key tries pickUpItems before it swings and turns the player. handleKeys only does work while
	 * phase is 1.
	 */

   /**
    * Returns at once while the player is dead, in kinds 3, 4 or 7, flying, or busy with a
    * talkingNpc item, so none of those states can be interrupted by a key.
    */
   public void handlePlayerInput() {
      if (player.health <= 0 || player.state == 3 || player.state == 7 || player.state == 4 || player.takingOff || talkingNpc != null) {
         return;
      }

      // The first queued mask that matches a held key either drops that one entry (teachAllKeys) or
      // tears down the whole prompt.
      if (teachKeys != null) {
         int index = teachKeys.size() - 1;
         while (index >= 0) {
            int keyMask = (Integer)teachKeys.elementAt(index);
            if ((Flags.bits & keyMask) == 0) {
               --index;
               continue;
            }

            if (teachAllKeys) {
               teachKeys.removeElementAt(index);
            } else {
               if (teachScript != null) {
                  teachScript.setRunning(true);
                  teachScript = null;
               }

               teachKeys = null;
               activeSkill = null;
               Renderer.releaseImage(47);
               playerControl = savedPlayerControl;
            }
            break;
         }

         // Only runs when teachAllKeys is true, and that branch never sets teachKeys to null, so
         // size() cannot hit a null queue.
         if (teachAllKeys && teachKeys.size() == 0) {
            if (teachScript != null) {
               teachScript.setRunning(true);
               teachScript = null;
            }

            teachKeys = null;
         }
      }

      // testAndClear consumes the key, so one press runs one action; the else-if chain allows at
      // most one of these per frame.
      if (!demoMode) {
         if (Flags.testAndClear(2048)) {
            activateSlot(1);
         } else if (Flags.testAndClear(4096)) {
            activateSlot(2);
         } else if (Flags.testAndClear(256)) {
            activateSlot(0);
         } else if (Flags.testAndClear(1024)) {
            activateSlot(3);
         } else if (Flags.testAndClear(4)) {
            // The key does nothing unless key1Enabled and either canFly or tempCanFly is set; mapCanFly
            // then chooses between toggling flight and showing the "this map cannot be flown on"
            // notice.
            if (key1Enabled && (canFly || tempCanFly)) {
               if (mapCanFly) {
                  setFlyMode(!player.airborne, true);
               } else {
                  GameCanvas.showCue("该地图不可飞行", 2000, 500);
               }
            }
         } else if (Flags.testAndClear(262144)) {
            GameCanvas.openNoteMenu();
            stopPlayerWalking();
         } else if (Flags.testAndClear(2)) {
            GameCanvas.openNoteMenu();
            GameCanvas.noteScene.initItemsLayout();
            stopPlayerWalking();
         } else if (Flags.testAndClear(524288)) {
            stopPlayerWalking();
            GameCanvas.openNoteMenu();
            GameCanvas.noteScene.enterSelectMode(4);
         }
      }

      if (Flags.isSet(131136)) {
         if (demoMode) {
            castNextDemoSkill();
            return;
         }

         // A successful pick-up takes the place of the attack for this frame.
         if (pickUpItems(true)) {
            return;
         }

         if (!canAttack || player.airborne) {
            return;
         }

         // Holding the attack key while already in kind 2 advances the swing one frame; starting a
         // new attack restarts it at frame 0.
         if (player.state == 2) {
            player.stepIndex = (byte)player.sprite.update();
         } else {
            player.stepIndex = 0;
         }

         player.setState(2);
         // turn the player towards a nearby enemy when attacking
         if (hitEnemy == null && player.facing < 5) {
            byte oldFacing = player.facing;

            for(int i = 0; i < enemies.size(); ++i) {
               Monster enemy = (Monster)enemies.elementAt(i);
               // Only the first enemy that passes these tests and lies close enough decides the
               // new facing, because every branch below returns.
               if (enemy.lifeState == 0 && enemy.state != 5 && enemy.state != 6 && !isOffScreen(enemy) && enemy.active) {
                  if (MathUtil.intersects(playerSidePoints[player.facing][0], playerSidePoints[player.facing][1], 10, 10, enemy.posX - enemy.width / 2, enemy.posY - enemy.height, enemy.width, enemy.height)) {
                     player.facing = oldFacing;
                     return;
                  }

                  // Same row: the vertical centres are closer than the two half-heights combined.
                  // Within 40 pixels the player faces left (2) when the enemy is at least 2 pixels
                  // to the left and right (3) when it is more than 2 to the right. A smaller gap
                  // keeps the current facing.
                  if (Math.abs(player.posY - player.height / 2 - (enemy.posY - enemy.height / 2)) < player.height / 2 + enemy.height / 2) {
                     if (Math.abs(player.posX - enemy.posX) < 40) {
                        if (enemy.posX - player.posX <= -2) {
                           player.facing = 2;
                           return;
                        }

                        if (enemy.posX - player.posX > 2) {
                           player.facing = 3;
                           return;
                        }

                        return;
                     }
                  } else if (Math.abs(player.posX - enemy.posX) < enemy.width / 2 + player.width / 2 && Math.abs(player.posY - player.height / 2 - (enemy.posY - enemy.height / 2)) < 40) {
                     if (enemy.posY - player.posY <= -2) {
                        player.facing = 0;
                        return;
                     }

                     if (enemy.posY - player.posY > 2) {
                        player.facing = 1;
                        return;
                     }

                     return;
                  }
               }
            }
         }
      } else if (Flags.isSet(32800)) {
         player.facing = 2;
         player.setState(1);
         interactAhead();
         pickUpItems(false);
      } else if (Flags.isSet(65664)) {
         player.facing = 3;
         player.setState(1);
         interactAhead();
         pickUpItems(false);
      } else if (Flags.isSet(8200)) {
         player.facing = 0;
         player.setState(1);
         interactAhead();
         pickUpItems(false);
      } else if (Flags.isSet(16896)) {
         player.facing = 1;
         player.setState(1);
         interactAhead();
         pickUpItems(false);
      } else if (demoMode) {
         if (Flags.anyKeyPressed()) {
            castNextDemoSkill();
         } else {
            stopPlayerWalking();
         }

         // With no key held, all key bits are cleared so no stale key carries over to the next
         // frame.
         Flags.bits = 0;
      } else {
         Flags.bits = 0;
         stopPlayerWalking();
      }

   }

   /**
    * Swaps speed and sprites between flying (10) and walking (6). When byPlayer is false, landing
    * skips the ground check and the player is refreshed instead of starting the take-off.
    */
   private void setFlyMode(boolean airborne, boolean byPlayer) {
      player.airborne = airborne;
      if (player.airborne) {
         player.velX = 10;
         player.velY = 10;
         player.sprite = Renderer.loadSprite("/flya.sprite", "/flya.png");
         if (Renderer.loadSpriteImages) {
            Renderer.releaseImage(player.weaponSprite.resourceId);
            Renderer.purge();
         }

         player.weaponSprite = Renderer.loadSprite("/flyb.sprite", player.weaponSprite.imageName, Renderer.loadSpriteImages);
         if (byPlayer) {
            player.startFlying();
         } else {
            player.refresh(true);
         }
      } else {
         // landing is refused where the ground is blocked
         if (byPlayer && (!isWalkable(player.posX, player.posY) || !canMoveTo(player.posX - player.width / 2, player.posY - player.height, player.width, player.height, 3))) {
            player.airborne = true;
            return;
         }

         player.velX = 6;
         player.velY = 6;
         player.sprite = Renderer.loadSprite("/actor1.sprite", "/actor1.png", Renderer.loadSpriteImages);
         if (Renderer.loadSpriteImages) {
            Renderer.releaseImage(player.weaponSprite.resourceId);
            Renderer.purge();
         }

         player.weaponSprite = Renderer.loadSprite("/sword.sprite", player.weaponSprite.imageName, Renderer.loadSpriteImages);
         player.swingStep = 0;
         player.takingOff = false;
         player.refresh(true);
      }

   }

   /**
    * With pickAll false, only gold (type 4) and quest items some task still needs are collected.
    * With pickAll true, the method returns true after the first item added to the bag.
    */
   private boolean pickUpItems(boolean pickAll) {
      final boolean attackKey = pickAll;
      int messageCount = floatingTexts.size();
      if (messageCount > 0) {
         String lastMessage = (String)floatingTexts.elementAt(messageCount - 1);
         // While the newest message is one of these two limit notices, nothing is picked up, so
         // the notice is not added again every frame.
         if (lastMessage.equals("物品栏已满") || lastMessage.equals("金钱已上限")) {
            return false;
         }
      }

      // Walking backwards means removing the current item cannot shift the items still to be
      // visited.
      for(int i = groundItems.size() - 1; i >= 0; --i) {
         Item2 item = (Item2)groundItems.elementAt(i);
         pickAll = attackKey;
         // quest items are picked up when a task still needs them
         if (item.type == Item2.EVENT && !pickAll) {
            int taskCount = tasks.size();

            for(int t = 0; t < taskCount; ++t) {
               Task task = (Task)tasks.elementAt(t);
               if (task.targetGoalCount > 0) {
                  for(int step = 0; step < task.targetGoalCount; ++step) {
                     for(int target = 0; target < task.targetIds[step].length; ++target) {
                        if (task.targetIds[step][target] == item.id) {
                           // pickAll holds for this item alone: the next item starts again from the
                           // caller's value.
                           pickAll = true;
                           break;
                        }
                     }

                     if (pickAll) {
                        break;
                     }
                  }
               }
            }
         }

         if (item.type == Item2.MONEY || pickAll) {
            if (overlaps(player, item)) {
               // Gold that would push goldInBag past maxGold is left on the ground, for example
               // 990 held, 20 dropped and a limit of 1000.
               if (item.type == Item2.MONEY && Item2.goldInBag + item.count > Item2.maxGold) {
                  addMessage("金钱已上限");
               } else if (Item2.addToBag(item)) {
                  updateItemGoals(item, true);
                  removeGroundItem(item);
                  addMessage("获得:" + item.name);
                  if (attackKey) {
                     return true;
                  }
               } else {
                  addMessage("物品栏已满");
               }
            }
         }
      }

      return false;
   }

   /**
    * Grows floatingTextTimers by one byte per call and copies the old bytes, so after three messages it holds
    * {1, 2, 3}. Past 127 messages the byte cast wraps, so the 128th slot holds -128.
    */
   public static void addMessage(String message) {
      floatingTexts.addElement(message);
      byte[] oldData = floatingTextTimers;
      floatingTextTimers = new byte[floatingTexts.size()];
      System.arraycopy(oldData, 0, floatingTextTimers, 0, oldData.length);
      floatingTextTimers[floatingTextTimers.length - 1] = (byte)floatingTexts.size();
   }

   public void interactAhead() {
      // Tests the point one move step in front of the player; a trigger zone wins over talking,
      // and either one drops the player's selection.
      int[] point = getFacingPoint(player);
      if (this.checkTriggerZones(point[0], point[1])) {
         this.stopPlayerWalking();
      } else if (this.tryTalkToNpc()) {
         this.stopPlayerWalking();
      }
   }

   /**
    * Offsets the position by one move step in the facing direction; for example facing 2 at (100,
    * 50) with velX 6 gives (94, 50). A facing of 4 or more leaves {0, 0}.
    */
   public int[] getFacingPoint(Monster monster) {
      int[] point = new int[2];
      switch(monster.facing) {
         case 0:
            point[0] = monster.posX;
            point[1] = monster.posY - monster.velY;
            break;
         case 1:
            point[0] = monster.posX;
            point[1] = monster.posY + monster.velY;
            break;
         case 2:
            point[0] = monster.posX - monster.velX;
            point[1] = monster.posY;
            break;
         case 3:
            point[0] = monster.posX + monster.velX;
            point[1] = monster.posY;
      }

      return point;
   }

   /**
    * A building with a non-empty script opens that screen at "main"; an unlocked item fires its
    * "touch" event and becomes talkingNpc, which blocks handlePlayerInput. blockingUnit is
    * cleared whether or not anything happened, so each target is tried once.
    */
   private boolean tryTalkToNpc() {
      if (blockingUnit != null) {
         if (blockingUnit.category == 2) {
            Building building = (Building)blockingUnit;
            if (building.scriptPath != null && !building.scriptPath.equals("")) {
               buildingScript = Renderer.loadScript(building.scriptPath, this);
               if (buildingScript != null) {
                  setModeIdle();
                  boxId = building.scriptArg;
                  buildingScript.call("main");
                  blockingUnit = null;
                  return true;
               }
            }
         } else if (blockingUnit.category == 1) {
            Item item = (Item)blockingUnit;
            if (!item.locked) {
               npcId = item.arg;
               if (item.triggerEvent("touch")) {
                  setModeIdle();
                  talkingNpc = (Item)blockingUnit;
                  blockingUnit = null;
                  return true;
               }
            }
         }

         blockingUnit = null;
      }

      return false;
   }

   // Moves the entity horizontally, then vertically, stopping at the first blocked position
   public void moveEntity(Entity entity, int dx, int dy, boolean flag) {
      byte type = entity.category;
      short newX = entity.posX;
      short newY = entity.posY;
      short width = entity.width;
      short height = entity.height;
      short halfWidth = (short)(width / 2);
      short top = (short)(newY - height);
      int travelled = 0;
      entity.moved = true;
      if (dx != 0) {
         while(travelled < Math.abs(dx)) {
            // The step is the remaining distance, but never more than 4 pixels.
            int step = Math.min(Math.abs(dx) - travelled, 4);
            int left = dx > 0 ? 0 : 1;
            int side = left != 0 ? 2 : 3;
            int reach = step + halfWidth;
            int edgeX = newX + (left != 0 ? -reach : reach);
            if (!this.canMoveTo(newX - halfWidth + (left != 0 ? -step : step), top, width, height, type)) {
               // On a blocked move the position is clamped against clipRect at the opposite side
               // (side ^ 1); moving right uses clipRect[2] minus halfWidth, so with clipRect[2] =
               // 40 and width 16 the entity stops at x = 32.
               newX = (short)(clipRect[side ^ 1] + (left != 0 ? halfWidth : -halfWidth));
               entity.moved = false;
               entity.collisionSide = -1;
               break;
            }

            // Entities of type 5 with tier 2 are limited only by isOutOfBounds; all others must
            // find walkable ground at both the top and bottom corner of the leading edge.
            if (type == 5 && ((Monster)entity).tier == 2) {
               if (isOutOfBounds(edgeX, top)) {
                  entity.moved = false;
               } else if (isOutOfBounds(edgeX, newY)) {
                  entity.moved = false;
               }

               if (!entity.moved) {
                  entity.collisionSide = -1;
                  newX = (short)(clipRect[side ^ 1] + (left != 0 ? halfWidth : -halfWidth));
                  break;
               }
            } else {
               boolean topFree = true;
               boolean bottomFree = true;
               short blockedX = 0;
               if (!this.isWalkable(edgeX, top)) {
                  blockedX = (short)(clipRect[side ^ 1] + (left != 0 ? halfWidth : -halfWidth));
                  entity.moved = false;
                  topFree = false;
               }

               if (!this.isWalkable(edgeX, newY)) {
                  blockedX = (short)(clipRect[side ^ 1] + (left != 0 ? halfWidth : -halfWidth));
                  entity.moved = false;
                  bottomFree = false;
               }

               // collisionSide records which corner was still free: 0 when only the top corner was
               // clear, 1 when only the bottom was clear, -1 when both were blocked.
               if (!entity.moved) {
                  if (topFree) {
                     entity.collisionSide = 0;
                  } else if (bottomFree) {
                     entity.collisionSide = 1;
                  } else {
                     entity.collisionSide = -1;
                  }

                  newX = blockedX;
                  break;
               }
            }

            if (entity.moved) {
               newX = (short)(newX + (left != 0 ? -step : step));
               travelled += Math.abs(step);
            }
         }
      }

      if (dy != 0) {
         travelled = 0;

         while(travelled < Math.abs(dy)) {
            int step = Math.min(Math.abs(dy) - travelled, 4);
            int up = dy > 0 ? 0 : 1;
            int side = up != 0 ? 0 : 1;
            // Moving up clamps to clipRect[1] plus height, so the bottom edge sits height below
            // that value; moving down clamps to clipRect[0].
            if (!this.canMoveTo(newX - halfWidth, top + (up != 0 ? -step : step), width, height, type)) {
               newY = (short)(clipRect[side ^ 1] + (up != 0 ? height : 0));
               entity.moved = false;
               entity.collisionSide = -1;
               break;
            }

            if (type == 5 && ((Monster)entity).tier == 2) {
               // The probe row is the top edge after the step when moving up (newY - step -
               // height) and newY + step when moving down.
               if (isOutOfBounds(newX - halfWidth, newY + (up != 0 ? -step - height : step))) {
                  entity.moved = false;
               } else if (isOutOfBounds(newX + halfWidth - 1, newY + (up != 0 ? -step - height : step))) {
                  entity.moved = false;
               }

               if (!entity.moved) {
                  entity.collisionSide = -1;
                  newY = (short)(clipRect[side ^ 1] + (up != 0 ? height : 0));
                  break;
               }
            } else {
               boolean leftFree = true;
               boolean middleFree = true;
               boolean rightFree = true;
               short blockedY = 0;
               if (!this.isWalkable(newX - halfWidth, newY + (up != 0 ? -step - height : step))) {
                  blockedY = (short)(clipRect[side ^ 1] + (up != 0 ? height : 0));
                  entity.moved = false;
                  leftFree = false;
               }

               if (!this.isWalkable(newX, newY + (up != 0 ? -step - height : step))) {
                  blockedY = (short)(clipRect[side ^ 1] + (up != 0 ? height : 0));
                  entity.moved = false;
                  middleFree = false;
               }

               if (!this.isWalkable(newX + halfWidth - 1, newY + (up != 0 ? -step - height : step))) {
                  blockedY = (short)(clipRect[side ^ 1] + (up != 0 ? height : 0));
                  entity.moved = false;
                  rightFree = false;
               }

               // collisionSide 2 means the left and middle probes were clear, and 3 means the
               // right and middle probes were clear; any other mix gives -1.
               if (!entity.moved) {
                  if (leftFree && middleFree) {
                     entity.collisionSide = 2;
                  } else if (rightFree && middleFree) {
                     entity.collisionSide = 3;
                  } else {
                     entity.collisionSide = -1;
                  }

                  newY = blockedY;
                  break;
               }
            }

            if (entity.moved) {
               newY = (short)(newY + (up != 0 ? -step : step));
               travelled += Math.abs(step);
            }
         }
      }

      entity.setPosition(newX, newY);
   }

   public boolean checkTriggerZones(int px, int py) {
      // A pending combat return takes priority: the flag is consumed and the cached group is
      // reloaded at the current map name.
      if (portalPending && zoneScript != null) {
         portalPending = false;
         this.setModeIdle();
         zoneScript.call(portalEntry);
         return true;
      } else {
         // Map 0 has no trigger zones.
         if (playMode != 0) {
            int size = dialogues.size();

            // each zone takes four entries: script, column, row, entry point
            for(int i = 0; i < size; i += 4) {
               // Zones are single 16-pixel tiles, so column 3, row 5 covers (48, 80) to (63, 95);
               // they are tested against the player's box centred at px with its bottom edge at
               // py.
               int zoneX = (Integer)dialogues.elementAt(i + 1) * 16;
               int zoneY = (Integer)dialogues.elementAt(i + 2) * 16;
               if (MathUtil.intersects(px - player.width / 2, py - player.height, player.width, player.height, zoneX, zoneY, 16, 16)) {
                  String script = (String)dialogues.elementAt(i);
                  if (!zoneScriptName.equals(script) || zoneScript == null) {
                     zoneScript = Renderer.loadScript(script, this);
                     zoneScriptName = script;
                  }

                  if (zoneScript != null) {
                     this.setModeIdle();
                     zoneScript.call((String)dialogues.elementAt(i + 3));
                  }

                  // Returns true even when the script failed to load, so the caller still drops
                  // the player's selection.
                  return true;
               }
            }
         }

         return false;
      }
   }

   public void handleKeys() {
      if (phase == 1) {
         switch(playMode) {
            case 1:
               // On map 1, once playerControl is set, input is handled here as well. The skill
               // screen opens once, when skill slot 0 is first filled, and skillTutorialShown blocks it
               // afterwards.
               if (playerControl) {
                  handlePlayerInput();
                  if (player.skillIds[0] != 0 && !skillTutorialShown) {
                     skillTutorialShown = true;
                     Renderer.loadScript("/npc/npc_jineng.s", GameCanvas.mapScene).call("main");
                  }
               }
               break;
            default:
               break;
         }

         if (tremorsLeft > 0) {
            ++tremorTimer;
            // Fires once every tremorInterval * 12 + 1 ticks; for example tremorInterval 2 decrements
            // tremorsLeft on the 25th tick and shifts the camera by lastShakeFrames.
            if (tremorTimer > tremorInterval * 12) {
               tremorTimer = 0;
               --tremorsLeft;
               this.setShake(1, 2, lastShakeFrames);
            }
         }

         // countdown; the player dies when it runs out
         if (countdownOn) {
            ++countdownElapsed;
            // countdownTime is the limit in units of 12 ticks; with a limit of 30, after 120 ticks
            // the display shows 20, and past 360 ticks the player loses full health and is put in
            // kind 5.
            if (countdownElapsed > countdownTime * 12) {
               countdownOn = false;
               player.addHealth(-player.maxHealth);
               player.state = 5;
               active = false;
               player.vulnerable = false;
               player.cooldown = 3;
            } else {
               MathUtil.drawNumber(7, "" + (countdownTime - countdownElapsed / 12), GameCanvas.screenWidth - 25, 5, 20, 25, 2000);
            }
         }
      }

   }

   /**
    * The old "event" record is evicted before a new buffer is filled, and the fields are written
    * in a fixed order that forms the record layout, so any reader must use the same order.
    */
   public void saveGameState() {
      eventActive = true;
      keepEvent = true;
      RmsStream.evict("event");
      RmsStream stream = new RmsStream();
      stream.initBuffer("event");

      try {
         stream.writeBoolean(mapLoadsEnemies);
         stream.writeUTF(currentMap);
         stream.writeUTF(mapTitle);
         stream.writeShort(cameraTop);
         stream.writeShort(cameraLeft);
         stream.writeShort(cameraY);
         stream.writeShort(cameraX);
         stream.writeShort(player.posX);
         stream.writeShort(player.posY);
         stream.writeUnsignedByte(player.facing);
         stream.writeBoolean(player.airborne);
         stream.writeShort(player.health);
         this.writeLevelData(stream);
         this.writeAllState(stream);
         stream.writeBoolean(tempCanFly);
         stream.writeBoolean(enemiesShown);
         stream.writeBoolean(canAttack);
         stream.writeBoolean(GameMenu.saveEnabled);
         stream.writeUTF(ScriptManager.currentScript);
         // While input is locked, the state saved before the lock is written instead of the
         // current enabled flag.
         if (GameCanvas.inputLocked) {
            stream.writeBoolean(GameCanvas.savedInputState);
         } else {
            stream.writeBoolean(controlEnabled);
         }

         stream.writeBoolean(continuanceOn);
         if (continuanceOn) {
            int size = continuanceRects.size();
            // The count is written as one unsigned byte before the four shorts of each rectangle.
            stream.writeUnsignedByte(size);

            for(int i = 0; i < size; ++i) {
               short[] rect = (short[])continuanceRects.elementAt(i);
               stream.writeShort(rect[0]);
               stream.writeShort(rect[1]);
               stream.writeShort(rect[2]);
               stream.writeShort(rect[3]);
            }
         }

         stream.writeUnsignedByte(mapTone);
         stream.writeUTF(GameCanvas.musicPath);
         stream.writeBoolean(countdownOn);
         stream.writeShort(tremorsLeft);
      } catch (IOException e) {
         e.printStackTrace();
      }

      // Runs after the catch, so the stream is closed even when a write throws IOException.
      stream.close();
      stream = null;
   }

   /**
    * Opens a fresh "event" buffer in saveStream, resets state, loads map 0 and makes this screen
    * the only view on the stack.
    */
   public void loadGameState() {
      saveStream = new RmsStream();
      saveStream.initBuffer("event");
      GameMenu.saveEnabled = true;
      this.loadMode = 2;
      this.resetState();
      this.setScreenPhase(0);
      GameCanvas.clearViews();
      GameCanvas.pushView(this);
   }

   public boolean spawnObject(int type, int subType, int posX, int posY, String data, int extra) {
      // Every case reads its arguments from data split on commas; a non-numeric entry in cases 2
      // or 3 throws NumberFormatException from parseInt.
      String[] args = MathUtil.split(data, ',');
      switch(type) {
         case 2: {
            // Enemies are skipped while attacks are off or the player is back in town, but the
            // call still reports success.
            if (!loadEnemies || backToTown) {
               return true;
            }

            int column = posX / 16;
            int row = posY / 16;
            Monster monster = new Monster(this);
            int pick = MathUtil.randomInt(args.length);
            System.out.println("loadEnemyid   " + args[pick]);
            monster.loadStats(Integer.parseInt(args[pick]));
            // Snaps to the tile's bottom centre; posX 37, posY 50 gives column 2, row 3 and a home
            // of (40, 64).
            monster.homeX = (short)(column * 16 + 8);
            monster.homeY = (short)((row + 1) * 16);
            monster.setPosition(monster.homeX, monster.homeY);
            monster.setSize(4, 4);
            // Enemies other than type 4 start facing 1 in kind 6 with the extra sprite attached;
            // type 4 enemies get a target of (0, 0, 0) instead.
            if (monster.enemyType != 4) {
               monster.facing = 1;
               monster.state = 6;
               monster.setAppearEffect(Renderer.loadSprite("/cxdh.sprite", "/cxdh.png"));
            } else {
               monster.setTarget(0, 0, 0);
            }

            monster.alive = true;
            addEnemy(monster);
            break;
         }
         case 3: {
            Building building = new Building(this, 0);
            building.kind = Building.KIND_IDLE;
            building.setPosition(posX, posY);
            building.sprite = Renderer.loadSprite(Building.modelPaths[subType], Building.modelFiles[subType]);
            short[] frame = building.sprite.getFrameRect();
            // Width and height come from the current frame's rectangle, elements 2 and 3.
            building.width = frame[2];
            building.height = frame[3];
            building.setLevel(0);
            building.params = new byte[args.length];

            for(int i = 0; i < args.length; ++i) {
               // Each parameter is cast to a byte, so values outside -128..127 wrap.
               building.params[i] = (byte)Integer.parseInt(args[i]);
            }

            addStructure(building);
            break;
         }
         case 4: {
            // subType is not passed on; every object of this kind spawns with index 0.
            spawnSpecialObject(0, posX, posY);
            break;
         }
         case 6: {
            Entity object = new Entity(this);
            object.setPosition(posX, posY);
            // The first two arguments name the sprite and image files, and subType selects the
            // frame shown.
            object.sprite = Renderer.loadSprite(args[0], args[1]);
            object.sprite.setAction(subType);
            short[] frame = object.sprite.getFrameRect();
            object.width = frame[2];
            object.height = frame[3];
            addObstacle(object);
            break;
         }
         default:
            break;
      }

      return true;
   }

	/*
	 * Runs named commands sent by a script (the Collider argument) against static game-world state:
	 * camera, player, enemy and NPC lists, tasks, timers, save slots and a fire sequence.
	 * execute matches the command string, takes its arguments through readInt, readString and
	 * readBoolean, and answers through push or pushInt. Arguments are consumed in the order the code
	 * reads them, which is often not the order the values are used. Some commands pause the script
	 * with setRunning(false) and keep it in motionScript, transformCallback or waitingScript so other code can
	 * resume it. Tile numbers become pixels by multiplying by 16.
	 */

    /**
     * Compares the command with each known name in turn; a name matching nothing goes to
     * runScriptCommand, so a name handled here always takes priority over the same name there.
     */
    public void execute(Collider script, String command) {
        if (command.equals("getBuyGame")) {
            script.pushInt(buyGame);
            System.out.println("buyGame = " + buyGame);
        } else if (command.equals("setBuyGame")) {
            // The new value is written to the background record right away, so it stays even if no
            // other save follows.
            buyGame = (byte) script.readInt();
            saveBuyGame();
            System.out.println("buyGame = " + buyGame);
        } else if (command.equals("loadBuyGame")) {
            loadBuyGame();
            System.out.println("buyGame = " + buyGame);
        } else if (command.equals("addArrow")) {
            // The first value read is passed unchanged, the second becomes (n+1)*16 and the third
            // n*16+8; for example 5, 2, 3 gives spawnSpecialObject(5, 48, 56).
            int spawnType = script.readInt();
            int row = script.readInt();
            int col = script.readInt();
            spawnSpecialObject(spawnType, (row + 1) * 16, col * 16 + 8);
        } else if (command.equals("addArrowXY")) {
            // Java evaluates arguments left to right, so the three ints reach spawnSpecialObject
            // in read order and unscaled.
            spawnSpecialObject(script.readInt(), script.readInt(), script.readInt());
        } else if (command.equals("setNowCamera")) {
            // cameraX and cameraY include the GameCanvas offset, while cameraLeft and cameraTop
            // hold the bare camera position.
            cameraX = (short) (camera.getX() + GameCanvas.offsetX);
            cameraY = (short) (camera.getY() + GameCanvas.offsetY);
            cameraLeft = (short) camera.getX();
            cameraTop = (short) camera.getY();
        } else if (command.equals("setOldCamera")) {
            // Goes back to the camera's base position with zero left and top values.
            cameraX = camera.baseX;
            cameraY = camera.baseY;
            cameraLeft = 0;
            cameraTop = 0;
        } else if (command.equals("addNpcSprite")) {
            String npcPic = script.readString();
            String npcAnime = script.readString();
            int npcId = script.readInt();
            // Loads the sprite with the animation name first and the picture name second, the
            // reverse of the read order.
            Item item = (Item) getById(npcId, npcList);
            item.sprite = Renderer.loadSprite(npcAnime, npcPic);
        } else if (command.equals("drawSun")) {
            sunShown = true;
        } else if (command.equals("bossCartoon")) {
            // Reads the animation state, then the enemy id; if no enemy has that id, nothing
            // changes and the script keeps running.
            int cartoon = script.readInt();
            int enemyId = script.readInt();
            Monster enemy = (Monster) getById(enemyId, enemies);
            if (enemy != null) {
                enemy.state = (byte) cartoon;
                enemy.phase = 0;
                // The script is paused and kept in motionScript, and NPC actions and AI are switched
                // back on so the boss animation can play.
                motionScript = script;
                script.setRunning(false);
                controlEnabled = true;
                aiEnabled = true;
            }
        } else if (command.equals("getKillEnemy")) {
            script.pushInt(gameLevel);
        } else if (command.equals("getPlayerLevel")) {
            script.pushInt(player.level);
        } else if (command.equals("setPlayerLevel")) {
            int level = script.readInt();
            player.setLevel(level);
        } else if (command.equals("setDesignation")) {
            // accepted but has no effect
            ;
        } else if (command.equals("setIsBackTown")) {
            backToTown = script.readBoolean();
        } else if (command.equals("getBackTown")) {
            script.writeBoolean(backToTown);
        } else if (command.equals("getBackMap")) {
            script.push(backMap);
        } else if (command.equals("getBackMapName")) {
            script.push(backMapName);
        } else if (command.equals("getBackMapKsox")) {
            script.push(backScript);
        } else if (command.equals("getBackPlayerX")) {
            script.pushInt(backPlayerX);
        } else if (command.equals("getBackPlayerY")) {
            script.pushInt(backPlayerY);
        } else if (command.equals("getBackPlayerDir")) {
            script.pushInt(backPlayerDir);
        } else if (command.equals("backMap")) {
            cameraTop = backCameraTop;
            cameraLeft = backCameraLeft;
            cameraY = backCameraY;
            cameraX = backCameraX;
            // The player's position and direction come from the back* snapshot; playerControl and
            // setPlayMode(1) give the player control back, the camera recentres on the hero, and backToTown is
            // cleared.
            player.setPosition(backPlayerX, backPlayerY);
            player.facing = backPlayerDir;
            playerControl = true;
            setPlayMode(1);
            centerCamera();
            backToTown = false;
        } else if (command.equals("saveEvent")) {
            // Moves the player for the moment to the given tile, y read first as (n+1)*16 and x as
            // n*16+8, saves, then puts the real position back; tile y 4 and x 2 save as 80 and 40.
            short sx = player.posX;
            short sy = player.posY;
            player.posY = (short) ((script.readInt() + 1) * 16);
            player.posX = (short) (script.readInt() * 16 + 8);
            saveGameState();
            player.posX = sx;
            player.posY = sy;
        } else if (command.equals("removeEvent")) {
            eventActive = false;
            // Clears the flag and drops the stored "event" record from RmsStream.
            RmsStream.evict("event");
        } else if (command.equals("loadEvent")) {
            loadGameState();
        } else if (command.equals("clearEnemy")) {
            int enemyType = script.readInt();
            // Walks the list from the end so removing an element does not shift indexes not yet
            // visited.
            for (int i = enemies.size() - 1; i >= 0; i--) {
                if (((Monster) enemies.elementAt(i)).enemyType == enemyType) {
                    enemies.removeElementAt(i);
                }
            }
            if (enemyType == 2) {
                attackEntities.removeAllElements();
            }
            // Marks the world as changed once the enemies are removed.
            dirty = true;
        } else if (command.equals("setWantTime")) {
            int time = script.readInt();
            this.setWantTime(time);
        } else if (command.equals("setBossAiLevel")) {
            patternIndex = (byte) script.readInt();
            hitEnemy = null;
        } else if (command.equals("setBossState")) {
            // Reads state, then phase, then the enemy id.
            int state = script.readInt();
            int phase = script.readInt();
            Monster enemy = (Monster) getById(script.readInt(), enemies);
            if (enemy != null) {
                enemy.phase = (byte) phase;
                enemy.state = (byte) state;
            }
        } else if (command.equals("setRunBoss")) {
            aiEnabled = script.readBoolean();
        } else if (command.equals("playerChange")) {
            // accepted but has no effect
            ;
        } else if (command.equals("beginBecome")) {
            fading = true;
            this.transformCallback = script;
            script.setRunning(false);
        } else if (command.equals("addMission")) {
            // Reads the picture then the animation, but addTask takes them in the other order,
            // with 1 as its second argument.
            String taskContent = script.readString();
            String taskTitle = script.readString();
            int taskId = script.readInt();
            addTask(taskId, 1, taskTitle, taskContent);
        } else if (command.equals("setHintSite")) {
            // The y tile is read before x; both are turned into pixels with +8, so tile 3 becomes
            // 56.
            this.hintY = (short) (script.readInt() * 16 + 8);
            this.hintX = (short) (script.readInt() * 16 + 8);
            this.hintActive = true;
            this.hintCount = 20;
        } else if (command.equals("removeMission")) {
            // Only the first task with a matching id is removed; its NPC loses its script when
            // npcId is non-zero, and the return leaves execute at once.
            int taskId = script.readInt();
            int size = tasks.size();
            for (int i = 0; i < size; i++) {
                Task task = (Task) tasks.elementAt(i);
                if (task.id == taskId) {
                    if (task.npcId != 0) {
                        Item item = (Item) getById(task.npcId, npcList);
                        if (item != null) {
                            item.setCue(null);
                        }
                    }
                    tasks.removeElementAt(i);
                    return;
                }
            }
        } else if (command.equals("missionIsOver")) {
            int taskId = script.readInt();
            // Pushes the boolean result of isTaskComplete for the id read.
            script.writeBoolean(isTaskComplete(taskId));
        } else if (command.equals("setMissionFinish")) {
            // The flag is read before the task id; a task no longer in the list only logs a
            // message.
            boolean finished = script.readBoolean();
            int taskId = script.readInt();
            Task task = findTask(taskId);
            if (task != null) {
                task.finished = finished;
            } else {
                System.out.println("任务已删除  " + taskId);
            }
        } else if (command.equals("setMissionLabel")) {
            // Reads the label text, the label id, then the task id; setting a label also marks the
            // task unfinished.
            String label = script.readString();
            int labelId = script.readInt();
            int taskId = script.readInt();
            Task task = findTask(taskId);
            if (task != null) {
                task.kind = (byte) labelId;
                task.finished = false;
                // Splitting on '|' gives one part: content only; two: content and note; three:
                // title, target, content; four or more: title, target, content, note, with extra
                // parts ignored. A target of "无" is stored as an empty string, so "A|无|B" gives
                // title A, empty target, content B.
                String[] categories = MathUtil.split(label, '|');
                if (categories.length == 1) {
                    task.content = label;
                } else if (categories.length == 2) {
                    task.content = categories[0];
                    task.finishText = categories[1];
                } else if (categories.length == 3) {
                    task.title = categories[0];
                    if (categories[1].equals("无")) {
                        task.target = "";
                    } else {
                        task.target = categories[1];
                    }
                    task.content = categories[2];
                } else {
                    task.title = categories[0];
                    if (categories[1].equals("无")) {
                        task.target = "";
                    } else {
                        task.target = categories[1];
                    }
                    task.content = categories[2];
                    task.finishText = categories[3];
                }

                // Clears old enemy and prop records before the new content is parsed, so targets
                // from an earlier label do not carry over.
                task.targetGoalCount = 0;
                task.itemGoalCount = 0;
                task.targetIds = null;
                task.targetRequired = null;
                task.targetProgress = null;
                task.itemIds = null;
                task.itemRequired = null;
                task.itemProgress = null;
                String content = task.content;
                int length = content.length();

                // Markers in the text: '#' enemy kill record, '@' prop step, '*' kill all living enemies
                for (int i = 0; i < length - 4; i++) {
                    if (content.charAt(i) == '#') {
                        // For '#', one digit gives the count N, N two-digit enemy types follow,
                        // one character is skipped, then comes a two-digit kill count; "#20305x12"
                        // records types 3 and 5 with 12 kills.
                        int count = Integer.parseInt(content.substring(i + 1, i + 2));
                        byte[] enemyTypes = new byte[count];
                        for (int n = 0; n < count; n++) {
                            enemyTypes[n] = (byte) Integer.parseInt(content.substring(i + 2 + n * 2, i + 4 + n * 2));
                        }
                        this.addTargetGoal(task, enemyTypes,
                                Integer.parseInt(content.substring(i + 3 + count * 2, i + 5 + count * 2)));
                        i += 5 + count * 2;
                    } else if (content.charAt(i) == '@') {
                        // For '@', two digits give the prop id, one character is skipped, then two
                        // digits give the count; "@07x03" adds prop 7 with count 3.
                        this.addItemGoal(task, Integer.parseInt(content.substring(i + 1, i + 3)),
                                Integer.parseInt(content.substring(i + 4, i + 6)));
                        i += 6;
                    } else if (content.charAt(i) == '*') {
                        // For '*', the target is the number of enemies alive at this moment,
                        // recorded under enemy type 0.
                        int liveEnemies = this.countLiveEnemies();
                        this.addTargetGoal(task, new byte[]{0}, liveEnemies);
                        i += 6;
                    }
                }
            } else {
                System.out.println("任务已删除  " + taskId);
            }
        } else if (command.equals("getMissionLabel")) {
            int taskId = script.readInt();
            Task task = findTask(taskId);
            // Pushes the label of an active task, -1 if the id is in finishedTasks, and 0 if the
            // id is found in neither.
            if (task != null) {
                script.pushInt(task.kind);
            } else {
                int size = finishedTasks.size();
                for (int i = 0; i < size; i++) {
                    if (((Integer) finishedTasks.elementAt(i)).intValue() == taskId) {
                        System.out.println("已完成任务     " + taskId);
                        script.pushInt(-1);
                        return;
                    }
                }

                System.out.println("没有任务     " + taskId);
                script.pushInt(0);
            }
        } else if (command.equals("setOnlyMission")) {
            // Adds the id without checking whether it is already there.
            finishedTasks.addElement(new Integer(script.readInt()));
        } else if (command.equals("addMissionEnemy")) {
            // Reads the kill count, the enemy type, then the task id, and adds a single-type kill
            // record.
            int count = script.readInt();
            int enemyType = script.readInt();
            Task task = findTask(script.readInt());
            if (task != null) {
                this.addTargetGoal(task, new byte[]{(byte) enemyType}, count);
            }
        } else if (command.equals("addMissionProp")) {
            // Reads the count, the prop id, then the task id.
            int count = script.readInt();
            int propId = script.readInt();
            Task task = findTask(script.readInt());
            if (task != null) {
                this.addItemGoal(task, propId, count);
            }
        } else if (command.equals("setMissionNpc")) {
            // For an existing task, the old NPC's script is cleared before the new npc id is
            // stored.
            int npcId = script.readInt();
            int taskId = script.readInt();
            Task task = findTask(taskId);
            if (task != null) {
                Item item = (Item) getById(task.npcId, npcList);
                if (item != null) {
                    item.setCue(null);
                }
                task.npcId = (byte) npcId;
            } else {
                // A task id already in finishedTasks is never created again; otherwise a new Task
                // with label 0 is added, with both ids narrowed to byte.
                int size = finishedTasks.size();
                for (int i = 0; i < size; i++) {
                    if (((Integer) finishedTasks.elementAt(i)).intValue() == taskId) {
                        return;
                    }
                }

                Task newTask = new Task();
                newTask.id = (byte) taskId;
                newTask.npcId = (byte) npcId;
                newTask.kind = 0;
                tasks.addElement(newTask);
            }
        } else if (command.equals("setMissionScript")) {
            String taskScript = script.readString();
            Task task = findTask(script.readInt());
            if (task != null) {
                task.finishScript = taskScript;
            }
        } else if (command.equals("addPlayerAttribute")) {
            // Adds to the player's unspent attribute points; the read value is narrowed to short
            // first.
            player.attrPoints += (short) script.readInt();
        } else if (command.equals("addFire")) {
            String fireText = script.readString();
            baseDamage = (byte) script.readInt();
            fireCenterX = (short) script.readInt();
            // Every two characters of the text make one entry of fireData, so a ten-character text
            // gives five entries.
            int length = fireText.length();
            fireData = new byte[length / 2];

            // two digits per entry, "+" picks a random value
            for (int i = 0; i < length; i += 2) {
                if (fireText.substring(i, i + 1).equals("+")) {
                    // The value is random(2,4)*10 + random(1,5); results 3 and 2 give 32.
                    fireData[i / 2] = (byte) (MathUtil.randomRange(2, 4) * 10 + MathUtil.randomRange(1, 5));
                } else {
                    fireData[i / 2] = (byte) Integer.parseInt(fireText.substring(i, i + 2));
                }
            }

            // Resetting index and timer starts the new fire sequence from its first entry.
            fireIndex = 0;
            fireTimer = 10;
        } else if (command.equals("setIsSave")) {
            GameMenu.saveEnabled = script.readBoolean();
        } else if (command.equals("getIsSave")) {
            script.writeBoolean(GameMenu.saveEnabled);
        } else if (command.equals("saveTemp")) {
            // Works like saveEvent, but writes to slot tempSlot and then sets hasTempSave.
            short sx = player.posX;
            short sy = player.posY;
            player.posY = (short) ((script.readInt() + 1) * 16);
            player.posX = (short) (script.readInt() * 16 + 8);
            saveGameSlot(tempSlot);
            player.posX = sx;
            player.posY = sy;
            hasTempSave = true;
        } else if (command.equals("delectTemp")) {
            deleteGameSlot(tempSlot);
            hasTempSave = false;
        } else if (command.equals("setCamera")) {
            // Reads x, y, left, top in tiles and stores each as pixels; tile 5 becomes 80.
            cameraX = (short) (script.readInt() * 16);
            cameraY = (short) (script.readInt() * 16);
            cameraLeft = (short) (script.readInt() * 16);
            cameraTop = (short) (script.readInt() * 16);
        } else if (command.equals("setCanAttack")) {
            canAttack = script.readBoolean();
        } else if (command.equals("setMachinery")) {
            // The three cartoon values are read in reverse, third first, then the machine id.
            int third = script.readInt();
            int second = script.readInt();
            int first = script.readInt();
            int machineId = script.readInt();
            Monster machine = null;

            // Searches from the end, so if several enemies share the id the last one in the list
            // is used.
            for (int d = enemies.size() - 1; d >= 0; --d) {
                Monster candidate = (Monster) enemies.elementAt(d);
                if (candidate.id == machineId) {
                    machine = candidate;
                    break;
                }
            }

            // If no enemy has the id, a message names it and the command ends without changing
            // anything.
            if (machine == null) {
                GameCanvas.logMessage("setEnemyCartoon wrong:" + machineId);
                return;
            }

            machine.setCartoon(first, second, third);
        } else if (command.equals("searchWay")) {
            // The two targets are passed to moveTo in the reverse of their read order; the script
            // waits in waitingScript while the player walks at speed 40.
            int targetY = script.readInt();
            int targetX = script.readInt();
            player.autoMoving = true;
            player.moveTo(targetX, targetY);
            player.setMoveSpeed(40);
            script.setRunning(false);
            waitingScript = script;
        } else if (command.equals("setNpcLayout")) {
            int layout = script.readInt();
            Item item = (Item) getById(script.readInt(), npcList);
            if (item != null) {
                // hasLayout is set together with layout, so the layout value is marked as in use.
                item.hasLayout = true;
                item.layout = (short) layout;
            }
        } else if (command.equals("setNpcCollision")) {
            int collisionWidth = script.readInt();
            int collisionHeight = script.readInt();
            Item item = (Item) getById(script.readInt(), npcList);
            if (item != null) {
                // Width is read before height; both are narrowed to short.
                item.height = (short) collisionHeight;
                item.width = (short) collisionWidth;
            }
        } else if (command.equals("setMultiple")) {
            // Sets the multiplier shared by all Monster instances.
            Monster.expMultiplier = (byte) script.readInt();
        } else if (command.equals("isDemo")) {
            demoMode = script.readBoolean();
        } else {
            this.runScriptCommand(script, command);
        }
    }

    /**
     * Counts non-null, living enemies whose enemyType is not 4, walking from the end; the '*' task
     * marker uses it.
     */
    private int countLiveEnemies() {
        int count = 0;

        for (int i = enemies.size() - 1; i >= 0; --i) {
            Monster enemy = (Monster) enemies.elementAt(i);
            if (enemy != null && enemy.alive && enemy.enemyType != 4) {
                ++count;
            }
        }

        return count;
    }

    // A time of 0 switches the countdown off
    private void setWantTime(int time) {
        if (time == 0) {
            countdownTime = 0;
            countdownOn = false;
            countdownElapsed = 0;
        } else {
            // Every call resets countdownElapsed to 0, so giving a new time restarts the countdown from
            // zero.
            countdownTime = (short) time;
            countdownOn = true;
            countdownElapsed = 0;
        }
    }

	/*
	 * Runs the world side of the scripting system, turning a named script command into changes to the
	 * map, camera, player, NPCs, enemies, buildings, boss loot and save data. Every command reads its
	 * arguments from the Collider input in a fixed order, and query commands write their answer back
	 * into the same input. Most state is static and is shared by all commands: the npcList, enemies
	 * and buildings vectors, which are searched by id or by scriptId. Commands that must wait for
	 * something (setBldgTarget, setTeachKey, setBlackScreen, getEnemyHp, getEnemyNum, getPlayerHp)
	 * keep a reference to the input and call setRunning(false), so another part of the game can later
	 * resume that script.
	 */

    /**
     * Dispatches one script command by comparing its name against each known string in turn; an
     * unknown name does nothing. Each branch must read its arguments in exactly the order the
     * script wrote them, or every later value is shifted. Query branches answer with pushInt or
     * writeBoolean. Branches that wait store the input and call setRunning(false). A lookup that
     * misses usually shows a message and returns early, leaving the rest of that command's
     * arguments unread.
     */
    private void runScriptCommand(Collider input, String command) {
        if (command.equals("addBldg")) {
            int mirrorPos = input.readInt();
            int frame = input.readInt();
            int bldgY = input.readInt();
            int bldgX = input.readInt();
            String scriptPath = input.readString();
            String imagePath = input.readString();
            String spritePath = input.readString();
            int id = input.readInt();
            // Reads the eight arguments in one order and passes them to addBuilding in the reverse
            // order, as KIND_SITE buildings.
            addBuilding(Building.KIND_SITE, id, spritePath, imagePath, scriptPath, bldgX,
                    bldgY, frame, mirrorPos);
        } else if (command.equals("addGoods")) {
            // The first integer is a tile index turned into a bottom pixel edge, (n + 1) * 16. The
            // second becomes a tile centre, n * 16 + 8. For example, 2 and 3 give 48 and 56.
            int itemY = (input.readInt() + 1) * 16;
            int itemX = input.readInt() * 16 + 8;
            int itemId = input.readInt();
            Item2 item = Item2.create(input.readInt(), itemId, 0);
            // setPosition receives the centre value first. posX and posY are then given the same
            // pair, so they match the position just set.
            item.setPosition(itemX, itemY);
            item.posX = (short) itemX;
            item.posY = (short) itemY;
            addGroundItem(item);
        } else if (command.equals("isMinusMp")) {
            manaCostEnabled = input.readBoolean();
        } else if (command.equals("setBldgTarget")) {
            boolean skipWait = input.readBoolean();
            int speed = input.readInt();
            int targetY = input.readInt();
            int targetX = input.readInt();
            int bldgId = input.readInt();
            // The fifth integer selects the building. The fourth becomes targetX, the third targetY, and
            // the second sets both velX and velY.
            Building bldg = (Building) getById(bldgId, buildings);
            if (bldg != null) {
                bldg.kind = Building.KIND_MOVING;
                bldg.targetX = (short) targetX;
                bldg.targetY = (short) targetY;
                bldg.velX = (byte) speed;
                bldg.velY = (byte) speed;
                // A false first flag suspends the script until the building is handled through
                // motionScript. Nothing is stored if the building was not found.
                if (!skipWait) {
                    input.setRunning(false);
                    motionScript = input;
                } else {
                    motionScript = null;
                }
            }
        } else if (command.equals("menuIsBack")) {
            GameMenu.navEnabled = input.readBoolean();
        } else if (command.equals("setHaveStar")) {
            haveStar = input.readBoolean();
        } else if (command.equals("removeEnemy")) {
            int id = input.readInt();
            Entity enemy = getById(id, enemies);
            // removeMonster is called even when getById found no match, so it receives null in
            // that case.
            removeMonster(enemy);
        } else if (command.equals("addFireArea")) {
            int mirrorPos = input.readInt();
            int frame = input.readInt();
            int endRow = input.readInt();
            int endCol = input.readInt();
            int startRow = input.readInt();
            int startCol = input.readInt();
            String imagePath = input.readString();
            String spritePath = input.readString();
            int bldgId = input.readInt();
            // Row and column ranges are inclusive. For example, startCol 2 and endCol 4 give 3
            // columns, and an end below its start gives no buildings.
            int cols = endCol + 1 - startCol;
            int rows = endRow + 1 - startRow;
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    // Each tile gets a bottom y of (row + 1) * 16 and a centre x of col * 16 + 8.
                    // For row 1 and col 3, that is y 32 and x 56.
                    int bldgY = ((i + startRow) + 1) * 16;
                    int bldgX = (j + startCol) * 16 + 8;
                    int bldgMirrorPos = mirrorPos;
                    // A mirrorPos of -1 means each building uses its own tile's bottom y instead of
                    // one shared value.
                    if (mirrorPos == -1) {
                        bldgMirrorPos = bldgY;
                    }
                    addBuilding(Building.KIND_SITE, bldgId, spritePath, imagePath, "", bldgX,
                            bldgY, frame, bldgMirrorPos);
                }
            }
        } else if (command.equals("setRepetitionSite")) {
            int count = input.readInt();
            for (int i = 0; i < count; ++i) {
                // Each site adds three integers, stored as strings, in the order read.
                repetitionSites.addElement("" + input.readInt());
                repetitionSites.addElement("" + input.readInt());
                repetitionSites.addElement("" + input.readInt());
            }
        } else if (command.equals("isDrawALKSBG")) {
            scrollBackground = input.readBoolean();
            // Renderer flag 6 is set only when the flag is being turned off.
            if (!scrollBackground) {
                Renderer.releaseImage(6);
            }
        } else if (command.equals("setRepetitionId")) {
            int count = input.readInt();
            repetitionIds = new byte[count];
            // Fills from the end, so with count 3 the values read go into indices 2, 1 and 0.
            for (int i = count - 1; i >= 0; --i) {
                repetitionIds[i] = (byte) input.readInt();
            }
        } else if (command.equals("setRepetition")) {
            // Restarts repetitionWave, stores the name, x and repetitionWaves, and marks the repetition as active.
            repetitionWave = 0;
            repetitionOn = true;
            repetitionName = input.readString();
            repetitionBonus = (short) input.readInt();
            repetitionWaves = (byte) input.readInt();
            centerEffect = Renderer.loadSprite("/djs.sprite", "djs");
        } else if (command.equals("getRepetitionWin")) {
            // Answers with the current repetitionWon flag without changing it.
            input.writeBoolean(repetitionWon);
        } else if (command.equals("longAttackRect")) {
            longRectLayer = (short) input.readInt();
            longRectY = (short) input.readInt();
            longRectX = (short) input.readInt();
            longRectState = 0;
        } else if (command.equals("closeLongRect")) {
            longRectState = -1;
        } else if (command.equals("mapToning")) {
            mapTone = (byte) input.readInt();
        } else if (command.equals("setContinuance")) {
            int endRow = input.readInt();
            int endCol = input.readInt();
            int startRow = input.readInt();
            int startCol = input.readInt();
            // Inclusive tile range turned into a pixel rectangle. For example, startCol 2 and
            // endCol 5 give a width of 4 tiles, which is 64 pixels, starting at x 32.
            int width = endCol + 1 - startCol;
            int height = endRow + 1 - startRow;
            continuanceOn = true;
            short[] region = new short[4];
            region[0] = (short) (startCol * 16);
            region[1] = (short) (startRow * 16);
            region[2] = (short) (width * 16);
            region[3] = (short) (height * 16);
            if (continuanceRects == null) {
                continuanceRects = new Vector();
            }
            continuanceRects.addElement(region);
        } else if (command.equals("addBossBox")) {
            int boxY = input.readInt();
            int boxX = input.readInt();
            String imagePath = input.readString();
            String spritePath = input.readString();
            int id = input.readInt();
            // The box's size comes from elements 2 and 3 of the loaded sprite's frame sizes. Its
            // sequence starts at 1.
            Building bldg = new Building(this, id);
            bldg.setPosition(boxX, boxY);
            bldg.kind = Building.KIND_LOOT;
            bldg.sprite = Renderer.loadSprite(spritePath, imagePath);
            short[] bounds = bldg.sprite.getFrameRect();
            bldg.width = bounds[2];
            bldg.height = bounds[3];
            bldg.sequence = 1;
            addStructure(bldg);
        } else if (command.equals("addBossMoney")) {
            bossMoney = (short) input.readInt();
        } else if (command.equals("addBossPhysic")) {
            // Each entry is read as an id followed by a rate. The count sets the length of both
            // arrays.
            int count = input.readInt();
            bossPhysicChances = new short[count];
            bossPhysicItems = new byte[count];
            for (int i = 0; i < count; i++) {
                bossPhysicChances[i] = (short) input.readInt();
                bossPhysicItems[i] = (byte) input.readInt();
            }
        } else if (command.equals("addBossWeapon")) {
            int count = input.readInt();
            bossWeaponItems = new byte[count];
            bossWeaponChances = new short[count];
            for (int i = 0; i < count; i++) {
                bossWeaponChances[i] = (short) input.readInt();
                bossWeaponItems[i] = (byte) input.readInt();
            }
        } else if (command.equals("addBossRecovery")) {
            int count = input.readInt();
            bossRecoveryItems = new byte[count];
            bossRecoveryChances = new short[count];
            for (int i = 0; i < count; i++) {
                bossRecoveryChances[i] = (short) input.readInt();
                bossRecoveryItems[i] = (byte) input.readInt();
            }
        } else if (command.equals("setBldgAction")) {
            // Arguments are read as sequence, action, building id. A missing building is ignored
            // silently.
            int sequence = input.readInt();
            int action = input.readInt();
            int id = input.readInt();
            Building bldg = (Building) getById(id, buildings);
            if (bldg != null) {
                bldg.setAnimation(action);
                bldg.sequence = (byte) sequence;
            }
        } else if (command.equals("setNpcNextAction")) {
            // The first integer becomes nextAction and the second selects the NPC.
            int nextAction = input.readInt();
            int npcId = input.readInt();
            Item npc = (Item) getById(npcId, npcList);
            if (npc != null) {
                npc.nextAction = (byte) nextAction;
            }
        } else if (command.equals("setMissionEnemy")) {
            int dropResId = input.readInt();
            int scriptId = input.readInt();
            // Every enemy whose scriptId matches gets the drop item, so duplicate scriptId values
            // are all updated.
            for (int i = enemies.size() - 1; i >= 0; i--) {
                Monster enemy = (Monster) enemies.elementAt(i);
                if (enemy.scriptId == scriptId) {
                    enemy.setDropItem(dropResId);
                }
            }
        } else if (command.equals("setRevivalEnemy")) {
            int charges = input.readInt();
            int scriptId = input.readInt();
            // Sets charges on every enemy with the matching scriptId.
            for (int i = enemies.size() - 1; i >= 0; i--) {
                Monster enemy = (Monster) enemies.elementAt(i);
                if (enemy.scriptId == scriptId) {
                    enemy.charges = (byte) charges;
                }
            }
        } else if (command.equals("setNpcCartoonTime")) {
            // The first integer becomes cartoonTime, cast to byte, and the second selects the NPC.
            int cartoonTime = input.readInt();
            int npcId = input.readInt();
            Item npc = (Item) getById(npcId, npcList);
            if (npc != null) {
                npc.cartoonTime = (byte) cartoonTime;
            }
        } else if (command.equals("removeBldg")) {
            int id = input.readInt();
            // Scans from the end, so removing the entry at i does not shift entries still to be
            // checked. Every building with that id is removed.
            for (int i = buildings.size() - 1; i >= 0; --i) {
                Building effect = (Building) buildings.elementAt(i);
                if (effect.id == id) {
                    removeBuilding(effect);
                }
            }
        } else if (command.equals("addNpcEffect")) {
            int resId = input.readInt();
            int id = input.readInt();
            Item target;
            // An id of 0 targets the player instead of an NPC.
            if (id == 0) {
                target = player;
            } else {
                target = (Item) getById(id, npcList);
            }
            if (target != null) {
                spawnEffect(0, 12, target, resId);
            }
        } else if (command.equals("setNpcCue")) {
            boolean clearCue = input.readBoolean();
            int style = input.readInt();
            int id = input.readInt();
            Item npc = (Item) getById(id, npcList);
            if (npc != null) {
                // True clears the cue. False loads the /tanhao sprite as the cue and sets the
                // NPC's action to the style value.
                if (clearCue) {
                    npc.setCue(null);
                } else {
                    npc.setCue(Renderer.loadSprite("/tanhao.sprite", "/tanhao.png"));
                    npc.setAnimation(style);
                }
            }
        } else if (command.equals("toMapCue")) {
            String text = input.readString();
            addMessage(text);
        } else if (command.equals("setBecome")) {
            String imagePath = input.readString();
            String spritePath = input.readString();
            // If either name is empty, the become image is cleared instead of loaded.
            if (spritePath.equals("") || imagePath.equals("")) {
                becomeImage = null;
            } else {
                becomeImage = Renderer.loadSprite(spritePath, imagePath);
            }
            becomeFlag = true;
        } else if (command.equals("toPropMenu")) {
            // Opens the note menu, switches it to the items page, and marks the prop menu as
            // open.
            GameCanvas.openNoteMenu();
            GameCanvas.noteScene.initItemsLayout();
            GameMenu.propMenuOpen = true;
        } else if (command.equals("toGameMenu")) {
            GameCanvas.openNoteMenu();
        } else if (command.equals("removeMenu")) {
            // Removes the note menu view and then resets its state.
            GameCanvas.removeView(GameCanvas.noteScene);
            GameCanvas.noteScene.clear();
        } else if (command.equals("setMenuKey")) {
            int id = input.readInt();
            // Sets Flags.bits and enables menu navigation, then feeds the key stored in
            // Flags.keyCodes[id] to the canvas. The menu cursor is reset to 0 before the menu handles
            // its keys.
            Flags.bits = 1;
            GameMenu.navEnabled = true;
            GameCanvas.getInstance().keyPressed(Flags.keyCodes[id]);
            GameCanvas.noteScene.selectedIndex = 0;
            GameCanvas.noteScene.handleMenuKeys();
        } else if (command.equals("setTeachKey")) {
            if (teachKeys == null) {
                teachKeys = new Vector();
            }
            // Saves the old control flag in savedPlayerControl, then gives the player control in mode 1
            // with the view on the player.
            savedPlayerControl = playerControl;
            playerControl = true;
            setPlayMode(1);
            focusCameraOn(player, null, false);
            teachAllKeys = input.readBoolean();
            int count = input.readInt();
            for (int i = 0; i < count; i++) {
                // Each recognised button label adds one fixed key code. Unrecognised labels add
                // nothing.
                String btn = input.readString();
                if (btn.equals("2")) {
                    teachKeys.addElement(new Integer(8200));
                } else if (btn.equals("4")) {
                    teachKeys.addElement(new Integer(32800));
                } else if (btn.equals("6")) {
                    teachKeys.addElement(new Integer(65664));
                } else if (btn.equals("8")) {
                    teachKeys.addElement(new Integer(16896));
                } else if (btn.equals("5")) {
                    teachKeys.addElement(new Integer(131136));
                } else if (btn.equals("*")) {
                    teachKeys.addElement(new Integer(2048));
                } else if (btn.equals("#")) {
                    teachKeys.addElement(new Integer(4096));
                } else if (btn.equals("7")) {
                    teachKeys.addElement(new Integer(256));
                } else if (btn.equals("9")) {
                    teachKeys.addElement(new Integer(1024));
                } else if (btn.equals("0")) {
                    teachKeys.addElement(new Integer(2));
                }
            }
            // Keeps the script and suspends it until the teaching sequence resumes it.
            teachScript = input;
            input.setRunning(false);
        } else if (command.equals("setBlackScreen")) {
            curtainSpeed = (byte) input.readInt();
            curtainMax = (short) input.readInt();
            // Scales the script height by screen height over 320. For example, 50 on a
            // 640-pixel-high screen becomes 100. The multiply is done in int before the division.
            curtainMax = (short) (GameCanvas.screenHeight * curtainMax / 320);
            blackScreenOn = input.readBoolean();
            // Turning the black screen on restarts its timer at 0. Turning it off leaves the timer
            // unchanged.
            if (blackScreenOn) {
                curtainHeight = 0;
            }
            blackScreenFade = input.readBoolean();
            waitingScript = input;
            input.setRunning(false);
        } else if (command.equals("playFlash")) {
            flashActive = true;
            int duration = input.readInt();
            // The flash ends at frameCount plus the duration. For example, base 120 and
            // duration 30 give 150.
            flashEnd = frameCount + duration;
            // The colour text is parsed as hexadecimal. Text that is not valid hex throws
            // NumberFormatException.
            flashColor = Integer.parseInt(input.readString(), 16);
        } else if (command.equals("playSkill")) {
            int id = input.readInt();
            // The player is set to motion 3. A skill of kind 0 starts at step 0, and any other
            // kind starts at step 4.
            player.setState(3);
            activeSkill = new Bomb(this, player);
            activeSkill.setSkill(id);
            if (activeSkill.castKind == 0) {
                player.stepIndex = 0;
            } else {
                player.stepIndex = 4;
            }
        } else if (command.equals("enemyPlaySkill")) {
            int id = input.readInt();
            int monsterId = input.readInt();
            Monster target = (Monster) getById(monsterId, enemies);
            if (target == null) {
                // A missing enemy only shows a message. activeSkill keeps its previous Bomb.
                GameCanvas.logMessage("enemyVector id null:" + monsterId);
            } else {
                target.setState(3);
                activeSkill = new Bomb(this, target);
                activeSkill.setSkill(id);
                addEffect(activeSkill);
            }
        } else if (command.equals("setEnemyAi")) {
            int ai = input.readInt();
            // Applies the same AI value to every current enemy.
            for (int i = enemies.size() - 1; i >= 0; i--) {
                Monster enemy = (Monster) enemies.elementAt(i);
                enemy.variant = (byte) ai;
            }
        } else if (command.equals("npcPlaySkill")) {
            int id = input.readInt();
            int npcId = input.readInt();
            Item npc = (Item) getById(npcId, npcList);
            if (npc == null) {
                GameCanvas.logMessage("normalNpcVector id null:" + npcId);
            } else {
                activeSkill = new Bomb(this, npc);
                activeSkill.setSkill(id);
                addEffect(activeSkill);
            }
        } else if (command.equals("drawPlaerState")) {
            hudVisible = input.readBoolean();
        } else if (command.equals("addBox")) {
            int row = input.readInt();
            int col = input.readInt();
            String colorPath = input.readString();
            int kind = input.readInt();
            int id = input.readInt();
            // BoxTable.check gives the box's saved state. State 2 means no box is created. Only
            // states 0 and 1 add a box, and they pick action 0 or 1 for its sprite.
            int boxState = BoxTable.check(id);
            if (boxState == 0x02) {
                return;
            } else {
                Building bldg = new Building(this, id);
                // Uses the tile centre for x and the bottom edge for y. For example, tile (3, 2)
                // becomes 56 and 48.
                bldg.setPosition(col * 16 + 8, (row + 1) * 16);
                bldg.kind = (byte) kind;
                bldg.sprite = Renderer.loadSprite(Building.BOX_SPRITES[kind],
                        Building.BOX_IMAGES[kind]);
                bldg.text = colorPath;
                bldg.width = 20;
                bldg.height = 10;
                if (boxState == 0x00) {
                    bldg.setAnimation(0);
                    addStructure(bldg);
                } else if (boxState == 0x01) {
                    bldg.setAnimation(1);
                    addStructure(bldg);
                }
            }
        } else if (command.equals("openBox")) {
            int action = input.readInt();
            int id = input.readInt();
            // Records the new state before changing the box in the world. Action 1 switches the
            // sprite action, and action 2 removes the box.
            BoxTable.setState(id, action);
            Building bldg = (Building) getById(id, buildings);
            if (bldg != null) {
                if (action == 0x01) {
                    bldg.setAnimation(1);
                } else if (action == 0x02) {
                    removeBuilding(bldg);
                }
            } else {
                GameCanvas.logMessage("openBox :" + id + "没有找到");
            }
        } else if (command.equals("setMapView")) {
            int row = input.readInt();
            int col = input.readInt();
            // The first integer goes to cameraTileY and the second to cameraTileX. The view then follows the
            // tile in mode 1.
            cameraTileX = (short) col;
            cameraTileY = (short) row;
            setCameraMode(1);
            waitForCamera(input, true);
        } else if (command.equals("setToView")) {
            int row = input.readInt();
            int col = input.readInt();
            cameraTileX = (short) col;
            cameraTileY = (short) row;
            // Centres the view on the tile. For example, tile 5 on a 240-pixel-wide screen gives
            // 88 - 120 = -32.
            int viewX = 16 * cameraTileX + 8 - GameCanvas.screenWidth / 2;
            int viewY = 16 * cameraTileY + 8 - GameCanvas.screenHeight / 2;
            // Clamps to at least 0 first, then to at most the map width in pixels minus the screen
            // width. On a map narrower than the screen the second clamp wins, so the result can be
            // negative.
            int cameraMaxX = Math.max(viewX, 0);
            int cameraMaxY = Math.max(viewY, 0);
            int scrollX = Math.min(cameraMaxX, camera.getColumns() * 16 - GameCanvas.screenWidth);
            int scrollY = Math.min(cameraMaxY, camera.getRows() * 16 - GameCanvas.screenHeight);
            camera.setScroll(scrollX, scrollY);
            setCameraMode(1);
            waitForCamera(input, false);
        } else if (command.equals("addNpc")) {
            int facing = input.readInt();
            int row = input.readInt();
            int col = input.readInt();
            String scriptPath = input.readString();
            String imagePath = input.readString();
            String spritePath = input.readString();
            int npcId = input.readInt();
            // row and col are tile values. The NPC is placed at centre x col * 16 + 8 and bottom
            // y (row + 1) * 16.
            spawnNpc(npcId, col * 16 + 8, (row + 1) * 16, scriptPath, spritePath, imagePath, facing);
        } else if (command.equals("addEnemy")) {
            // On a return to town, no enemies are spawned.
            if (backToTown) {
                return;
            }
            boolean placed = input.readBoolean();
            int facing = input.readInt();
            int row = input.readInt();
            int col = input.readInt();
            int scriptId = input.readInt();
            int monsterId = input.readInt();
            spawnMonster(monsterId, scriptId, col, row, facing, placed);
        } else if (command.equals("getBoxId")) {
            // Answers the script with the current box id.
            input.pushInt(boxId);
        } else if (command.equals("getNpcId")) {
            input.pushInt(npcId);
        } else if (command.equals("setViewToEnemy")) {
            boolean deferred = input.readBoolean();
            int id = input.readInt();
            Entity enemy = getById(id, enemies);
            // Both setViewTo commands show the same message text when the id is not found.
            if (enemy == null) {
                GameCanvas.logMessage("setViewToNpc id 错误：" + id);
                return;
            }
            focusCameraOn(enemy, input, deferred);
        } else if (command.equals("setViewToNpc")) {
            boolean deferred = input.readBoolean();
            int id = input.readInt();
            Entity npc = getById(id, npcList);
            if (npc == null) {
                GameCanvas.logMessage("setViewToNpc id 错误：" + id);
                return;
            }
            focusCameraOn(npc, input, deferred);
        } else if (command.equals("setViewToPlayer")) {
            boolean deferred = input.readBoolean();
            focusCameraOn(player, input, deferred);
        } else if (command.equals("setViewToGrid")) {
            int y = input.readInt();
            int x = input.readInt();
            // Unlike setMapView, the tile coordinates are read here in y, x order.
            cameraTileX = (short) x;
            cameraTileY = (short) y;
            setCameraMode(1);
            waitForCamera(input, true);
        } else if (command.equals("setCameraSpeed")) {
            cameraSpeed = (byte) input.readInt();
        } else if (command.equals("setNpcAction")) {
            int id = input.readInt();
            Item npc = (Item) getById(id, npcList);
            if (npc == null) {
                GameCanvas.logMessage("setNpcAction wrong:" + id);
                return;
            }
            // The NPC reads its own action arguments from the same input, then returns to motion
            // 0.
            npc.runScript(input, "setAction");
            npc.setState(0);
        } else if (command.equals("setNpcCartoon")) {
            int id = input.readInt();
            Item npc = (Item) getById(id, npcList);
            if (npc == null) {
                GameCanvas.logMessage("setNpcCartoon wrong:" + id);
                return;
            }
            npc.setCartoon(input.readInt(), input.readInt(), input.readInt());
            // NPCs of kind 19 and subKind 16 also lose their cue after their cartoon is set.
            if ((npc.kind == 19) && (npc.subKind == 16)) {
                npc.alertSprite = null;
            }
        } else if (command.equals("setEnemyCartoon")) {
            int id = input.readInt();
            Monster enemy = findMonsterByScriptId(id);
            if (enemy == null) {
                GameCanvas.logMessage("setEnemyCartoon wrong:" + id);
                return;
            }
            enemy.setCartoon(input.readInt(), input.readInt(), input.readInt());
        } else if (command.equals("setEnemyDir")) {
            int facing = input.readInt();
            // The first integer becomes the direction and the second selects the enemy by id
            // through findMonsterByScriptId.
            int scriptId = input.readInt();
            Monster enemy = findMonsterByScriptId(scriptId);
            if (enemy == null) {
                GameCanvas.logMessage("setNpcDir wrong:" + scriptId);
                return;
            }
            enemy.facing = (byte) facing;
            enemy.updateFacing(true);
        } else if (command.equals("setNpcFlash")) {
            int id = input.readInt();
            Item npc = (Item) getById(id, npcList);
            if (npc == null) {
                GameCanvas.logMessage("setNpcAction wrong:" + id);
                return;
            }
            // Reads flashing, flash count and visibility in that order, and restarts the flash
            // timer at 0. The NPC's cue is cleared.
            npc.flashing = input.readBoolean();
            npc.flashCount = (byte) input.readInt();
            npc.flashTimer = 0;
            npc.flashVisible = input.readBoolean();
            npc.alertSprite = null;
        } else if (command.equals("setPlayerCartoon")) {
            player.setCartoon(input.readInt(), input.readInt(), input.readInt());
        } else if (command.equals("setNpcRoute")) {
            int id = input.readInt();
            Item npc = (Item) getById(id, npcList);
            if (npc == null) {
                GameCanvas.logMessage("setNpcRoute wrong:" + id);
                return;
            }
            npc.runScript(input, "setRoute");
        } else if (command.equals("addNpcSaunter")) {
            int count = input.readInt();
            // Reads the step list first, then the speed, name and NPC id.
            byte[] steps = new byte[count];
            for (int i = 0; i < count; ++i) {
                steps[i] = (byte) input.readInt();
            }
            int speed = input.readInt();
            String name = input.readString();
            final int npcId = input.readInt();
            Item npc = (Item) getById(npcId, npcList);
            if (npc == null) {
                GameCanvas.logMessage("setNpcSaunter wrong:" + npcId);
                return;
            }
            npc.setSaunter(name, speed, steps);
        } else if (command.equals("setEnemyAction")) {
            int id = input.readInt();
            // setEnemyAction searches with getById, while setEnemyRoute and setEnemySpeed search
            // with findMonsterByScriptId.
            Monster enemy = (Monster) getById(id, enemies);
            if (enemy == null) {
                GameCanvas.logMessage("setEnemyAction wrong:" + id);
                return;
            }
            enemy.runScript(input, "setAction");
            enemy.setState(0);
        } else if (command.equals("setEnemyRoute")) {
            int scriptId = input.readInt();
            Monster enemy = findMonsterByScriptId(scriptId);
            if (enemy == null) {
                GameCanvas.logMessage("setEnemyRoute wrong:" + scriptId);
                return;
            }
            enemy.runScript(input, "setRoute");
        } else if (command.equals("setEnemySpeed")) {
            int scriptId = input.readInt();
            Monster enemy = findMonsterByScriptId(scriptId);
            if (enemy == null) {
                GameCanvas.logMessage("setNpcSpeed id wrong:" + scriptId);
                return;
            }
            enemy.runScript(input, "setSpeed");
        } else if (command.equals("addEnemyEffect")) {
            int resId = input.readInt();
            Monster target;
            int scriptId = input.readInt();
            target = findMonsterByScriptId(scriptId);
            if (target != null) {
                spawnEffect(0, 12, target, resId);
            }
        } else if (command.equals("setEnemyFlash")) {
            int scriptId = input.readInt();
            Monster enemy = findMonsterByScriptId(scriptId);
            if (enemy != null) {
                enemy.flashing = input.readBoolean();
                enemy.flashCount = (byte) input.readInt();
                enemy.flashTimer = 0;
                enemy.flashVisible = input.readBoolean();
            }
        } else if (command.equals("setControl")) {
            boolean active = input.readBoolean();
            // Turning control off refreshes the player's facing with false. Turning it on uses
            // mode 1 and moves the view to the player.
            if (!active) {
                playerControl = false;
                player.updateFacing(false);
            } else {
                playerControl = true;
                setPlayMode(1);
                focusCameraOn(player, input, false);
            }
        } else if (command.equals("loadMap")) {
            String mapName = input.readString();
            enterMap(mapName, input);
        } else if (command.equals("setPlayerTo")) {
            boolean keepCamera = input.readBoolean();
            int y = input.readInt();
            int x = input.readInt();
            // The second integer is passed as x. If the flag is false, the camera then jumps back
            // to the player.
            placePlayerOnTile(x, y);
            if (!keepCamera) {
                centerCamera();
            }
        } else if (command.equals("setPlayerSite")) {
            int y = input.readInt();
            int x = input.readInt();
            // The arguments are read y then x and passed as x, y. The camera is then recentred on
            // the player.
            player.setPosition(x, y);
            centerCamera();
        } else if (command.equals("setNpcSite")) {
            int y = input.readInt();
            int x = input.readInt();
            int id = input.readInt();
            Item npc = (Item) getById(id, npcList);
            if (npc != null) {
                npc.setPosition(x * 16 + 8, (y + 1) * 16);
            }
        } else if (command.equals("setEnemySite")) {
            int y = input.readInt();
            int x = input.readInt();
            int scriptId = input.readInt();
            Monster target = null;
            // Stops at the first match from the end, so with duplicate scriptId the enemy at the
            // highest index is moved.
            for (int i = enemies.size() - 1; i >= 0; i--) {
                Monster candidate = (Monster) enemies.elementAt(i);
                if (candidate.scriptId == scriptId) {
                    target = candidate;
                    break;
                }
            }
            if (target != null) {
                target.setPosition(x * 16 + 8, (y + 1) * 16);
            } else {
                GameCanvas.logMessage("setEnemyCartoon wrong:" + scriptId);
                return;
            }
        } else if (command.equals("setNpcAlive")) {
            boolean alive = input.readBoolean();
            int id = input.readInt();
            Item npc = (Item) getById(id, npcList);
            if (npc != null) {
                npc.alive = alive;
            }
        } else if (command.equals("getPlayerMapX")) {
            // Answers with the player's map coordinates, as given by getMapX and getMapY.
            input.pushInt(player.getMapX());
        } else if (command.equals("getPlayerMapY")) {
            input.pushInt(player.getMapY());
        } else if (command.equals("setPlayerAction")) {
            int id = input.readInt();
            player.setAnimation(id);
            player.setState(0);
        } else if (command.equals("setPlayerAlive")) {
            player.alive = input.readBoolean();
        } else if (command.equals("setPlayerRoute")) {
            // Saves the old control flag, takes control away from the player, and lets the player
            // read the route arguments.
            savedPlayerControl = playerControl;
            playerControl = false;
            player.runScript(input, "setRoute");
        } else if (command.equals("setNpcLook")) {
            int color = input.readInt();
            int id = input.readInt();
            // Reads the colour before the id and hands both to setActorLook.
            setActorLook(id, color);

        } else if (command.equals("closeNpcLook")) {
            int id = input.readInt();
            Item npc = (Item) getById(id, npcList);
            if (npc == null) {
                GameCanvas.logMessage("closeNpcLook id wrong:" + id);
                return;
            }

            npc.setLook(null);
        } else if (command.equals("setEnemyLook")) {
            int color = input.readInt();
            int scriptId = input.readInt();
            setMonsterLook(scriptId, color);

        } else if (command.equals("closeEnemyLook")) {
            int scriptId = input.readInt();

            Monster target = null;
            // Clears the look of the enemy at the highest index with the matching scriptId. A miss
            // is ignored silently.
            for (int i = enemies.size() - 1; i >= 0; i--) {
                Monster candidate = (Monster) enemies.elementAt(i);
                if (candidate.scriptId == scriptId) {
                    target = candidate;
                    break;
                }
            }
            if (target != null) {

                target.setLook(null);
            }
        } else if (command.equals("isHaveEnemy")) {
            int scriptId = input.readInt();
            // Answers true as soon as any enemy has the matching scriptId, and false otherwise.
            for (int i = enemies.size() - 1; i >= 0; i--) {
                Monster enemy = (Monster) enemies.elementAt(i);
                if (enemy.scriptId == scriptId) {
                    input.writeBoolean(true);
                    return;
                }
            }
            input.writeBoolean(false);
        } else if (command.equals("setPlayerLook")) {
            int color = input.readInt();
            setActorLook(0, color);

        } else if (command.equals("closePlayerLook")) {
            if (player != null) {
                player.setLook(null);
            }
        } else if (command.equals("addScriptTile")) {
            int y = input.readInt();
            int x = input.readInt();
            String name = input.readString();
            // Adds a marker named by the script at one tile, with the third argument "main".
            addScriptTile(name, x, y, "main");
        } else if (command.equals("addMoreScript")) {
            int y = input.readInt();
            int x = input.readInt();
            int y1 = input.readInt();
            int x1 = input.readInt();
            String name = input.readString();
            // The far corner is read first and the near corner second. The range is inclusive, so
            // x1 2 and x 4 give 3 columns.
            int width = x + 1 - x1;
            int height = y + 1 - y1;
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    addScriptTile(name, j + x1, i + y1, "main");
                }
            }
        } else if (command.equals("delectScriptTile")) {
            String name = input.readString();
            removeScriptTiles(name);
        } else if (command.equals("addTouchScript")) {
            int y = input.readInt();
            int x = input.readInt();
            int y1 = input.readInt();
            int x1 = input.readInt();
            String tag = input.readString();
            int width = x + 1 - x1;
            int height = y + 1 - y1;
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    // Every tile gets the current touchScriptName as its name, and the
                    // script-supplied name is passed as the third argument.
                    addScriptTile(touchScriptName, j + x1, i + y1, tag);
                }
            }
        } else if (command.equals("delectTouchScript")) {
            String tag = input.readString();
            removeScriptTilesByTag(tag);
        } else if (command.equals("setTouchName")) {
            touchScriptName = input.readString();
        } else if (command.equals("hideEnemy")) {
            enemiesShown = false;
            dirty = true;
        } else if (command.equals("showEnemy")) {
            enemiesShown = true;
            dirty = true;
        } else if (command.equals("setLoadEnemy")) {
            loadEnemies = input.readBoolean();
        } else if (command.equals("moveNpcTo")) {
            int id = input.readInt();
            Item npc = (Item) getById(id, npcList);
            if (npc == null) {
                GameCanvas.logMessage("moveNpcTo id wrong:" + id);
                return;
            }
            npc.runScript(input, "moveTo");
        } else if (command.equals("movePlayerTo")) {
            player.runScript(input, "moveTo");
        } else if (command.equals("setNpcSpeed")) {
            int id = input.readInt();
            Item npc = (Item) getById(id, npcList);
            if (npc == null) {
                GameCanvas.logMessage("setNpcSpeed id wrong:" + id);
                return;
            }
            npc.runScript(input, "setSpeed");
        } else if (command.equals("setPlayerSpeed")) {
            int y = input.readInt();
            int x = input.readInt();
            // Arguments are read y then x and passed to setVelocity as x, y.
            player.setVelocity(x, y);
        } else if (command.equals("clearMemory")) {
            // Skips one token from the input before the game is left.
            ResourcePool.keepOnly(input);
            leaveGame();
        } else if (command.equals("saveRMS")) {
            int id = input.readInt();
            saveGameSlot(id);
        } else if (command.equals("loadRMS")) {
            int id = input.readInt();
            // Reads the slot id, skips one token, then loads that slot.
            ResourcePool.keepOnly(input);
            loadGameSlot(id);
        } else if (command.equals("isHaveRMS")) {
            int id = input.readInt();
            // Answers whether a record store named record followed by the id could be opened, with
            // 1 as the second argument.
            boolean present = new RmsStream().open("record" + id, 1);
            input.writeBoolean(present);
        } else if (command.equals("removeNpc")) {
            int id = input.readInt();
            Entity npc = getById(id, npcList);
            if (npc != null) {
                removeNpc(npc);
            }
        } else if (command.equals("wearEquip")) {
            int level = input.readInt();
            int grade = input.readInt();
            int itemId = input.readInt();
            int type = input.readInt();
            // Arguments are read as level, a value passed as Item2.create's third argument, itemId and
            // type. Item2.create receives type, itemId and that third value.
            Item2 item = Item2.create(type, itemId, grade);
            int slot = 0;
            // Type 0 goes into slot 1, and every other type goes into slot 0. Only type 0 has its
            // level advanced to the level argument, and only when equipMax is off.
            if (type == Item2.WEAPON) {
                slot = 1;
                if (!Item2.equipMax) {
                    Item2.advanceLevelTo(item, level);
                }
            }
            // The previously equipped item is put back into the bag before the new one is
            // equipped.
            Item2.addToBag(Item2.equipped[slot]);
            Item2.equip(player, slot, item);
        } else if (command.equals("doffEquip")) {
            int type = input.readInt();
            int slot = 0;
            // Uses the same type-to-slot rule as wearEquip, then equips null after the old item is
            // returned to the bag.
            if (type == Item2.WEAPON) {
                slot = 1;
            }
            Item2.addToBag(Item2.equipped[slot]);
            Item2.equip(player, slot, null);
        } else if (command.equals("showMapName")) {
            String name = input.readString();
            setMapName(name);
        } else if (command.equals("getEnemyHp")) {
            enemyHpPercent = (short) input.readInt();
            boss = (Monster) getById((short) input.readInt(), enemies);
            if (boss != null) {
                // Sets the boss's health floor to the given percentage of its maximum. For
                // example, 300 maximum and 40 percent give 120.
                boss.minHealth = (short) (boss.maxHealth * enemyHpPercent / 100);
                // Suspends the script in conditionScript until it is resumed. If no boss is found, false
                // is written at once instead.
                conditionScript = input;
                input.setRunning(false);
            } else {
                input.writeBoolean(false);
            }
        } else if (command.equals("getNowEnemyHp")) {
            short id = (short) input.readInt();
            Monster target = (Monster) getById(id, enemies);
            if (target == null) {
                GameCanvas.logMessage("enemyVector id null:" + id);
                return;
            }
            // Integer percentage of current health, truncated. For example, 45 of 60 gives 75. It
            // needs a non-zero maxHealth.
            int hpPercent = target.health * 100 / target.maxHealth;
            input.pushInt(hpPercent);
        } else if (command.equals("getNowEnemyNum")) {
            input.pushInt(enemies.size());
        } else if (command.equals("getEnemyNum")) {
            // Negative counts are stored as 0 before the script is suspended in conditionScript.
            enemyCount = (short) input.readInt();
            if (enemyCount < 0) {
                enemyCount = 0;
            }
            conditionScript = input;
            input.setRunning(false);
        } else if (command.equals("addExp")) {
            player.addExp(input.readInt());
        } else if (command.equals("upgrade")) {
            int count = input.readInt();
            // Levels up count times. leveledUp is set even when count is 0.
            for (int i = 0; i < count; i++) {
                player.levelUp();
            }
            player.leveledUp = true;
        } else if (command.equals("revertHp")) {
            int hp = input.readInt();
            // Heals by a percentage of maximum health. For example, 150 maximum and 20 give 30.
            // addMana follows the same rule.
            player.addHealth(player.maxHealth * hp / 100);
        } else if (command.equals("revertMp")) {
            int mp = input.readInt();
            player.addMana(player.maxMana * mp / 100);
        } else if (command.equals("hpIsFull")) {
            input.writeBoolean(player.health == player.maxHealth);
        } else if (command.equals("mpIsFull")) {
            input.writeBoolean(player.mana == player.maxMana);
        } else if (command.equals("minusEnemyHp")) {
            int hp = input.readInt();
            // A value of 100 removes every enemy outright and rebuilds the entity list.
            if (hp == 100) {
                enemies.removeAllElements();
                rebuildEntityList(enemiesShown);
                return;
            } else {
                int size = enemies.size();
                Monster enemy;
                for (int i = 0; i < size; i++) {
                    enemy = (Monster) enemies.elementAt(i);
                    if (enemy != null) {
                        // Enemies for which isOffScreen is true are skipped. The others lose hp
                        // percent of their maximum. For example, 200 maximum and 25 percent remove
                        // 50.
                        if (isOffScreen(enemy)) {
                            continue;
                        }
                        enemy.addHealth(-enemy.maxHealth * hp / 100);
                    }
                }
            }
        } else if (command.equals("setInvincibility")) {
            player.cooldown = (short) input.readInt();
        } else if (command.equals("addAttribute")) {
            // Adds the same amount to vitality, attack, defense and max mana.
            int value = input.readInt();
            player.addVitality(value);
            player.addAttack(value);
            player.addAgility(value);
            player.addMaxMana(value);
        } else if (command.equals("addForce")) {
            int value = input.readInt();
            player.addAttack(value);
        } else if (command.equals("addCelerity")) {
            int value = input.readInt();
            player.addAgility(value);
        } else if (command.equals("addStamina")) {
            int value = input.readInt();
            player.addVitality(value);
        } else if (command.equals("addEquipPro")) {
            int augment = input.readInt();
            // Equipment changes apply only to slot 1, and only when something is equipped there.
            if (Item2.equipped[1] != null) {
                Item2.equipped[1].addExp(augment);
            }
        } else if (command.equals("addEquipLevel")) {
            if (Item2.equipped[1] != null) {
                Item2.equipped[1].levelUp();
            }
        } else if (command.equals("tremorScreen")) {
            int cycles = input.readInt();
            // Starts a camera offset with fixed arguments 1 and 2 and the number of cycles from
            // the script.
            setShake(1, 2, cycles);
        } else if (command.equals("cycleTremor")) {
            setShakeCycle(input.readInt(), input.readInt(), input.readInt());
        } else if (command.equals("clearRes")) {
            // Replaces the skill list and the equipment slots with two-element arrays whose
            // entries start empty.
            player.skillIds = new byte[2];
            Item2.equipped = new Item2[2];
        } else if (command.equals("addPlayerSkill")) {
            int id = input.readInt();
            int slot = input.readInt();
            // The slot must be a valid index into skillIds. After clearRes that means 0 or 1.
            player.skillIds[slot] = (byte) id;
        } else if (command.equals("getPlayerHp")) {
            playerHpPercent = (short) input.readInt();
            conditionScript = input;
            input.setRunning(false);
        } else if (command.equals("addEnemyHp")) {
            int value = input.readInt();
            int id = input.readInt();
            Monster target = (Monster) getById(id, enemies);
            if (target == null) {
                GameCanvas.logMessage("enemyVector id null:" + id);
                return;
            }
            // Adds a percentage of the enemy's maximum health. For example, 400 maximum and 25 add
            // 100.
            target.addHealth(target.maxHealth * value / 100);
        } else if (command.equals("addEnemyAttack")) {
            int value = input.readInt();
            int id = input.readInt();
            Monster target = (Monster) getById(id, enemies);
            if (target == null) {
                GameCanvas.logMessage("enemyVector id null:" + id);
                return;
            }
            // Raises power by a truncated percentage of itself. For example, power 37 and 10
            // percent add 3, giving 40.
            target.power += target.power * value / 100;
        } else if (command.equals("initPlayer")) {
            player.loadActor();
        } else if (command.equals("isEnemyRun")) {
            controlEnabled = input.readBoolean();
        } else if (command.equals("setNpcDir")) {
            int facing = input.readInt();
            // The first integer becomes the direction and the second selects the NPC.
            int npcId = input.readInt();
            Item npc = (Item) getById(npcId, npcList);
            if (npc == null) {
                GameCanvas.logMessage("setNpcDir wrong:" + npcId);
                return;
            }
            npc.facing = (byte) facing;
            npc.updateFacing(true);
        } else if (command.equals("setPlayerDir")) {
            player.facing = (byte) input.readInt();
            player.updateFacing(true);
        } else if (command.equals("setPlayerInv")) {
            player.paused = input.readBoolean();
        } else if (command.equals("setEnemyInv")) {
            int id = input.readInt();
            Monster enemy = (Monster) getById(id, enemies);
            if (enemy == null) {
                GameCanvas.logMessage("enemyVector id null:" + id);
            } else {
                System.out.println("enemy.mostHp    " + enemy.maxHealth);

                // The pause flag is read only when the enemy was found.
                enemy.paused = input.readBoolean();
            }
        } else if (command.equals("setBossDead")) {
            int id = input.readInt();
            Monster enemy = (Monster) getById(id, enemies);
            if (enemy == null) {
                GameCanvas.logMessage("enemyVector id null:" + id);
            }
        } else if (command.equals("toFly")) {
            setFlyMode(true, false);
        } else if (command.equals("toLand")) {
            setFlyMode(false, false);
        } else if (command.equals("isCanFly")) {
            canFly = input.readBoolean();
            // The new flag is saved immediately, so it persists without waiting for a normal save.
            saveToStore();
        } else if (command.equals("getIsCanFly")) {
            input.writeBoolean(canFly);
        } else if (command.equals("tempCanFly")) {
            tempCanFly = input.readBoolean();
        } else if (command.equals("flyAttack")) {
            // 此命令不做处理
        } else if (command.equals("mapCanFly")) {
            mapCanFly = input.readBoolean();
        } else if (command.equals("canKeyNum1")) {
            key1Enabled = input.readBoolean();
        } else if (command.equals("revivalTime")) {
            // Sets Monster.reviveDelay, which is shared by every Monster.
            Monster.reviveDelay = (short) input.readInt();

        } else if (command.equals("clearSkillSpx")) {
            // Calls Renderer.releaseImage once for every skill name in Bomb.names, passing the
            // value Renderer.imageIndexOf looks up for that name.
            for (int i = 0; i < Bomb.names.length; i++) {
                Renderer.releaseImage(Renderer.imageIndexOf(Bomb.names[i]));
            }
        }
    }

	/*
	 * Spawns the objects a map needs, keeps quest tasks, runs one game frame and clears the shared
	 * state when a map is left. Spawn helpers build a unit or effect, set its position and sprite, and
	 * pass it to addNpc, addStructure, addEnemy or addProjectile. Tasks sit in tasks with parallel per-goal arrays;
	 * checkTaskProgress and updateItemGoals advance them and runTaskScript starts a finishing script.
	 * update recomputes lane points, may use restoring items, updates actors near the camera and then
	 * calls the per-system steps in a fixed order. resetState and leaveGame empty the static lists
	 * between maps, and backToTown keeps enemies and continuance data alive across that reset.
	 */

	/**
	 * Builds a 20 by 10 Item at the given spawn point, activates it and registers it through
	 * addBuilding; dir and id are truncated to byte and short.
	 */
	private void spawnNpc(int id, int x, int y, String scriptPath, String sprPath, String imgPath, int dir) {
		Item npc = new Item(this);
		npc.id = (short) id;
		npc.homeX = (short) x;
		npc.homeY = (short) y;
		npc.setPosition(npc.homeX, npc.homeY);
		npc.setName(scriptPath);
		npc.sprite = Renderer.loadSprite(sprPath, imgPath, Renderer.loadSpriteImages);
		npc.facing = (byte) dir;
		npc.width = 20;
		npc.height = 10;
		npc.setActive(true);
		GameWorld.addNpc(npc);
	}

	/**
	 * Resets tremorTimer, then uses setShake to set shakePattern to 1, shakeAmplitude to 2 and
	 * shakeFrames and lastShakeFrames to shakeFrames. tremorsLeft and tremorTotal both take shakeCount.
	 */
	private void setShakeCycle(int shakeFrames, int shakeCount, int interval) {
		GameWorld.tremorTimer = 0;
		GameWorld.setShake(1, 2, shakeFrames);
		GameWorld.tremorsLeft = (short) shakeCount;
		GameWorld.tremorTotal = GameWorld.tremorsLeft;
		GameWorld.tremorInterval = (byte) interval;
	}

	/**
	 * Builds a Building whose width and height come from elements 2 and 3 of its sprite bounds.
	 */
	private void addBuilding(byte kind, int id, String sprPath, String imgPath, String scriptPath, int posX, int posY,
			int frame, int mirrorPos) {
		Building building = new Building(this, id);
		building.kind = kind;
		building.setPosition(posX, posY);
		building.scriptPath = scriptPath;
		building.sprite = Renderer.loadSprite(sprPath, imgPath, Renderer.loadSpriteImages);
		short[] bounds = building.sprite.getFrameRect();
		building.width = bounds[2];
		building.height = bounds[3];
		building.setAnimation(frame);
		// Mirroring is on only when mirrorPos differs from posY; with posY 40 and mirrorPos 40 the
		// object is not mirrored.
		if (mirrorPos != posY) {
			building.mirrored = true;
			building.mirrorX = (short) mirrorPos;
		}
		GameWorld.addStructure(building);
	}

	/**
	 * scriptId goes into scriptId, the key that findMonsterByScriptId and setMonsterLook match on; dir
	 * is taken from facing.
	 */
	private void spawnMonster(int monsterId, int scriptId, int col, int row, int facing, boolean placed) {
		Monster monster = new Monster(this);
		monster.loadStats(monsterId);
		monster.scriptId = (short) scriptId;
		// Grid cells are 16 pixels: col 3, row 2 gives x = 56 (cell centre) and y = 48 (bottom
		// edge of the row).
		monster.homeX = (short) (col * 16 + 8);
		monster.homeY = (short) ((row + 1) * 16);
		monster.setPosition(monster.homeX, monster.homeY);
		monster.facing = (byte) facing;
		// A placed monster gets anim 6 and an extra sprite through setAppearEffect and is not
		// activated here; any other monster becomes active at once.
		if (placed) {
			monster.state = 6;
			monster.setAppearEffect(Renderer.loadSprite("/cxdh.sprite", "/cxdh.png"));
		} else {
			monster.setActive(true);
		}
		if (repetitionOn) {
			// Stats grow by repetitionBonus percent with integer division: maxHealth 200 and repetitionBonus
			// 25 give 200 * 25 / 100 + 200 = 250, and health is refilled to match.
			monster.maxHealth = (short) (monster.maxHealth * GameWorld.repetitionBonus / 100 + monster.maxHealth);
			monster.power = (short) (monster.power * GameWorld.repetitionBonus / 100 + monster.power);
			monster.defense = (short) (monster.defense * GameWorld.repetitionBonus / 100 + monster.defense);
			monster.health = monster.maxHealth;
			// Only the first two calls are recorded; later ids are dropped until updateAutoSpawn
			// clears the array.
			if (waveMonsterIds[0] == 0) {
				waveMonsterIds[0] = (short) monsterId;
			} else if (waveMonsterIds[1] == 0) {
				waveMonsterIds[1] = (short) monsterId;
			}
		}
		GameWorld.addEnemy(monster);
	}

	/**
	 * Walks from the newest enemy back, so when scriptId values repeat, the one added last wins;
	 * returns null when none matches.
	 */
	private Monster findMonsterByScriptId(int scriptId) {
		for (int i = GameWorld.enemies.size() - 1; i >= 0; --i) {
			final Monster monster = (Monster) GameWorld.enemies.elementAt(i);
			if (monster.scriptId == scriptId) {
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
			newTask.content = desc;
			GameWorld.tasks.addElement(newTask);
			System.out.println(new StringBuffer().append("添加任务---id").append(taskId).toString());
		} else {
			task.id = (byte) taskId;
			task.kind = (byte) type;
			task.title = title;
			task.content = desc;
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
			specialObj.sprite = Renderer.loadSprite("/dtcs.sprite", "/dtcs_p0");
		} else if (spawnType == 2) {
			specialObj.sprite = Renderer.loadSprite("/dtcs.sprite", "/dtcs_p1");
		} else {
			specialObj.sprite = Renderer.loadSprite("/dtcs.sprite", "/dtcs");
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
	private void addItemGoal(Task task, int itemId, int requiredCount) {
		task.itemGoalCount++;
		if (task.itemIds == null) {
			task.itemIds = new byte[0];
			task.itemProgress = new byte[0];
			task.itemRequired = new byte[0];
		}
		final byte[] oldIds = task.itemIds;
		final byte[] oldProgress = task.itemProgress;
		final byte[] oldRequired = task.itemRequired;
		task.itemIds = new byte[task.itemGoalCount];
		task.itemProgress = new byte[task.itemGoalCount];
		task.itemRequired = new byte[task.itemGoalCount];
		System.arraycopy(oldIds, 0, task.itemIds, 0, oldIds.length);
		System.arraycopy(oldProgress, 0, task.itemProgress, 0, oldProgress.length);
		System.arraycopy(oldRequired, 0, task.itemRequired, 0, oldRequired.length);
		task.itemIds[task.itemGoalCount - 1] = (byte) itemId;
		// Starting progress is the count already held from Item2.countItems, so items owned before
		// the step was added already count.
		task.itemProgress[task.itemGoalCount - 1] = (byte) Item2.countItems(Item2.EVENT, itemId);
		task.itemRequired[task.itemGoalCount - 1] = (byte) requiredCount;
	}

	/**
	 * Like addItemGoal, but for target goals; the caller's targetIds array is stored as given
	 * and its progress starts at 0.
	 */
	private void addTargetGoal(Task task, byte[] targetIds, int requiredCount) {
		task.targetGoalCount++;
		if (task.targetIds == null) {
			task.targetIds = new byte[0][0];
			task.targetProgress = new byte[0];
			task.targetRequired = new byte[0];
		}
		final byte[][] oldIds = task.targetIds;
		final byte[] oldProgress = task.targetProgress;
		final byte[] oldRequired = task.targetRequired;
		task.targetIds = new byte[task.targetGoalCount][];
		task.targetProgress = new byte[task.targetGoalCount];
		task.targetRequired = new byte[task.targetGoalCount];
		System.arraycopy(oldIds, 0, task.targetIds, 0, oldIds.length);
		System.arraycopy(oldProgress, 0, task.targetProgress, 0, oldProgress.length);
		System.arraycopy(oldRequired, 0, task.targetRequired, 0, oldRequired.length);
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
				int goalsMet = 0;
				for (int j = 0; j < task.targetGoalCount; ++j) {
					if (task.targetProgress[j] >= task.targetRequired[j]) {
						++goalsMet;
					}
				}
				return goalsMet == task.targetGoalCount;
			}
			if (task.itemGoalCount != 0) {
				int goalsMet = 0;
				for (int k = 0; k < task.itemGoalCount; ++k) {
					if (task.itemProgress[k] >= task.itemRequired[k]) {
						++goalsMet;
					}
				}
				return goalsMet == task.itemGoalCount;
			}
			return task.finished;
		}
		return false;
	}
	/**
	 * Linear scan that returns the first task with that id, or null.
	 */
	public static Task findTask(int taskId) {
		final int count = GameWorld.tasks.size();
		for (int i = 0; i < count; ++i) {
			final Task task = (Task) GameWorld.tasks.elementAt(i);
			if (task.id == taskId) {
				return task;
			}
		}
		return null;
	}

	/**
	 * Each goal adds one for every entry in its id list that equals monsterId or is 0, so a list
	 * naming the same id twice adds two per call.
	 */
	public static void checkTaskProgress(int monsterId) {
		final int count = GameWorld.tasks.size();
		for (int i = 0; i < count; ++i) {
			final Task task = (Task) GameWorld.tasks.elementAt(i);
			if (task.targetGoalCount > 0) {
				int goalsMet = 0;
				for (int j = 0; j < task.targetGoalCount; ++j) {
					for (int k = 0; k < task.targetIds[j].length; ++k) {
						// a target id of 0 matches any id
						if (task.targetIds[j][k] == monsterId || task.targetIds[j][k] == 0) {
							++task.targetProgress[j];
						}
					}
					if (task.targetProgress[j] >= task.targetRequired[j]) {
						++goalsMet;
					}
				}
				// Only the first task found complete is handled, and the loop then stops, so later
				// tasks are not advanced by this call.
				if (goalsMet == task.targetGoalCount) {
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
	 * Only items of type 3 count; added true adds one to each matching goal and added false takes
	 * one away.
	 */
	public static void updateItemGoals(Item2 item, boolean added) {
		if (item.type == Item2.EVENT) {
			final int count = GameWorld.tasks.size();
			for (int i = 0; i < count; ++i) {
				final Task task = (Task) GameWorld.tasks.elementAt(i);
				if (task.itemGoalCount > 0) {
					int goalsMet = 0;
					for (int j = 0; j < task.itemGoalCount; ++j) {
						if (task.itemIds[j] == item.id) {
							if (added) {
								++task.itemProgress[j];
							} else {
								--task.itemProgress[j];
							}
						}
						if (task.itemProgress[j] >= task.itemRequired[j]) {
							++goalsMet;
						}
					}
					if (goalsMet == task.itemGoalCount) {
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
				script = Renderer.loadScript(task.finishScript, GameCanvas.mapScene);
				if (script != null) {
					script.call("main");
					return true;
				}
			} else {
				script = Renderer.loadScript("/npc/npc_finish.s", GameCanvas.mapScene);
				if (script != null) {
					script.call(task.finishScript);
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
		GameWorld.this.setScreenPhase(0);
		this.loadMode = 1;
		GameWorld.paused = true;
		if (GameCanvas.hasView(GameCanvas.noteScene)) {
			GameCanvas.noteScene.clear();
		}
		GameCanvas.clearViews();
		GameCanvas.pushView(this);
		GameWorld.waitingScript = panel;
		if (GameWorld.waitingScript != null) {
			GameWorld.waitingScript.setRunning(false);
		}
	}

	/**
	 * actorId 0 means the player; any other id is looked up in npcList, and nothing happens when it
	 * is not found.
	 */
	public void setActorLook(int actorId, int lookMode) {
		Item actor = null;
		if (actorId == 0) {
			actor = GameWorld.player;
		} else {
			actor = (Item) GameWorld.getById(actorId, GameWorld.npcList);
		}
		if (actor != null) {
			actor.setLook(Renderer.loadSprite("/look.sprite", "/look.png"));
			actor.setLook(lookMode);
		}
	}

	/**
	 * Uses the same newest-first match on scriptId as findMonsterByScriptId.
	 */
	public void setMonsterLook(int scriptId, int lookMode) {
		Monster enemy = null;
		for (int j = GameWorld.enemies.size() - 1; j >= 0; --j) {
			final Monster candidate = (Monster) GameWorld.enemies.elementAt(j);
			if (candidate.scriptId == scriptId) {
				enemy = candidate;
				break;
			}
		}
		if (enemy != null) {
			enemy.setLook(Renderer.loadSprite("/look.sprite", "/look.png"));
			enemy.setLook(lookMode);
		}
	}

	/**
	 * Setting dirty after each removal marks the shared lists as changed.
	 */
	public static void removeNpc(Entity npc) {
		npcList.removeElement(npc);
		dirty = true;
	}

	public static void removeBuilding(Building building) {
		buildings.removeElement(building);
		dirty = true;
	}

	/**
	 * Null is ignored, and a non-Monster argument would fail on the cast. Monsters of enemyType 3
	 * release their own sprite image, plus a fixed set of images for variants 4, 5 and 6, before
	 * leaving the list.
	 */
	public static void removeMonster(Entity enemy) {
		if (enemy != null) {
			Monster monster = (Monster) enemy;
			if (monster.enemyType == 3) {
				Renderer.releaseImage(enemy.sprite.resourceId);
				switch (monster.variant) {
					case 4:
						Renderer.releaseImage(59);
						Renderer.releaseImage(60);
						Renderer.releaseImage(61);
						break;
					case 5:
						Renderer.releaseImage(155);
						Renderer.releaseImage(156);
						Renderer.releaseImage(146);
						break;
					case 6:
						Renderer.releaseImage(1);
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
	public static void addImageToRelease(int id) {
		for (int i = GameWorld.loadedImageIds.size() - 1; i >= 0; --i) {
			if (((String) GameWorld.loadedImageIds.elementAt(i)).equals("" + id)) {
				return;
			}
		}
		GameWorld.loadedImageIds.addElement(new StringBuffer().append("").append(id).toString());
	}

	/**
	 * Clears per-map lists, caches and flags so the next map starts empty; enemies and continuance
	 * data survive when backToTown is set, and actors of category 3 keep their slots.
	 */
	public static void resetState() {
		manaCostEnabled = true;
		Monster.expMultiplier = 1;
		GameWorld.demoMode = false;
		GameWorld.mapCanFly = true;
		npcList.removeAllElements();
		buildings.removeAllElements();
		if (!backToTown) {
			enemies.removeAllElements();
		}
		specialObjects.removeAllElements();
		dialogues.removeAllElements();
		obstacles.removeAllElements();
		groundItems.removeAllElements();
		bombs.removeAllElements();
		attackEntities.removeAllElements();
		if (loadedImageIds != null) {
			for (int count = GameWorld.loadedImageIds.size(), j = 0; j < count; ++j) {
				Renderer.releaseImage(Integer.parseInt((String) GameWorld.loadedImageIds.elementAt(j)));
			}
			GameWorld.loadedImageIds.removeAllElements();
		}
		if (GameWorld.actors != null) {
			for (int k = 0; k < GameWorld.actors.length; ++k) {
				final Entity actor = GameWorld.actors[k];
				if (actor != null && actor.category != 3) {
					GameWorld.actors[k] = null;
				}
			}
		}
		GameWorld.buildingScript = null;
		GameWorld.zoneScript = null;
		GameWorld.portalPending = false;
		GameWorld.blockingUnit = null;
		GameWorld.enemyCount = -1;
		GameWorld.boss = null;
		GameWorld.playerHpPercent = -1;
		GameWorld.floatingTexts = new Vector();
		GameWorld.floatingTextTimers = new byte[0];
		GameWorld.blackScreenFade = false;
		GameWorld.flashActive = false;
		GameWorld.hitEnemy = null;
		GameWorld.hudVisible = true;
		GameWorld.fireData = null;
		GameWorld.fireTimer = 0;
		GameWorld.effectLayers = null;
		GameWorld.talkingNpc = null;
		Renderer.clearCache();
		DataArchive.cache.clear();
		Renderer.purge();
		// Releases the image of every bomb type after the general asset purge.
		for (int i = 0; i < Bomb.names.length; ++i) {
			Renderer.releaseImage(Renderer.imageIndexOf(Bomb.names[i]));
		}
		if (!backToTown) {
			GameWorld.continuanceOn = false;
			GameWorld.continuanceRects = null;
		}
		GameWorld.motionScript = null;
		GameWorld.repetitionOn = false;
		GameWorld.reset();
		GameWorld.activeParticles = null;
		GameWorld.activeSkill = null;
		Bomb.activeBombs.clear();
	}

	/**
	 * Releases the camera and clears actors before resetState, so the reset's actor loop has
	 * nothing to walk.
	 */
	public void leaveGame() {
		GameWorld.this.setScreenPhase(2);
		this.loadMode = 1;
		GameWorld.playMode = 0;
		if (GameWorld.camera != null) {
			GameWorld.camera.release();
			GameWorld.camera = null;
		}
		GameWorld.actors = null;
		resetState();
		GameWorld.cameraTarget = null;
	}

	/**
	 * lastShakeFrames follows frames, truncated to short.
	 */
	public static void setShake(int pattern, int amplitude, int frames) {
		GameWorld.shakePattern = (byte) pattern;
		GameWorld.shakeAmplitude = (byte) amplitude;
		GameWorld.shakeFrames = frames;
		GameWorld.lastShakeFrames = (short) GameWorld.shakeFrames;
	}

	public void update() {
		// nothing moves while the map is loading
		if (phase != 1) {
			return;
		}
		GameWorld.this.updateCamera();
		// Index 0 is 24 pixels above the player, 1 is 24 below, 2 is 30 to the left and 3 is 30 to
		// the right.
		for (int i = 0; i < GameWorld.playerSidePoints.length; ++i) {
			GameWorld.playerSidePoints[i][0] = (short) (GameWorld.player.posX
					+ ((i < 2) ? 0 : 1) * (((i == 2) ? -1 : 1) * 30));
			GameWorld.playerSidePoints[i][1] = (short) (GameWorld.player.posY
					+ ((i < 2) ? 1 : 0) * (((i == 0) ? -1 : 1) * 24));
		}
		if (Item2.autoRestore) {
			// use a restoring item from the bag when health or mana runs low
			boolean needsRestore = false;
			int targetType = -1;
			// Health is checked first, so mana is only restored while health is above one fifth;
			// with maxHealth 103 the limit is 20, and health 20 already triggers.
			if (GameWorld.player.health <= GameWorld.player.maxHealth / 5) {
				needsRestore = true;
				targetType = 9;
			} else if (GameWorld.player.mana <= GameWorld.player.maxMana / 5) {
				needsRestore = true;
				targetType = 8;
			}
			if (needsRestore) {
				for (int j = 0; j < Item2.bag.length; ++j) {
					// Uses the first bag item of the wanted useType, clears its matching particle
					// slot if that was the last of the stack, then removes it from the bag.
					if (Item2.bag[j] != null && Item2.bag[j].useType == targetType) {
						Item2.useItem(GameWorld.player, Item2.bag[j]);
						for (int k = 0; k < GameWorld.slotItems.length; ++k) {
							if (GameWorld.slotItems[k] == Item2.bag[j]) {
								if (GameWorld.slotItems[k].stackCount == 1) {
									GameWorld.slotItems[k] = null;
								}
								break;
							}
						}
						Item2.removeFromBag(j);
						needsRestore = false;
						break;
					}
				}
				// When no health item (useType 9) was found, falls back to the first item of
				// useType 10.
				if (needsRestore && targetType == 9) {
					for (int j = 0; j < Item2.bag.length; ++j) {
						if (Item2.bag[j] != null && Item2.bag[j].useType == 10) {
							Item2.useItem(GameWorld.player, Item2.bag[j]);
							for (int k = 0; k < GameWorld.slotItems.length; ++k) {
								if (GameWorld.slotItems[k] == Item2.bag[j]) {
									if (GameWorld.slotItems[k].stackCount == 1) {
										GameWorld.slotItems[k] = null;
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
			GameWorld.this.updateScreenShake();
		}
		// Actors of category 5 update only while controlEnabled is set and they are enemyType 3,
		// have anim 30, or stand inside the screen grown by 100 pixels on each side. That last
		// test reads the camera, so it must exist then. Category 7 is never updated here.
		final int marginX = 100;
		final int marginY = 100;
		if (GameWorld.actors != null) {
			for (int i = 0; i < GameWorld.actors.length; ++i) {
				if (GameWorld.actors[i] != null && GameWorld.actors[i].category != 7
						&& GameWorld.actors[i].active
						&& (GameWorld.actors[i].category != 5 || GameWorld.controlEnabled)
						&& (GameWorld.actors[i].category != 5 || ((Monster) GameWorld.actors[i]).enemyType == 3
								|| GameWorld.actors[i].state == 30
								|| MathUtil.intersects(GameWorld.actors[i].posX, GameWorld.actors[i].posY, 1, 1,
										GameWorld.camera.getX() - marginX, GameWorld.camera.getY() - marginY,
										GameCanvas.screenWidth + marginX * 2, GameCanvas.screenHeight + marginY * 2))) {
					GameWorld.actors[i].update();
				}
			}
		}
		if (GameWorld.continuanceOn) {
			for (int size = GameWorld.continuanceRects.size(), i = 0; i < size; ++i) {
				final short[] rect = (short[]) GameWorld.continuanceRects.elementAt(i);
				// Being vulnerable inside a rect costs 1 health, sets cooldown 5 and clears vulnerable, so
				// at most one rect can hurt the player per frame; health at or below 0 sets anim
				// 5.
				if (GameWorld.player.vulnerable && MathUtil.intersects(GameWorld.player.posX, GameWorld.player.posY, 1,
						1, rect[0], rect[1], rect[2], rect[3])) {
					GameWorld.player.addHealth(-1);
					GameWorld.player.showDamage(-1, false);
					GameWorld.player.cooldown = 5;
					GameWorld.player.vulnerable = false;
					if (GameWorld.player.health <= 0) {
						GameWorld.player.state = 5;
					}
				}
			}
		}
		// The subsystem steps always run in this order after actors have moved.
		GameWorld.this.checkBossDefeat();
		GameWorld.this.updateBattle();
		GameWorld.this.updateBombs();
		GameWorld.this.moveLoot();
		GameWorld.this.updateNpcs();
		GameWorld.this.updateBuildings();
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
	 * Acts only in repetitionOn. A running centerEffect is redrawn at screen centre each frame and
	 * holds back spawning until it is done.
	 */
	private void updateAutoSpawn() {
		if (GameWorld.repetitionOn) {
			if (this.centerEffect != null) {
				this.centerEffect.update();
				this.centerEffect.paint(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 2000, null);
				if (this.centerEffect.isFinished()) {
					this.centerEffect = null;
				}
				return;
			}
			if (GameWorld.enemies.size() == 0) {
				++GameWorld.repetitionWave;
				if (GameWorld.repetitionWave > GameWorld.repetitionWaves) {
					GameWorld.this.endRepetition(true);
				} else {
					final short[] site = new short[3];
					// the queue holds spawn entries as groups of three values
					for (int size = GameWorld.repetitionSites.size(), i = 0; i < size; i += 3) {
						site[2] = (short) Integer.parseInt((String) GameWorld.repetitionSites.elementAt(i));
						site[1] = (short) Integer.parseInt((String) GameWorld.repetitionSites.elementAt(i + 1));
						site[0] = (short) Integer.parseInt((String) GameWorld.repetitionSites.elementAt(i + 2));
						final short monsterId = (this.waveMonsterIds[1] != 0)
								? this.waveMonsterIds[MathUtil.randomInt(this.waveMonsterIds.length)]
								: GameWorld.repetitionIds[MathUtil.randomInt(GameWorld.repetitionIds.length)];
						GameWorld.this.spawnMonster(monsterId, 0, site[0], site[1], site[2], true);
					}
					// Clearing the array after each wave drops the ids spawnMonster recorded
					// during it.
					this.waveMonsterIds = new short[2];
				}
			}
		}
	}

	/**
	 * Turning repetitionOn off stops updateAutoSpawn; the queue and id list are emptied before the
	 * script named by repetitionName starts at main.
	 */
	public void endRepetition(boolean won) {
		GameWorld.repetitionWon = won;
		GameWorld.repetitionOn = false;
		GameWorld.repetitionSites.removeAllElements();
		GameWorld.repetitionIds = null;
		Renderer.loadScript(GameWorld.repetitionName, this).call("main");
	}

	/**
	 * With toTown set, records the map, script, player position, direction and the four camera
	 * shorts so the map can be restored later; the backTown script starts in either case.
	 */
	public void saveAndReturn(boolean toTown) {
		GameWorld.backToTown = toTown;
		if (GameWorld.backToTown) {
			GameWorld.backMapName = GameWorld.mapTitle;
			GameWorld.backMap = GameWorld.currentMap;
			GameWorld.backScript = ScriptManager.currentScript;
			GameWorld.backPlayerX = GameWorld.player.posX;
			GameWorld.backPlayerY = GameWorld.player.posY;
			GameWorld.backCameraTop = GameWorld.cameraTop;
			GameWorld.backCameraLeft = GameWorld.cameraLeft;
			GameWorld.backCameraY = GameWorld.cameraY;
			GameWorld.backCameraX = GameWorld.cameraX;
			GameWorld.backPlayerDir = GameWorld.player.facing;
		}
		Renderer.loadScript("/npc/backTown.s", this).call("main");
	}

	/*
	 * Runs one frame of the world simulation: breakable, loot and moving buildings, NPC alert markers,
	 * thrown loot items, enemy combat, attack entities, bombs and screen shake. Nearly all state is
	 * static and shared: Vectors of buildings, monsters, attackEntities, bombs, groundItems and NPCs, plus the
	 * player, the boss and the camera. Every method reads and changes those lists in place. Contacts
	 * found in updateBattle and updateBombs go to applyHit or applyBombHit, which change health and
	 * set hit reactions. Hits and loot add visuals through spawnEffect or spawnDamageText into the two
	 * effectLayers. Most lists are walked back to front so that entries can be removed inside the
	 * loop.
	 */

   /**
    * Each building is handled by its kind. A breakable one triggers once when the player's slash
    * sprite touches it, drops items, plays its break animation and is removed after that ends. A
    * loot building drops the boss loot once its sequence reaches -1. A moving building steps toward
    * its target and then turns idle.
    */
   private void updateBuildings() {
      for(int index = buildings.size() - 1; index >= 0; --index) {
         Building building = (Building)buildings.elementAt(index);
         if (building != null) {
            if (building.kind == Building.KIND_BREAKABLE) {
               if (!building.triggered) {
                  if (!isOffScreen(building) && MathUtil.spritesOverlap(player.slashSprite, building.sprite, 0, 1)) {
                     building.triggered = true;
                     if (building.itemIds != null) {
                        // Each drop is placed higher than the last, and the offset grows only when
                        // a drop actually spawns. With height 30, the first drop sits 20 above
                        // posY and the next 44 above it.
                        int dropOffset = building.height * 2 / 3;

                        // The last itemIds entry is left out here because it is always dropped
                        // below; each of the other entries has a 15% chance.
                        for(int i = 0; i < building.itemIds.length - 1; ++i) {
                           if (MathUtil.randomInt(100) < 15) {
                              Item2 item = Item2.create(Item2.GOODS, building.itemIds[i], 0);
                              int dropX = building.posX + building.width / 2 + 10;
                              int dropY = building.posY - dropOffset;
                              // When the right-hand spot is not walkable, the drop moves to the
                              // mirrored left-hand spot, which is not checked.
                              if (!isWalkable(dropX, dropY)) {
                                 dropX = building.posX - building.width / 2 - 10;
                              }

                              dropOffset += building.height * 4 / 5;
                              item.setPosition(dropX, dropY);
                              addGroundItem(item);
                           }
                        }

                        // The final entry is passed as the amount of a type 4 item and always
                        // drops just below the building.
                        Item2 lastItem = Item2.create(Item2.MONEY, 0, building.itemIds[building.itemIds.length - 1]);
                        lastItem.setPosition(building.posX, building.posY + 20);
                        addGroundItem(lastItem);
                     }

                     this.spawnEffect(0, 5, building, 1);
                     building.setAnimation(1);
                  }
               } else if (building.sprite.frameCount() > 1 && building.sprite.isFinished()) {
                  removeBuilding(building);
               }
            } else if (building.kind == Building.KIND_LOOT) {
               if (building.sequence == -1 && !building.triggered) {
                  building.triggered = true;
                  // Integer division splits the coins: a bossMoney of 102 gives four drops of 25
                  // each, and the remainder of 2 is not handed out.
                  int moneyDrops = 4;

                  for(int i = 0; i < moneyDrops; ++i) {
                     this.spawnLoot(Item2.MONEY, 0, this.bossMoney / 4, building);
                  }

                  // A chance value of 250 in bossPhysicChances means a 25% roll for the matching item
                  // id.
                  for(int i = 0; i < this.bossPhysicItems.length; ++i) {
                     if (MathUtil.randomInt(1000) < this.bossPhysicChances[i]) {
                        this.spawnLoot(Item2.GOODS, this.bossPhysicItems[i], 0, building);
                     }
                  }

                  for(int i = 0; i < this.bossWeaponItems.length; ++i) {
                     if (MathUtil.randomInt(1000) < this.bossWeaponChances[i]) {
                        this.spawnLoot(Item2.WEAPON, this.bossWeaponItems[i], 0, building);
                     }
                  }

                  for(int i = 0; i < this.bossRecoveryItems.length; ++i) {
                     if (MathUtil.randomInt(1000) < this.bossRecoveryChances[i]) {
                        this.spawnLoot(Item2.MAGIC, this.bossRecoveryItems[i], 0, building);
                     }
                  }
               }
            } else if (building.kind == Building.KIND_MOVING) {
               // Each step is capped at the remaining distance so the building never overshoots.
               // With speed 5 and 3 pixels left, it moves 3 and lands on the target.
               int stepX = Math.min(building.velX, Math.abs(building.posX - building.targetX));
               int stepY = Math.min(building.velY, Math.abs(building.posY - building.targetY));
               if (building.posX < building.targetX) {
                  building.posX += stepX;
               } else if (building.posX > building.targetX) {
                  building.posX -= stepX;
               }

               if (building.posY < building.targetY) {
                  building.posY += stepY;
               } else if (building.posY > building.targetY) {
                  building.posY -= stepY;
               }

               // Arrival needs both axes to match. Switching to KIND_IDLE stops further movement,
               // so the input is revealed only once.
               if (building.posX == building.targetX && building.posY == building.targetY) {
                  if (motionScript != null) {
                     motionScript.setRunning(true);
                     motionScript = null;
                  }

                  building.kind = Building.KIND_IDLE;
               }
            }
         }
      }

   }

   /**
    * The item appears 12 pixels above the source and flies with two bounces to a random point
    * within 20 pixels on either side and 16 to 32 pixels below. moveLoot then animates it
    * toward targetX and targetY.
    */
   private void spawnLoot(byte itemType, int itemId, int amount, Entity source) {
      Item2 item = Item2.create(itemType, itemId, amount);
      item.setPosition(source.posX, source.posY - 12);
      item.targetX = (short)(source.posX + MathUtil.randomRange(-20, 20));
      item.targetY = (short)(source.posY + MathUtil.randomRange(16, 32));
      item.flying = true;
      item.bounces = 2;
      addGroundItem(item);
   }

   /**
    * Three separate triggers each end the current stage by showing conditionScript: the enemy count
    * falling to its limit, the boss reaching its health condition, and the player falling below a
    * health percentage.
    */
   private void checkBossDefeat() {
      // With enemyCount 2, the trigger fires on the first frame the list holds two monsters or
      // fewer, and resetting it to -1 stops it firing again.
      if (enemyCount != -1 && enemies.size() <= enemyCount) {
         System.out.println("judgeEnmeyNum  " + enemyCount);
         conditionScript.writeBoolean(true);
         conditionScript.setRunning(true);
         conditionScript = null;
         enemyCount = -1;
      }

      if (boss != null) {
         // When the percentage is 0, the boss must be dead: an enemyType 3 boss also needs
         // defeatHandled, and any other boss needs state 2.
         if (enemyHpPercent == 0) {
            if (boss.health == 0) {
               if (boss.enemyType == 3) {
                  if (defeatHandled) {
                     conditionScript.writeBoolean(true);
                     conditionScript.setRunning(true);
                     conditionScript = null;
                     boss = null;
                  }
               } else if (boss.lifeState == 2) {
                  conditionScript.writeBoolean(true);
                  conditionScript.setRunning(true);
                  conditionScript = null;
                  boss = null;
               }
            }
         } else if (boss.health <= boss.maxHealth * enemyHpPercent / 100) {
            conditionScript.writeBoolean(true);
            conditionScript.setRunning(true);
            conditionScript = null;
            boss.setState(0);
            boss.cooldown = 20;
            boss = null;
         }
      }

      // With maxHealth 120 and playerHpPercent 50, this fires once the player has 60 health or less.
      if (playerHpPercent != -1 && player != null && player.health <= player.maxHealth * playerHpPercent / 100) {
         conditionScript.writeBoolean(true);
         conditionScript.setRunning(true);
         conditionScript = null;
         playerHpPercent = -1;
      }

   }

   // Applies the current screen shake pattern and counts down its duration.
   private void updateScreenShake() {
      ++this.frameCount;
      // Patterns 1 and 2 add and subtract shakeAmplitude on alternate frames along one axis. Pattern 3
      // moves 4 pixels around a square over four frames (frame mod 4 of 0: Y+4, 1: X-4, 2: Y-4, 3:
      // X+4). Pattern 4 jitters both axes by 1.
      switch(shakePattern) {
      case 1:
         if (this.frameCount % 2 == 0) {
            camera.shakeX += shakeAmplitude;
            break;
         }

         camera.shakeX -= shakeAmplitude;
         break;
      case 2:
         if (this.frameCount % 2 == 0) {
            camera.shakeY += shakeAmplitude;
            break;
         }

         camera.shakeY -= shakeAmplitude;
         break;
      case 3:
         if (this.frameCount % 4 == 0) {
            camera.shakeY += 4;
         } else if (this.frameCount % 4 == 2) {
            camera.shakeY -= 4;
         }

         if (this.frameCount % 4 == 1) {
            camera.shakeX -= 4;
            break;
         }

         if (this.frameCount % 4 == 3) {
            camera.shakeX += 4;
         }
         break;
      case 4:
         if (this.frameCount % 2 == 0) {
            camera.shakeY++;
         } else {
            camera.shakeY--;
         }

         if (this.frameCount % 2 == 0) {
            camera.shakeX++;
            break;
         }

         camera.shakeX--;
         break;
      default:
         break;
      }

      // A positive count ticks down each frame, and reaching 0 stops the pattern.
      if (shakeFrames > 0) {
         --shakeFrames;
         if (shakeFrames == 0) {
            shakePattern = 0;
         }
      }

   }

   /**
    * For each NPC outside a cleared area, this finds the first task whose npcId matches the NPC's
    * type. It loads the alert sprite on first use and shows frame 0 when that task is complete or
    * has kind 0, and frame 1 otherwise. NPCs that are finished and older than their duration are
    * removed.
    */
   private void updateNpcs() {
      int count = npcList.size();
      ++this.elapsed;

      for(int index = count - 1; index >= 0; --index) {
         Item npc = (Item)npcList.elementAt(index);
         if (npc != null && !isOffScreen(npc)) {
            int taskCount = tasks.size();

            for(int taskIndex = 0; taskIndex < taskCount; ++taskIndex) {
               // elapsed does not change inside the loop, so markers are refreshed only on every
               // tenth call.
               if (this.elapsed % 10 == 0) {
                  Task task = (Task)tasks.elementAt(taskIndex);
                  if (npc.id == task.npcId) {
                     if (npc.alertSprite == null) {
                        npc.setCue(Renderer.loadSprite("/tanhao.sprite", "/tanhao.png"));
                     }

                     if (this.isTaskComplete(task.id)) {
                        npc.alertSprite.setAction(0);
                        break;
                     }

                     if (task.kind == 0) {
                        npc.alertSprite.setAction(0);
                        break;
                     }

                     npc.alertSprite.setAction(1);
                     break;
                  }
               }
            }

            // Removing by index is allowed here because the loop runs from the end of the list.
            if (npc.finished && npc.age > npc.duration) {
               npcList.removeElementAt(index);
            }
         }
      }

   }

   /**
    * Items with a nonzero target first play a seven-frame hop through hopOffset. They then cover half
    * the remaining distance each frame: a gap of 40 gives steps of 20, 10 and 5, then 2, and the
    * last pixel is taken in one step. A blocked step stops the item where it is.
    */
   private void moveLoot() {
      for(int index = groundItems.size() - 1; index >= 0; --index) {
         Item2 item = (Item2)groundItems.elementAt(index);
         // A zero in either target coordinate means the item has no target and stays still.
         if (item.targetX != 0 && item.targetY != 0) {
            byte[] bounceOffsets = new byte[]{-3, -5, -7, -8, -6, -3, -1};
            if (item.hopFrame >= 0 && item.hopFrame < bounceOffsets.length) {
               item.hopOffset = bounceOffsets[item.hopFrame++];
            } else {
               item.hopOffset = 0;
            }

            if (item.posX != item.targetX || item.posY != item.targetY) {
               int stepX = (item.targetX - item.posX) / 2;
               int stepY = (item.targetY - item.posY) / 2;
               if (Math.abs(stepX) < 2) {
                  stepX = item.targetX - item.posX;
               }

               if (Math.abs(stepY) < 2) {
                  stepY = item.targetY - item.posY;
               }

               if (isWalkable(item.posX + stepX, item.posY + stepY) && canMoveTo(item.posX + stepX, item.posY + stepY, 8, 8, 4)) {
                  item.setPosition(item.posX + stepX, item.posY + stepY);
               } else {
                  // Setting the target to the current position ends the movement, so the item does
                  // not keep trying the same blocked step.
                  item.targetX = item.posX;
                  item.targetY = item.posY;
               }
            }
         }
      }

   }

   /**
    * Runs the monster loop, then the fireData timer, then the attackEntities. Hits in both directions go
    * through applyHit, and monsters are handed to their AI routine by enemyType.
    */
   private void updateBattle() {
      if (enemiesShown && controlEnabled && playMode != 0) {
         int lane = 0;
         if (player != null) {
            for(int index = enemies.size() - 1; index >= 0; --index) {
               Monster monster = (Monster)enemies.elementAt(index);
               if (monster != null) {
                  // Dead monsters (state 2) report task progress every frame while they stay in
                  // the list; those with no charges left are also queued into deadEnemies.
                  if (monster.lifeState == 2) {
                     checkTaskProgress(monster.id);
                     if (monster.charges == 0) {
                        this.deadEnemies.addElement(monster);
                        dirty = true;
                     }
                  } else {
                     if (monster.enemyType == 3) {
                        this.updateBossAi(monster, monster.variant);
                     }

                     if (monster.lifeState == 0 && monster.state != 5 && monster.state != 6 && monster.active && !isOffScreen(monster)) {
                        if (monster.vulnerable) {
                           // The player hits this monster when the player's slash sprite touches
                           // the monster's sprite and the player is in range. An enemyType 3
                           // monster with variant 4 skips the range test. A variant 10 monster
                           // drops to variant 2 and marks its linked NPC unit as done.
                           if ((player.isInRange(monster) || monster.enemyType == 3 && monster.variant == 4) && player.slashSprite.collidesWith(monster.sprite)) {
                              if (monster.variant == 10) {
                                 monster.variant = 2;
                                 Item unit = (Item)getById(monster.unitId, npcList);
                                 if (unit != null) {
                                    unit.setDone(true);
                                 }
                              }

                              this.applyHit(player, monster);
                              this.spawnEffect(0, 5, monster, 1);
                           }

                           // A monster killed by this hit skips its own attack and AI step this
                           // frame.
                           if (monster.health <= 0) {
                              continue;
                           }
                        }

                        // Monsters in mode 2 attack the player. For enemyType 4, hitboxes are
                        // tested from index 1 up to the first null, and only the first overlap
                        // deals damage.
                        if (monster.state == 2 && player.vulnerable) {
                           if (monster.enemyType == 4) {
                              int hitboxIndex = 1;

                              while(true) {
                                 short[] hitbox;
                                 if ((hitbox = monster.sprite.getHitbox(hitboxIndex)) == null) {
                                    break;
                                 }

                                 // The player's box is centred on posX and reaches height pixels
                                 // up from posY.
                                 if (MathUtil.intersects(monster.posX + hitbox[0], monster.posY + hitbox[1], hitbox[2], hitbox[3], player.posX - player.width / 2, player.posY - player.height, player.width, player.height)) {
                                    this.applyHit(monster, player);
                                    this.spawnEffect(0, 12, player, 1);
                                    break;
                                 }

                                 ++hitboxIndex;
                              }
                           } else if (monster.isInRange(player) || monster.enemyType == 3 && monster.variant == 4) {
                              if (monster.enemyType == 3 && monster.variant == 6) {
                                 if (monster.slashSprite.collidesWith(player.sprite)) {
                                    this.applyHit(monster, player);
                                    this.spawnEffect(0, 12, player, 1);
                                 }
                              } else if (monster.weaponSprite != null) {
                                 if (monster.weaponSprite.collidesWith(player.sprite)) {
                                    this.applyHit(monster, player);
                                    this.spawnEffect(0, 12, player, 1);
                                 }
                              } else if (MathUtil.spritesOverlap(monster.sprite, player.sprite, 1, 0)) {
                                 this.applyHit(monster, player);
                                 this.spawnEffect(0, 12, player, 1);
                              }
                           }
                        }

                        // lane grows only for monsters that pass the active check above.
                        if (monster.enemyType == 1) {
                           this.updateMonster(monster, monster.variant, playerSidePoints[lane][0], playerSidePoints[lane][1]);
                        } else if (monster.enemyType == 2) {
                           updateAi(monster, monster.variant);
                        } else if (monster.enemyType == 4) {
                           this.spawnAttack(monster, monster.variant);
                        }

                        ++lane;
                        lane = Math.min(3, lane);
                     }
                  }
               } else {
                  enemies.removeElementAt(index);
               }
            }
         }

         if (fireTimer > 0) {
            --fireTimer;
            if (fireTimer == 0) {
               this.spawnAttack(null, fireData[fireIndex]);
               ++fireIndex;
               if (fireIndex >= fireData.length) {
                  fireIndex = 0;
               }
            }
         }

         for(int index = attackEntities.size() - 1; index >= 0; --index) {
            Entity drop = (Entity)attackEntities.elementAt(index);
            // Types 1, 2, 3 and 5 move by their speed each frame. Type 4 is removed as soon as its
            // animation finishes.
            switch(drop.type) {
            case 1:
            case 2:
            case 3:
            case 5:
               drop.posX += drop.velX;
               drop.posY += drop.velY;
               break;
            case 4:
               if (drop.sprite.isFinished()) {
                  drop.sprite = null;
                  attackEntities.removeElementAt(index);
                  dirty = true;
                  continue;
               }
               break;
            default:
               break;
            }

            // Types 50 and above, except 59, live for lifetime frames, are then marked done, and
            // are removed once their animation ends.
            if (drop.type >= 50 && drop.type != 59) {
               if (drop.lifetime > 0) {
                  --drop.lifetime;
               } else {
                  drop.done = true;
                  if (drop.sprite.isFinished()) {
                     drop.sprite = null;
                     attackEntities.removeElementAt(index);
                     dirty = true;
                     continue;
                  }
               }
            } else if (drop.type >= 10) {
               if (drop.timer > 0 && !drop.sprite.isFinished()) {
                  --drop.timer;
               }

               if (drop.timer == 0) {
                  if (drop.counter >= 0) {
                     if (drop.counter == 0) {
                        drop.sprite = Renderer.loadSprite(Bomb.names[12] + ".sprite", Bomb.names[12]);
                        drop.setAnimation(22);
                     }

                     --drop.counter;
                  } else if (drop.sprite.isFinished()) {
                     drop.sprite = null;
                     attackEntities.removeElementAt(index);
                     dirty = true;
                     fireTimer = 10;
                     continue;
                  }
               }
            }

            // While player.vulnerable is set, a drop that touches the player deals its hit and is
            // used up. Types below 5, except 4, use the overlaps test; higher types use sprite
            // collision.
            if (player.vulnerable) {
               if (drop.type < 5) {
                  if (drop.type != 4 && overlaps(drop, (Entity)player)) {
                     this.applyHit(drop, player);
                     this.spawnEffect(0, 12, player, 1);
                     drop.sprite = null;
                     attackEntities.removeElementAt(index);
                     dirty = true;
                     continue;
                  }
               } else if (drop.sprite != null && drop.sprite.collidesWith(player.sprite)) {
                  this.applyHit(drop, player);
                  this.spawnEffect(0, 12, player, 1);
                  drop.sprite = null;
                  attackEntities.removeElementAt(index);
                  dirty = true;
                  continue;
               }
            }

            // The drop is removed once its 4x4 box meets a 10x10 box around its target. At
            // (100,100) with a target of (106,100), the spans 98..102 and 101..111 overlap, so the
            // drop is removed.
            if (MathUtil.intersects(drop.posX - 2, drop.posY - 2, 4, 4, drop.targetX - 5, drop.targetY - 5, 10, 10)) {
               attackEntities.removeElementAt(index);
               dirty = true;
            }
         }

         return;
      }
   }

   /**
    * Clears activeSkill once its bomb is dead and removes dead bombs. Each part of a player-owned
    * bomb hits the first active monster it touches, and bombs whose owner has category 5 hit the
    * player. Every bomb is ticked each frame, including one just removed.
    */
   private void updateBombs() {
      if (activeSkill != null && !activeSkill.alive) {
         // An owner other than category 1 is treated as an Item, and when it is in state 3 it is
         // marked done.
         if (activeSkill.owner.category != 1 && ((Item)activeSkill.owner).state == 3) {
            activeSkill.owner.setDone(true);
         }

         activeSkill = null;
      }

      for(int index = bombs.size() - 1; index >= 0; --index) {
         Bomb bomb = (Bomb)bombs.elementAt(index);
         if (!bomb.alive) {
            bombs.removeElementAt(index);
            if (bomb == activeSkill) {
               if (bomb.owner.category != 1 && ((Item)activeSkill.owner).state == 3) {
                  activeSkill.owner.setDone(true);
               }

               activeSkill = null;
            }
         } else if (bomb.owner != null) {
            if (bomb.owner.equals(player)) {
               for(int partIndex = 0; partIndex < bomb.parts.length; ++partIndex) {
                  Entity part = bomb.parts[partIndex];
                  if (part != null && !isOffScreen(part)) {
                     for(int enemyIndex = 0; enemyIndex < enemies.size(); ++enemyIndex) {
                        Monster monster = (Monster)enemies.elementAt(enemyIndex);
                        if (monster.lifeState == 0 && monster.state != 5 && monster.state != 6 && monster.active && !isOffScreen(monster) && monster.vulnerable
                              && part.sprite.collidesWith(monster.sprite)) {
                           if (monster.variant == 10) {
                              monster.variant = 2;
                              Item unit = (Item)getById(monster.unitId, npcList);
                              if (unit != null) {
                                 unit.setDone(true);
                              }
                           }

                           // Damage is the owning Monster's bonusDamage plus the bomb's damage.
                           // Effect ids 0 and 1 go to layers 0 and 1.
                           this.applyBombHit(((Monster)bomb.owner).bonusDamage + bomb.damage, monster);
                           this.spawnEffect(0, bomb.effectIds[0], monster, 1);
                           this.spawnEffect(1, bomb.effectIds[1], monster, 1);
                           break;
                        }
                     }
                  }
               }
            } else if (bomb.owner.category == 5) {
               for(int partIndex = 0; partIndex < bomb.parts.length; ++partIndex) {
                  Entity part = bomb.parts[partIndex];
                  if (part != null && !isOffScreen(part) && player.vulnerable
                        && part.sprite.collidesWith(0, player.posX - player.width / 2 - camera.getX(), player.posY - player.height - camera.getY(), player.width, player.height)) {
                     this.applyBombHit(((Monster)bomb.owner).bonusDamage + bomb.damage, player);
                     this.spawnEffect(0, bomb.effectIds[0], player, 1);
                     this.spawnEffect(1, bomb.effectIds[1], player, 1);
                  }
               }
            }
         }

         bomb.tick();
      }

      // The menu is dropped once its timer goes below zero, even if its bomb is still alive.
      if (activeSkill != null) {
         --activeSkill.timer;
         if (activeSkill.timer < 0) {
            activeSkill = null;
         }
      }

   }

   /**
    * A frame of -1 adds nothing. The layer must be 0 or 1. Layer 0 places the clone half a sprite
    * height above the target's feet, and layer 1 shifts it 5 right and 10 down. Only frame 5 adds
    * a second sprite, so the second slot is null otherwise.
    */
   public void spawnEffect(int layer, int frame, Entity target, int priority) {
      if (frame != -1) {
         if (effectLayers == null) {
            effectLayers = new Vector[2];

            for(int i = 0; i < effectLayers.length; ++i) {
               effectLayers[i] = new Vector<>();
            }
         }

         Sprite[] sprites = new Sprite[2];
         sprites[0] = Renderer.copySprite(effectTemplate);
         sprites[0].setAction(frame);
         sprites[0].priority = (byte)priority;
         if (layer == 0) {
            sprites[0].moveTo(target.posX, target.posY - target.sprite.frameHeight() / 2);
         } else {
            sprites[0].moveTo(target.posX + 5, target.posY - target.sprite.frameHeight() / 2 + 10);
         }

         if (frame == 5) {
            sprites[1] = Renderer.copySprite(this.overlayTemplate);
         }

         effectLayers[layer].addElement(sprites);
      }

   }

   /**
    * Unlike spawnEffect, this loads a new sprite from Bomb.names[5] on every call, places it at
    * the given screen point and always adds it to layer 0 with an empty second slot.
    */
   public void spawnDamageText(int frame, int x, int y, int priority) {
      if (frame != -1) {
         if (effectLayers == null) {
            effectLayers = new Vector[2];

            for(int i = 0; i < effectLayers.length; ++i) {
               effectLayers[i] = new Vector<>();
            }
         }

         Sprite[] sprites = new Sprite[2];
         sprites[0] = Renderer.loadSprite(Bomb.names[5] + ".sprite", Bomb.names[5], Renderer.loadSpriteImages);
         sprites[0].setAction(frame);
         sprites[0].priority = (byte)priority;
         sprites[0].moveTo(x, y);
         effectLayers[0].addElement(sprites);
      }

   }

   /**
    * Only the player's hits are applied unless MathUtil.deathEnabled is set. A player's hit gives weapon
    * experience, may alert variant 4 or 5 targets and picks the target's recoil. Damage is
    * attacker power minus target attack, at least 1, and doubled on a critical roll under
    * attacker.counter per thousand. With power 30 and attack 12, the damage is 18, or 36 on a
    * critical.
    */
   private void applyHit(Entity attacker, Monster target) {
      boolean byPlayer = false;
      if (attacker.equals(player)) {
         byPlayer = true;
         hitEnemy = target;
         hitBarFrames = 0;
      } else if (!MathUtil.deathEnabled) {
         return;
      }

      if (target.paused) {
         return;
      }

      // The target dodges unless the attacker's accuracy roll beats it
      if (MathUtil.randomInt(1000) < target.dodge && MathUtil.randomInt(1000) >= attacker.timer) {
         target.showDamage(0, false);
         return;
      }

      if (byPlayer) {
         if (Item2.equipped[1] != null) {
            Item2.equipped[1].addExp(1);
         }

         if (target.enemyType == 3) {
            ++bossHitCount;
         }

         target.cooldown = 3;
         // Targets that are not enemyType 3, and enemyType 3 ones with variant 6, turn to face the
         // attacker and play action 4. Other enemyType 3 targets with variant 3 or 4 only switch
         // animation.
         if (target.enemyType != 3 || target.variant == 6) {
            if (target.variant != 2 && target.variant != 3) {
               if (target.variant == 4) {
                  if (MathUtil.randomInt(10) < 3) {
                     target.alerted = true;
                     target.stepIndex = 0;
                     target.cooldown = 5;
                  }
               } else if (target.variant == 5 && MathUtil.randomInt(10) < 5) {
                  target.alerted = true;
                  target.stepIndex = 0;
                  target.cooldown = 5;
               }
            }

            // XOR with 1 flips the lowest bit of the attacker's direction, so the target faces
            // back toward it.
            target.facing = (byte)(attacker.facing ^ 1);
            target.setState(4);
         } else if (target.variant == 3) {
            target.sprite.resourceId = 139;
         } else if (target.variant == 4) {
            target.sprite.resourceId = 61;
         }

         if (!target.alerted) {
            if (player.comboStep == 2) {
               target.knockbackOffsets = new short[]{4, 3, 2, 0, 0, 0, 0};
            } else {
               target.knockbackOffsets = new short[6];
            }
         } else {
            target.knockbackOffsets = new short[]{2, 2, 2, 0, 0, 0, 0};
         }
      } else {
         target.cooldown = 6;
         target.knockbackOffsets = new short[]{4, 3, 2, 0, 0, 0, 0};
         this.hurtFlash = true;
         this.hurtFlashFrames = 0;
         target.facing = (byte)(attacker.facing ^ 1);
         target.setState(4);
      }

      target.vulnerable = false;
      // Damage is kept as a negative health change, and any value of 0 or more becomes -1. With
      // power 10 and attack 12, the raw value is 2, so the target still loses 1.
      int damage = (short)(-(attacker.power - target.defense));
      if (damage >= 0) {
         damage = -1;
      }

      boolean critical = false;
      int roll = MathUtil.randomInt(1000);
      if (roll < attacker.counter) {
         damage *= 2;
         critical = true;
         if (byPlayer) {
            setShake(1, 4, 2);
         }
      }

      // An alerted target takes no damage and shows no number. The player's bonus of level times 2
      // changes only the shown number: at level 5, a 36-point hit displays as 46.
      if (!target.alerted) {
         target.addHealth(damage);
         int levelBonus = 0;
         if (byPlayer) {
            levelBonus = -player.level * 2;
         }

         target.showDamage(damage + levelBonus, critical);
      }
   }

   /**
    * Deals fixed bomb damage with no dodge or critical roll. The player is hurt only when
    * MathUtil.deathEnabled is set, while a hit monster is recorded as hitEnemy. enemyType 3 targets add
    * to bossHitCount instead of playing the hit action.
    */
   private void applyBombHit(int power, Monster target) {
      if (target.equals(player)) {
         if (!MathUtil.deathEnabled) {
            return;
         }

         this.hurtFlash = true;
         this.hurtFlashFrames = 0;
      } else {
         hitEnemy = target;
         hitBarFrames = 0;
      }

      if (target.paused) {
         return;
      }

      if (target.enemyType != 3) {
         target.setState(4);
      } else {
         ++bossHitCount;
      }

      target.cooldown = 3;
      target.vulnerable = false;
      // With power 25 and target attack 10, the target loses 15 health; a power at or below the
      // target's attack still takes 1.
      short damage = (short)(-(power - target.defense));
      if (damage >= 0) {
         damage = -1;
      }

      target.addHealth(damage);
      target.showDamage(damage, false);
   }

	/*
	 * Runs enemy AI on the play field and creates enemy attacks. The per-tick routines move a monster
	 * between numbered states, using its chargeTicks, wanderTicks and stepIndex fields as tick counters,
	 * and call spawnAttack when an attack begins. Every attack spawnAttack creates is an Entity
	 * appended to the shared static attackEntities vector. Any change to attackEntities or buildings
	 * sets the static dirty flag.
	 * The AI routines share walkToward, which walks a monster toward a point, and wanderNearHome,
	 * which keeps a monster near its home point; updateMirror adds a combo-and-skill routine whose
	 * state 5 ends by calling reset to clear the static level state.
	 */

    /**
     * Builds the entities for one attack type and appends them to attackEntities; the attacker supplies
     * position and stats, and the player's current position is the aim point. Types 1 to 5, 54 and
     * 55 are built in the switch, and the ranges 50 to 53, 56 to 58 and 10 to 49 after it. Any
     * other type creates nothing but still sets dirty.
     */
    public void spawnAttack(Monster attacker, int attackType) {
        Entity attack;
        switch (attackType) {
            case 1:
                attack = new Entity(this);
                initProjectile(attack, attacker, attackType);
                attack.targetX = player.posX;
                attack.targetY = player.posY;
                // Velocity is a tenth of the distance, so the shot reaches the aim point in about
                // ten ticks; a target 80 px right and 30 px down gives 8 and 3.
                attack.velX = (byte)((attack.targetX - attack.posX) / 10);
                attack.velY = (byte)((attack.targetY - attack.posY) / 10);
                // When either component is a positive value above 5, both are scaled by 5/10 with
                // integer division, so 8 and 3 become 4 and 1.
                if (attack.velX > 5) {
                    attack.velX = (byte)(attack.velX * 5 / 10);
                    attack.velY = (byte)(attack.velY * 5 / 10);
                } else if (attack.velY > 5) {
                    attack.velX = (byte)(attack.velX * 5 / 10);
                    attack.velY = (byte)(attack.velY * 5 / 10);
                }
                attackEntities.addElement(attack);
                break;
            case 2:
                // For i from 0 to 3 this gives velocities (-4,0), (0,4), (4,0) and (0,-4): one
                // shot along each axis direction.
                for (int i = 0; i < 4; i++) {
                    attack = new Entity(this);
                    initProjectile(attack, attacker, attackType);
                    attack.velX = (byte)(((i + 1) % 2) * (i % 3 == 0 ? -1 : 1) * 4);
                    attack.velY = (byte)((i % 2) * (i % 3 == 0 ? -1 : 1) * 4);
                    attackEntities.addElement(attack);
                }
                break;
            case 3:
                attack = new Entity(this);
                initProjectile(attack, attacker, attackType);
                
                int dx = player.posX - attacker.posX;
                int dy = player.posY - attacker.posY;

                // Each axis moves at 4 toward the player, or at 0 when the player is within its
                // own width or height on that axis, so the shot travels straight or diagonally.
                if (dx < -player.width)
                    attack.velX = -4;
                else if (dx > player.width)
                    attack.velX = 4;
                else
                    attack.velX = 0;

                if (dy < -player.height)
                    attack.velY = -4;
                else if (dy > player.height)
                    attack.velY = 4;
                else
                    attack.velY = 0;

                attackEntities.addElement(attack);
                break;
            case 4:
                attack = new Entity(this);
                attack.type = (short)attackType;
                // Placed on the player and stored as attacker.pendingStrike; updateAi tests it against the
                // player at frame 3 of attack state 2.
                attack.setPosition(player.posX, player.posY);
                attack.sprite = Renderer.loadSprite(Bomb.names[7] + ".sprite", Bomb.names[7]);
                attack.sprite.setAction(16);
                attack.sprite.frameDelay = 3;
                attack.width = 10;
                attack.height = 10;
                attack.active = true;
                attack.lifetime = 0;
                attacker.pendingStrike = attack;
                attackEntities.addElement(attack);
                break;
            case 5:
                // Three shots start on the attacker and aim 50 left of, straight at, and 50 right
                // of a point 120 below it, giving velocities (-5,12), (0,12) and (5,12).
                for (int j = 0; j < 3; j++) {
                    attack = new Entity(this);
                    attack.type = (short)attackType;
                    attack.sprite = Renderer.loadSprite("/longbullet.sprite", "longbullet");
                    attack.setAnimation(1);
                    attack.setPosition(attacker.posX, attacker.posY);
                    attack.targetX = (short)(attacker.posX + (j == 0 ? -50 : (j == 1 ? 0 : 50)));
                    attack.targetY = (short)(attacker.posY + 120);
                    attack.velX = (byte)((attack.targetX - attack.posX) / 10);
                    attack.velY = (byte)((attack.targetY - attack.posY) / 10);
                    attack.active = true;
                    attack.lifetime = 2000;
                    // Power adds a random bonus from MathUtil.randomInt of half the attacker's
                    // power.
                    attack.power = (short)(attacker.power + MathUtil.randomInt(attacker.power / 2));
                    attackEntities.addElement(attack);
                }
                break;
            case 54:
                attack = new Entity(this);
                attack.setPosition(player.posX, player.posY);
                initAreaAttack(attack, attacker, attackType);
                attackEntities.addElement(attack);
                break;
            case 55:
                // Four entities ring the player 35 px away: above, left, below and right, for k
                // from 0 to 3.
                for (int k = 0; k < 4; k++) {
                    int targetX = player.posX;
                    int targetY = player.posY - 35;
                    if (k == 1) {
                        targetX = player.posX - 35;
                        targetY = player.posY;
                    } else if (k == 2) {
                        targetY = player.posY + 35;
                    } else if (k == 3) {
                        targetX = player.posX + 35;
                        targetY = player.posY;
                    }
                    attack = new Entity(this);
                    attack.setPosition(targetX, targetY);
                    initAreaAttack(attack, attacker, attackType);
                    attackEntities.addElement(attack);
                }
                break;
        }

        // Types 50 to 53 lay four entities in a line through the player, 35 apart, and type % 50
        // picks the direction. For 51 the y offsets are -47, -12, 23 and 58; 50 reverses them; 52
        // and 53 apply the same offsets on x, with 52 reversed.
        if (attackType >= 50 && attackType < 54) {
            for (int m = 0; m < 4; m++) {
                int targetX = player.posX;
                int targetY = player.posY - 82 + 35 * (m + 1);
                int direction = attackType % 50;
                if (direction == 0) {
                    targetY = player.posY + 82 - 35 * (m + 1);
                } else if (direction == 2) {
                    targetX = player.posX + 82 - 35 * (m + 1);
                    targetY = player.posY;
                } else if (direction == 3) {
                    targetX = player.posX - 82 + 35 * (m + 1);
                    targetY = player.posY;
                }
                attack = new Entity(this);
                attack.setPosition(targetX, targetY);
                initAreaAttack(attack, attacker, attackType);
                // Rotation steps by 8 per entity: 0, 8, 16, 24.
                attack.rotation = (byte)(m * 8);
                attackEntities.addElement(attack);
            }
        } else if (attackType >= 56 && attackType < 59) {
            int direction = attackType % 50;
            for (int n = 0; n < 8; n++) {
                int targetX = player.posX;
                int targetY = player.posY;
                if (n >= 4) {
                    if (direction == 6) {
                        targetX = player.posX + 82 - 35 * (n % 4 + 1);
                    } else if (direction == 7) {
                        targetX = player.posX - 17;
                        targetY = player.posY - 82 + 35 * (n % 4 + 1);
                    } else if (direction == 8) {
                        targetX = player.posX + 82 - 35 * (n % 4 + 1);
                        targetY = player.posY - 17;
                    }
                } else if (direction == 6) {
                    targetY = player.posY - 82 + 35 * (n % 4 + 1);
                } else if (direction == 7) {
                    targetX = player.posX + 17;
                    targetY = player.posY + 82 - 35 * (n % 4 + 1);
                } else if (direction == 8) {
                    targetX = player.posX - 82 + 35 * (n % 4 + 1);
                    targetY = player.posY + 17;
                }
                attack = new Entity(this);
                attack.setPosition(targetX, targetY);
                attack.rotation = (byte)((n % 4) * 8);
                initAreaAttack(attack, attacker, attackType);
                attackEntities.addElement(attack);
            }
        } else if (attackType >= 10 && attackType < 50) {
            int total = 9;
            int gap = 32;
            int gridY = player.posY;
            short basePower = baseDamage;
            short strikeDelay = (short)(attackType % 10);
            // Group 1 has 21 entities in 7 rows starting 80 above the player, with power based on
            // the player's health; group 3 stacks its 3 rows upward; group 4 has 18 entities in 6
            // rows starting 96 above.
            if (attackType / 10 == 1) {
                total = 21;
                gridY = player.posY - 80;
                basePower = player.health;
            } else if (attackType / 10 == 3) {
                gap = -32;
            } else if (attackType / 10 == 4) {
                total = 18;
                gridY = player.posY - 96;
            }

            for (int q = 0; q < total; q++) {
                attack = new Entity(this);
                attack.type = (short)attackType;
                // For group 4, the later half (q from 9) switches its base to 74 above the player,
                // so rows 3 to 5 sit at 22, 54 and 86 relative to the player.
                if (attackType / 10 == 4 && q > total / 2 - 1) {
                    gridY = player.posY - 74;
                }
                attack.setPosition(fireCenterX - 36 + 36 * (q % 3), gridY + gap * (q / 3));
                attack.sprite = Renderer.loadSprite(Bomb.names[7] + ".sprite", Bomb.names[7]);
                attack.sprite.setAction(16);
                attack.counter = strikeDelay;
                // Level counts down by row when rows go downward (3, 2, 1 for a 9-entity grid) and
                // up by row when they go upward (0, 1, 2); group 1 always gets 0, and group 4's
                // later rows get 0, -1 and -2.
                if (attackType / 10 == 1)
                    attack.timer = 0;
                else if (gap > 0)
                    attack.timer = (short)(3 - q / 3);
                else
                    attack.timer = (short)(q / 3);
                attack.width = 10;
                attack.height = 10;
                // Power adds the player's attack to the group's base value.
                attack.power = (short)(basePower + player.defense);
                attack.active = true;
                attack.lifetime = 0;
                attackEntities.addElement(attack);
            }
        }
        dirty = true;
    }

    /**
     * Gives an area attack its sprite and copies type, power, level and magic from the attacker,
     * marking it non-collidable; only tiers 2 and 3 get a sprite assigned here.
     */
    private void initAreaAttack(Entity entity, Monster attacker, int attackType) {
        if (attacker.tier == 2) {
            entity.sprite = Renderer.loadSprite("/ssattack.sprite", "/ssattack.png");
            entity.sprite.setAction(0);
        }
        if (attacker.tier == 3) {
            entity.sprite = Renderer.loadSprite(Bomb.names[12] + ".sprite", Bomb.names[12]);
            entity.sprite.setAction(22);
        }
        entity.type = (short)attackType;
        entity.power = attacker.power;
        entity.timer = attacker.timer;
        entity.counter = attacker.counter;
        entity.done = false;
    }

    /**
     * Shared setup for the moving shots of types 1 to 3: the shot starts on the attacker with a 10
     * by 10 box and takes the attacker's facing and stats.
     */
    private void initProjectile(Entity entity, Monster attacker, int attackType) {
        entity.setPosition(attacker.posX, attacker.posY);
        entity.sprite = Renderer.loadSprite(Bomb.names[11] + ".sprite", Bomb.names[11]);
        entity.sprite.setAction(1);
        entity.facing = attacker.facing;
        entity.type = (short)attackType;
        entity.width = 10;
        entity.height = 10;
        entity.power = attacker.power;
        entity.timer = attacker.timer;
        entity.counter = attacker.counter;
    }

    public void addEffect(Bomb bomb) {
        bombs.addElement(bomb);
        dirty = true;
    }
    /**
     * One AI tick for a monster that attacks when lined up with the player on a row or column. An
     * ai value of 0 or 10 disables it, and targetX and targetY are the x and y handed to
     * walkToward as the point to walk toward.
     */
    public void updateMonster(Monster monster, int ai, int targetX, int targetY) {
        if (monster.state == 4) {
            // In state 4, ai 1 zeroes both counters; higher ai values raise chargeTicks to a random
            // value between ai*4+2 and ai*5+5 (10 to 15 for ai 2) when it is below that floor.
            if (ai == 1) {
                monster.wanderTicks = 0;
                monster.chargeTicks = 0;
            } else if (monster.chargeTicks < ai * 4 + 2) {
                monster.chargeTicks = (byte)MathUtil.randomRange(ai * 4 + 2, ai * 5 + 5);
            }
            return;
        }

        if (monster.state == 5) {
            return;
        }

        if (ai == 0 || ai == 10) {
            return;
        }
        // God mode, or isOutOfRange called with sightWidth and sightHeight, sends the monster to wanderNearHome
        // instead of hunting.
        if (player.paused || monster.isOutOfRange(player.posX, player.posY, monster.sightWidth, monster.sightHeight)) {
            wanderNearHome(monster);
            return;
        }

        // chargeTicks counts charge ticks; a strike needs it to reach Monster.chargeDelay.
        monster.chargeTicks++;

        boolean readyToStrike = false;

            // Same row means the horizontal distance is under hitboxWidth and the vertical centres
            // are within half the height plus 2; the monster faces 3 when the player is to the
            // right or level with it, and 2 when to the left.
            if (Math.abs(player.posX - monster.posX) < monster.hitboxWidth &&
                    Math.abs(player.posY - player.height / 2 - (monster.posY - monster.height / 2)) < monster.height / 2 + 2) {
                if ((monster.posX - player.posX) <= 0) {
                    monster.facing = 3;
                } else if ((monster.posX - player.posX) > 0) {
                    monster.facing = 2;
                }
                if (monster.chargeTicks >= Monster.chargeDelay) {
                    readyToStrike = true;
                }
            } else if (Math.abs(player.posY - player.height / 2 - monster.posY - monster.height / 2) < monster.hitboxHeight && Math.abs(player.posX - monster.posX) < monster.width / 2 + 2) {
                if ((monster.posY - player.posY) <= 0) {
                    monster.facing = 1;
                } else if ((monster.posY - player.posY) > 0) {
                    monster.facing = 0;
                }
                if (monster.chargeTicks >= Monster.chargeDelay) {
                    readyToStrike = true;
                }
            }

        // stepIndex is the counter wanderNearHome uses, so it restarts whenever hunting runs.
        monster.stepIndex = 0;

        if (readyToStrike) {
            monster.setState(2);
            monster.chargeTicks = 0;
            monster.wanderTicks = 0;
            // After striking, tier 3 sets cooldown to frameDivisor + 1 on 3 draws in 10, tier 4 on
            // 7 draws in 10, and tier 5 always.
            if (monster.tier == 3) {
                if (MathUtil.randomInt(10) < 3)
                    monster.cooldown = monster.frameDivisor + 1;
            } else if (monster.tier == 4) {
                if (MathUtil.randomInt(10) < 7)
                    monster.cooldown = monster.frameDivisor + 1;
            } else if (monster.tier == 5) {
                monster.cooldown = monster.frameDivisor + 1;
            }
        }
        else if (monster.wanderTicks > 20) {
            // When not lined up for more than 20 ticks, the monster walks toward the target point.
            walkToward(monster, targetX, targetY);
        }

        // Runs after any reset above, so a monster that has just struck starts the next tick at 1.
        monster.wanderTicks++;
    }

    /**
     * Walks a monster toward the point (targetX, targetY) and gives up to idle once
     * wanderTicks passes 100. Setting chargeTicks to chargeDelay lets a hunting monster strike on
     * the next aligned tick without charging again.
     */
    private void walkToward(Monster monster, int targetX, int targetY) {
        if (monster.wanderTicks > 100) {
            monster.wanderTicks = 0;
            monster.setIdle(false);
            return;
        } else {
            monster.chargeTicks = Monster.chargeDelay;
        }
        
        // The first call only switches the monster to walking; on a later call, a monster already
        // walking with canRetreat false stops and idles.
        if (monster.state != 1)
            monster.setState(1);
        else if (!monster.canRetreat) {
            monster.wanderTicks = 0;
            monster.setIdle(false);
            return;
        }
        
        // Horizontal moves are chosen only while the vertical gap to the player exceeds the
        // monster's height; within about half its size of the point on both axes, it idles.
        if ((monster.posX - targetX) <= -monster.width / 2 + 2 && Math.abs(monster.posY - player.posY) > monster.height) {
            monster.facing = 3;
        } else if ((monster.posX - targetX) > monster.width / 2 - 2 && Math.abs(monster.posY - player.posY) > monster.height) {
            monster.facing = 2;
        } else if ((monster.posY - targetY) <= -monster.height / 2 + 2) {
            monster.facing = 1;
        } else if ((monster.posY - targetY) > monster.height / 2 - 2) {
            monster.facing = 0;
        } else {
            monster.setIdle(false);
        }
    }

    /**
     * Keeps a monster near its home point. Each call counts stepIndex. Inside the wanderRange box the
     * monster either rests or takes a random walk. After 10 calls outside the box it is marked
     * returningHome and sent home with moveTo.
     */
    public void wanderNearHome(Monster monster) {
        monster.wanderTicks = 0;

        monster.stepIndex++;
        monster.chargeTicks = Monster.chargeDelay;

        if (MathUtil.intersects(monster.posX, monster.posY, 1, 1, monster.homeX - wanderRange / 2, monster.homeY - wanderRange / 2, wanderRange, wanderRange)) {
            if (monster.state != 1 && monster.stepIndex >= 20) {
                // From 20 steps on, a monster that is not walking may start a random walk:
                // randomRange(0,100) above 50 skips this call, otherwise it picks a random facing
                // and a new shared wanderSteps.
                if (MathUtil.randomRange(0, 100) > 50)
                    return;
                monster.stepIndex = 0;
                monster.facing = (byte)MathUtil.randomRange(0, 3);
                wanderSteps = (byte)MathUtil.randomRange(6, 10);
                monster.setState(1);
            } else if (monster.stepIndex >= wanderSteps || !monster.canRetreat) {
                // A walking monster stops after wanderSteps steps, or at once if it cannot
                // retreat.
                monster.setIdle(false);
            }
        } else if (monster.stepIndex >= 10) {
            monster.returningHome = true;
            // Sets state directly rather than through setState.
            monster.state = 1;

            monster.moveTo(monster.homeX, monster.homeY);
        }
    }

    /**
     * AI tick for a monster that attacks along the dominant axis, either with a timed projectile
     * (state 3) or with a strike placed on the player and checked later (state 2).
     */
    public void updateAi(Monster monster, int ai) {
        if (monster.state == 4) {
            if (ai == 1) {
                monster.wanderTicks = 0;
                monster.chargeTicks = 0;
            } else {
                // Unlike updateMonster, state 4 always rerolls chargeTicks, here between ai*3+2 and
                // ai*4+5.
                monster.chargeTicks = (byte)MathUtil.randomRange(ai * 3 + 2, ai * 4 + 5);
            }
            return;
        }

        if (monster.state == 3) {
            // The projectile is spawned once, on the first tick the attack animation shows frame 7.
            if (monster.sprite.getAction() == 7 && monster.stepIndex-- == 1)
                spawnAttack(monster, 1);
            return;
        }

        if (monster.state == 2) {
            monster.chargeTicks++;

            // On frame 3, the strike placed by spawnAttack type 4 is tested against the player and
            // removed from attackEntities if it overlaps; applyHit and spawnEffect follow only while
            // player.vulnerable is set.
            if (monster.sprite.getAction() == 3 && monster.pendingStrike != null &&
                    overlaps(monster.pendingStrike, (Entity) player)) {
                attackEntities.removeElement(monster.pendingStrike);
                monster.pendingStrike = null;
                dirty = true;
                if (player.vulnerable) {
                    applyHit(monster, player);
                    spawnEffect(0, 12, player, 1);
                }
            }
            return;
        }

        if (monster.state == 5) {
            return;
        }

        if (ai == 0 || ai == 10) {
            return;
        }
        if (player.paused || monster.isOutOfRange(player.posX, player.posY, monster.sightWidth, monster.sightHeight)) {
            // Clearing dead here lets the approach step below run again after the monster returns
            // home.
            monster.dead = false;
            wanderNearHome(monster);
            return;
        }

        // Outside the hitbox range, a monster without the dead flag walks toward the player after
        // more than 10 counting ticks.
        if (monster.isOutOfRange(player.posX, player.posY, monster.hitboxWidth, monster.hitboxHeight) && !monster.dead) {
            if (monster.wanderTicks > 10) {
                walkToward(monster, player.posX, player.posY);
            } else {
                monster.wanderTicks++;
            }
            return;
        }

        if (monster.chargeTicks < Monster.chargeDelay) {
            monster.chargeTicks++;
            return;
        }

        boolean willStrike = true;
        int direction = 1;

        // Picks the axis with the larger distance, with ties going to x, and faces toward the
        // player: 2 when the player is to the left, 3 to the right, 0 above, 1 below.
        int dx = monster.posX - player.posX;
        int dy = monster.posY - player.posY;

        if (Math.abs(dx) >= Math.abs(dy)) {
            if (dx > 0) {
                direction = 2;
            } else {
                direction = 3;
            }
        } else {
            if (dy > 0) {
                direction = 0;
            } else {
                direction = 1;
            }
        }

        // Within 50 by 50 of the player, the monster may back off instead, with a chance of 30*ai
        // in 100 that is certain from ai 4. direction ^ 1 swaps 0 with 1 and 2 with 3, giving the
        // opposite facing, and the monster becomes invulnerable.
        if (!monster.isOutOfRange(player.posX, player.posY, 50, 50) && MathUtil.randomInt(100) < 30 * ai) {
            monster.chargeTicks = 20;
            monster.setState(1);
            monster.facing = (byte)(direction ^ 1);
            willStrike = false;
            monster.paused = true;
        }

        if (willStrike) {
            monster.chargeTicks = 0;
            monster.wanderTicks = 0;
            monster.facing = (byte)direction;
            if (ai > 2)
                monster.dead = true;
            // attackStyle 0 fires a projectile from state 3; any other style places a strike on
            // the player at once and waits in state 2.
            if (monster.attackStyle == 0) {
                monster.setState(3);
                monster.stepIndex = 1;
            } else {
                spawnAttack(monster, 4);
                monster.setState(2);
            }
        }

    }

    private void waitTick(Monster monster, byte unused) {
        if (monster.state == 5)
            return;
        if (monster.chargeTicks < monster.targetZ) {
            if (monster.state != 2)
                monster.chargeTicks++;
        } else {
            monster.chargeTicks = 0;
            monster.setState(2);
        }
    }

    /**
     * Dispatches one AI tick by behavior number 1 to 6; any other number does nothing.
     */
    public void updateBossAi(Monster monster, int behavior) {
        if (!aiEnabled)
            return;
        switch (behavior) {
            case 1:
                updateBomber(monster);
                break;
            case 2:
                updateAttackAi(monster);
                break;
            case 3:
                updateShooter(monster);
                break;
            case 4:
                updateChaser(monster);
                break;
            case 5:
                updateCrawler(monster);
                break;
            case 6:
                updateMirror(monster);
                break;
        }
    }

    /**
     * AI for a monster that mirrors the player's equipment. When lined up, it runs the cyclic
     * pattern of melee combos and skill casts; otherwise it walks toward the player. States 2, 3
     * and 5 play out over later ticks.
     */
    private void updateMirror(Monster monster) {
        // forceSkill forces a skill cast; the shared bossHitCount sets it once it passes 10 while the monster
        // has health.
        boolean forceSkill = false;
        if (monster.health > 0 && bossHitCount > 10) {
            bossHitCount = 0;
            forceSkill = true;
        }
        // Ongoing states run only when forceSkill is not set; states 0 and 1, or a forced cast, go to the
        // decision branch below.
        if (monster.state != 0 && !forceSkill && monster.state != 1) {
        if (monster.state == 2) {
            // Melee combo: each monster.phase plays animation 8+animOffset plus 0, 1 or 2. After the
            // first hit, the combo continues on roughly half the draws, and only while the player
            // is not attacking.
            if (monster.phase == 0) {
                monster.setAnimation(8 + monster.animOffset);
                if (monster.sprite.isFinished()) {
                    if (!player.vulnerable && MathUtil.randomInt(100) < 50) {
                        monster.phase = 1;
                    } else {
                        monster.setIdle(true);
                        monster.phase = 0;
                        // Idling with chargeTicks at chargeTicks - 5 shortens the wait before the
                        // next strike.
                        monster.chargeTicks = (byte)(chargeTicks - 5);
                    }
                }
            } else if (monster.phase == 1) {
                monster.setAnimation(8 + monster.animOffset + 1);
                if (monster.sprite.isFinished()) {
                    monster.phase = 2;
                }
            } else if (monster.phase == 2) {

                monster.setAnimation(8 + monster.animOffset + 2);
                if (monster.sprite.isFinished()) {
                    monster.setIdle(true);
                    monster.phase = 0;
                }
            }
        } else if (monster.state == 3) {
                // The monster leaves the skill state only once the armed bomb exists and has
                // stopped being alive.
                if (activeBomb != null && !activeBomb.alive) {
                    activeBomb = null;
                    monster.setIdle(true);
                    monster.phase = 0;
                }
        } else if (monster.state == 5) {
            // Plays animation 24, 26, 25 or 27 for facing 1, 0, 2 or 3, then moves to monster.phase 1,
            // which calls reset once.
            if (monster.phase == 0) {
                if (monster.facing == 1) {
                    monster.setAnimation(24);
                } else if (monster.facing == 0) {
                    monster.setAnimation(26);
                } else if (monster.facing == 2) {
                    monster.setAnimation(25);
                } else if (monster.facing == 3) {
                    monster.setAnimation(27);
                }
                if (monster.sprite.isFinished()) {
                    monster.phase = 1;
                }
            } else {
                // defeatHandled limits reset to a single call; the decision branch clears it.
                if (!defeatHandled) {
                    defeatHandled = true;
                        reset();
                }
            }
        }
        }
            else {
            defeatHandled = false;
            monster.wanderTicks++;

            // Frame indices are copied on every decision tick, so the monster's weapon and slash
            // match the player's.
            monster.weaponSprite.frameIndex = player.weaponSprite.frameIndex;
            monster.slashSprite.frameIndex = player.slashSprite.frameIndex;

            // row 0: sequence of attack states, row 1: sequence of skill slots
            if (attackPatterns == null) {
                attackPatterns = new byte[][] {{2, 2, 3, 2, 3, 2}, {0, 1, 1, 0, 1, 0}};
            }

            boolean linedUp = false;

            // The same alignment test as updateMonster, but with the full height as tolerance.
            // animOffset selects the direction's animation set: 9 for facing 3, 3 for facing 2, 6
            // for facing 0, while facing 1 leaves it unchanged.
            if (Math.abs(player.posX - monster.posX) < monster.hitboxWidth &&
                    Math.abs(player.posY - player.height / 2 - (monster.posY - monster.height / 2)) < monster.height) {

                if ((monster.posX - player.posX) <= 0) {
                    monster.facing = 3;
                    monster.animOffset = 9;
                } else if ((monster.posX - player.posX) > 0) {
                    monster.facing = 2;
                    monster.animOffset = 3;
                }
                linedUp = true;
            } else if (Math.abs(player.posY - player.height / 2 - monster.posY - monster.height / 2) < monster.hitboxHeight && Math.abs(player.posX - monster.posX) < monster.width) {
                if ((monster.posY - player.posY) <= 0) {
                    monster.facing = 1;
                } else if ((monster.posY - player.posY) > 0) {
                    monster.facing = 0;
                    monster.animOffset = 6;
                }
                linedUp = true;
            }

            // When the monster is not lined up, is outside hitbox range, and has charged past 80
            // ticks, a skill cast is forced.
            if (!linedUp) {
                if (monster.isOutOfRange(player.posX, player.posY - player.height / 2, monster.hitboxWidth, monster.hitboxHeight) && monster.chargeTicks > 80)
                    forceSkill = true;
            }

            monster.chargeTicks++;

            if ((linedUp && monster.chargeTicks > chargeTicks) || forceSkill) {
                if (forceSkill) {
                    monster.setState(3);
                    monster.chargeTicks = 0;
                } else {
                    // With the pattern 2, 2, 3, 2, 3, 2, the 3rd and 5th strikes of every six are
                    // skill casts; patternIndex wraps at 6.
                    monster.setState(attackPatterns[0][patternIndex]);
                    patternIndex = (byte)((patternIndex + 1) % attackPatterns[0].length);

                    monster.chargeTicks = 0;
                    monster.wanderTicks = 0;
                }

                if (monster.state == 3) {
                    // Row 1 picks which of the player's skill slots the monster copies. Unlike
                    // patternIndex, skillIndex is per monster, and it advances only when a bomb is
                    // armed.
                    byte bombType = player.skillIds[attackPatterns[1][monster.skillIndex]];

                    if (bombType != 0) {
                        activeBomb = new Bomb(this, monster);
                        activeBomb.setSkill(bombType);
                        monster.skillIndex = (byte)((monster.skillIndex + 1) % attackPatterns[1].length);

                        // stepIndex starts at 0 for a bomb with no fuse and at 4 otherwise.
                        if (activeBomb.castKind == 0) {
                            monster.stepIndex = 0;
                        } else {
                            monster.stepIndex = 4;
                        }
                    } else {
                        // When the slot is empty and the monster is lined up, it falls back to a
                        // melee combo with the shortened wait.
                        if (linedUp) {
                            monster.setState(2);
                            monster.chargeTicks = (byte)(chargeTicks - 5);
                        } else {
                            monster.setIdle(true);
                        }
                    }
                }
            } else {
                if (monster.wanderTicks > 20) {
                    walkToward(monster, player.posX, player.posY);
                }
            }
        }
    }

    /**
     * Clears the shared level state: frame, collision and spawn data, the active bomb, the
     * patterns and their index, the bossHitCount and dropped items; it also turns AI back on.
     */
    private static void reset() {
        specialBombKinds = null;
        plainBombKinds = null;
        spawnPoints = null;
        activeBomb = null;
        bonus = 0;
        aiEnabled = true;
        attackPatterns = null;
        afterimages.removeAllElements();
        bossHitCount = 0;
        patternIndex = 0;
    }

	/*
	 * Runs per-frame behaviour for three boss-style monsters on top of a shared, mostly static world
	 * state (camera, entity lists, flags and counters). Each routine, updateCrawler, updateChaser and
	 * updateShooter, is a state machine keyed on monster.state, with monster.phase as a sub-step:
	 * state 0 decides and moves, states 2 and 3 run attacks, and state 5 handles defeat. The routines
	 * share static fields such as bossHitCount, patternIndex, attackPatterns, specialBombKinds, activeBomb,
	 * defeatHandled and playerControl. attackPatterns, specialBombKinds and spawnPoints are built only when
	 * null, so whichever routine fills one first sets its contents for the rest. Every defeat path
	 * follows the same order: start a screen shake, set state 5 and hide the player, then wait until
	 * the shake stops and call reset() exactly once, guarded by defeatHandled.
	 */
    
    /**
     * Per-frame crawler logic. In phase 0 it wanders and picks tiers, then attacks (state 3) when
     * chargeTicks reaches chargeTicks. After 100 wander ticks it goes to phase 1, which alternates
     * two animations, and then to phase 2, where it waits 40 ticks and reappears at a spawn point
     * near the camera view. State 2 gets no handling.
     */
    private void updateCrawler(Monster monster) {
        if (monster.state == 0) {
            defeatHandled = false;
            
            // Built lazily on the first idle tick, so the spawn table exists before phase 2
            // indexes it.
            if (spawnPoints == null) {
                spawnPoints = new short[][] {
                    {
                        90, 110, 230, 110, 400, 110, 550, 110, 90, 220, 230, 220, 400, 220, 550, 220, 90, 360, 230, 360, 400, 360, 550, 360, 90, 470, 230, 470, 400, 470, 550, 470
                    }
                };
            }
            
            if (monster.health <= 0) {
                // Shake origin is the monster in screen space, raised by half its sprite height.
                // The return skips the rest of the idle logic for this tick.
                GameCanvas.startSpokeBurst(monster.posX - camera.getX(), (monster.posY - camera.getY()) - monster.sprite.frameHeight() / 2);
                
                monster.state = 5;
                
                effectLayers = null;
                
                defeatHandled = false;
                
                playerControl = false;
                
                player.setIdle(true);
                
                monster.setAnimation(0);
                
                return;
            }
            
            // A bossHitCount above 10 interrupts wandering at once and starts the phase 1 animation
            // cycle.
            if (bossHitCount > 10) {
                bossHitCount = 0;
                
                monster.phase = 1;
            }
            
            if (monster.phase == 0) {
                monster.setAnimation(0);
                
                // monster.wanderTicks counts wander ticks. Past 100, the else branch below moves
                // to phase 1 and restarts the count.
                monster.wanderTicks += 1;
                
                if (monster.wanderTicks <= 100) {
                    byte doMove = 0;
                    
                    // While the player lies outside the monster's hitbox-sized target area, only a
                    // direction toward the player is stored, checking vertical first: 1 for +y, 0
                    // for -y, then 2 for -x and 3 for +x. doMove stays 0 on this branch, so no
                    // step is taken.
                    if (!monster.overlapsTarget(player.posX, player.posY - (player.height / 2), monster.hitboxWidth, monster.hitboxHeight)) {
                        if (attackPatterns == null) {
                            attackPatterns = new byte[][] {
                                {
                                    1, 2, 2, 0
                                }
                            };
                        }
                        
                        if (monster.posY < player.posY - player.height) {
                            monster.facing = 1;
                        } else {
                            if (monster.posY - monster.height > player.posY) {
                                monster.facing = 0;
                            } else if (monster.posX - monster.width / 2 > player.posX) {
                                monster.facing = 2;
                            } else if (monster.posX + monster.width / 2 < player.posX) {
                                monster.facing = 3;
                            }
                        }
                        
                        // Cycles the next attack tier through the row. With patternIndex 3 the
                        // tier is 0, and the index wraps to (3+1)%4 = 0.
                        monster.tier = attackPatterns[0][patternIndex];
                        
                        patternIndex = (byte) ((patternIndex + 1) % attackPatterns[0].length);
                    } else {
                        // Near the player, stepIndex counts up. At 20, a roll above 50 returns
                        // early and leaves stepIndex at 20, so the roll repeats next frame;
                        // otherwise the count resets, a random direction and step limit are
                        // chosen, and one step is taken this tick.
                        monster.stepIndex += 1;
                        
                        if (monster.stepIndex >= 20) {
                            if (MathUtil.randomRange(0, 100) > 50) {
                                return;
                            }
                            
                            monster.stepIndex = 0;
                            monster.facing = (byte) MathUtil.randomRange(0, 3);
                            wanderSteps = (byte) MathUtil.randomRange(6, 10);
                            
                            doMove = 1;
                        } else if (monster.stepIndex >= wanderSteps || !monster.hasTarget) {
                            doMove = 0;
                        }
                        
                        // Close-range wandering always resets the tier to 0, which selects
                        // animation offset 0 and specialBombKinds[0] in state 3.
                        monster.tier = 0;
                    }
                    
                    if (doMove != 0) {
                        // Direction codes map to one speed step: 0 is -y, 1 is +y, 2 is -x, 3 is
                        // +x. Any other value takes no step.
                        switch (monster.facing) {
                            case 0:
                                moveEntity(monster, 0, -monster.velY, false);
                                
                                break;
                                
                            case 1:
                                moveEntity(monster, 0, monster.velY, false);
                                
                                break;
                                
                            case 2:
                                moveEntity(monster, -monster.velX, 0, false);
                                
                                break;
                                
                            case 3:
                                moveEntity(monster, monster.velX, 0, false);
                        }
                    }
                    
                    // Readiness counter: it rises once per wander tick and, on the tick after
                    // reaching chargeTicks, resets and enters state 3. With chargeTicks 30, that
                    // is the 31st tick from 0.
                    if (monster.chargeTicks < chargeTicks) {
                        monster.chargeTicks = (byte) (monster.chargeTicks + 1);
                    } else {
                        monster.chargeTicks = 0;
                        monster.state = 3;
                        monster.phase = 0;
                    }
                } else {
                    monster.phase = 1;
                    monster.wanderTicks = 0;
                }
            } else if (monster.phase == 1) {
                // Order through this phase: animation 5 ends, then phase 2 with a 40-tick
                // countdown and solid false, then animation 4 ends with solid true, then phase 0
                // again.
                if (facingRight) {
                    monster.solid = true;
                    
                    monster.setAnimation(4);
                    
                    if (monster.sprite.isFinished()) {
                        facingRight = false;
                        monster.phase = 0;
                        monster.chargeTicks = 0;
                    }
                } else {
                    monster.setAnimation(5);
                    
                    if (monster.sprite.isFinished()) {
                        facingRight = true;
                        phaseCountdown = 40;
                        monster.solid = false;
                        monster.phase = 2;
                    }
                }
            } else {
                // Once the countdown passes below 0 (41 ticks from 40), the monster moves to a
                // random spawn point jittered by ±10 in x and ±20 in y, and phase 1 plays the
                // other animation.
                phaseCountdown -= 1;
                
                if (phaseCountdown < 0) {
                    monster.phase = 1;
                    
                    int index = MathUtil.randomInt(spawnPoints[0].length / 2);
                    int spawnX = spawnPoints[0][index * 2] + MathUtil.randomRange(-10, 10);
                    int spawnY = spawnPoints[0][(index * 2) + 1] + MathUtil.randomRange(-20, 20);
                    
                    monster.setPosition(spawnX, spawnY);
                    
                    int tries = 0;
                    
                    // Try the spawn points in turn until one is on screen and clear of the player.
                    do {
                        // A candidate passes if its jittered point lies within the camera view
                        // widened by 20 pixels on each side and the monster does not overlap the
                        // player there.
                        if (MathUtil.intersects(spawnX, spawnY, 1, 1, camera.getX() - 20, camera.getY() - 20, GameCanvas.screenWidth + 40, GameCanvas.screenHeight + 40)) {
                            if (!overlaps((Entity) monster, (Entity) player)) {
                                break;
                            }
                        }
                        
                        // Advances cyclically through the 16 points with fresh jitter. The loop
                        // runs at most 17 times; if no point passes, the monster stays at the last
                        // candidate.
                        index = (index + 1) % (spawnPoints[0].length / 2);
                        spawnX = spawnPoints[0][index * 2] + MathUtil.randomRange(-10, 10);
                        spawnY = spawnPoints[0][(index * 2) + 1] + MathUtil.randomRange(-20, 20);
                        
                        monster.setPosition(spawnX, spawnY);
                        
                        tries++;
                    } while (tries <= spawnPoints[0].length / 2);
                }
            }
        } else if (monster.state != 2) {
            // Attack: tier 0 uses animations 1 to 3 and other tiers 6 to 8. The sequence is a
            // wind-up animation, then one Bomb whose kind is specialBombKinds[tier], held until the bomb
            // dies, then a recovery animation.
            if (monster.state == 3) {
                if (specialBombKinds == null) {
                    specialBombKinds = new byte[] {
                        39, 40, 41
                    };
                }
                
                int offset = 5;
                
                if (monster.tier == 0) {
                    offset = 0;
                }
                
                if (monster.phase == 0) {
                    monster.setAnimation(1 + offset);
                    
                    if (monster.sprite.isFinished()) {
                        monster.phase = 1;
                    }
                } else if (monster.phase == 1) {
                    monster.setAnimation(2 + offset);
                    
                    if (activeBomb == null) {
                        activeBomb = new Bomb(this, monster);
                        
                        activeBomb.setSkill(specialBombKinds[monster.tier]);
                        
                        addEffect(activeBomb);
                    }
                    
                    if (!activeBomb.alive) {
                        monster.phase = 2;
                        activeBomb = null;
                    }
                } else if (monster.phase == 2) {
                    monster.setAnimation(3 + offset);
                    
                    if (monster.sprite.isFinished()) {
                        monster.phase = 0;
                        monster.state = 0;
                        // Restarting the wander count at 70 leaves only 30 more wander ticks
                        // before the 100-tick limit forces phase 1.
                        monster.wanderTicks = 70;
                        monster.chargeTicks = 0;
                    }
                }
            } else if ((monster.state == 5) && !GameCanvas.burstActive && !defeatHandled) {
                playerControl = true;
                
                defeatHandled = true;
                
                reset();
            }
        }
    }
    
    /**
     * Per-frame chaser logic. It moves within a horizontal band around the view centre and a
     * vertical band offset by cameraLeft. In state 0 it picks an attack tier from
     * attackPatterns[bonus]; in state 2 it runs that attack (0 dive, 1 weapon slide, 2 spawned
     * attack), and each finished attack advances patternIndex. State 3 gets no handling.
     */
    private void updateChaser(Monster monster) {
        int baseY = 150;
        // Horizontal tracking stops once x leaves midX ± range. With a map pixelWidth of 240 that is
        // 60..180, and single 3-pixel steps can overshoot it slightly, except in tier 1 where x is
        // clamped.
        int midX = camera.pixelWidth / 2;
        int range = 60;
        monster.sprite.frameDelay = 58;
        
        if (monster.state == 0) {
            // Checked on every idle tick before anything else, including before the health check,
            // so a hit can land on the same frame the chaser dies.
            if (player.vulnerable && monster.sprite.collidesWith(player.sprite)) {
                applyHit(monster, player);
                
                spawnEffect(0, 12, player, 1);
            }
            
            defeatHandled = false;
            
            if (attackPatterns == null) {
                attackPatterns = new byte[][]{{0, 1, 1, 2, 0, 1}, {1, 1, 2, 0, 1, 2, 1, 0, 1}};
            }
            
            // The shake happens only when bonus is 1; the rest of the defeat setup always runs.
            if (monster.health <= 0) {
                if (bonus == 1) {
                    GameCanvas.startSpokeBurst(monster.posX - camera.getX(), (monster.posY - camera.getY()) - monster.sprite.frameHeight() / 2);
                }
                
                monster.state = 5;
                
                defeatHandled = false;
                
                monster.slashSprite = null;
                
                monster.setAnimation(0);
                
                playerControl = false;
                
                player.setIdle(true);
                
                return;
            }
            
            // While a slash animation from the tier 1 attack is playing, the idle logic is paused
            // until it ends.
            if (monster.slashSprite != null) {
                if (monster.slashSprite.isFinished()) {
                    monster.slashSprite = null;
                }
                return;
            }
            
            chargeTicks = 40;
            monster.lastTick = 1998;
            monster.mirrored = true;
            monster.setAnimation(0);
            
            if (monster.phase == 0) {
                // A forced attack picks tier 1 or 2 at random instead of following the pattern,
                // and leaves patternIndex unchanged until the attack finishes.
                if (bossHitCount > 10) {
                    bossHitCount = 0;
                    monster.setState(2);
                    monster.tier = (byte) MathUtil.randomRange(1, 2);
                    monster.chargeTicks = 0;
                    monster.stepIndex = 0;
                    monster.wanderTicks = 0;
                    
                    // Each attack start sets the slide's direction and length: slideStep is -3 or 3 by
                    // coin flip, and slideTurnStep is drawn from 25..30 here.
                    slideStep = (byte) (MathUtil.randomInt(10) < 5 ? -3 : 3);
                    
                    slideTurnStep = (byte) MathUtil.randomRange(25, 30);
                    return;
                }
                
                if (monster.chargeTicks < chargeTicks) {
                    monster.chargeTicks = (byte) (monster.chargeTicks + 1);
                }
                
                monster.wanderTicks = (short) (monster.wanderTicks + 1);
                
                if (energy > 10 + cameraLeft) {
                    energy -= 5;
                }
                
                // For the first 20 idle ticks the chaser decreases posY by 5 per tick until it
                // reaches baseY + cameraLeft.
                if (monster.wanderTicks < 20 && monster.posY > baseY + cameraLeft) {
                    monster.posY -= 5;
                } else if (Math.abs(player.posX - monster.posX) < monster.hitboxWidth && Math.abs(player.posY - monster.posY) < monster.hitboxHeight && monster.wanderTicks > 10 && monster.posY > baseY + 10 + cameraLeft) {
                    if (monster.chargeTicks >= chargeTicks) {
                        monster.setState(2);
                        monster.tier = attackPatterns[bonus][patternIndex];
                        monster.chargeTicks = 0;
                        monster.stepIndex = 0;
                        monster.wanderTicks = 0;
                        slideStep = (byte) ((MathUtil.randomInt(10) < 5) ? -3 : 3);
                        
                        slideTurnStep = (byte) MathUtil.randomRange(25, (bonus == 0) ? 30 : 40);
                    }
                } else {
                    // The exit threshold is rerolled every tick, so phase 1 starts somewhere
                    // between tick 60 and 71. Before tick 50 the chaser follows the player
                    // horizontally; from 50 to 69 it descends by 3 per tick down to baseY + 30 +
                    // cameraLeft.
                    if (monster.wanderTicks > MathUtil.randomRange(60, 70)) {
                        monster.wanderTicks = 0;
                        monster.phase = 1;
                    }
                    
                    if (monster.wanderTicks < 50) {
                        if (monster.posX - monster.hitboxWidth > player.posX) {
                            if (monster.posX > midX - range) {
                                monster.posX -= 3;
                            }
                        } else if (monster.posX + monster.hitboxWidth < player.posX) {
                            if (monster.posX < midX + range) {
                                monster.posX += 3;
                            }
                        }
                    } else if (monster.wanderTicks < 70 && monster.posY < baseY + 30 + cameraLeft) {
                        monster.posY += 3;
                    }
                }
            } else if (monster.phase == 1) {
                // Phase 1 first decreases posY to baseY + 20 + cameraLeft, then tracks the player
                // horizontally for 21 more ticks before returning to phase 0.
                if (monster.posY > baseY + 20 + cameraLeft) {
                    monster.posY -= 5;
                } else {
                    if (monster.wanderTicks > 20) {
                        monster.phase = 0;
                        monster.wanderTicks = 0;
                    } else {
                        monster.wanderTicks = (short) (monster.wanderTicks + 1);
                        
                        if (monster.posX - monster.hitboxWidth > player.posX) {
                            if (monster.posX > midX - range) {
                                monster.posX -= 3;
                            }
                        } else if (monster.posX + monster.hitboxWidth < player.posX) {
                            if (monster.posX < midX + range) {
                                monster.posX += 3;
                            }
                        }
                    }
                }
            } else if (monster.phase == 2) {
                // Phase 2 increases posY to baseY + 10 + cameraLeft, raising energy along the way,
                // then activates the pending collider and returns to phase 0.
                if (energy < 10 + cameraLeft) {
                    energy += 5;
                }
                
                if (monster.posY < baseY + 10 + cameraLeft) {
                    monster.posY += 5;
                } else {
                    if (motionScript != null) {
                        motionScript.setRunning(true);
                        motionScript = null;
                    }
                    
                    monster.phase = 0;
                }
            }
        } else if (monster.state != 3) {
            if (monster.state == 2) {
                // Dive: stepIndex 1 to 14 decreases posY by 5 each (70 pixels), 15 to 24 tracks
                // the player, and 25 to 34 drops 15 per tick while above baseY + 60 + cameraLeft.
                // After that it returns to idle and advances patternIndex with wraparound.
                if (monster.tier == 0) {
                    monster.stepIndex += 1;
                    
                    if (monster.stepIndex < 15) {
                        monster.posY -= 5;
                    } else if (monster.stepIndex < 25) {
                        if (monster.posX - monster.hitboxWidth > player.posX) {
                            if (monster.posX > midX - range) {
                                monster.posX -= 3;
                            }
                        } else if (monster.posX + monster.hitboxWidth < player.posX) {
                            if (monster.posX < midX + range) {
                                monster.posX += 3;
                            }
                        }
                    } else {
                        if (monster.stepIndex < 35 && monster.posY < baseY + 60 + cameraLeft) {
                            monster.setAnimation(1);
                            
                            monster.posY += 15;
                            
                            // Each dive tick below baseY + cameraLeft adds 8 energy, which phase 0
                            // later steps back down by 5 per tick.
                            if (monster.posY > baseY + cameraLeft) {
                                energy += 8;
                            }
                        } else {
                            monster.setState(0);
                            
                            patternIndex = (byte) ((patternIndex + 1) % attackPatterns[bonus].length);
                        }
                    }
                } else {
                    if (monster.tier == 1) {
                        if (monster.sprite.getAction() != 1) {
                            monster.setAnimation(1);
                        }
                        
                        // Loaded on the first tick of the attack; weaponSprite stays non-null
                        // until the sequence finishes, which marks this as the first tick.
                        if (monster.weaponSprite == null) {
                            monster.weaponSprite = Renderer.loadSprite("/longAttack.sprite", "/longAttack.png");
                            
                            monster.facing = (byte) MathUtil.randomRange(2, 4);
                        }
                        
                        // During weapon sequence 2 the chaser slides slideStep pixels per tick,
                        // clamped to midX ± range. After stepIndex has counted to 50 (51 ticks),
                        // the weapon is switched with setAction(3).
                        if (monster.weaponSprite.getAction() == 2) {
                            if (monster.stepIndex < slideTurnStep) {
                                monster.posX += slideStep;
                            } else {
                                monster.posX -= slideStep;
                            }
                            
                            if (monster.posX > midX + range) {
                                monster.posX = (short) (midX + range);
                            } else if (monster.posX < midX - range) {
                                monster.posX = (short) (midX - range);
                            }
                            
                            if (monster.stepIndex < 50) {
                                monster.stepIndex = (byte) (monster.stepIndex + 1);
                            } else {
                                monster.stepIndex = 0;
                                
                                monster.weaponSprite.setAction(3);
                            }
                        } else {
                            // Each finished weapon sequence other than 3 steps to the next. When
                            // sequence 3 ends, a slash animation is started, which pauses the
                            // idle logic; patternIndex then advances with wraparound and the
                            // chaser returns to state 0.
                            if (monster.weaponSprite.isFinished()) {
                                if (monster.weaponSprite.getAction() == 3) {
                                    if (monster.slashSprite == null) {
                                        monster.slashSprite = Renderer.loadSprite(Bomb.names[5] + ".sprite", Bomb.names[5]);
                                        
                                        monster.slashSprite.setAction(33);
                                    }
                                    
                                    patternIndex = (byte) (patternIndex + 1);
                                    
                                    if (patternIndex >= attackPatterns[bonus].length) {
                                        patternIndex = 0;
                                    }
                                    
                                    monster.setState(0);
                                    
                                    monster.weaponSprite = null;
                                } else {
                                    monster.weaponSprite.setAction(monster.weaponSprite.getAction() + 1);
                                }
                            }
                        }
                    } else {
                        // The attack is spawned only on the first tick, when stepIndex becomes 1.
                        // The chaser stays in state 2 until the attackEntities list is empty, which can be
                        // the same tick if nothing was added.
                        if (monster.tier == 2) {
                            monster.setAnimation(1);
                            
                            monster.stepIndex += 1;
                            
                            if (monster.stepIndex == 1) {
                                spawnAttack(monster, 5);
                            }
                            
                            if (attackEntities.size() == 0) {
                                monster.phase = 0;
                                
                                monster.state = 0;
                                
                                patternIndex = (byte) (patternIndex + 1);
                                
                                if (patternIndex >= attackPatterns[bonus].length) {
                                    patternIndex = 0;
                                }
                            }
                        }
                    }
                }
            } else {
                // Defeat: in phase 2 the chaser rises and drains energy, and is removed once
                // energy passes -10. Regardless of phase, reset() runs once after the shake stops.
                if (monster.state == 5) {
                    monster.setAnimation(0);
                    
                    if (monster.phase == 2) {
                        monster.posY -= 5;
                        
                        if (monster.posY < 30 + cameraLeft) {
                            energy -= 5;
                            
                            if (energy < -10) {
                                removeMonster((Entity) monster);
                                
                                Renderer.playSound(229);
                                
                                if (motionScript != null) {
                                    motionScript.setRunning(true);
                                    
                                    motionScript = null;
                                }
                            }
                        }
                    }
                    
                    if (!GameCanvas.burstActive && !defeatHandled) {
                        playerControl = true;
                        
                        defeatHandled = true;
                        effectLayers = null;
                        
                        reset();
                    }
                }
            }
        }
    }
    
    /**
     * Per-frame shooter logic. Animation indexes are a base plus monster.facing, 0 or 8 from the
     * facing check and 9 after a blocked repositioning, so each move has one set per side. State 0
     * phase 0 faces the player and chooses an attack. Phase 1 plays a departure animation and
     * records a copy of the sprite in afterimages, and phase 2 waits and then places the shooter
     * beside the player. State 3 fires a spawned attack or a Bomb, and state 2 runs the arrival or
     * a close attack.
     */
    private void updateShooter(Monster monster) {
        // The vulnerable flag raises frameDelay to 136 and nothing here restores it, so the longer
        // delay remains after the flag clears.
        if (monster.vulnerable) {
            monster.sprite.frameDelay = 136;
        }
        
        if (monster.state == 0) {
            defeatHandled = false;
            
            if (monster.health <= 0) {
                GameCanvas.startSpokeBurst(monster.posX - camera.getX(), (monster.posY - camera.getY()) - monster.sprite.frameHeight() / 2);
                
                monster.state = 5;
                
                effectLayers = null;
                
                monster.weaponSprite = null;
                
                playerControl = false;
                
                player.setIdle(true);
                
                monster.setAnimation(0 + monster.animOffset);
                
                return;
            }
            
            // Releasing a finished bomb here lets state 3 create a new one later.
            if (activeBomb != null) {
                if (!activeBomb.alive) {
                    activeBomb = null;
                }
            }
            
            chargeTicks = 40;
            
            if (monster.phase == 0) {
                if (bossHitCount > 10) {
                    bossHitCount = 0;
                    monster.phase = 1;
                    return;
                }
                
                // Faces the player: facing 0 when the player is left of the monster's left edge, 8
                // when right of its right edge. When the player is within the monster's width,
                // facing resets to 0 and direction is left unchanged.
                if (monster.posX - monster.width / 2 >= player.posX) {
                    monster.animOffset = 0;
                    
                    monster.setAnimation(0);
                    monster.facing = 2;
                } else {
                    if (monster.posX + monster.width / 2 <= player.posX) {
                        monster.animOffset = 8;
                        
                        monster.setAnimation(8);
                        monster.facing = 3;
                    } else {
                        monster.animOffset = 0;
                        monster.setAnimation(0);
                    }
                }
                
                if (monster.chargeTicks < chargeTicks) {
                    monster.chargeTicks = (byte) (monster.chargeTicks + 1);
                }
                
                monster.wanderTicks = (short) (monster.wanderTicks + 1);
                
                // Close range means within hitboxWidth horizontally and half the monster's height
                // vertically. Once ready, this starts the state 2 tier 1 close attack and clears
                // the phase 1 streak count.
                if (Math.abs(player.posX - monster.posX) < monster.hitboxWidth && Math.abs(player.posY - monster.posY) < monster.height / 2) {
                    if (monster.chargeTicks >= chargeTicks) {
                        monster.setState(2);
                        monster.tier = 1;
                        
                        patternIndex = 0;
                    }
                } else {
                    // Only after 20 idle ticks. The counter resets at a random 50 to 70, so the
                    // 20-tick wait repeats.
                    if (monster.wanderTicks > 20) {
                        if (monster.wanderTicks > MathUtil.randomRange(50, 70)) {
                            monster.wanderTicks = 0;
                        }
                        
                        if (monster.overlapsTarget(player.posX, player.posY - (player.height / 2), monster.hitboxWidth, monster.hitboxHeight)) {
                            if (monster.chargeTicks >= chargeTicks) {
                                // patternIndex counts consecutive phase 1 moves: below 2 there is
                                // a chance (randomInt(10) < 3) of another, otherwise a state 3
                                // attack with a random tier.
                                if (MathUtil.randomInt(10) < 3 && patternIndex < 2) {
                                    monster.phase = 1;
                                    patternIndex = (byte) (patternIndex + 1);
                                } else {
                                    patternIndex = 0;
                                    monster.setState(3);
                                    monster.tier = (byte) MathUtil.randomInt(2);
                                }
                                
                                monster.chargeTicks = 0;
                            }
                        }
                        
                        // The branch above zeroes chargeTicks whenever it acts, so this fallback
                        // fires only when the player was outside the target area.
                        if (monster.chargeTicks >= chargeTicks) {
                            if (MathUtil.randomInt(10) >= 7 || patternIndex >= 2) {
                                monster.setState(3);
                            } else {
                                monster.phase = 1;
                            }
                        }
                    }
                }
            } else {
                if (monster.phase == 1) {
                    if (monster.slashSprite == null) {
                        monster.slashSprite = Renderer.loadSprite(Bomb.names[9] + ".sprite", Bomb.names[9]);
                    }
                    
                    if (monster.sprite.getAction() != 1 + monster.animOffset) {
                        monster.setAnimation(1 + monster.animOffset);
                    }
                    
                    monster.slashSprite.setAction(20);
                    
                    // Once the animation cycle completes, the shooter stops being solid, tier 0 is
                    // set for the coming arrival, and a sprite copy at frame 16 or 17 (by facing)
                    // is saved with its position.
                    if (monster.sprite.isFinished()) {
                        monster.solid = false;
                        monster.phase = 2;
                        monster.chargeTicks = 0;
                        monster.tier = 0;
                        
                        patternIndex = (byte) (patternIndex + 1);
                        
                        if (afterimages != null) {
                            Sprite sprite = Renderer.copySprite(monster.sprite);
                            
                            sprite.setAction(16 + ((monster.animOffset == 0) ? 0 : 1));
                            
                            afterimages.addElement(sprite);
                            
                            afterimages.addElement("" + monster.posX);
                            afterimages.addElement("" + monster.posY);
                        }
                        
                        if (motionScript != null) {
                            motionScript.setRunning(true);
                            
                            motionScript = null;
                        }
                    }
                } else {
                    // Counts from 0 until it exceeds chargeTicks (the 41st tick at 40). Then the
                    // shooter enters state 2 and is placed beside the player.
                    monster.chargeTicks = (byte) (monster.chargeTicks + 1);
                    
                    if (monster.chargeTicks > chargeTicks) {
                        monster.phase = 0;
                        monster.stepIndex = 0;
                        
                        monster.setAnimation(2 + monster.animOffset);
                        
                        monster.slashSprite.setAction(21);
                        
                        monster.setState(2);
                        
                        // Offset is half of each width plus 2. With monster width 32 and player
                        // width 16, that is 16 + 8 + 2 = 26; facing 0 puts it at player.posX + 26.
                        int targetX = player.posX + ((monster.animOffset == 0) ? (monster.width / 2 + player.width / 2 + 2) : (-monster.width / 2 - player.width / 2 - 2));
                        short targetY = player.posY;
                        
                        // If that spot is not walkable, facing is flipped and the shooter is
                        // placed at the mirrored offset on the other side without checking it.
                        if (isWalkable(targetX, targetY)) {
                            monster.setPosition(targetX, targetY);
                        } else {
                            monster.animOffset = (byte) ((monster.animOffset == 0) ? 9 : 0);
                            
                            monster.setPosition(player.posX + ((monster.animOffset == 0) ? (monster.width / 2 + player.width / 2 + 2) : (-monster.width / 2 - player.width / 2 - 2)), targetY);
                        }
                    }
                }
            }
        } else {
            if (monster.state == 3) {
                // Only index 0 is read, and the array is built only when null, so a table built
                // earlier by the crawler supplies 39 here instead of 17.
                if (specialBombKinds == null) {
                    specialBombKinds = new byte[] {17};
                }
                
                monster.setAnimation(4 + monster.animOffset);
                
                // Fires when animation frame 6 is showing. Tier 0 calls spawnAttack with 50 +
                // side: 0 or 1 when the player is within one monster width horizontally (0 if the
                // monster has the larger y), otherwise 2 or 3 by horizontal side. Other tiers
                // create one Bomb.
                if (monster.sprite.getFrameIndex() == 6) {
                    if (monster.tier == 0) {
                        int side;
                        
                        if (Math.abs(player.posX - monster.posX) <= monster.width) {
                            side = (monster.posY > player.posY) ? 0 : 1;
                        } else {
                            side = (monster.posX > player.posX) ? 2 : 3;
                        }
                        
                        spawnAttack(monster, 50 + side);
                    } else if (activeBomb == null) {
                        activeBomb = new Bomb(this, monster);
                        
                        activeBomb.setSkill(specialBombKinds[0]);
                        
                        addEffect(activeBomb);
                    }
                }
                
                if (monster.sprite.isFinished()) {
                    monster.setState(0);
                }
            } else {
                if (monster.state == 2) {
                    if (monster.tier == 0) {
                        // Arrival: solid is set again after stepIndex passes 2. chargeTicks is held
                        // at chargeTicks - 15, so back in idle only 15 more ticks are needed
                        // before it is ready.
                        monster.stepIndex += 1;
                        
                        if (monster.stepIndex > 2) {
                            monster.solid = true;
                        }
                        
                        monster.chargeTicks = (byte) (chargeTicks - 15);
                    } else {
                        // Close attack: the weapon sprite is loaded once and shown at frame 3 +
                        // facing, and chargeTicks is held at 0 so the next attack needs the full
                        // delay.
                        if (monster.weaponSprite == null) {
                            monster.weaponSprite = Renderer.loadSprite("/sheAttack.sprite", "sheAttack");
                        }
                        
                        monster.setAnimation(3 + monster.animOffset);
                        
                        monster.weaponSprite.setAction(3 + monster.animOffset);
                        
                        monster.chargeTicks = 0;
                    }
                    
                    // When the body animation ends, the shooter returns to idle and the slash
                    // sprite from the departure is dropped.
                    if (monster.sprite.isFinished()) {
                        monster.setState(0);
                        
                        monster.slashSprite = null;
                    }
                } else {
                    // Defeat runs every frame after the shake stops: playerControl is set, and
                    // animation 6 + facing plays with slash frame 22. defeatHandled is set only
                    // when that cycle ends, so reset() is called once, at that point.
                    if (monster.state == 5 && !GameCanvas.burstActive && !defeatHandled) {
                        playerControl = true;
                        
                        monster.setAnimation(6 + monster.animOffset);
                        
                        if (monster.slashSprite == null) {
                            monster.slashSprite = Renderer.loadSprite(Bomb.names[9] + ".sprite", Bomb.names[9]);
                        }
                        
                        monster.slashSprite.setAction(22);
                        
                        if (monster.sprite.isFinished()) {
                            monster.slashSprite = null;
                            
                            monster.setAnimation(7 + monster.animOffset);
                            
                            defeatHandled = true;
                            
                            reset();
                        }
                    }
                }
            }
        }
    }

	/*
	 * Runs the per-frame behaviour of two monster types and paints a loading screen with a rotating
	 * quote. Each AI method is a state machine keyed on the monster's state. Inside a state, stage or
	 * stepIndex tracks the sub-step, and chargeTicks counts up toward chargeTicks before the next
	 * decision. Both AIs share the static fields: health at or below zero starts a screen shake and
	 * moves to state 5. There, damage text is spawned in two rounds through effectLayers until layer 0
	 * empties. Attack steps wait until no entry in attackEntities has a lifetime of 50 or more before returning
	 * to state 0. beginPaint advances the loadStep field, draws a progress bar from it and, once loadStep
	 * reaches 12, clears caches and sets phase to 1.
	 */


 /**
  * Steps the relocating monster one frame. State 0 slides an attack sprite over stages 0 and 1.
  * Stage 2 waits on chargeTicks, then either relocates or, when the player is in range, enters state
  * 2 to fire. State 3 plays the fly effect, and state 5 runs the shared death sequence.
  */
 private void updateAttackAi(Monster monster) {
  if (spawnPoints == null) {
   spawnPoints = new short[][] { 
     new short[] { 80, 110, 240, 110, 420, 110, 60,280,440,280,440,410,60,410},
     new short[] { 640, 440, 810, 440, 620, 530,840,530}, 
     new short[] {1210,320,1370,320,1210,500,1370,500},
     new short[] {60,340,270,350,75,530,270,530,160,440}, 
     new short[] { 640, 440, 810, 440, 620, 530,840,530,720,460}, 
   };
  }
  if (monster.state == 0) {
   defeatHandled = false;
   if (specialBombKinds == null) {
    specialBombKinds = new byte[] { 5};
   }
   // The death check runs before any stage logic, so a monster at zero health stops mid-attack;
   // the shake is centred half a frame height above its feet on screen.
   if (monster.health <= 0) {
    GameCanvas.startSpokeBurst(monster.posX - camera.getX(), monster.posY - camera.getY() - monster.sprite.frameHeight() / 2);
    monster.state = 5;
    effectLayers = null;
    defeatHandled = false;
    playerControl = false;
    player.setIdle(true);
    monster.phase = 0;
    monster.setAnimation(0);
    return;
   }

   // A bossHitCount above 5 restarts the slide sequence from stage 0.
   if (bossHitCount > 5) {
    bossHitCount = 0;
    monster.phase = 0;
   }
   monster.setAnimation(0);
   if (monster.phase == 0) {
    monster.cooldown = 100;
    // attackSprite is null at the start of each slide, so the direction is fixed once here from
    // facingRight: the offset either starts at 0 and grows, or starts at a frame height plus 2 and
    // shrinks.
    if (monster.attackSprite == null) {
    monster.attackSprite = Renderer.loadSprite("/ssattack.sprite", "ssattack");
    if (facingRight) {
      monster.slideOffset = 0;
      monster.mirrored = true;
     } else {
      monster.slideOffset = (short)(monster.sprite.frameHeight() + 2);
     }
    }
     // Frame 4 is set every tick until the sprite reports finished; then frame 5 is set and the
     // slide moves to stage 1.
     monster.attackSprite.setAction(4);
    if (monster.attackSprite.isFinished()) {
      monster.attackSprite.setAction(5);
      monster.phase = 1;
    }
    monster.attackSprite.update();
    
   }
   else if (monster.phase == 1) {
    monster.attackSprite.update();
    // The offset moves by a tenth of the frame height per tick; with a 40-pixel frame it grows 4
    // per tick from 0 and passes 40 on the 11th tick. Then it is clamped, facingRight flips and
    // stage 2 begins.
    if (facingRight) {
     monster.slideOffset += monster.sprite.frameHeight() / 10;
     if (monster.slideOffset > monster.sprite.frameHeight()) {
      monster.slideOffset = (short)monster.sprite.frameHeight();  
      facingRight = false;
      monster.phase = 2;
      monster.attackSprite = null;
      monster.sprite.setBox( null);
      monster.cooldown = 0;
     }
    } else {
     // Shrinking from 42 by 4 per tick reaches -2 on the 11th tick, is clamped to 0 and flips
     // facingRight back, so successive slides alternate direction.
     monster.slideOffset -= monster.sprite.frameHeight() / 10;
     if (monster.slideOffset <= 0) {
     monster.slideOffset = 0;
     monster.phase = 2;
     this.facingRight = true;
     monster.attackSprite = null;
     monster.mirrored = false;
     monster.sprite.setBox( null);
     // This end of the slide opens a 100-tick window counted down in phaseCountdown, and re-enables a
     // pending building target input once before releasing it.
     this.phaseCountdown = 100;
     if (motionScript != null) {
      motionScript.setRunning(true);
      motionScript = null;
     }
    }
   }
   }
   else {
   // With a non-zero bonus, the window runs out: once phaseCountdown goes negative, the slide
   // restarts from stage 0.
   if (this.bonus != 0) {
    this.phaseCountdown--;
    if (this.phaseCountdown < 0) {
     monster.phase = 0;
     return;
    }
   }
    
    // chargeTicks counts up to chargeTicks, 30 by default, before any move or attack is considered.
    if ( monster.chargeTicks < this.chargeTicks ) {
    monster.chargeTicks++;
    return;
   }
   // With facingRight set the monster relocates instead of attacking, then restarts the slide.
   if (this.facingRight) {
    // pick a spawn point that is on screen and does not overlap the player
    int index = MathUtil.randomInt(spawnPoints[bonus].length / 2);
    int spawnX = spawnPoints[bonus][index * 2] + MathUtil.randomRange(-10, 10);
    int spawnY = spawnPoints[bonus][index * 2 + 1] + MathUtil.randomRange(-20, 20);
    // The search starts at a random pair, walks forward cyclically and jitters each pair by up to
    // 10 in x and 20 in y. After more tries than there are pairs, the last candidate is used
    // anyway; a five-pair row allows six retries.
    int tries = 0;
    while (!MathUtil.intersects(spawnX - monster.width / 2, spawnY - monster.height, monster.width, monster.height, this.camera.getX(), this.camera.getY(), GameCanvas.screenWidth, GameCanvas.screenHeight) || MathUtil.intersects(spawnX - monster.width / 2, spawnY - monster.height, monster.width, monster.height, player.posX - player.width / 2, player.posY - player.height, player.width, player.height)) {
     index = (index + 1) % (spawnPoints[bonus].length / 2);
     spawnX = spawnPoints[bonus][index * 2] + MathUtil.randomRange(-10, 10);
     spawnY = spawnPoints[bonus][index * 2 + 1] + MathUtil.randomRange(-20, 20);
     ++tries;
     if (tries > spawnPoints[bonus].length / 2) {
      break;
     }
    }

     monster.moveTo(spawnX, spawnY);
    monster.phase = 0;
    return;
   }
   // State 2 starts only when isOutOfRange reports false for the player's mid-body point, with
   // stepIndex and chargeTicks zeroed so the attack begins at its first step.
   if (!monster.isOutOfRange(this.player.posX, this.player.posY - this.player.height/2, monster.hitboxWidth, monster.hitboxHeight)) {
    monster.stepIndex = 0;
    monster.chargeTicks = 0;
    monster.state=2;
   }
   }
  }
  else if (monster.state == 3) {
    // The effect is loaded on first entry. Step 0 waits for animation 4, step 1 waits for effect
    // frame 1, and the last step holds until no drop with lifetime 50 or more remains.
    if (monster.flyEffect == null) {
     monster.flyEffect = Renderer.loadSprite("/ssattack.sprite", "ssattack");
    }
     if (monster.stepIndex == 0) {
      monster.setAnimation(4);
      if (monster.sprite.isFinished()) {
       monster.setAnimation(5);
       monster.flyEffect.setAction( 1);
       monster.stepIndex = 1;
     }
    } else if (monster.stepIndex == 1) {
     if (monster.flyEffect.isFinished()) {
       monster.flyEffect.setAction( 2);
       monster.stepIndex = 2;
     }
    } else {
     int liveCount=0;
     int size = attackEntities.size();
     for (int i = 0; i < size; i++) {
      if (( (Entity) attackEntities.elementAt(i)).lifetime >= 50) {
       liveCount++;
      }
    } 
    if ( liveCount== 0) {
    
    monster.flyEffect.setAction(3);
    if (monster.flyEffect.isFinished()) {
     // Only after frame 3 finishes are activeBomb and the effect cleared, so the next entry into
     // state 3 reloads the effect.
     this.activeBomb = null;
     monster.state=0;
     monster.flyEffect = null;
    } 
     }
   }
   
  }
  else if (monster.state == 2) {
   // Step 0 plays animation 1 and, on finishing, fires exactly once with an attack id of 50 plus a
   // variant.
   if (monster.stepIndex == 0) {
    monster.setAnimation(1);
    if (monster.sprite.isFinished()) {
     monster.setAnimation(2);
    monster.stepIndex = 1;
    // At bonus 2 or more, a player within range gets a variant from MathUtil.randomRange(7, 9).
    // Otherwise, with bonus above 1, a draw below 20*bonus picks a variant between lowest and 9;
    // for example, bonus 3 gives a draw below 60 and lowest 5.
    if (!monster.isOutOfRange(player.posX, player.posY, monster.width, monster.height) && bonus >=2 ) {
     spawnAttack(monster,50+MathUtil.randomRange(7,9));
    }
    else if (MathUtil.randomInt(100)<20*bonus && bonus > 1) {
    int lowest = 6;
    if (bonus > 2) lowest = 5;
     spawnAttack(monster,50+MathUtil.randomRange(lowest,9));
    }
    else {
     // The fallback aims at the player. If the vertical centres are within half the sum of both
     // heights, it fires sideways: 2 when the monster's posX is larger, 3 otherwise. Else it fires
     // vertically: 0 when the monster's posY is larger, 1 otherwise.
     int direction = 0;
     if (Math.abs(player.posY -player.height/2 - (monster.posY -monster.height /2))<=monster.height/2+player.height/2) {
      if (monster.posX > player.posX) {
       direction = 2;
      } else {
       direction = 3;
      }
     } else {
      if (monster.posY > player.posY) {
       direction = 0;
      } else {
       direction = 1;
      }
     }
     spawnAttack(monster, 50+direction);
    } 
   }
   }
   else if (monster.stepIndex == 1) {
    // Waits until no drop has lifetime 50 or more, then plays animation 3 and returns to state 0
    // when it finishes.
    int liveCount = 0;
    int size = attackEntities.size();
    for (int i = 0; i < size; i++) {
     if (( (Entity) attackEntities.elementAt(i)).lifetime >= 50) {
      liveCount++;
     
     }
    }
    if ( liveCount == 0) {
      monster.setAnimation(3);
      if (monster.sprite.isFinished()) {
       monster.setAnimation(0);
       monster.state = 0;
      }
    }
   }
   
  }
  else if (monster.state==5) {
   // Holds until the screen shake ends and no action is pending. Stage 0 spawns text half a frame
   // height above the monster and advances once layer 0 empties. Stage 1 spawns text at a fifth of
   // the frame height, then removes the monster and resets.
   if (!GameCanvas.burstActive && !defeatHandled) {
    this.playerControl = true;
    if (monster.phase == 0) {
     if (effectLayers==null) spawnDamageText(26,monster.posX,monster.posY - monster.sprite.frameHeight() / 2, 2);
     if (effectLayers[0].size() == 0) {
      monster.phase = 1;
      effectLayers = null;
    }
   } else {   
    if (effectLayers==null) spawnDamageText(26,monster.posX,monster.posY-monster.sprite.frameHeight() / 5, 3);
    if (effectLayers[0].size() == 0) {
     removeMonster(monster);
     defeatHandled = true; 
     reset();
    }
   }
   }
  }
}
 
 /**
  * Steps the bomb-throwing monster one frame. State 6 does nothing, state 5 plays a
  * facing-specific death animation with the two-round damage text, and state 3 plays the throw.
  * Other states chase the player, line up on a row or column, and choose between a bomb and a
  * state-2 attack.
  */
 private void updateBomber(Monster monster) {
  int inLine;
  if (monster.state == 6) {
   return;
  }
  if (monster.state == 5) {
   defeatHandled = false;
   // Facings 0 to 3 map to death animations 14, 12, 13 and 15.
   if (monster.facing == 0) {
    monster.setAnimation(14);
   } else if (monster.facing == 1) {
    monster.setAnimation(12);
   } else if (monster.facing == 2) {
    monster.setAnimation(13);
   } else if (monster.facing == 3 ) {
    monster.setAnimation(15);
   }
   if (!GameCanvas.burstActive && !defeatHandled) {
    this.playerControl = true;
    if (monster.phase == 0) {
     if (effectLayers==null) spawnDamageText(26, monster.posX, monster.posY - monster.sprite.frameHeight() / 2, 2);
     if (effectLayers[0].size() == 0) {
      monster.phase = 1;
      effectLayers = null;
    }
   } else {   
    if (effectLayers==null) spawnDamageText(26, monster.posX, monster.posY-monster.sprite.frameHeight() / 5, 3);
    if (effectLayers[0].size() == 0) {
     defeatHandled = true;
     reset();
    }
   }
   }
   return;
  }
  // When the throw animation finishes, an unthrown ordinary bomb is replaced by a plainBombKinds[1]
  // bomb, and any other unthrown kind is dropped with the flag set. A thrown bomb is added as an
  // effect only when stepIndex is 1 for the specialBombKinds kind, or 2 for the ordinary kind.
  if (monster.state == 3) {
   monster.setAnimation(16);
   if (monster.sprite.isFinished()) {
    if (!activeBomb.thrown) {
     if (activeBomb.skillId == plainBombKinds[0]) {
      activeBomb = new Bomb(this, monster);
      activeBomb.setSkill(plainBombKinds[1]);
      addEffect(this.activeBomb);
     } else {
      activeBomb = null;
      monster.setIdle(true);
     }
    }
    else if (activeBomb.skillId == specialBombKinds[ 0]) {
      if (monster.stepIndex == 1) {
       addEffect(this.activeBomb);
      }
    } else if (activeBomb.skillId == plainBombKinds[0]) {
      if (monster.stepIndex == 2) {
       addEffect(this.activeBomb);
      }
    }
     monster.stepIndex++;
   }
   return;
  }
  else if (monster.state==2) {
   if (monster.chargeTicks != 0) {
    this.setShake(1, 4, 1);
   }
  }
   if (monster.health <= 0) {
    GameCanvas.startSpokeBurst(monster.posX - this.camera.getX(), monster.posY - this.camera.getY() - monster.sprite.frameHeight() / 2);
    monster.state = 5;
    effectLayers = null;
    defeatHandled = false;
    playerControl = false;
    player.setIdle(true);
    return;
   }
   // A bossHitCount above 5 forces chargeTicks to chargeTicks, so the wait below is skipped and a
   // decision is made this tick.
   if (this.bossHitCount > 5) {
    this.bossHitCount = 0;
    monster.chargeTicks = this.chargeTicks;
   }
   // Bomb kinds are chosen once by whether bonus is 0; plainBombKinds[0] is the same kind either
   // way.
   if (specialBombKinds == null) {
    if (bonus == 0) {
     specialBombKinds = new byte[]{ 21};
     plainBombKinds = new byte[] { 23,20};
    }
    else {
     specialBombKinds = new byte[]{ 43};
     plainBombKinds = new byte[] { 23,42};
    }
    defeatHandled = false;
   }
   // Reassigned on every tick that reaches here, so below 300 health patternIndex is back at 2
   // each tick, and any in-range decision throws a bomb.
   if (monster.health < 300) {
    this.attackLimit= 2;
    this.patternIndex = attackLimit;
   }
   if (monster.chargeTicks < this.chargeTicks) {
    monster.chargeTicks++;
    return;
   }
   boolean willAttack = false;
   inLine = 0;
   // In range, a bomb needs patternIndex at attackLimit, and a draw above 70 picks a random
   // specialBombKinds kind instead of the ordinary one. Out of range, after at least one lined-up
   // attack, a draw below 10 throws an ordinary bomb.
   if (!monster.isOutOfRange(this.player.posX, this.player.posY - this.player.height/2, monster.hitboxWidth, monster.hitboxHeight) ) {
    if (this.patternIndex >= this.attackLimit) {
     willAttack = true;
     this.activeBomb = new Bomb(this, monster);
     if (MathUtil.randomInt(100) > 70) {
      this.activeBomb.setSkill(this.specialBombKinds[MathUtil.randomInt(this.specialBombKinds.length)]);
     } else {
      this.activeBomb.setSkill(this.plainBombKinds[ 0]);
     }
    }
   } else if (this.patternIndex > 0 && MathUtil.randomInt(100) < 10)
   {
    willAttack = true;
    this.activeBomb = new Bomb(this, monster);
    this.activeBomb.setSkill(this.plainBombKinds[ 0]);
   }
   
   // A throw resets the pattern, sets chargeTicks to 15 and starts state 3 at step 0.
   if (willAttack) {
    patternIndex=0;
    monster.chargeTicks = 15;
    monster.stepIndex = 0;
    monster.setState(3);
   }
   else {  
    // Horizontal alignment sets facing 2 or 3 by which side the player is on. Vertical alignment
    // sets 0 or 1 and, being checked second, wins when both hold.
    if (Math.abs(this.player.posX - monster.posX) < monster.hitboxWidth &&
    Math.abs(this.player.posY - this.player.height/2 - (monster.posY - monster.height /2))
    < monster.height/2 + this.player.height/2+2) {
     if (monster.posX - this.player.posX <= 0) {
      monster.facing = 3;
     } else if (monster.posX - this.player.posX > 0) {
      monster.facing = 2;
     }
     inLine = 1;
    }
    if (Math.abs(this.player.posY - monster.posY) < monster.hitboxHeight &&
    Math.abs(this.player.posX - monster.posX) < monster.width / 2 + this.player.width / 2) {
     if (monster.posY - this.player.posY <= 0) {
      monster.facing = 1;
     } else if (monster.posY - this.player.posY > 0) {
      monster.facing = 0;
     }
     inLine = 1;
   }
   // Any alignment starts a state-2 attack and counts toward the bomb pattern; wanderTicks doubles
   // as an idle counter and is cleared here.
   if (inLine != 0) {
    monster.setState(2);
    monster.chargeTicks = 0;
    monster.wanderTicks = 0;
    patternIndex++;
   }
   else {
    // wanderTicks counts idle ticks: from 0 it passes 5 after six ticks. From then on, every tick
    // takes a chase step until an alignment clears it.
    if (monster.wanderTicks > 5) {
     byte newFacing = monster.facing;
     monster.chargeTicks = this.chargeTicks;
     if (monster.state != 1) {
      monster.setState(1);
     }
     // step towards the player where the tile ahead is walkable
     if (monster.posX - this.player.posX <= - monster.width / 2) {
      if (this.isWalkable(monster.posX + (monster.velX + monster.width / 2), monster.posY)) {
       newFacing = 3;
      }
     } else if (monster.posX - this.player.posX > monster.width / 2) {
      if (this.isWalkable(monster.posX - (monster.velX + monster.width / 2), monster.posY)) {
       newFacing = 2;
      }
     } else if (monster.posY - this.player.posY <= - monster.height / 2) {
      if (this.isWalkable(monster.posX, monster.posY + monster.velY + monster.height / 2)) {
       newFacing = 1;
      }
     } else if (monster.posY - this.player.posY > monster.height / 2) {
      if (this.isWalkable(monster.posX, monster.posY - monster.height / 2 - monster.velY)) {
       newFacing = 0;
      }
     } else {
      monster.setIdle(false);
     }
    monster.facing = newFacing;
   } else {
     ++monster.wanderTicks;
   }
  }
 }
 }
 


 /**
  * While not paused, mode 2 calls readSaveData and mode 1 calls loadNewMap, each adding one to
  * loadStep. Mode 1 holds loadStep at 9 until the map script gives playMode back.
  */
 public void beginPaint(Graphics graphics) {
  if ( !BeginMidlet.paused) {
   switch ( this.loadMode) {
    case 2:
     this.readSaveData();
     loadStep++;
     break;
    case 1:
     this.loadNewMap();
     if ( loadStep >= 9 && loadStep < 10 && playMode == 0) break;
     loadStep++;
     // fallthrough
    default:
     break;
   }
  }
  // Text and attribution alternate, so entry quoteIndex*2 is drawn as wrapped text and
  // quoteIndex*2+1 right-aligned below it; the first of the 12 pairs is picked at random.
  if ( loadingQuotes == null) {
   loadingQuotes = new String[] { "战争会造就英雄豪杰，会荡涤一切污泥浊水", "——巴顿", "勇气和毅力就是魔力护身符, 在它面前, 困难会消失, 一切障碍会无影无踪.",  "——约翰•昆西•亚当斯",
    "英雄不仅比普通人有勇气，而且能把五分种勇气无限期地延长"  , "——爱默生",
   "每个英雄的背后都隐藏着一段悲剧", "——费兹杰罗", 
   "虽然是英雄，也不免瑕疵" , "——拉劳士福古", 
   "有勇气承担命运这才是英雄好汉"  , "——赫塞", 
   "英雄就是对任何事都全力以赴，自始至终，心无旁骛的人"  , "——波特莱尔",
   "志不强者智不达" , "—— 墨翟", 
   "雄心壮志是茫茫黑夜中的北斗星", "——佚名",
   "英雄就是这样一个人，他在决定性关头做了为人类社会的利益所需要的事","——伏契克", 
   "英雄就是对任何做他能做的事，而平常人就做不到这一点", "——罗曼•罗兰", 
   "英雄就是对任何事都全力以赴，自始至终，心无旁鹜的人", "——波特莱尔" };
   quoteIndex = ( byte) (MathUtil.randomInt(loadingQuotes.length / 2));
  }
  MathUtil.drawWrapped(loadingQuotes[quoteIndex * 2], 20, GameCanvas.screenHeight / 2 - 30, GameCanvas.screenWidth - 40, 20, 16777215);
  Renderer.drawString(loadingQuotes[quoteIndex * 2 + 1], GameCanvas.screenWidth - 10, GameCanvas.screenHeight/2-30+MathUtil.lineCount*(GameCanvas.fontHeight+1)+2, 24, 16777215, 2000);
  // At loadStep 12 the next pair is chosen cyclically, caches are cleared, loadStep is pinned back to 11
  // and phase is set to 1.
  if ( loadStep >= 12) {
   if ( loadingQuotes != null) {
    quoteIndex = ( byte) ((1 + quoteIndex) % (loadingQuotes.length / 2));
   }
   Monster.enemyDb = null;
   Renderer.clearCache();
   loadStep=11;
   phase = 1;
  }
  Renderer.drawImage(183, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 10, 33);
  // Bar and line widths grow 10 pixels per loadStep unit, and the percentage shown is loadStep*9+1, so
  // loadStep 11 shows 100%.
  Renderer.fillRect( (byte)1,  GameCanvas.screenWidth / 2 - 55, GameCanvas.screenHeight-18, loadStep*10, 2, true, 20, 5497087, 2000);
  Renderer.drawLine( GameCanvas.screenWidth / 2-55, GameCanvas.screenHeight-18, GameCanvas.screenWidth / 2-55+loadStep*10, GameCanvas.screenHeight - 18, 20, 1934065, 2000);
  MathUtil.drawNumber(0, ""+(loadStep*9+1)+"%", GameCanvas.screenWidth / 2+10, GameCanvas.screenHeight - 30, 2000);
  
 }

	/*
	 * Runs the playable map: it loads the world either from a save stream or for a fresh map, one
	 * numbered `loadStep` per call, then each frame paints the map and its layered effects and HUD.
	 * The two loaders share most steps: clear the world, build a `Camera` through phases 0 to 4,
	 * restore or reset global flags, then reload images and rebuild the entity list. Nearly all state
	 * is static and shared with other classes, which read and set flags such as `loadEnemies`,
	 * `eventActive` and `dirty` directly. Four shortcut slots bind an item or a skill; `setSlot` binds
	 * them, `drawSlotIcon` draws them and `activateSlot` fires them. `paint` ends with `flushPending`, so
	 * entity-list changes requested during the frame are applied only after all drawing.
	 */


    /** Restores a saved game, one loading step per call. */
    private void readSaveData() {

        try {
            // Steps must run in ascending order, because each one reads the next fields from
            // `saveStream` in exactly the order the save wrote them; steps 2, 6 and 8 do nothing
            // here.
            switch (loadStep) {
                case 1:
                    // Reset the current world state and read the map to load.
                    Renderer.clearCache();

                    MathUtil.reset();
                    if (!eventActive) {
                        resetEventState();
                    }
                    sunShown = false;
                    isCastle = false;
                    hurtFlash = false;
                    scrollBackground = false;
                    haveStar = false;
                    hintActive = false;
                    particlePositions = (short[][]) null;
                    particleSpeeds = null;
                    particleLife = null;
                    resetState();

                    GameCanvas.stopMusic(false);
                    if (camera != null) {
                        camera.release();
                        Camera.instance = null;
                        camera = null;
                    }
                    setShake(0, 2, 0);

                    tremorsLeft = 0;
                    unitCursors = null;

                    // This flag is held in `loadEnemies` only until step 10, where it moves into
                    // `mapLoadsEnemies` and `loadEnemies` is set back to true.
                    loadEnemies = saveStream.readBoolean();
                    currentMap = saveStream.readUTF();
                    setMapName(saveStream.readUTF());
                    break;
                case 3:
                    // Create the gameplay camera and attach the current map data.
                    camera = new Camera();
                    camera.attach(this);
                    camera.setMap(currentMap);
                    // Camera phases must advance in order 0 to 4 across steps 3 to 5; a skipped
                    // step leaves the camera without its viewport.
                    camera.setPhase(0);
                    camera.setPhase(1);
                    break;
                case 4:
                    camera.setPhase(2);
                    break;
                case 5:
                    // Finish the camera and restore the saved view bounds.
                    camera.setPhase(3);
                    camera.setPhase(4);
                    camera.setViewport(GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // The four bounds are read in the order top, left, Y, X and must match the
                    // writer.
                    cameraTop = saveStream.readShort();
                    cameraLeft = saveStream.readShort();
                    cameraY = saveStream.readShort();
                    cameraX = saveStream.readShort();
                    break;
                case 7:
                    // Rebuild the player object and restore its saved state.
                    if (player == null) {
                        initHero();
                    }
                    // Java evaluates arguments left to right, so the first short read is x and the
                    // second is y.
                    player.setPosition(saveStream.readShort(), saveStream.readShort());

                    player.facing = saveStream.readByte();
                    player.airborne = saveStream.readBoolean();
                    player.setAnimation(4);
                    // During an event only health is stored, so the full hero record is read only
                    // outside events; the two save layouts differ here.
                    if (!eventActive) {
                        readHeroState(saveStream);
                    } else {
                        player.health = saveStream.readShort();
                    }
                    // Reapplied after reading so the flying flag from the save takes effect on the
                    // player.
                    setFlyMode(player.airborne, false);
                    player.setActive(true);
                    readLevelData(saveStream);
                    break;
                case 9:
                    readAllState(saveStream);
                    break;
                case 10:
                    // Rebuild gameplay registries from the saved state.
                    playerControl = true;
                    // Switches to mode 1 and recentres on the restored hero before the remaining
                    // flags are read.
                    setPlayMode(1);
                    centerCamera();

                    tempCanFly = saveStream.readBoolean();
                    enemiesShown = saveStream.readBoolean();
                    canAttack = saveStream.readBoolean();
                    GameMenu.saveEnabled = saveStream.readBoolean();
                    // Rebuilt with the `enemiesShown` value just read, so the entity list reflects
                    // the saved targeting choice.
                    rebuildEntityList(enemiesShown);
                    if (!eventActive) {
                        // Slot data is stored interleaved, kind then index for each of the four
                        // slots, not as two separate arrays.
                        for (int index = 0; index < slotKinds.length; index++) {
                            slotKinds[index] = saveStream.readByte();
                            slotIndexes[index] = saveStream.readByte();
                        }
                        skillTutorialShown = saveStream.readBoolean();
                        hasWon = saveStream.readBoolean();
                        enabled = saveStream.readBoolean();
                        manaTipShown = saveStream.readBoolean();
                        killCount = saveStream.readInt();
                        backToTown = saveStream.readBoolean();
                        // The five return-point fields exist in the stream only when this flag was
                        // saved as true.
                        if (backToTown) {
                            backMap = saveStream.readUTF();
                            backScript = saveStream.readUTF();
                            backPlayerX = saveStream.readShort();
                            backPlayerY = saveStream.readShort();
                            backPlayerDir = saveStream.readByte();
                        }

                        readItems(saveStream);
                    }

                    // Moves the flag read in step 1 into `mapLoadsEnemies`; `loadEnemies` is always true
                    // after loading.
                    mapLoadsEnemies = loadEnemies;
                    loadEnemies = true;

                    ScriptManager.currentScript = saveStream.readUTF();
                    controlEnabled = saveStream.readBoolean();
                    continuanceOn = saveStream.readBoolean();
                    if (continuanceOn) {
                        continuanceRects = new Vector();
                        // The count is a signed byte, so at most 127 rectangles are read, and a
                        // negative count reads none; each is stored as a four-element short array.
                        byte count = saveStream.readByte();
                        for (int index = 0; index < count; index++) {
                            // Read each stored rectangle from the save stream.
                            short[] rect = new short[]{saveStream.readShort(),
                                    saveStream.readShort(), saveStream.readShort(),
                                    saveStream.readShort()};
                            continuanceRects.addElement(rect);
                        }
                    }

                    // Reused as the camera zoom and as the id offset below; for example, an entity
                    // with image id 40 and an offset of 2 unloads image 40 and loads 42.
                    mapTone = saveStream.readByte();
                    camera.setZoom(mapTone);
                    int size = obstacles.size();
                    for (int index = 0; index < size; index++) {
                        // Reload each entity's image under the new offset.
                        Entity entity = (Entity) obstacles.elementAt(index);
                        Renderer.releaseImage(entity.sprite.resourceId);

                        entity.sprite.resourceId += mapTone;

                        Renderer.loadImage(entity.sprite.resourceId);
                    }
                    GameCanvas.playMusic(saveStream.readUTF(), -1);

                    // Only the flag decides between `countdownTime` and 0; the time value itself
                    // comes from the static field.
                    if (saveStream.readBoolean()) {
                        setWantTime(countdownTime);
                    } else {
                        setWantTime(0);
                    }
                    // The short is read only for its sign; the start position uses the current
                    // `lastShakeFrames`, `tremorTotal` and `tremorInterval` values.
                    if (saveStream.readShort() > 0) {
                        setShakeCycle(lastShakeFrames, tremorTotal,
                                tremorInterval);
                    }
                    // Tested against the value on entry, before this block overwrites
                    // `eventActive` with the saved one.
                    if (!eventActive) {
                        eventActive = saveStream.readBoolean();
                        key1Enabled = saveStream.readBoolean();
                        // `canFly` forces `key1Enabled` on whatever the save held.
                        if (canFly) {
                            key1Enabled = true;
                        }

                        saveStream.close();
                    }

                    // Until the tutorial is done, images 178 to 223 except 188 are preloaded,
                    // which is 45 images.
                    if (!GameMenu.useColorTheme) {
                        for (int id = 178; id <= 223; ++id) {
                            if (id != 188) {
                                Renderer.loadImage(id);
                            }
                        }
                    }
                    // Skips the first three and the last entry of `MathUtil.numberFontIds`.
                    for (int index = 3; index < MathUtil.numberFontIds.length - 1;
                            ++index) {
                        Renderer.loadImage(MathUtil.numberFontIds[index]);
                    }
                    Renderer.loadImage(97);
                    Renderer.loadImage(147);
                    // The cursor sprite file name is built from `Bomb.names[11]` plus ".sprite".
                    effectTemplate = Renderer.loadSprite(Bomb.names[11]
                            +
                            ".sprite",
                            Bomb.names[11], Renderer.loadSpriteImages);
                    overlayTemplate = Renderer.loadSprite("/xgg.sprite", "xgg",
                            Renderer.loadSpriteImages);
                    Renderer.loadImage(Renderer.nextId());
                    break;
                default:
                    break;
            }
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
    }

    /** Loads a new map, one loading step per call. */
    private void loadNewMap() {
        // Same step numbering as `readSaveData`, but nothing is read from a stream; steps 6 to 9
        // do nothing here.
        switch (loadStep) {
            case 1:
                // Clear active runtime objects and reset the current-map state.
                Renderer.clearCache();
                sunShown = false;
                isCastle = false;
                hurtFlash = false;
                haveStar = false;
                hintActive = false;

                scrollBackground = false;
                // Unless `keepEvent` was set before entry, any event in progress is dropped and its
                // stored "event" record is deleted.
                if (!keepEvent) {
                    eventActive = false;
                    RmsStream.evict("event");
                }
                keepEvent = false;
                particlePositions = (short[][]) null;
                particleSpeeds = null;
                particleLife = null;
                resetState();


                GameCanvas.stopMusic(false);
                if (camera != null) {
                    camera.release();
                    Camera.instance = null;
                    camera = null;
                }
                // Requested right after the old camera is released, so its resources can be
                // reclaimed before the new map is built.
                System.gc();
                break;
            case 2:
                // Reset global control flags for the new map.
                Renderer.loadImage(38);
                Renderer.loadImage(98);
                setFlyMode(false, false);
                // With the offset zeroed, the reload loop in step 10 unloads and reloads each
                // entity's image under the same id.
                mapTone = 0;
                setShake(0, 2, 0);

                tremorsLeft = 0;
                unitCursors = null;
                countdownOn = false;
                enemiesShown = true;

                canAttack = true;
                GameMenu.saveEnabled = true;
                active = true;
                break;
            case 3:

                camera = new Camera();
                camera.attach(this);
                camera.setMap(currentMap);
                camera.setPhase(0);
                break;
            case 4:
                camera.setPhase(1);
                camera.setPhase(2);
                break;
            case 5:


                // Sync camera-local state with the active gameplay viewport.
                camera.setPhase(3);
                camera.setPhase(4);
                camera.setViewport(GameCanvas.screenWidth, GameCanvas.screenHeight);
                controlEnabled = true;
                cameraTop = 0;
                cameraLeft = 0;
                // Fresh map bounds start at the origin and span the map, with its pixelWidth
                // stored in `cameraY` and its pixelHeight in `cameraX`.
                cameraY = camera.pixelWidth;
                cameraX = camera.pixelHeight;
                // A panel left over from the previous map is re-enabled and released.
                if (waitingScript != null) {
                    waitingScript.setRunning(true);
                    waitingScript = null;
                }
                // Carries the current `loadEnemies` into `mapLoadsEnemies`, then reopens attacks for the
                // new map.
                mapLoadsEnemies = loadEnemies;
                loadEnemies = true;
                break;
            case 10:
                // Reload entity and shared images for the new map.
                if (camera != null) {
                    camera.setZoom(mapTone);
                }
                int size = obstacles.size();
                for (int index = 0; index < size; index++) {
                    Entity entity = (Entity) obstacles.elementAt(index);
                    Renderer.releaseImage(entity.sprite.resourceId);

                    entity.sprite.resourceId += mapTone;

                    Renderer.loadImage(entity.sprite.resourceId);
                }

                if (!GameMenu.useColorTheme) {
                    for (int id = 178; id <= 223; ++id) {
                        if (id != 188) {
                            Renderer.loadImage(id);
                        }
                    }
                }
                for (int index = 3; index < MathUtil.numberFontIds.length - 1;
                        ++index) {
                    Renderer.loadImage(MathUtil.numberFontIds[index]);
                }
                Renderer.loadImage(147);
                Renderer.loadImage(97);
                effectTemplate = Renderer.loadSprite(Bomb.names[11]
                        +
                        ".sprite",
                        Bomb.names[11], Renderer.loadSpriteImages);
                overlayTemplate = Renderer.loadSprite("/xgg.sprite", "xgg",
                        Renderer.loadSpriteImages);
                Renderer.loadImage(Renderer.nextId());

                // Called last, after every image is loaded, so the rebuilt list sees the new map's
                // sprites.
                rebuildEntityList(enemiesShown);
                break;
            default:
                break;
        }
    }


    /**
     * Every ground item gets a fixed 16 by 8 footprint; `dirty` makes the next frame's `flushPending`
     * rebuild the entity list.
     */
    public static void addGroundItem(Item2 item) {
        item.width = 16;
        item.height = 8;
        groundItems.addElement(item);
        dirty = true;
    }

    /**
     * Dropping the shineSprite makes `drawGroundItems` reload it if the same item is added again.
     */
    public void removeGroundItem(Item2 item) {
        item.shineSprite = null;
        groundItems.removeElement(item);
        dirty = true;
    }

    public static void setSlot(int slot, int kind, int index) {
        // A shortcut may be bound to one slot only; clear the old binding.
        for (int other = 0; other < 4; ++other) {
            // Example: item 5 bound to slot 0 and then bound to slot 2 clears slot 0 first; only
            // the first match is cleared, and the slot being set is overwritten afterwards.
            if (slotKinds[other] == kind && slotIndexes[other] == index) {
                slotKinds[other] = 0;
                slotItems[other] = null;
                break;
            }
        }

        slotKinds[slot] = (byte) kind;
        slotIndexes[slot] = (byte) index;
        // Only an item binding caches the bag entry; a skill binding keeps just the index in
        // `slotIndexes`.
        switch (slotKinds[slot]) {
            case 1:
                slotItems[slot] = Item2.bag[index];
            default:
        }
    }

    /**
     * Draws the icon of a slot's binding at the given screen point; an empty skill id or a cleared
     * item draws nothing.
     */
    public void drawSlotIcon(int slot, int x, int y) {
        switch (slotKinds[slot]) {
            case 1:
                if (slotItems[slot] != null) {
                    slotItems[slot].paint(x, y - 2, 2000);
                }
                break;
            case 2:
                // Skill icons share the single `SkillData.iconSprite` instance, set to the bound skill's
                // icon before each draw.
                if (player.skillIds[slotIndexes[slot]] != 0) {
                    SkillData.iconSprite.setAction(player.skillIcons[slotIndexes[slot]]);
                    SkillData.iconSprite.paint(x, y, 2000, null);
                }
            default:
        }
    }

    /**
     * Fires a slot: uses the bound item, or starts the bound skill if none is already running.
     */
    public void activateSlot(int slot) {
        switch (slotKinds[slot]) {
            case 1:
                if (slotItems[slot] != null) {
                    if (Item2.useItem(player, slotItems[slot])) {
                        // Removes the bag entry holding this exact item object, not just one of
                        // the same kind.
                        for (int index = 0; index < Item2.bag.length; ++index) {
                            if (Item2.bag[index] != null
                                    && Item2.bag[index] == slotItems[slot]) {
                                Item2.removeFromBag(index);
                                break;
                            }
                        }
                        // Rebind the slot to another item of the same kind, if any.
                        int found = 0;
                        Item2 next = null;
                        for (int index = 0; index < Item2.bag.length;
                                ++index) {
                            // Matches on `type` and `subType`, and the first match in bag order
                            // wins; the old reference is still valid here because it was only
                            // removed from the bag.
                            if (Item2.bag[index] != null
                                    && Item2.bag[index].type == slotItems[slot].type
                                    && Item2.bag[index].id == slotItems[slot].id) {
                                found++;
                                next = Item2.bag[index];
                                break;
                            }
                        }

                        if (found <= 0) {
                            slotItems[slot] = null;
                        } else {
                            slotItems[slot] = next;
                        }
                    }
                }
                break;
            case 2:
                // A skill starts only when its id is set, the player is not in mode 3 and no skill
                // is active in `activeSkill`.
                if (player.skillIds[slotIndexes[slot]] != 0 && player.state != 3) {
                    if (activeSkill == null) {
                        Bomb skill = new Bomb(this, player);
                        skill.setSkill(player.skillIds
                                [slotIndexes[slot]]);

                        // Mana is checked only when both cost switches are on; otherwise a skill
                        // always starts.
                        if (player.mana < skill.cost && MathUtil.costEnabled && manaCostEnabled) {
                            // The mana-shortage script runs once, with `manaTipShown` marking it as
                            // shown; after that a timed message appears, and only when no dialog
                            // lines are queued.
                            if (!manaTipShown) {
                                Collider script = Renderer.loadScript("/npc/npc_mpover.s", this);
                                script.call
                                        ("main");
                                manaTipShown = true;
                            } else if (GameCanvas.cueLines.size() == 0) {
                                GameCanvas.showCue("\u9b54\u6cd5\u503c\u4e0d\u591f", 2000, 500);
                            }

                        } else {
                            activeSkill = skill;
                            player.setState(3);
                            // Skill kind 0 starts the player's animation at step 0, other kinds at
                            // step 4.
                            if (activeSkill.castKind == 0) {
                                player.stepIndex = 0;
                            } else {
                                player.stepIndex = 4;
                            }

                            player.cooldown = 5;
                            player.vulnerable = false;
                            // The cost is deducted under the same switches that gated the mana
                            // check.
                            if (MathUtil.costEnabled && manaCostEnabled) {
                                player.addMana
                                        (-activeSkill.cost);
                            }
                        }
                    }
                }
            default:
        }
    }

    /**
     * Raises the milestone counter by one and, on reaching a threshold, sets `gameLevel` and runs
     * the title script; demo mode leaves the counter unchanged.
     */
    public static void advanceMilestone() {

        if (demoMode) {
            return;
        }
        killCount++;
        int reached = 0;
        // Thresholds are exact matches at 1, 50, 150, 350, 600, 900, 1500, 2500, 4000 and 6000
        // giving levels 1 to 10; values in between or past 6000 change nothing.
        switch (killCount) {
            case 1:
                reached = 1;
                gameLevel = 1;
                break;
            case 0x32:
                reached = 1;
                gameLevel = 2;
                break;
            case 0x96:
                reached = 1;
                gameLevel = 3;
                break;
            case 0x15e:
                reached = 1;
                gameLevel = 4;
                break;
            case 0x258:
                reached = 1;
                gameLevel = 5;
                break;
            case 0x384:
                reached = 1;
                gameLevel = 6;
                break;
            case 0x5dc:
                reached = 1;
                gameLevel = 7;
                break;
            case 0x9c4:
                reached = 1;
                gameLevel = 8;
                break;
            case 0xfa0:
                reached = 1;
                gameLevel = 9;
                break;
            case 0x1770:
                reached = 1;
                gameLevel = 10;
            default:
        }
        // NPC actions stay disabled after a milestone until something sets `controlEnabled` back,
        // for example dismissing the hint dialog in `drawDialog`.
        if (reached != 0) {
            Collider script = Renderer.loadScript("/npc/chenghao.s", GameCanvas.mapScene);
            if (script != null) {
                script.call("main");
            }
            controlEnabled = false;
        }
    }

    /**
     * Paints one frame in back-to-front order: world or scrolling background, bombs,
     * effects, ground items, sprites, HUD, overlays, then dialog and fades, and finally applies pending
     * list changes.
     */
    public void paint(Graphics graphics) {
        if (becomeFlag) {
            drawTransform(graphics);
        } else if (camera != null) {
            // The big-map scene replaces the camera view with a dark fill and a background strip
            // scrolling left.
            if (scrollBackground) {
                graphics.setColor(592146);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                // Scroll the tiled background to the left.
                int tileWidth = Renderer.imageWidth(6);
                int tileHeight = Renderer.imageHeight(6);
                graphics.drawImage(Renderer.loadImage(6), backgroundScrollX, GameCanvas.screenHeight / 2 - tileHeight / 2, 0);
                graphics.drawImage(Renderer.loadImage(6), backgroundScrollX + tileWidth, GameCanvas.screenHeight / 2 - tileHeight / 2, 0);
                graphics.drawImage(Renderer.loadImage(6), backgroundScrollX + tileWidth * 2, GameCanvas.screenHeight / 2 - tileHeight / 2, 0);
                // Example with a 100-pixel tile: the offset runs from 0 down to -100 and then
                // wraps to 0; three copies cover screens up to twice the tile width.
                backgroundScrollX--;
                if (backgroundScrollX <= -tileWidth) {
                    backgroundScrollX = 0;
                }
            } else {
                camera.paint(graphics);
                // The map-name banner is drawn only over the normal camera view.
                drawBanner(GameCanvas.screenWidth / 2, 80);
            }
        }


        drawObjects(graphics);


        int enemyCount = enemies.size();
        // Dropped-item animations are driven only while an enemy of type 3, variant 3 is present.
        for (int enemyIndex = 0; enemyIndex < enemyCount; ++enemyIndex) {
            Monster enemy = (Monster) enemies.elementAt(enemyIndex);
            if (enemy != null) {
                if (enemy.enemyType == 3 && enemy.variant == 3 && afterimages != null) {
                    // Entries are stored as (sprite, x, y) triples.
                    for (int index = afterimages.size() - 3;
                            index >= 0; index -= 3) {
                        Sprite sprite = (Sprite) afterimages.elementAt(index);
                        int x = Integer.parseInt((String) afterimages.elementAt(index + 1));
                        int y = Integer.parseInt((String) afterimages.elementAt(index + 2));
                        sprite.update();
                        sprite.paint(x - camera.getX(), y - camera.getY(), 2000, null);
                        if (sprite.isFinished()) {
                            // Removing at the same index three times takes out the sprite, x and
                            // y, as later elements shift down each time.
                            afterimages.removeElementAt(index);
                            afterimages.removeElementAt(index);
                            afterimages.removeElementAt(index);
                        }
                    }
                }
            }
        }

        drawGroundItems(graphics);

        drawEntities(graphics);


        if (tremorsLeft > 0) {
        }

        if (haveStar) {
            drawParticles(graphics);
        }

        if (sunShown) {
            Renderer.drawImage(165, 0,
                    0, 20);
        }

        // The hero HUD is drawn whenever `hudVisible` is on; the buttons are hidden while a message
        // box is visible.
        if (hudVisible) {
            drawStatus(graphics, 3, 3);
            if (!DialogScene.visible) {
                drawSlots(graphics);
            }
        }

        // Boss health bar, 75 pixels wide and centred at the bottom; it disappears after 21 frames
        // or once the boss's health drops to zero.
        if (hitEnemy != null) {
            drawLabeledBar((GameCanvas.screenWidth - 75) / 2, GameCanvas.screenHeight - 5, hitEnemy.name, hitEnemy.health, hitEnemy.maxHealth, 75, 16776960);
            hitBarFrames++;
            if (hitBarFrames > 20 || hitEnemy.health <= 0) {
                hitBarFrames = 0;
                hitEnemy = null;
            }
        }

        // The hover box is placed 15 left and 17 above the stored world point, converted to screen
        // space by the camera offset.
        if (longRectState >= 0) {
            if (longRectState < 1) {
                ++longRectState;
            } else {
                Renderer.fillRect((byte) 1, (longRectX - 15) - camera.getX(), (longRectY - 17) - camera.getY(), 42, 180, true, 20, 16317688, longRectLayer);
            }
        }

        updateTargetArrow();
        drawFloatingTexts(graphics, GameCanvas.screenWidth - 1, GameCanvas.screenHeight / 2);


        // Event effects are anchored to the player's screen position.
        drawHints(player.posX - camera.getX(), player.posY - camera.getY());

        drawDialog(graphics);

        // Four copies of image 227 are drawn in the screen corners; with `hurtFlashFrames` starting at
        // 0 they show for two frames.
        if (hurtFlash) {
            Renderer.drawImage(227, GameCanvas.screenWidth,
                    0, 24);
            Renderer.drawImage(227, 0,
                    0, 20, 2, 2000);
            Renderer.drawImage(227, 0, GameCanvas.screenHeight,
                    36, 3, 2000);
            Renderer.drawImage(227, GameCanvas.screenWidth, GameCanvas.screenHeight,
                    40, 1, 2000);
            hurtFlashFrames++;
            if (hurtFlashFrames > 1) {
                hurtFlash = false;
            }
        }
        drawFlash();


        drawCurtain(graphics);


        // Runs after all drawing so that list changes never happen in the middle of iterating for
        // this frame.
        flushPending();
    }


    /**
     * Synchronized, so queue changes from another thread do not interleave with the removal. At
     * most one queued entity leaves `enemies` per call, so a queue of three takes three frames;
     * the rebuild also runs when only `dirty` is set.
     */
    private synchronized void flushPending() {
        int size = deadEnemies.size();
        if (dirty ||
                size > 0) {
            if (size > 0) {
                enemies.removeElement
                        (deadEnemies.elementAt(0));
                deadEnemies.removeElementAt
                        (0);
            }

            rebuildEntityList(enemiesShown);
            dirty = false;
        }

    }

    /**
     * Draws the caption-and-detail hint dialog while `hintShown` is set and closes it on input
     * once its delay has expired.
     */
    private void drawDialog(Graphics graphics) {

        if (hintShown) {
            GameMenu.paintBackground(graphics);
            MathUtil.drawWrapped(hintCaption, viewWidth / 2, GameMenu.originY + 15, 176, 17, 7874576);
            MathUtil.drawWrapped(hintDetail, viewWidth / 2, GameMenu.originY + 25 + GameCanvas.fontHeight * 2, 176, 17, 7874576);
            // The dialog can only be dismissed once its delay has run out.
            if (hintDelay > 0) {
                hintDelay--;
            } else if (Flags.testAndClear(131136)) {
                hintShown = false;
                hintCaption = null;
                hintDetail = null;
                playerControl = true;
                controlEnabled = true;
            }
        }
    }

    /**
     * Walks groundItems from the end; each frame draws a rounded box centred on the item, plus a
     * cursor above it if it is marked.
     */
    private void drawGroundItems(Graphics graphics) {
        for (int index = groundItems.size() - 1; index >= 0; --index) {
            Item2 item = (Item2) groundItems.elementAt(index);
            if (item.marked) {
                // One shared cursor sprite is loaded on first use and drawn 20 pixels above every
                // marked item.
                if (selectionCursor == null) {
                    selectionCursor = Renderer.loadSprite("/djts.sprite", "/djts.png");
                }
                selectionCursor.update();
                selectionCursor.paint(item.posX - camera.getX(), (item.posY - 20) - camera.getY(), item.posY - camera.getY(), null);
            }

            Renderer.drawRoundRect(0, item.posX - item.width / 2 - camera.getX(), item.posY - item.height / 2 - camera.getY(), item.width, item.height / 2, 6, 6, true, 20, 5263440, 1);
            // Each ground item idles for 50 frames, then plays its shineSprite's frame 2 animation once;
            // `shineTimer` resets to 0 when that ends, so the cycle repeats.
            if (item.shineTimer < 50) {
                item.shineTimer++;
            } else {
                if (item.shineSprite == null) {
                    item.shineSprite = Renderer.loadSprite("/ui/wqjf.sprite", "/ui/wqjf.png");
                }
                item.shineSprite.setAction(2);
                item.shineSprite.update();
                item.shineSprite.paint(item.posX - camera.getX(), item.posY - 8 - camera.getY(), item.posY - camera.getY(), null);
                if (item.shineSprite.isFinished()) {
                    item.shineTimer = 0;
                }
            }
        }
    }

    /**
     * Grows a framed box around the map title, shows the title for about 21 frames once fully
     * grown, then hides itself.
     */
    private void drawBanner(int x, int y) {
        if (!bannerActive || !GameCanvas.bannerEnabled) {
            return;
        }
        // The title is shown only once the box has finished growing.
        int fullyGrown = 1;
        // `fullyGrown` stays 1 only on a call where neither size still needs to grow; only then are
        // the title drawn and the timer advanced.
        if (bannerWidth < 172) {
            bannerWidth += 28;
            fullyGrown = 0;
        }
        // Whatever the growth step did, the box width is then set to the screen width plus 8, so
        // the box always spans the screen.
        bannerWidth = (short) (GameCanvas.screenWidth + 8);


        // The height grows by a quarter of its target per frame; with a font height of 14 the
        // target is 16 and it grows 0, 4, 8, 12, 16 over four frames.
        if (bannerHeight < GameCanvas.fontHeight + 2) {
            bannerHeight += (GameCanvas.fontHeight + 2) / 4;
            fullyGrown = 0;
        }
        // One filled box and three outlines, each 1 pixel larger on every side, form the frame.
        Renderer.fillRect((byte) 1, x - bannerWidth / 2, y - bannerHeight / 2, bannerWidth, bannerHeight, true, 20, 10902350, 2000);
        Renderer.fillRect((byte) 1, (x - bannerWidth / 2) - 1, (y - bannerHeight / 2) - 1, bannerWidth + 1, bannerHeight + 1, false, 20, 4194304, 2000);
        Renderer.fillRect((byte) 1, (x - bannerWidth / 2) - 2, (y - bannerHeight / 2) - 2, bannerWidth + 3, bannerHeight + 3, false, 20, 16312424, 2000);
        Renderer.fillRect((byte) 1, (x - bannerWidth / 2) - 3, (y - bannerHeight / 2) - 3, bannerWidth + 5, bannerHeight + 5, false, 20, 7346184, 2000);
        if (fullyGrown != 0) {
            bannerTimer++;
            if (bannerTimer > 20) {
                bannerActive = false;
            }

            Renderer.drawString(mapTitle, x, y - GameCanvas.fontHeight / 2, 17, 16777215, 2000);
        }
    }

    /** Points an arrow at the screen edge toward a target that is off screen. */
    private void updateTargetArrow() {
        // Hides itself for good as soon as the target point is on screen.
        if (!hintActive) {
            return;
        }
        if (MathUtil.intersects(hintX - camera.getX(), hintY - camera.getY(), 1, 1, 0, 0,
                GameCanvas.screenWidth, GameCanvas.screenHeight)) {
            System.out.println("\u76ee\u6807\u5728\u5c4f\u5e55\u5185...");
            hintActive = false;
            return;
        }
        if (targetArrow == null) {
            targetArrow = Renderer.loadSprite("/arrow.sprite", "arrow");
        }
        // Blink cycle: after a reset to 18 the arrow draws for 17 frames (17 down to 1), then
        // stays hidden for 102 frames (0 down to -101), then resets.
        hintCount -= 1;
        if (hintCount <= 0) {
            if (hintCount < -100) {
                hintCount = 18;
                return;
            }
            return;
        }
        int dirIndex = 0;

        int deltaX = player.posX - hintX;

        int deltaY = player.posY - hintY;
        // The axis with the larger distance decides the arrow, with ties going horizontal; a
        // positive delta means the target lies left of or above the player.
        if (Math.abs(player.posX - hintX) >= Math.abs(player.posY - hintY)) {
            if (deltaX > 0) {
                dirIndex = 2;
            } else {
                dirIndex = 3;
            }
        } else if (deltaY > 0) {
            dirIndex = 0;
        } else {
            dirIndex = 1;
        }

        targetArrow.setAction(dirIndex);

        targetArrow.update();
        int halfW = 64;

        int halfH = 70;
        // Arrows sit at the screen edge facing the target: top at y 72, bottom at the screen
        // height minus 2, left at x 37, right at the width minus 37, with the sides shifted 32
        // below the vertical centre.
        switch (dirIndex) {
            case 0:
                targetArrow.paint(GameCanvas.screenWidth / 2, halfH + 2, 2000, null);
                break;
            case 1:
                targetArrow.paint(GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 2, 2000, null);
                break;
            case 2:
                targetArrow.paint(halfH / 2 + 2, GameCanvas.screenHeight / 2 + halfW / 2, 2000, null);
                break;
            case 3:
                targetArrow.paint(GameCanvas.screenWidth - halfH / 2 - 2, GameCanvas.screenHeight / 2 + halfW / 2, 2000, null);
            default:
        }
    }

	/*
	 * Runs the in-game world screen: it paints the map's objects, entities and HUD, plays the screen
	 * effects, and saves and loads game state to record stores. World state lives in static fields
	 * shared with the rest of the game, so the draw helpers read the player, the camera and the effect
	 * flags directly instead of taking them as arguments. The effect helpers work frame by frame: each
	 * call advances a counter (curtain height, fade time, text timer) and, when it finishes, marks the
	 * waiting Collider done and clears it. Saving writes player state, then items via writeItems, then
	 * the script and world flags, in a fixed order that readItems and the rest of the loader must
	 * mirror byte for byte.
	 */

    // Draws a framed gauge with a title above it; the fill shows value out of max.
    private void drawLabeledBar(int x, int y, String label, int value, int max, int width, int color) {
        // The frame is filled as four horizontal bands of 8 pixels each, and the band colour steps
        // up by a fixed amount per band to give a gradient.
        int frameHeight = 32;
        int bands = 4;
        int band = 0;
        while (band < bands) {
            Renderer.fillRect((byte) 1, x - 4 + 1, y - frameHeight + band * (frameHeight / bands), width + 8 - 2, frameHeight / bands, true, 20, 1260898 + band * 135202, 2000);
            ++band;
        }
        Renderer.drawRoundRect(0, x - 4, y - frameHeight, width + 8, frameHeight, 6, 6, false, 20, 795706, 2000);
        Renderer.drawRoundRect(0, x - 3, y - frameHeight + 1, width + 6, frameHeight - 2, 6, 6, false, 20, 13037303, 2000);
        Renderer.drawString(label, x + width / 2, y - frameHeight + 2, 17, 12903646, 2000);
        int red = color >> 16 & 255;
        int green = color >> 8 & 255;
        int blue = color & 255;
        // Any channel of 205 or more is cut to a seventh, and darker channels keep their full
        // value; shade is the result packed back into RGB.
        if (red >= 205) {
            red /= 7;
        }
        if (green >= 205) {
            green /= 7;
        }
        if (blue >= 205) {
            blue /= 7;
        }
        int shade = (red * 256 + green) * 256 + blue;
        int shown = Math.min(value, max);
        // A 5-pixel dark track sits under the fill and spans the whole inner width, whatever the
        // value is.
        Renderer.fillRect((byte) 1, x + 1, y - 5 - 5, width - 1, 5, true, 20, 4407841, 2000);
        // Darkening multipliers per row, from the bottom row up. Example: for colour 0xFF0000,
        // shade is 0x240000, so row 0 gets 0xFF0000 - 2*0x240000 = 0xB70000, and the top row (step
        // 0) gets the pure colour.
        byte[] steps = new byte[]{2, 3, 2, 1, 0};
        int row = 0;
        while (row < 5) {
            // Fill width is (width-1)*shown/max, with shown capped at max, so an overfull value
            // draws a full bar; max must not be zero. Example: width 101, value 30, max 60 gives
            // 50 pixels.
            Renderer.fillRect((byte) 1, x + 1, y - 6 - row, (width - 1) * shown / max, 1, true, 20, color - shade * steps[row], 2000);
            ++row;
        }
        Renderer.drawRoundRect(0, x, y - 11, width, 6, 6, 6, false, 20, 929853, 2000);
    }

    private void drawHints(int x, int y) {
        if (teachKeys != null) {
            // Walks the key list from the end and draws one glyph for each recognised value;
            // unrecognised values draw nothing.
            int n = teachKeys.size() - 1;
            while (n >= 0) {
                switch ((Integer) teachKeys.elementAt(n)) {
                    case 32800: {
                        // The four arrow-style cases each cut a 22x22 cell from image 47 at source
                        // x 0, 22, 44 or 66 and place it left, right, below or above (x, y).
                        Renderer.drawRegion(47, x - 35, y - 22, 22, 0, 22, 22, 17, 0, 2000);
                        break;
                    }
                    case 65664: {
                        Renderer.drawRegion(47, x + 35, y - 22, 66, 0, 22, 22, 17, 0, 2000);
                        break;
                    }
                    case 16896: {
                        Renderer.drawRegion(47, x, y + 10, 44, 0, 22, 22, 17, 0, 2000);
                        break;
                    }
                    case 8200: {
                        Renderer.drawRegion(47, x, y - 40, 0, 0, 22, 22, 33, 0, 2000);
                        break;
                    }
                    case 131136: {
                        if (hintSprite == null) {
                            // The hint sprite is loaded lazily on first use and then kept in the
                            // static field for both animated cases.
                            hintSprite = Renderer.loadSprite("/ann.sprite", "/ann.png");
                        }
                        hintSprite.setAction(0);
                        hintSprite.update();
                        hintSprite.paint(x, y + 20, 2000, null);
                        break;
                    }
                    case 2: {
                        if (hintSprite == null) {
                            hintSprite = Renderer.loadSprite("/ann.sprite", "/ann.png");
                        }
                        hintSprite.setAction(1);
                        hintSprite.update();
                        hintSprite.paint(x, y + 20, 2000, null);
                        break;
                    }
                    default:
                        break;
                }
                --n;
            }
        }
    }

    private void drawFlash() {
        if (flashActive) {
            // The overlay is drawn only on even values of frameCount, so the screen blinks
            // instead of staying filled.
            if (this.frameCount % 2 == 0) {
                Renderer.fillRect((byte) 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 20, flashColor, 2000);
            }
            if (flashEnd != 0 && this.frameCount > flashEnd) {
                flashActive = false;
                flashEnd = 0;
            }
        }
    }

    // Black bars closing in from the top and bottom, or opening again.
    private void drawCurtain(Graphics graphics) {
        if (blackScreenFade) {
            if (blackScreenOn) {
                // While closing, the height grows until it reaches or passes curtainMax. With max
                // 50 and speed 3 that takes 17 frames and stops at 51, so the height can overshoot
                // by up to speed-1.
                if (curtainHeight < curtainMax) {
                    curtainHeight = (short) (curtainHeight + curtainSpeed);
                } else if (waitingScript != null) {
                    // The callback is marked done once and then dropped, so later frames of a
                    // fully closed curtain do not signal again.
                    waitingScript.setRunning(true);
                    waitingScript = null;
                }
            } else if (curtainMax > 1) {
                // Opening shrinks both the target and the height by the same step until curtainMax
                // is 1 or less. From 50 with speed 3 it ends at -1 after 17 frames.
                curtainMax = (short) (curtainMax - curtainSpeed);
                curtainHeight = (short) (curtainHeight - curtainSpeed);
            } else if (waitingScript != null) {
                waitingScript.setRunning(true);
                waitingScript = null;
            }
            Renderer.fillRect((byte) 1, 0, 0, GameCanvas.screenWidth, curtainHeight, true, 20, 0, 2000);
            // The bottom bar mirrors the top one, starting curtainHeight pixels above the screen's
            // bottom edge.
            Renderer.fillRect((byte) 1, 0, GameCanvas.screenHeight - curtainHeight, GameCanvas.screenWidth, curtainHeight, true, 20, 0, 2000);
        }
    }

    private void drawSlots(Graphics graphics) {
        int n = 0;
        while (n < 4) {
            Renderer.drawImage(194, slotPositions[n][0], slotPositions[n][1], 36);
            drawSlotIcon(n, 15 + slotPositions[n][0], slotPositions[n][1] - 4);
            // n*11 picks the n-th 11x11 cell of image 195, so each slot shows its own small badge
            // at its top-right corner.
            Renderer.drawRegion(195, slotPositions[n][0] + 30 - 11, slotPositions[n][1] - 11, n * 11, 0, 11, 11, 20);
            ++n;
        }
    }

    private void drawObjects(Graphics graphics) {
        // Bombs are painted first, so every layer sprite drawn afterwards appears on top of them.
        int count = bombs.size();
        int n = 0;
        while (n < count) {
            ((Bomb) bombs.elementAt(n)).paint(graphics);
            ++n;
        }
        if (effectLayers != null) {
            int layer = 0;
            while (layer < effectLayers.length) {
                if (effectLayers[layer] != null) {
                    int index = effectLayers[layer].size() - 1;
                    // Entries are drawn from the end of each layer back to the start, so earlier
                    // entries land on top.
                    while (index >= 0) {
                        Sprite[] spriteArray = (Sprite[]) effectLayers[layer].elementAt(index);
                        int spriteX = spriteArray[0].getX();
                        int spriteY = spriteArray[0].getY();
                        // The world position is read before painting so that moveTo can put it
                        // back afterwards, keeping the stored coordinates in world space while
                        // painting uses camera-relative ones.
                        spriteArray[0].paint(spriteX - camera.getX(), spriteY - camera.getY(), 2000, null);
                        spriteArray[0].moveTo(spriteX, spriteY);
                        if (spriteArray[1] != null) {
                            // Only the overlay sprite is stepped a frame here; the base sprite is
                            // painted on its current frame.
                            spriteArray[1].update();
                            spriteArray[1].paint(spriteX - camera.getX(), spriteY - camera.getY(), 2000, null);
                            spriteArray[1].moveTo(spriteX, spriteY);
                        }
                        --index;
                    }
                }
                ++layer;
            }
        }
    }

    // Fades the player's look over to the new one, then swaps in the sword sprite.
    private void drawTransform(Graphics graphics) {
        Renderer.fillRect((byte) 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 20, 0, 2000);
        int duration = 4000;
        int elapsed = Math.min(duration, this.fadeTime);
        // For the first half of the 4000 units the old image is drawn and afterwards the new one,
        // with the layer value falling from 2000 to 0 and rising back. Example: fadeTime 1500
        // draws the old image at 500; fadeTime 3000 draws the new one at 1000.
        Renderer.drawRegion(elapsed < duration / 2 ? player.sprite.resourceId : player.transformImageId, player.posX - camera.getX() - 23, player.posY - camera.getY() - 22, 0, 0, 46, 22, 20, 0, 2000 - (elapsed <= duration / 2 ? elapsed : duration - elapsed));
        if (this.fading) {
            this.fadeTime = (short) (this.fadeTime + 75);
        }
        // Completion needs fadeTime above 4500. From 0 at 75 per frame that is 61 frames (4575),
        // so the new image stays on screen for a short hold after the crossover.
        if (this.fadeTime >= duration && this.fadeTime > duration + 500) {
            this.transformCallback.setRunning(true);
            this.transformCallback = null;
            this.becomeFlag = false;
            this.fadeTime = 0;
            Renderer.overlay = null;
            this.fading = false;
            // The new image id is committed only after the fade, so an interrupted fade leaves the
            // old appearance in place.
            player.sprite.resourceId = player.transformImageId;
            int animation = player.getAnimation();
            // The weapon sprite is attached while animation 8 is active, and then the animation
            // the player had before is restored.
            player.setAnimation(8);
            player.setWeaponSprite(Renderer.loadSprite("/sword.sprite", "sword0_1", Renderer.loadSpriteImages));
            player.setAnimation(animation);
        }
    }

    private void drawFloatingTexts(Graphics graphics, int x, int y) {
        int n = floatingTexts.size() - 1;
        while (n >= 0) {
            // Every timer counts down on each call, but a text shows only once its timer is at or
            // below zero. It is removed after dropping below -20, which gives about 21 visible
            // frames.
            floatingTextTimers[n]--;
            if (floatingTextTimers[n] <= 0) {
                String text = (String) floatingTexts.elementAt(n);
                // A shadow copy is drawn one pixel right and down, then the white text on top.
                // Each index sits fontHeight+2 higher than the one before, so the newest texts
                // stack upward.
                Renderer.drawString(text, x, y + 1 - (GameCanvas.fontHeight + 2) * n, 24, 3551178, 2000);
                Renderer.drawString(text, x - 1, y - (GameCanvas.fontHeight + 2) * n, 24, 16777215, 2000);
                if (floatingTextTimers[n] < -20) {
                    // Iterating backwards keeps the lower indices valid after a removal. The timer
                    // array is rebuilt one shorter by copying the parts before and after n,
                    // keeping it parallel to floatingTexts.
                    floatingTexts.removeElementAt(n);
                    byte[] oldTimers = floatingTextTimers;
                    floatingTextTimers = new byte[floatingTextTimers.length - 1];
                    System.arraycopy(oldTimers, 0, floatingTextTimers, 0, n);
                    System.arraycopy(oldTimers, n + 1, floatingTextTimers, n, floatingTextTimers.length - n);
                }
            }
            --n;
        }
    }

    private void drawEntities(Graphics graphics) {
        int n;
        if (actors != null) {
            int count = actors.length;
            n = 0;
            while (n < count) {
                // Null slots and hidden entities in the fixed array are skipped.
                if (actors[n] != null && actors[n].active) {
                    actors[n].draw(actors[n].posX - camera.getX(), actors[n].posY - camera.getY());
                }
                ++n;
            }
        }
        n = specialObjects.size() - 1;
        while (n >= 0) {
            Entity entity = (Entity) specialObjects.elementAt(n);
            // Moving entities are updated inside the draw pass, so their logic advances once for
            // each painted frame.
            entity.update();
            entity.draw(entity.posX - camera.getX(), entity.posY - camera.getY());
            --n;
        }
    }

    private void drawStatus(Graphics graphics, int x, int y) {
        Renderer.drawImage(37, x, y, 20, 0, 2000);
        if (player.exp != 0) {
            // The experience line is up to 90 pixels long, scaled by exp over the amount needed,
            // and is skipped entirely when exp is 0.
            Renderer.drawLine(x + 32, y + 17, x + 32 + player.exp * 90 / player.getExpNeeded(), y + 17, 20, 16772929, 2000);
            Renderer.drawLine(x + 32, y + 18, x + 32 + player.exp * 90 / player.getExpNeeded(), y + 18, 20, 15968000, 2000);
        }
        // Health and mana bars are regions of images 38 and 98 cut to 91*value/max pixels.
        // Example: hp 50 of maxHealth 200 gives 22 pixels.
        Renderer.drawRegion(38, x + 32, y + 9, 0, 0, player.health * 91 / player.maxHealth, 5, 20, 0, 2000);
        Renderer.drawRegion(98, x + 32, y + 22, 0, 0, player.mana * 91 / player.maxMana, 5, 20, 0, 2000);
        MathUtil.drawNumber(0, "" + player.health + "/" + player.maxHealth, x + 113, y + 5, 2000);
        MathUtil.drawNumber(0, "" + player.mana + "/" + player.maxMana, x + 113, y + 18, 2000);
        MathUtil.drawNumber(0, "" + player.level, x + 39, y + 33, 2000);
    }

    public static void disposeGame() {
        // World contents are reset first; then the camera is released and both the static camera
        // field and Camera.instance are cleared, so the next game builds a fresh one.
        resetState();
        if (camera != null) {
            camera.release();
            Camera.instance = null;
            camera = null;
        }
    }

    // Centres the camera on the player, clamped to the map bounds.
    public static void centerCamera() {
        if (player == null) {
            return;
        }
        // The camera's top-left is placed so the player sits at the screen's centre. The minimum
        // bound is applied first and the maximum second, so on a map smaller than the screen the
        // maximum wins.
        int left = player.posX - GameCanvas.screenWidth / 2;
        int top = player.posY - GameCanvas.screenHeight / 2;
        int clampedLeft = Math.max(left, cameraTop);
        int clampedTop = Math.max(top, cameraLeft);
        // Example: a 240-wide screen on a map from 0 to 1000 with the player at x 950 gives left
        // 830, clamped to 1000-240 = 760. With the player at x 500 it gives 380, which is
        // unchanged.
        int scrollX = Math.min(clampedLeft, cameraY - GameCanvas.screenWidth);
        int scrollY = Math.min(clampedTop, cameraX - GameCanvas.screenHeight);
        camera.setScroll(scrollX, scrollY);
        cameraMode = 2;
        cameraTarget = player;
    }

    public static void setMapName(String newName) {
        mapTitle = newName;
        // A new name restarts the map-name counters and sets bannerActive, so the name display
        // runs again from its first state.
        bannerWidth = 0;
        bannerHeight = 0;
        bannerTimer = 0;
        bannerActive = true;
        if (newName.equals("王城")) {
            isCastle = true;
        } else {
            isCastle = false;
            // Track 165 starts for every map except the one matched above; entering that map
            // leaves the current music playing.
            Renderer.playMusic(165);
        }
    }

    public static void saveBuyGame() {
        saveStream = new RmsStream();
        // The old record is deleted before reopening, so the store holds only the single buyGame
        // byte written next. Write errors are ignored.
        RmsStream.delete("DotaBG");
        saveStream.open("DotaBG", 6);
        try {
            saveStream.writeUnsignedByte(buyGame);
        } catch (IOException iOException) {
        }
        saveStream.close();
    }

    public static void loadBuyGame() {
        saveStream = new RmsStream();
        // buyGame keeps its current value when the store cannot be opened or the read fails.
        if (saveStream.open("DotaBG", 1)) {
            try {
                buyGame = saveStream.readByte();
            } catch (IOException iOException) {
            }
            saveStream.close();
        }
    }

    public static void saveGameSlot(int slotIndex) {
        saveStream = new RmsStream();
        // The slot's record is deleted and rewritten from scratch. The loader must read the fields
        // back in exactly the order they are written below.
        RmsStream.delete("record" + slotIndex);
        saveStream.open("record" + slotIndex, 6);
        writeMainState(saveStream);
        writeItems(saveStream);
        try {
            saveStream.writeUTF(ScriptManager.currentScript);
            if (GameCanvas.inputLocked) {
                // While input is locked, the state saved before the lock is stored, so loading
                // never restores the temporary locked state.
                saveStream.writeBoolean(GameCanvas.savedInputState);
            } else {
                saveStream.writeBoolean(controlEnabled);
            }
            saveStream.writeBoolean(continuanceOn);
            if (continuanceOn) {
                int count = continuanceRects.size();
                // Marker count is written as one unsigned byte and is followed by four shorts per
                // marker.
                saveStream.writeUnsignedByte(count);
                int n = 0;
                while (n < count) {
                    short[] marker = (short[]) continuanceRects.elementAt(n);
                    saveStream.writeShort(marker[0]);
                    saveStream.writeShort(marker[1]);
                    saveStream.writeShort(marker[2]);
                    saveStream.writeShort(marker[3]);
                    ++n;
                }
            }
            saveStream.writeUnsignedByte(mapTone);
            saveStream.writeUTF(GameCanvas.musicPath);
            saveStream.writeBoolean(countdownOn);
            saveStream.writeShort(tremorsLeft);
            saveStream.writeBoolean(eventActive);
            saveStream.writeBoolean(key1Enabled);
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }
        // The slot label is updated after writing, whether or not the writes succeeded, and then
        // the whole label list is saved.
        saveSlotLabels[slotIndex] = "等级 " + player.level + "/n" + mapTitle;
        saveStream.close();
        saveToStore();
    }

    public static void deleteGameSlot(int slotIndex) {
        saveStream = new RmsStream();
        RmsStream.delete("record" + slotIndex);
        // The label is cleared and the label list saved again, so the slot menu shows the slot as
        // empty.
        saveSlotLabels[slotIndex] = "";
        saveToStore();
        saveStream.close();
    }

    public boolean loadGameSlot(int slotIndex) {
        saveStream = new RmsStream();
        // With no record for the slot, a message is shown and the method returns false with no
        // other state changed.
        if (!saveStream.open("record" + slotIndex, 1)) {
            GameCanvas.logMessage("没有存档");
            return false;
        }
        eventActive = false;
        // The bag size goes back to its rmsN base, as at a start, before the slot adds its extra slots.
        loadFromStore();
        // A running event is stopped and the event record evicted before switching screens.
        // Nothing is read from the slot here; the opened record stays in the static store field.
        RmsStream.evict("event");
        GameCanvas.clearViews();
        GameMenu.resumed = true;
        this.loadMode = 2;
        setScreenPhase(0);
        GameCanvas.pushView(this);
        return true;
    }

    // Writes equipped items, then the bag, then the storage.
    private static void writeItems(RmsStream stream) {
        try {
            int slot;
            int i;
            // Each equipped slot starts with a presence byte (0 empty, 1 item), followed by type,
            // id, grade, level and the type-specific fields.
            for (slot = 0; slot < Item2.equipped.length; ++slot) {
                if (Item2.equipped[slot] == null) {
                    stream.writeUnsignedByte(0);
                    continue;
                }
                stream.writeUnsignedByte(1);
                stream.writeUnsignedByte(Item2.equipped[slot].type);
                stream.writeShort(Item2.equipped[slot].id);
                stream.writeUnsignedByte(Item2.equipped[slot].grade);
                stream.writeUnsignedByte(Item2.equipped[slot].level);
                // Type 0 items also carry their levelValues shorts, unlockedSkills bytes and the
                // first expTable entry; type 1 items carry defenseBonus. The reader relies on these
                // arrays having the same lengths when it rebuilds the item.
                if (Item2.equipped[slot].type == Item2.WEAPON) {
                    i = 0;
                    while (i < Item2.equipped[slot].levelValues.length) {
                        stream.writeShort(Item2.equipped[slot].levelValues[i]);
                        ++i;
                    }
                    i = 0;
                    while (i < Item2.equipped[slot].unlockedSkills.length) {
                        stream.writeUnsignedByte(Item2.equipped[slot].unlockedSkills[i]);
                        ++i;
                    }
                    stream.writeShort(Item2.equipped[slot].expTable[0]);
                } else if (Item2.equipped[slot].type == Item2.MAGIC) {
                    stream.writeShort(Item2.equipped[slot].defenseBonus);
                }
            }
            // The extra slot count comes before the bag, because the reader uses it to size the
            // bag array before reading any entries.
            stream.writeUnsignedByte(Item2.gameSlots);
            int bagLength = Item2.bag.length;
            stream.writeShort(bagLength);
            for (slot = 0; slot < bagLength; ++slot) {
                if (Item2.bag[slot] == null) {
                    stream.writeUnsignedByte(0);
                    continue;
                }
                stream.writeUnsignedByte(1);
                stream.writeUnsignedByte(Item2.bag[slot].type);
                stream.writeShort(Item2.bag[slot].id);
                // For type 4 the int field is count, and for other types it is grade; both are
                // written as a full int here, unlike the single byte used for equipped items.
                if (Item2.bag[slot].type == Item2.MONEY) {
                    stream.writeInt(Item2.bag[slot].count);
                } else {
                    stream.writeInt(Item2.bag[slot].grade);
                }
                stream.writeUnsignedByte(Item2.bag[slot].level);
                if (Item2.bag[slot].type == Item2.WEAPON) {
                    i = 0;
                    while (i < Item2.bag[slot].levelValues.length) {
                        stream.writeShort(Item2.bag[slot].levelValues[i]);
                        ++i;
                    }
                    i = 0;
                    while (i < Item2.bag[slot].unlockedSkills.length) {
                        stream.writeUnsignedByte(Item2.bag[slot].unlockedSkills[i]);
                        ++i;
                    }
                    stream.writeShort(Item2.bag[slot].expTable[0]);
                } else if (Item2.bag[slot].type == Item2.MAGIC) {
                    stream.writeShort(Item2.bag[slot].defenseBonus);
                }
                stream.writeUnsignedByte(Item2.bag[slot].stackCount);
            }
            // Bag and storage each end with two int counters after their entries.
            stream.writeInt(Item2.goldInBag);
            stream.writeInt(Item2.partialBagGold);
            int storageLength = Item2.storage.length;
            stream.writeShort(storageLength);
            slot = 0;
            while (slot < storageLength) {
                if (Item2.storage[slot] == null) {
                    stream.writeUnsignedByte(0);
                } else {
                    stream.writeUnsignedByte(1);
                    stream.writeUnsignedByte(Item2.storage[slot].type);
                    stream.writeShort(Item2.storage[slot].id);
                    if (Item2.storage[slot].type == Item2.MONEY) {
                        stream.writeInt(Item2.storage[slot].count);
                    } else {
                        stream.writeInt(Item2.storage[slot].grade);
                    }
                    stream.writeUnsignedByte(Item2.storage[slot].level);
                    if (Item2.storage[slot].type == Item2.WEAPON) {
                        i = 0;
                        while (i < Item2.storage[slot].levelValues.length) {
                            stream.writeShort(Item2.storage[slot].levelValues[i]);
                            ++i;
                        }
                        i = 0;
                        while (i < Item2.storage[slot].unlockedSkills.length) {
                            stream.writeUnsignedByte(Item2.storage[slot].unlockedSkills[i]);
                            ++i;
                        }
                        stream.writeShort(Item2.storage[slot].expTable[0]);
                    } else if (Item2.storage[slot].type == Item2.MAGIC) {
                        stream.writeShort(Item2.storage[slot].defenseBonus);
                    }
                    stream.writeUnsignedByte(Item2.storage[slot].stackCount);
                }
                ++slot;
            }
            stream.writeInt(Item2.goldInTrunk);
            stream.writeInt(Item2.partialTrunkGold);
        } catch (Exception exception) {
        }
    }

    private void readItems(RmsStream stream) {
        int i;
        try {
            // Exactly two equipped slots are read, so the writer's Item2.equipped length must also
            // be 2 for the rest of the stream to line up.
            Item2.equipped = new Item2[2];
            int equipSlot = 0;
            while (equipSlot < Item2.equipped.length) {
                if (stream.readByte() == 1) {
                    // Grade is read as a byte here, matching the single byte that writeItems
                    // writes for equipped items.
                    Item2.equipped[equipSlot] = Item2.create(stream.readByte(), stream.readShort(), stream.readByte());
                    Item2.equipped[equipSlot].level = stream.readByte();
                    if (Item2.equipped[equipSlot].type == Item2.WEAPON) {
                        i = 0;
                        while (i < Item2.equipped[equipSlot].levelValues.length) {
                            Item2.equipped[equipSlot].levelValues[i] = stream.readShort();
                            ++i;
                        }
                        i = 0;
                        while (i < Item2.equipped[equipSlot].unlockedSkills.length) {
                            Item2.equipped[equipSlot].unlockedSkills[i] = stream.readByte();
                            ++i;
                        }
                        Item2.equipped[equipSlot].expTable[0] = stream.readShort();
                    } else if (Item2.equipped[equipSlot].type == Item2.MAGIC) {
                        Item2.equipped[equipSlot].defenseBonus = stream.readShort();
                    }
                }
                ++equipSlot;
            }
            Item2.gameSlots = stream.readByte();
            // Item2.capacity is increased by the stored extra slots and the bag is allocated at that
            // size. The stored entry count must not be larger, or the loop runs past the array.
            Item2.capacity += Item2.gameSlots;
            Item2.bag = new Item2[Item2.capacity];
            short bagCount = stream.readShort();
            int bagSlot = 0;
            while (bagSlot < bagCount) {
                if (stream.readByte() == 1) {
                    // Bag and storage entries read a full int as the third argument, matching the
                    // count or grade int that writeItems writes.
                    Item2.bag[bagSlot] = Item2.create(stream.readByte(), stream.readShort(), stream.readInt());
                    Item2.bag[bagSlot].level = stream.readByte();
                    if (Item2.bag[bagSlot].type == Item2.WEAPON) {
                        i = 0;
                        while (i < Item2.bag[bagSlot].levelValues.length) {
                            Item2.bag[bagSlot].levelValues[i] = stream.readShort();
                            ++i;
                        }
                        i = 0;
                        while (i < Item2.bag[bagSlot].unlockedSkills.length) {
                            Item2.bag[bagSlot].unlockedSkills[i] = stream.readByte();
                            ++i;
                        }
                        Item2.bag[bagSlot].expTable[0] = stream.readShort();
                    } else if (Item2.bag[bagSlot].type == Item2.MAGIC) {
                        Item2.bag[bagSlot].defenseBonus = stream.readShort();
                    }
                    Item2.bag[bagSlot].stackCount = stream.readByte();
                }
                ++bagSlot;
            }
            Item2.goldInBag = stream.readInt();
            Item2.partialBagGold = stream.readInt();
            // Storage is allocated at Item2.trunkCapacity, not at the stored length, so a stored count
            // larger than Item2.trunkCapacity would overrun it.
            Item2.storage = new Item2[Item2.trunkCapacity];
            short storageCount = stream.readShort();
            int storageSlot = 0;
            while (storageSlot < storageCount) {
                if (stream.readByte() == 1) {
                    Item2.storage[storageSlot] = Item2.create(stream.readByte(), stream.readShort(), stream.readInt());
                    Item2.storage[storageSlot].level = stream.readByte();
                    if (Item2.storage[storageSlot].type == Item2.WEAPON) {
                        i = 0;
                        while (i < Item2.storage[storageSlot].levelValues.length) {
                            Item2.storage[storageSlot].levelValues[i] = stream.readShort();
                            ++i;
                        }
                        i = 0;
                        while (i < Item2.storage[storageSlot].unlockedSkills.length) {
                            Item2.storage[storageSlot].unlockedSkills[i] = stream.readByte();
                            ++i;
                        }
                        Item2.storage[storageSlot].expTable[0] = stream.readShort();
                    } else if (Item2.storage[storageSlot].type == Item2.MAGIC) {
                        Item2.storage[storageSlot].defenseBonus = stream.readShort();
                    }
                    Item2.storage[storageSlot].stackCount = stream.readByte();
                }
                ++storageSlot;
            }
            Item2.goldInTrunk = stream.readInt();
            Item2.partialTrunkGold = stream.readInt();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

	/*
	 * Keeps the running world's state, mostly in static fields, and converts it to and from RmsStream
	 * records. writeMainState writes a fixed sequence of fields and hands off to writeHeroState,
	 * writeLevelData and writeAllState, which saves NPCs, monsters, buildings, dialogues and special objects
	 * in that order. The instance-side readers consume the same sequence and rebuild objects through
	 * addNpc, addEnemy, addStructure and addScriptTile, so writer and reader must change together.
	 * saveToStore and loadFromStore keep a smaller set of settings in a separate record store named
	 * rmsN. A particle system of 150 falling streaks that land and splash shares the arrays and Random
	 * declared here, with drawParticles drawing each frame before advancing the simulation.
	 */

    /**
     * Writes the main save record in a fixed order: movement flag, map names, four camera shorts,
     * player position and facing, then the nested hero, level and world blocks, then flags and key
     * state. A reader must consume exactly this order, because no field carries a tag.
     */
    private static void writeMainState(RmsStream stream) {
        try {
            stream.writeBoolean(mapLoadsEnemies);
            stream.writeUTF(currentMap);
            stream.writeUTF(mapTitle);
            stream.writeShort(cameraTop);
            stream.writeShort(cameraLeft);
            stream.writeShort(cameraY);
            stream.writeShort(cameraX);
            stream.writeShort(player.posX);
            stream.writeShort(player.posY);
            stream.writeUnsignedByte(player.facing);
            stream.writeBoolean(player.airborne);
            // The nested blocks come after the player position and before the option flags. Moving
            // one of these calls shifts every later field for the reader.
            writeHeroState(stream);
            writeLevelData(stream);
            writeAllState(stream);
            stream.writeBoolean(GameWorld.tempCanFly);
            stream.writeBoolean(enemiesShown);
            stream.writeBoolean(canAttack);
            stream.writeBoolean(GameMenu.saveEnabled);
            // Each slot writes slotKinds then slotIndexes, so four slots give eight bytes in the order
            // kind0, index0, kind1, index1, and so on.
            for (int i = 0; i < slotKinds.length; i++) {
                stream.writeUnsignedByte(slotKinds[i]);
                stream.writeUnsignedByte(slotIndexes[i]);
            }
            stream.writeBoolean(skillTutorialShown);

            stream.writeBoolean(hasWon);

            stream.writeBoolean(enabled);

            stream.writeBoolean(manaTipShown);

            stream.writeInt(killCount);

            // The return-to-town block is conditional. The flag is written first so a reader knows
            // whether the two strings, two shorts and the direction byte follow.
            stream.writeBoolean(backToTown);
            if (backToTown) {
                stream.writeUTF(backMap);
                stream.writeUTF(backScript);
                stream.writeShort(backPlayerX);
                stream.writeShort(backPlayerY);
                stream.writeUnsignedByte(backPlayerDir);
            }
        } catch (Exception exception) {
            // A failure stops writing at that point and is only printed, so the record ends early
            // and no error reaches the caller.
            exception.printStackTrace();
        }
    }

    /**
     * Writes the player's name, then level and a 4-byte experience value, then the stat shorts in
     * a fixed order that readHeroState reads back one by one. The record ends with the weapon
     * sprite's image name.
     */
    private static void writeHeroState(RmsStream stream) {
        try {
            stream.writeUTF(player.name);
            stream.writeShort(player.level); // level
            stream.writeInt(player.exp); // experience
            stream.writeShort(player.maxHealth); // max health
            stream.writeShort(player.health);
            stream.writeShort(player.maxMana);
            stream.writeShort(player.mana);
            stream.writeShort(player.power);
            stream.writeShort(player.bonusDamage); // bonus damage
            stream.writeShort(player.defense);
            stream.writeShort(player.defense);
            stream.writeShort(player.timer);
            stream.writeShort(player.counter);
            stream.writeShort(player.stamina);
            stream.writeShort(player.energy);
            stream.writeShort(player.strength);
            stream.writeShort(player.agility);
            stream.writeShort(player.speed); // speed
            // No count is written before the skill ids; the reader loops over its own skillIds
            // length, so both sides need arrays of the same size.
            for (int i = 0; i < player.skillIds.length; i++) {
                stream.writeUnsignedByte(player.skillIds[i]);
            }
            // The weapon is saved by image name, not by sprite id, so readHeroState can look up
            // the id again with Renderer.imageIndexOf.
            stream.writeUTF(player.weaponSprite.imageName);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Builds the player Monster, gives it body, weapon and slash sprites, and registers it
     * through setPlayer. The writers dereference player, so this, or another path to setPlayer,
     * must run before any save.
     */
    public void initHero() {
        Monster hero = new Monster(this);
        // Uses the same 20 by 10 hit box that readNpcs gives every NPC.
        hero.height = 10;
        hero.width = 20;
        hero.sprite = Renderer.loadSprite("/actor1.sprite", "/actor1.png");
        hero.setWeaponSprite(Renderer.loadSprite("/sword.sprite", "sword2_0", Renderer.loadSpriteImages));
        hero.setSlashSprite(Renderer.loadSprite("/effect.sprite", "effect", Renderer.loadSpriteImages));
        // loadActor runs after all three sprites are attached and before the hero becomes the
        // player.
        hero.loadActor();
        setPlayer(hero);
    }

    /**
     * Reads back the fields of writeHeroState in the same order. Exceptions are swallowed without
     * a message, so a short record leaves the fields read so far updated and the rest unchanged.
     */
    private void readHeroState(RmsStream stream) {
        try {
            player.name = stream.readUTF();
            player.level = stream.readShort(); // level
            player.exp = stream.readInt(); // experience
            player.maxHealth = stream.readShort(); // max health
            player.health = stream.readShort(); // health
            player.maxMana = stream.readShort(); // max mana
            player.mana = stream.readShort(); // mana
            player.power = stream.readShort(); // power
            player.bonusDamage = stream.readShort(); // bonus damage
            player.defense = stream.readShort(); // attack
            player.defense = stream.readShort(); // defense
            player.timer = stream.readShort(); // magic
            player.counter = stream.readShort(); // spirit
            player.stamina = stream.readShort(); // vitality
            player.energy = stream.readShort(); // wisdom
            player.strength = stream.readShort(); // strength
            player.agility = stream.readShort(); // agility
            player.speed = stream.readShort(); // speed
            // Each skill goes through setSkill, not a direct array write, and one byte is read per
            // slot of the current skillIds array.
            for (int i = 0; i < player.skillIds.length; i++) {
                player.setSkill(i, stream.readByte());
            }
            String weaponName = stream.readUTF();
            // reload the weapon sprites only when the saved weapon differs
            if (Renderer.imageIndexOf(weaponName) != player.weaponSprite.resourceId) {
                // Both weapon and slash sprites are unloaded and released before the new weapon
                // loads, because the slash id is derived from the weapon name below.
                Renderer.releaseImage(player.weaponSprite.resourceId);
                Renderer.releaseImage(player.slashSprite.resourceId);
                Renderer.releaseImage(player.weaponSprite.resourceId);
                Renderer.releaseImage(player.slashSprite.resourceId);
                player.setWeaponSprite(Renderer.loadSprite("/sword.sprite", weaponName, Renderer.loadSpriteImages));
                // The slash id is 23 for the name sword. Otherwise it is 23 plus the digit value
                // of the name's last character: for sword2_0, the last character '0' gives 23 + 0
                // = 23.
                if (weaponName.equals("sword")) {
                    player.slashSprite.resourceId = 23;
                } else {
                    player.slashSprite.resourceId = (short) (23 + (weaponName.charAt(weaponName.length() - 1) - 48));
                }
                // Loads with the slash sprite's variant only when Renderer.loadSpriteImages, the same flag
                // initHero passes when it loads these sprites.
                if (Renderer.loadSpriteImages) {
                    Renderer.loadImage(player.slashSprite.resourceId, player.slashSprite.paletteId);
                } else {
                    Renderer.loadImage(player.slashSprite.resourceId);
                }
                // Sets animation 4, then reapplies the frame the body sprite currently shows, so
                // the hero returns to its previous pose after the sprite swap.
                player.setAnimation(4);
                player.setAnimation(player.sprite.getAction());
            }
        } catch (Exception exception) {

        }
    }

    /**
     * The order here, NPCs, monsters, buildings, dialogues and then special objects, must match
     * readAllState exactly.
     */
    private static void writeAllState(RmsStream stream) {
        writeNpcs(stream);
        writeMonsters(stream);
        writeBuildings(stream);
        writeDialogues(stream);
        writeSpecialObjects(stream);
    }

    /**
     * Writes the count as a short, then for each entity its pixel x, pixel y and state byte.
     */
    private static void writeSpecialObjects(RmsStream stream) {
        try {
            int count = specialObjects.size();
            stream.writeShort(count);
            for (int j = 0; j < count; j++) {
                Entity specialObject = (Entity)specialObjects.elementAt(j);
                stream.writeShort(specialObject.posX);
                stream.writeShort(specialObject.posY);
                stream.writeUnsignedByte(specialObject.subtype);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Each monster starts with its dead flag. A dead entry stops there, so the count includes dead
     * monsters while their records are one boolean long.
     */
    private static void writeMonsters(RmsStream stream) {
        try {
            int count = enemies.size();
            stream.writeShort(count);
            for (int j = 0; j < count; j++) {
                Monster entity = (Monster)enemies.elementAt(j);
                stream.writeBoolean(entity.dead);
                // A live monster writes id, facing, tile position, current sprite frame, three
                // target bytes, drop item and charges, which is the order readMonsters reads.
                if (!entity.dead) {
                    stream.writeShort(entity.id);
                    stream.writeUnsignedByte(entity.facing);
                    stream.writeShort(entity.homeX);
                    stream.writeShort(entity.homeY);
                    stream.writeUnsignedByte(entity.sprite.getAction());
                    stream.writeUnsignedByte(entity.targetX);
                    stream.writeUnsignedByte(entity.targetY);
                    stream.writeUnsignedByte(entity.targetZ);
                    stream.writeUnsignedByte(entity.dropItem);
                    stream.writeUnsignedByte(entity.charges);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * dialogues is flat, with four entries per record, so the written count is size / 4. For
     * example, 8 entries write a count of 2, and the loop runs with j = 0 and j = 4. Entries j+1
     * and j+2 must be Integer or the cast throws.
     */
    public static void writeDialogues(RmsStream stream) {
        try {
            stream.writeUTF(touchScriptName);
            int size = dialogues.size();
            stream.writeShort(size / 4);
            for (int j = 0; j < size; j += 4) {
                stream.writeUTF((String)dialogues.elementAt(j));
                stream.writeShort(((Integer) dialogues.elementAt(j + 1)).intValue());
                stream.writeShort(((Integer) dialogues.elementAt(j + 2)).intValue());
                stream.writeUTF((String)dialogues.elementAt(j + 3));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Writes one record per NPC: id, name, sprite file and image names, frame, direction,
     * position, rotation, flags, the placed flag with optional slot data, the solid flag and
     * linkId.
     */
    private static void writeNpcs(RmsStream stream) {
        try {
            int count = npcList.size();
            stream.writeShort(count);
            for (int j = 0; j < count; j++) {
                Item npc = (Item)npcList.elementAt(j);
                stream.writeShort(npc.id);
                stream.writeUTF(npc.name);
                stream.writeUTF(npc.sprite.fileName);
                stream.writeUTF(npc.sprite.imageName);
                stream.writeUnsignedByte(npc.sprite.getAction());
                stream.writeUnsignedByte(npc.facing);
                // A placed NPC saves its tile coordinates, and any other NPC saves its pixel
                // coordinates. Both are written in the same two slots, which readNpcs stores as
                // homeX and homeY.
                if (npc.placed) {
                    stream.writeShort(npc.homeX);
                    stream.writeShort(npc.homeY);
                } else {
                    stream.writeShort(npc.posX);
                    stream.writeShort(npc.posY);
                }
                stream.writeUnsignedByte(npc.rotation);
                stream.writeUnsignedByte(npc.flags);
                // The placed flag comes after the position it selected, so the reader only knows
                // which kind of position it read once it gets here.
                stream.writeBoolean(npc.placed);
                if (npc.placed) {
                    // The number of slots comes from slotValues.length. slotEntries holds pairs:
                    // at index 2l a String label, and at 2l+1 a byte array.
                    int entryCount = npc.slotValues.length;
                    stream.writeUnsignedByte(entryCount);
                    for (int l = 0; l < entryCount; l++) {
                        stream.writeUTF((String)npc.slotEntries.elementAt(l * 2));
                        stream.writeUnsignedByte(npc.slotValues[l]);
                        byte data[] = (byte[])npc.slotEntries.elementAt(l * 2 + 1);
                        // The array length is written as one unsigned byte, and the reader sizes
                        // its array from that byte.
                        stream.writeUnsignedByte(data.length);
                        for (int i1 = 0; i1 < data.length; i1++) {
                            stream.writeUnsignedByte(data[i1]);
                        }
                    }
                }
                stream.writeBoolean(npc.solid);
                // A linkId of -1 is read back as unlinked, and any other value sets linked in
                // readNpcs.
                stream.writeShort(npc.linkId);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Writes the Building objects from buildings, each led by its dead flag. A dead one writes
     * nothing more, and a live one writes id, level, label, position, sprite names, status and
     * linkId.
     */
    private static void writeBuildings(RmsStream stream) {
        try {
            int count = buildings.size();
            stream.writeShort(count);
            for (int j = 0; j < count; j++) {
                Building building = (Building)buildings.elementAt(j);
                stream.writeBoolean(building.dead);
                if (!building.dead) {
                    stream.writeShort(building.id);
                    stream.writeUnsignedByte(building.level);
                    stream.writeUTF(building.label);
                    stream.writeShort(building.posX);
                    stream.writeShort(building.posY);
                    stream.writeUTF(building.sprite.fileName);
                    stream.writeUTF(building.sprite.imageName);
                    // The status comes from getStatus, and readBuildings restores it through
                    // setState.
                    stream.writeShort(building.getStatus());
                    stream.writeShort(building.linkId);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Must mirror writeAllState. The last step, readSpecialObjects, consumes the special object records.
     */
    private void readAllState(RmsStream stream) {
        readNpcs(stream);
        readMonsters(stream);
        readBuildings(stream);
        readDialogues(stream);
        readSpecialObjects(stream);
    }

    /**
     * Reads a short count, then per record an x short, a y short and a type byte, and passes each
     * record to spawnSpecialObject instead of rebuilding an entity directly.
     */
    private void readSpecialObjects(RmsStream stream) {
        try {
            short count = saveStream.readShort();
            for (int i = 0; i < count; i++) {
                short posX = saveStream.readShort();
                short posY = saveStream.readShort();
                spawnSpecialObject(saveStream.readByte(), posY, posX);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Rebuilds the live monsters; each one's stats come from loadStats with the saved id, and it
     * is registered through addEnemy.
     */
    private void readMonsters(RmsStream stream) {
        try {
            short count = stream.readShort();
            for (int j = 0; j < count; j++) {
                if (!stream.readBoolean()) { // entries flagged dead carry no further data
                    Monster entity = new Monster(this);
                    entity.dead = false;
                    entity.loadStats(stream.readShort());
                    entity.facing = stream.readByte();
                    entity.homeX = stream.readShort();
                    entity.homeY = stream.readShort();
                    // setPosition is called with the restored tile coordinates after they are
                    // assigned to homeX and homeY.
                    entity.setPosition(entity.homeX, entity.homeY);
                    // The saved frame byte is always read to keep the stream aligned, but for
                    // enemy types 1 and 2 it is dropped and the monster is set alerted instead.
                    byte frame = stream.readByte();
                    if (entity.enemyType == 1 || entity.enemyType == 2) {
                        entity.setAlerted(true);
                    } else {
                        entity.setAnimation(frame);
                    }
                    // Java evaluates arguments left to right, so the three target bytes arrive in
                    // their written order x, y, z.
                    entity.setTarget(stream.readByte(), stream.readByte(), stream.readByte());
                    entity.setDropItem(stream.readByte());
                    entity.charges = stream.readByte();
                    // addEnemy is called only for live entries, so reloaded monsters never include
                    // dead ones.
                    addEnemy(entity);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Restores the title, then one record per saved group of four. addScriptTile receives the text,
     * two shorts and the second text in the order writeDialogues wrote them.
     */
    private void readDialogues(RmsStream stream) {
        try {
            touchScriptName = stream.readUTF();
            short count = stream.readShort();
            for (int j = 0; j < count; j++) {
                addScriptTile(stream.readUTF(), stream.readShort(), stream.readShort(), stream.readUTF());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Rebuilds each NPC as an Item owned by this world and hands it to addNpc once every
     * field is set.
     */
    private void readNpcs(RmsStream stream) {
        try {
            short count = stream.readShort();
            for (int j = 0; j < count; j++) {
                Item npc = new Item(this);
                npc.id = stream.readShort();
                npc.name = stream.readUTF();
                // Arguments are evaluated left to right, so the file name is read before the image
                // name, matching the write order.
                npc.sprite = Renderer.loadSprite(stream.readUTF(), stream.readUTF());
                npc.sprite.setAction(stream.readByte());
                npc.facing = stream.readByte();
                // All NPCs get the 20 by 10 hit box that initHero gives the player. It is not part
                // of the saved record.
                npc.width = 20;
                npc.height = 10;
                // Whether the saved position was tile or pixel based, it is stored as homeX and
                // homeY and then passed to setPosition.
                short x = stream.readShort();
                short y = stream.readShort();
                npc.homeX = x;
                npc.homeY = y;
                npc.setPosition(x, y);
                npc.rotation = stream.readByte();
                npc.flags = stream.readByte();
                // Slot data exists only when the placed flag is true. setPlaced runs before any
                // addEntry call.
                if (stream.readBoolean()) {
                    npc.setPlaced(true);
                    byte entryCount = stream.readByte();
                    for (int k = 0; k < entryCount; k++) {
                        String label = stream.readUTF();
                        byte value = stream.readByte();
                        // Each byte array is sized by a single length byte read just before its
                        // contents.
                        byte data[] = new byte[stream.readByte()];
                        for (int l = 0; l < data.length; l++) {
                            data[l] = stream.readByte();
                        }
                        npc.addEntry(label, value, data);
                    }
                }
                npc.solid = stream.readBoolean();
                npc.linkId = stream.readShort();
                // The linked flag is derived here from linkId rather than stored.
                if (npc.linkId != -1) {
                    npc.linked = true;
                }
                addNpc(npc);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Rebuilds only the live Building records. A dead entry is a single boolean, so the loop moves
     * straight to the next flag.
     */
    private void readBuildings(RmsStream stream) {
        try {
            short count = stream.readShort();
            for (int j = 0; j < count; j++) {
                if (!stream.readBoolean()) {
                    // The saved id goes to the Building constructor, which is read before the
                    // level byte.
                    Building building = new Building(this, stream.readShort());
                    building.dead = false;
                    building.level = stream.readByte();
                    building.label = stream.readUTF();
                    building.setPosition(stream.readShort(), stream.readShort());
                    building.sprite = Renderer.loadSprite(stream.readUTF(), stream.readUTF());
                    // The hit box is not stored; it comes from the loaded sprite's size array,
                    // using entries 2 and 3 as width and height.
                    short frameRect[] = building.sprite.getFrameRect();
                    building.width = frameRect[2];
                    building.height = frameRect[3];
                    // setState takes the value written from getStatus.
                    building.setState(stream.readShort());
                    building.linkId = stream.readShort();
                    if (building.linkId != -1) {
                        building.linked = true;
                    }
                    addStructure(building);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Writes the BoxTable id and level arrays, each with a short length prefix, then the Task
     * list, then the completed mission ids.
     */
    private static void writeLevelData(RmsStream stream) {
        try {
            int count = BoxTable.boxIds.length;
            stream.writeShort(count);
            for (int j = 0; j < count; j++) {
                stream.writeShort(BoxTable.boxIds[j]);
            }
            count = BoxTable.boxStates.length;
            stream.writeShort(count);
            for (int k = 0; k < count; k++) {
                stream.writeUnsignedByte(BoxTable.boxStates[k]);
            }
            // Task and mission counts use one unsigned byte each, unlike the short counts of the
            // BoxTable arrays.
            count = tasks.size();
            stream.writeUnsignedByte(count);
            for (int l = 0; l < count; l++) {
                Task task = (Task)tasks.elementAt(l);
                stream.writeUnsignedByte(task.id);
                stream.writeUTF(task.title);
                stream.writeUTF(task.target);
                stream.writeUTF(task.content);
                stream.writeUnsignedByte(task.kind);
                stream.writeUnsignedByte(task.targetGoalCount);
                stream.writeUnsignedByte(task.itemGoalCount);
                stream.writeUnsignedByte(task.npcId);
                stream.writeUTF(task.finishText);
                stream.writeBoolean(task.finished);
                stream.writeUTF(task.finishScript);
                // Per step: a length byte, that many data bytes, then the type and value bytes.
                // Rewards follow as id, amount and kind triples. Neither block has its own count;
                // task.targetGoalCount and task.itemGoalCount written above size them.
                if (task.targetGoalCount > 0) {
                    for (int i1 = 0; i1 < task.targetGoalCount; i1++) {
                        stream.writeUnsignedByte(task.targetIds[i1].length);
                        for (int j1 = 0; j1 < task.targetIds[i1].length; j1++) {
                            stream.writeUnsignedByte(task.targetIds[i1][j1]);
                        }
                        stream.writeUnsignedByte(task.targetProgress[i1]);
                        stream.writeUnsignedByte(task.targetRequired[i1]);
                    }
                }
                if (task.itemGoalCount > 0) {
                    for (int k1 = 0; k1 < task.itemGoalCount; k1++) {
                        stream.writeUnsignedByte(task.itemIds[k1]);
                        stream.writeUnsignedByte(task.itemProgress[k1]);
                        stream.writeUnsignedByte(task.itemRequired[k1]);
                    }
                }
            }
            // Each Integer is narrowed to one unsigned byte.
            count = finishedTasks.size();
            stream.writeUnsignedByte(count);
            for (int l1 = 0; l1 < count; l1++) {
                stream.writeUnsignedByte(((Integer)finishedTasks.elementAt(l1)).intValue());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads back writeLevelData. The BoxTable arrays are replaced with new arrays sized from the
     * saved lengths, not filled in place.
     */
    private static void readLevelData(RmsStream stream) {
        try {
            short length = stream.readShort();
            BoxTable.boxIds = new short[length];
            for (int j = 0; j < length; j++) {
                BoxTable.boxIds[j] = stream.readShort();
            }
            length = stream.readShort();
            BoxTable.boxStates = new byte[length];
            for (int k = 0; k < length; k++) {
                BoxTable.boxStates[k] = stream.readByte();
            }
            // Both lists are cleared before refilling, so loading twice never duplicates tasks or
            // mission ids.
            tasks.removeAllElements();
            byte count = stream.readByte();
            for (int l = 0; l < count; l++) {
                Task task = new Task();
                task.id = stream.readByte();
                // Prints each task id to standard output as it is read.
                System.out.println(new StringBuffer().append("--------    ").append(task.id).toString());
                task.title = stream.readUTF();
                task.target = stream.readUTF();
                task.content = stream.readUTF();
                task.kind = stream.readByte();
                task.targetGoalCount = stream.readByte();
                task.itemGoalCount = stream.readByte();
                task.npcId = stream.readByte();
                task.finishText = stream.readUTF();
                task.finished = stream.readBoolean();
                task.finishScript = stream.readUTF();
                // The step and reward arrays are allocated only when their counts are positive. A
                // task with zero steps keeps whatever arrays Task starts with.
                if (task.targetGoalCount > 0) {
                    task.targetIds = new byte[task.targetGoalCount][];
                    task.targetProgress = new byte[task.targetGoalCount];
                    task.targetRequired = new byte[task.targetGoalCount];
                    for (int i1 = 0; i1 < task.targetGoalCount; i1++) {
                        task.targetIds[i1] = new byte[stream.readByte()];
                        for (int j1 = 0; j1 < task.targetIds[i1].length; j1++) {
                            task.targetIds[i1][j1] = stream.readByte();
                        }
                        task.targetProgress[i1] = stream.readByte();
                        task.targetRequired[i1] = stream.readByte();
                    }
                }
                if (task.itemGoalCount > 0) {
                    task.itemIds = new byte[task.itemGoalCount];
                    task.itemProgress = new byte[task.itemGoalCount];
                    task.itemRequired = new byte[task.itemGoalCount];
                    for (int k1 = 0; k1 < task.itemGoalCount; k1++) {
                        task.itemIds[k1] = stream.readByte();
                        task.itemProgress[k1] = stream.readByte();
                        task.itemRequired[k1] = stream.readByte();
                    }
                }
                tasks.addElement(task);
            }
            finishedTasks.removeAllElements();
            count = stream.readByte();
            for (int l1 = 0; l1 < count; l1++) {
                finishedTasks.addElement(new Integer(stream.readByte()));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Replaces the rmsN store with current settings: BoxTable counts, the four labels, Item2
     * limits and flags, and canFly. The store is deleted first so the record starts fresh.
     * Exceptions are swallowed.
     */
    public static void saveToStore() {
        RmsStream stream = new RmsStream();
        RmsStream.delete("rmsN");
        stream.open("rmsN", 6);
        try {

            // No length is written for boxCounts. loadFromStore reads as many shorts as the array
            // currently holds, so the array must be the same size at load time.
            int length = BoxTable.boxCounts.length;
            for (int j = 0; j < length; j++) {
                stream.writeShort(BoxTable.boxCounts[j]);
            }

            for (int k = 0; k < saveSlotLabels.length; k++) {
                stream.writeUTF(saveSlotLabels[k]);
            }

            // The first capacity value is saved as capacity minus gameSlots, and loadFromStore
            // assigns the stored number straight back to capacity.
            stream.writeShort(Item2.capacity - Item2.gameSlots);
            stream.writeShort(Item2.trunkCapacity);
            stream.writeInt(Item2.goldStackLimit);
            stream.writeUnsignedByte(Item2.expMultiple);
            stream.writeUnsignedByte(Item2.moneyMultiple);
            stream.writeUnsignedByte(Item2.dropMultiple);
            stream.writeBoolean(Item2.equipMax);
            stream.writeBoolean(Item2.autoRestore);
            stream.writeBoolean(canFly);
            stream.close();
        } catch (Exception exception) {

        }
    }

    /**
     * Reads the rmsN layout written by saveToStore, and only when open reports success. A missing
     * store leaves every field at its current value.
     */
    public static void loadFromStore() {
        RmsStream stream = new RmsStream();
        if (stream.open("rmsN", 1)) {
            try {
                // A fresh array of the current length replaces boxCounts before filling, and that
                // length decides how many shorts are read.
                int length = BoxTable.boxCounts.length;
                BoxTable.boxCounts = new short[length];
                for (int j = 0; j < length; j++) {
                    BoxTable.boxCounts[j] = stream.readShort();
                }

                for (int k = 0; k < saveSlotLabels.length; k++) {
                    saveSlotLabels[k] = stream.readUTF();
                }

                Item2.capacity = stream.readShort();
                Item2.trunkCapacity = stream.readShort();
                Item2.goldStackLimit = stream.readInt();
                Item2.expMultiple = stream.readByte();
                Item2.moneyMultiple = stream.readByte();
                Item2.dropMultiple = stream.readByte();
                Item2.equipMax = stream.readBoolean();
                Item2.autoRestore = stream.readBoolean();
                canFly = stream.readBoolean();
                stream.close();
            } catch (Exception exception) {

            }
        }
    }

    /**
     * Restarts one particle above the view with a new horizontal position, start height and speed,
     * and life 0 so it is in the falling state.
     */
    private static void resetParticle(int i) {
        // Math.abs(...) % (windRange * 3) lies in 0 .. 3*windRange-1, so after subtracting
        // windRange x lies in -windRange .. 2*windRange-1.
        particlePositions[i][0] = (short)(Math.abs(random.nextInt()) % (windRange * 3) - windRange);
        // Unary minus applies before %, so the result lies in -(fallLimit-1) .. 0, placing the
        // particle up to one fall length above the top.
        particlePositions[i][1] = (short)(-Math.abs(random.nextInt()) % fallLimit);
        // Speed is a random 0..9 plus maxSpeed, so with the default 10 it lies in 10..19.
        particleSpeeds[i] = (byte)(Math.abs(random.nextInt()) % 10 + maxSpeed);
        particleLife[i] = 0;
    }

    /**
     * Allocates the three parallel arrays of 150 entries each and resets every particle.
     * drawParticles calls this lazily on first use.
     */
    public static void initParticles() {
        particlePositions = new short[150][2];
        particleSpeeds = new byte[150];
        particleLife = new short[150];
        for (int i = 0; i < 150; i++) {
            resetParticle(i);
        }
    }

    /**
     * Advances all 150 particles by one step. A falling particle moves down and drifts sideways by
     * its speed, and once it lands it counts down through splash frames before restarting.
     */
    public static void updateParticles() {
        for (int i = 0; i < 150; i++) {
            if (particleLife[i] >= 0) {
                particlePositions[i][1] += particleSpeeds[i];
                if (moveDirection != 0) {
                    // Drift is moveDirection * speed / 2 with integer division. For example, speed
                    // 13 and direction -1 give -13 / 2 = -6, so x shifts 6 pixels left per step.
                    particlePositions[i][0] += moveDirection * particleSpeeds[i] / 2;
                }
                particleLife[i] += particleSpeeds[i];
                // Life accumulates distance fallen. Passing fallLimit marks a landing, and the
                // camera offsets are added so the splash stays fixed to the map while the camera
                // moves.
                if (particleLife[i] > fallLimit) {
                    // landed: switch to splash and store the position in map coordinates
                    particleLife[i] = -1;
                    particlePositions[i][1] += camera.getY();
                    particlePositions[i][0] += camera.getX();
                }
            } else if (--particleLife[i] < -2) {
                // Life goes -1 at landing, then -2, then -3. Only at -3 is the particle reset, so
                // a splash lasts two drawn frames.
                resetParticle(i);
            }
        }
    }

    /**
     * Draws every particle and then calls updateParticles, so each call both renders and advances
     * one step. Falling particles are in screen coordinates and landed ones in map coordinates.
     * camera must be set before the first call.
     */
    public static void drawParticles(Graphics g) {
        // Lazy setup, so the first draw needs no separate initParticles call.
        if (particlePositions == null) {
            initParticles();
        }
        for (int i = 0; i < 150; i++) {
            if (particleLife[i] >= 0) {
                // A falling particle is drawn only where isRectOffScreen returns false for a 10 by 10
                // rectangle at its map position, which is its screen position plus the camera
                // offset.
                if (!isRectOffScreen(particlePositions[i][0] + camera.getX(), particlePositions[i][1] + camera.getY(), 10, 10)) {
                    for (int j = 0; j < 3; j++) {
                        // Three segments fade from 0xCCCCCC to 0xAAAAAA to 0x888888. Each spans 2
                        // pixels down and moveDirection pixels sideways, giving a 6 pixel streak
                        // that leans with the drift.
                        g.setColor(0xCCCCCC - 0x222222 * j);
                        g.drawLine(particlePositions[i][0] + j * moveDirection, particlePositions[i][1] + 2 * j, particlePositions[i][0] + (j + 1) * moveDirection, particlePositions[i][1] + 2 * (j + 1));
                    }
                }
            } else if (!isRectOffScreen(particlePositions[i][0], particlePositions[i][1], 10, 10)) {
                // b is the negative life value. At -1 the arc is 2 by 1 and at -2 it is 4 by 2,
                // offset by b so the growing ellipse stays around the landing point; the camera
                // offset is subtracted to go back to screen coordinates.
                byte b = (byte)particleLife[i];
                g.setColor(0x888888);
                g.drawArc(particlePositions[i][0] + b - camera.getX(), particlePositions[i][1] + 5 + b - camera.getY(), -b * 2, -b, 0, 360);
            }
        }
        // Updating after drawing means a particle that lands this step shows its first splash
        // frame on the next call.
        updateParticles();
    }

	/**
	 * Sets the panel phase: 0 runs the loader in beginPaint from its first step, 1 plays, 2 idles.
	 */
	public void setScreenPhase(int phase) {
		setPhase(phase);
		loadStep = 0;
	}

	// Loads the image a sprite is cut from, before its entity joins a list
	public static void loadResource(int imageId) {
		Renderer.loadImage(imageId);
	}

	// Drops the in-session "event" record before a saved game is read
	private void resetEventState() {
		RmsStream.evict("event");
	}
}
