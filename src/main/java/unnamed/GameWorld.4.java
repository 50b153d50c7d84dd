/*
 * Runs the world side of the scripting system, turning a named script command into changes to the
 * map, camera, player, NPCs, enemies, buildings, boss loot and save data. Every command reads its
 * arguments from the Collider input in a fixed order, and query commands write their answer back
 * into the same input. Most state is static and is shared by all commands: the npcList, enemies
 * and effects vectors, which are searched by id or by trapHits. Commands that must wait for
 * something (setBldgTarget, setTeachKey, setBlackScreen, getEnemyHp, getEnemyNum, getPlayerHp)
 * keep a reference to the input and call setPending(false), so another part of the game can later
 * resume that script.
 */
package unnamed;
import java.util.Vector;

/**
 * A Screen that is both updated and drawn. Nearly all of its world state is static, so every
 * instance shares the same entity lists, camera and suspended-script hooks. Only a few fields,
 * such as the boss loot tables, the teaching-key flags and the become sprite, belong to each
 * instance.
 */
public class GameWorld extends Screen implements Updatable, Drawable {
    /** 镜头. */
    public static Camera camera;
    /** 镜头移动的速度. */
    public static byte cameraSpeed = 10;
    private static byte cameraMode;
    /** 镜头目标的格子X. */
    private static short tileX;
    /** 镜头目标的格子Y. */
    private static short tileY;
    public static Entity[] actors;
    /** 玩家对象. */
    public static Monster player;
    /** NPC列表. */
    public static Vector npcList = new Vector();
    /** 建筑对象列表. */
    private static Vector effects = new Vector();
    /** 敌人列表. */
    public static Vector enemies = new Vector();
    private static Vector drops = new Vector();
    private static Vector blocks = new Vector();
    public static Vector bullets = new Vector();
    public static byte mapId;
    private static Collider activeGroup;
    private static Collider cachedInput;
    /** 黑屏期间等待的脚本. */
    public static Collider activePanel;
    /** 等待建筑到达目标的脚本. */
    public static Collider bldgTargetInput;
    /**
     * getBoxId writes this value back to the script as an int.
     */
    private static short boxId;
    /** 是否由玩家控制. */
    public static boolean controlEnabled;
    public static boolean hasKey;
    public static boolean enabled;
    private static Vector dialogues = new Vector();
    /** 地图色调. */
    private static byte cursorState;
    /** 触摸脚本的名称. */
    static String dialogueTitle = "";
    static short cameraTop;
    static short cameraLeft;
    static short cameraY;
    /** 是否可以使用数字键1. */
    public static boolean enabled2 = true;
    /** 地图是否可以飞行. */
    public static boolean mapCanFly = true;
    /** 是否可以飞行. */
    public static boolean canFly;
    public static boolean dialogOpen;
    /** 教学按键队列. */
    static Vector eventQueue;
    /**
     * The script suspended by setTeachKey, kept so that it can be resumed after the queued keys
     * are handled.
     */
    Collider subScreen;
    /**
     * Holds the value controlEnabled had before setTeachKey or setPlayerRoute changed it.
     */
    public boolean needsRedraw;
    /**
     * Set from the first boolean argument of setTeachKey.
     */
    boolean needsLayout;
    public static Vector allObjects = new Vector();
    public static byte[] rmsData = new byte[0];
    /**
     * The Bomb created by the most recent playSkill, enemyPlaySkill or npcPlaySkill. Each of those
     * commands overwrites it.
     */
    public static Bomb activeMenu;
    /** Npc的id. */
    public static short npcId;
    static String bgmName = "";
    /** 是否显示敌人. */
    public static boolean visible = true;
    /**
     * setLoadEnemy sets this flag.
     */
    public static boolean allowAttack = true;
    public static boolean allowMove = true;
    public static boolean dirty;
    /**
     * While this is true, addEnemy returns before reading any argument.
     */
    public static boolean backToTown = false;
    public static short backPlayerX;
    public static short enemyAiMode;
    public static short mpLimit;
    public static short rallyY;
    public static boolean eventActive;
    public static boolean continuanceOn;
    /**
     * Created on the first setContinuance call. Each element is a short[4] of pixel x, y, width
     * and height, and later calls append without clearing.
     */
    public static Vector continuanceRects;
    boolean dirty2;
    /**
     * longAttackRect fills longRectX, longRectY and hoverX from its three integers, in reverse of
     * the order they are read.
     */
    public short longRectX;
    public short longRectY;
    public short hoverX;
    /**
     * -1 is the value both at start and after closeLongRect. longAttackRect sets it to 0.
     */
    public byte cursorFrame = -1;
    private static boolean minusMp;
    static Vector completedTaskIds = new Vector();
    /**
     * playFlash adds its duration to this value to get flashEndFrame.
     */
    public int flashBaseTime = 0;
    public static short bldgSequence;
    public static boolean allowNpcActions = true;
    /** BOSS血条的百分比. */
    public static short enemyHpPercent;
    /** 敌人数量. */
    public static short enemyCount = -1;
    /**
     * getPlayerHp sets this from a script integer and then suspends the script in bossHud.
     */
    public static short playerHpTarget = -1;
    public static Monster boss;
    public static boolean cameraLocked;
    public static boolean ended;
    /**
     * A flat list: each site adds three integers as decimal strings, so two sites give six
     * elements. setRepetitionSite appends and never clears it.
     */
    private static Vector repetitionSites = new Vector();
    /**
     * setRepetitionId fills this from the last index down to 0, so the first value read goes into
     * the highest slot.
     */
    private static byte[] repetitionIds;
    private static byte animA;
    private static byte animB;
    public static boolean repetitionActive;
    public static short repetitionX;
    private static String repetitionName;
    private static boolean ready;
    /**
     * setRepetition loads the /djs.sprite sheet into this field.
     */
    private Sprite cameraTarget;
    /** BOSS钱. */
    public short bossMoney;
    /**
     * The three boss tables are parallel pairs of arrays. Index i of each Ids array matches index
     * i of its Rates or Levels array, and each addBoss command replaces both arrays of its pair.
     */
    public byte[] bossPhysicRates;
    public byte[] bossWeaponLevels;
    public byte[] bossRecoveryLevels;
    public short[] bossPhysicIds;
    public short[] bossWeaponIds;
    public short[] bossRecoveryIds;
    /**
     * Shared hook for the script suspended by getEnemyHp, getEnemyNum or getPlayerHp. Only the
     * most recent of these is kept.
     */
    private static Collider bossHud;
    public static boolean bossFlag;
    private byte attackStep;
    private boolean haveStar;
    private short bossTimer;
    public static boolean blackScreenOn;
    public static boolean blackScreenFade;
    public static short blackScreenTimer;
    /**
     * setBlackScreen sets this from a script integer cast to byte.
     */
    public static byte drawStateKind = 3;
    /**
     * Stored in screen pixels. setBlackScreen scales the script value as if it were given for a
     * screen 320 pixels high.
     */
    public static short blackScreenHeight = 50;
    /**
     * drawPlaerState sets this flag.
     */
    public static boolean autoSave = true;
    public static boolean flashActive;
    /**
     * The frame count at which the flash set by playFlash ends: flashBaseTime plus the requested
     * duration.
     */
    public static int flashEndFrame;
    /**
     * playFlash parses this colour from a hexadecimal string.
     */
    public static int flashColor = 0;
    /**
     * setBecome always sets this flag, even when it clears becomeImage.
     */
    private boolean becomeFlag;
    /**
     * Null when either name passed to setBecome is empty. Otherwise it holds the sprite loaded
     * from the image and sprite names.
     */
    Sprite becomeImage;

    /**
     * Dispatches one script command by comparing its name against each known string in turn; an
     * unknown name does nothing. Each branch must read its arguments in exactly the order the
     * script wrote them, or every later value is shifted. Query branches answer with writeInt or
     * writeBoolean. Branches that wait store the input and call setPending(false). A lookup that
     * misses usually shows a message and returns early, leaving the rest of that command's
     * arguments unread.
     */
    private void runScriptCommand(Collider input, String command) {
        if (command.equals("addBldg")) {
            int x = input.readInt();
            int y = input.readInt();
            int angle = input.readInt();
            int speed = input.readInt();
            String spriteName = input.readString();
            String sheetName = input.readString();
            String imageName = input.readString();
            int id = input.readInt();
            // Reads the eight arguments in one order and passes them to addBuilding in the reverse
            // order, as KIND_SITE buildings.
            addBuilding(Building.KIND_SITE, id, imageName, sheetName, spriteName, speed,
                    angle, y, x);
        } else if (command.equals("addGoods")) {
            // The first integer is a tile index turned into a bottom pixel edge, (n + 1) * 16. The
            // second becomes a tile centre, n * 16 + 8. For example, 2 and 3 give 48 and 56.
            int dropX = (input.readInt() + 1) * 16;
            int dropY = input.readInt() * 16 + 8;
            int mapId = input.readInt();
            Item2 item = Item2.createItem(input.readInt(), mapId, 0);
            // setPosition receives the centre value first. posX and posY are then given the same
            // pair, so they match the position just set.
            item.setPosition(dropY, dropX);
            item.posX = (short) dropY;
            item.posY = (short) dropX;
            addHazard(item);
        } else if (command.equals("isMinusMp")) {
            minusMp = input.readBoolean();
        } else if (command.equals("setBldgTarget")) {
            boolean a1 = input.readBoolean();
            int action = input.readInt();
            int id = input.readInt();
            int x = input.readInt();
            int y = input.readInt();
            // The fifth integer selects the building. The fourth becomes posX, the third posY, and
            // the second sets both frameA and frameB.
            Building bldg = (Building) getById(y, effects);
            if (bldg != null) {
                bldg.kind = Building.KIND_TARGET;
                bldg.posX = (short) x;
                bldg.posY = (short) id;
                bldg.frameA = (byte) action;
                bldg.frameB = (byte) action;
                // A false first flag suspends the script until the building is handled through
                // bldgTargetInput. Nothing is stored if the building was not found.
                if (!a1) {
                    input.setPending(false);
                    bldgTargetInput = input;
                } else {
                    bldgTargetInput = null;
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
            int spawnY = input.readInt();
            int id = input.readInt();
            int endRow = input.readInt();
            int endCol = input.readInt();
            int startRow = input.readInt();
            int startCol = input.readInt();
            String frameName = input.readString();
            String baseName = input.readString();
            int sy = input.readInt();
            // Row and column ranges are inclusive. For example, startCol 2 and endCol 4 give 3
            // columns, and an end below its start gives no buildings.
            int cols = endCol + 1 - startCol;
            int dc = endRow + 1 - startRow;
            for (int i = 0; i < dc; i++) {
                for (int j = 0; j < cols; j++) {
                    // Each tile gets a bottom y of (row + 1) * 16 and a centre x of col * 16 + 8.
                    // For row 1 and col 3, that is y 32 and x 56.
                    int spawnY2 = ((i + startRow) + 1) * 16;
                    int spawnX = (j + startCol) * 16 + 8;
                    int spawnY3 = spawnY;
                    // A spawnY of -1 means each building uses its own tile's bottom y instead of
                    // one shared value.
                    if (spawnY == -1) {
                        spawnY3 = spawnY2;
                    }
                    addBuilding(Building.KIND_SITE, sy, baseName, frameName, "", spawnX,
                            spawnY2, id, spawnY3);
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
            bossFlag = input.readBoolean();
            // Renderer flag 6 is set only when the flag is being turned off.
            if (!bossFlag) {
                Renderer.setFlag(6);
            }
        } else if (command.equals("setRepetitionId")) {
            int count = input.readInt();
            repetitionIds = new byte[count];
            // Fills from the end, so with count 3 the values read go into indices 2, 1 and 0.
            for (int i = count - 1; i >= 0; --i) {
                repetitionIds[i] = (byte) input.readInt();
            }
        } else if (command.equals("setRepetition")) {
            // Restarts animB, stores the name, x and animA, and marks the repetition as active.
            animB = 0;
            repetitionActive = true;
            repetitionName = input.readString();
            repetitionX = (short) input.readInt();
            animA = (byte) input.readInt();
            cameraTarget = Renderer.loadSprite("/djs.sprite", "djs");
        } else if (command.equals("getRepetitionWin")) {
            // Answers with the current ready flag without changing it.
            input.writeBoolean(ready);
        } else if (command.equals("longAttackRect")) {
            hoverX = (short) input.readInt();
            longRectY = (short) input.readInt();
            longRectX = (short) input.readInt();
            cursorFrame = 0;
        } else if (command.equals("closeLongRect")) {
            cursorFrame = -1;
        } else if (command.equals("mapToning")) {
            cursorState = (byte) input.readInt();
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
            int x = input.readInt();
            int y = input.readInt();
            String spriteName = input.readString();
            String sheetName = input.readString();
            int id = input.readInt();
            // The box's size comes from elements 2 and 3 of the loaded sprite's frame sizes. Its
            // sequence starts at 1.
            Building bldg = new Building(this, id);
            bldg.setPosition(y, x);
            bldg.kind = Building.KIND_BOSS;
            bldg.sprite = Renderer.loadSprite(sheetName, spriteName);
            short[] bounds = bldg.sprite.getFrameSizes();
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
            bossPhysicIds = new short[count];
            bossPhysicRates = new byte[count];
            for (int i = 0; i < count; i++) {
                bossPhysicIds[i] = (short) input.readInt();
                bossPhysicRates[i] = (byte) input.readInt();
            }
        } else if (command.equals("addBossWeapon")) {
            int count = input.readInt();
            bossWeaponLevels = new byte[count];
            bossWeaponIds = new short[count];
            for (int i = 0; i < count; i++) {
                bossWeaponIds[i] = (short) input.readInt();
                bossWeaponLevels[i] = (byte) input.readInt();
            }
        } else if (command.equals("addBossRecovery")) {
            int count = input.readInt();
            bossRecoveryLevels = new byte[count];
            bossRecoveryIds = new short[count];
            for (int i = 0; i < count; i++) {
                bossRecoveryIds[i] = (short) input.readInt();
                bossRecoveryLevels[i] = (byte) input.readInt();
            }
        } else if (command.equals("setBldgAction")) {
            // Arguments are read as sequence, action, building id. A missing building is ignored
            // silently.
            int x2 = input.readInt();
            int action = input.readInt();
            int id = input.readInt();
            Building bldg = (Building) getById(id, effects);
            if (bldg != null) {
                bldg.setAction(action);
                bldg.sequence = (byte) x2;
            }
        } else if (command.equals("setNpcNextAction")) {
            // The first integer becomes nextAction and the second selects the NPC.
            int id = input.readInt();
            int action = input.readInt();
            Item npc = (Item) getById(action, npcList);
            if (npc != null) {
                npc.nextAction = (byte) id;
            }
        } else if (command.equals("setMissionEnemy")) {
            int dropResId = input.readInt();
            int trapHits = input.readInt();
            // Every enemy whose trapHits matches gets the drop item, so duplicate trapHits values
            // are all updated.
            for (int i = enemies.size() - 1; i >= 0; i--) {
                Monster temp = (Monster) enemies.elementAt(i);
                if (temp.trapHits == trapHits) {
                    temp.setDropItem(dropResId);
                }
            }
        } else if (command.equals("setRevivalEnemy")) {
            int charges = input.readInt();
            int trapHits = input.readInt();
            // Sets charges on every enemy with the matching trapHits.
            for (int i = enemies.size() - 1; i >= 0; i--) {
                Monster temp = (Monster) enemies.elementAt(i);
                if (temp.trapHits == trapHits) {
                    temp.charges = (byte) charges;
                }
            }
        } else if (command.equals("setNpcCartoonTime")) {
            // The first integer becomes cartoonTime, cast to byte, and the second selects the NPC.
            int toonId = input.readInt();
            int npcId = input.readInt();
            Item npc = (Item) getById(npcId, npcList);
            if (npc != null) {
                npc.cartoonTime = (byte) toonId;
            }
        } else if (command.equals("removeBldg")) {
            int id = input.readInt();
            // Scans from the end, so removing the entry at i does not shift entries still to be
            // checked. Every building with that id is removed.
            for (int i = effects.size() - 1; i >= 0; --i) {
                Building effect = (Building) effects.elementAt(i);
                if (effect.id == id) {
                    removeEffect(effect);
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
            boolean b1 = input.readBoolean();
            int style = input.readInt();
            int id = input.readInt();
            Item npc = (Item) getById(id, npcList);
            if (npc != null) {
                // True clears the cue. False loads the /tanhao sprite as the cue and sets the
                // NPC's action to the style value.
                if (b1) {
                    npc.setCue(null);
                } else {
                    npc.setCue(Renderer.loadSprite("/tanhao.sprite", "/tanhao.png"));
                    npc.setAction(style);
                }
            }
        } else if (command.equals("toMapCue")) {
            String text = input.readString();
            addMessage(text);
        } else if (command.equals("setBecome")) {
            String spr = input.readString();
            String img = input.readString();
            // If either name is empty, the become image is cleared instead of loaded.
            if (img.equals("") || spr.equals("")) {
                becomeImage = null;
            } else {
                becomeImage = Renderer.loadSprite(img, spr);
            }
            becomeFlag = true;
        } else if (command.equals("toPropMenu")) {
            // Opens the note menu, switches it to the shop layout, and marks the prop menu as
            // open.
            GameCanvas.openNoteMenu();
            GameCanvas.noteScene.initShopLayout();
            GameMenu.propMenuOpen = true;
        } else if (command.equals("toGameMenu")) {
            GameCanvas.openNoteMenu();
        } else if (command.equals("removeMenu")) {
            // Removes the note menu view and then resets its state.
            GameCanvas.removeView(GameCanvas.noteScene);
            GameCanvas.noteScene.resetState();
        } else if (command.equals("setMenuKey")) {
            int id = input.readInt();
            // Sets Flags.bits and enables menu navigation, then feeds the key stored in
            // Flags.slots[id] to the canvas. The menu cursor is reset to 0 before the menu handles
            // its keys.
            Flags.bits = 1;
            GameMenu.navEnabled = true;
            GameCanvas.getInstance().keyPressed(Flags.slots[id]);
            GameCanvas.noteScene.menuCursor = 0;
            GameCanvas.noteScene.handleMenuKeys();
        } else if (command.equals("setTeachKey")) {
            if (eventQueue == null) {
                eventQueue = new Vector();
            }
            // Saves the old control flag in needsRedraw, then gives the player control in mode 1
            // with the view on the player.
            needsRedraw = controlEnabled;
            controlEnabled = true;
            setMode(1);
            openScreen(player, null, false);
            needsLayout = input.readBoolean();
            int count = input.readInt();
            for (int i = 0; i < count; i++) {
                // Each recognised button label adds one fixed key code. Unrecognised labels add
                // nothing.
                String btn = input.readString();
                if (btn.equals("2")) {
                    eventQueue.addElement(new Integer(8200));
                } else if (btn.equals("4")) {
                    eventQueue.addElement(new Integer(32800));
                } else if (btn.equals("6")) {
                    eventQueue.addElement(new Integer(65664));
                } else if (btn.equals("8")) {
                    eventQueue.addElement(new Integer(16896));
                } else if (btn.equals("5")) {
                    eventQueue.addElement(new Integer(131136));
                } else if (btn.equals("*")) {
                    eventQueue.addElement(new Integer(2048));
                } else if (btn.equals("#")) {
                    eventQueue.addElement(new Integer(4096));
                } else if (btn.equals("7")) {
                    eventQueue.addElement(new Integer(256));
                } else if (btn.equals("9")) {
                    eventQueue.addElement(new Integer(1024));
                } else if (btn.equals("0")) {
                    eventQueue.addElement(new Integer(2));
                }
            }
            // Keeps the script and suspends it until the teaching sequence resumes it.
            subScreen = input;
            input.setPending(false);
        } else if (command.equals("setBlackScreen")) {
            drawStateKind = (byte) input.readInt();
            blackScreenHeight = (short) input.readInt();
            // Scales the script height by screen height over 320. For example, 50 on a
            // 640-pixel-high screen becomes 100. The multiply is done in int before the division.
            blackScreenHeight = (short) (GameCanvas.screenHeight * blackScreenHeight / 320);
            blackScreenOn = input.readBoolean();
            // Turning the black screen on restarts its timer at 0. Turning it off leaves the timer
            // unchanged.
            if (blackScreenOn) {
                blackScreenTimer = 0;
            }
            blackScreenFade = input.readBoolean();
            activePanel = input;
            input.setPending(false);
        } else if (command.equals("playFlash")) {
            flashActive = true;
            int duration = input.readInt();
            // The flash ends at flashBaseTime plus the duration. For example, base 120 and
            // duration 30 give 150.
            flashEndFrame = flashBaseTime + duration;
            // The colour text is parsed as hexadecimal. Text that is not valid hex throws
            // NumberFormatException.
            flashColor = Integer.parseInt(input.readString(), 16);
        } else if (command.equals("playSkill")) {
            int id = input.readInt();
            // The player is set to motion 3. A skill of kind 0 starts at step 0, and any other
            // kind starts at step 4.
            player.setMotion(3);
            activeMenu = new Bomb(this, player);
            activeMenu.setSkillId(id);
            if (activeMenu.kind == 0) {
                player.stepIndex = 0;
            } else {
                player.stepIndex = 4;
            }
        } else if (command.equals("enemyPlaySkill")) {
            int id = input.readInt();
            int monsterId = input.readInt();
            Monster target = (Monster) getById(monsterId, enemies);
            if (target == null) {
                // A missing enemy only shows a message. activeMenu keeps its previous Bomb.
                GameCanvas.showMessage("enemyVector id null:" + monsterId);
            } else {
                target.setMotion(3);
                activeMenu = new Bomb(this, target);
                activeMenu.setSkillId(id);
                addEffect(activeMenu);
            }
        } else if (command.equals("setEnemyAi")) {
            int ai = input.readInt();
            // Applies the same AI value to every current enemy.
            for (int i = enemies.size() - 1; i >= 0; i--) {
                Monster temp = (Monster) enemies.elementAt(i);
                temp.variant = (byte) ai;
            }
        } else if (command.equals("npcPlaySkill")) {
            int id = input.readInt();
            int npcId = input.readInt();
            Item npc = (Item) getById(npcId, npcList);
            if (npc == null) {
                GameCanvas.showMessage("normalNpcVector id null:" + npcId);
            } else {
                activeMenu = new Bomb(this, npc);
                activeMenu.setSkillId(id);
                addEffect(activeMenu);
            }
        } else if (command.equals("drawPlaerState")) {
            autoSave = input.readBoolean();
        } else if (command.equals("addBox")) {
            int x = input.readInt();
            int y = input.readInt();
            String colorPath = input.readString();
            int kind = input.readInt();
            int id = input.readInt();
            // EventScene.check gives the box's saved state. State 2 means no box is created. Only
            // states 0 and 1 add a box, and they pick action 0 or 1 for its sprite.
            int flags = EventScene.check(id);
            if (flags == 0x02) {
                return;
            } else {
                Building bldg = new Building(this, id);
                // Uses the tile centre for x and the bottom edge for y. For example, tile (3, 2)
                // becomes 56 and 48.
                bldg.setPosition(y * 16 + 8, (x + 1) * 16);
                bldg.kind = (byte) kind;
                bldg.sprite = Renderer.loadSprite(Building.BOX_SPRITES[kind],
                        Building.BOX_IMAGES[kind]);
                bldg.text = colorPath;
                bldg.width = 20;
                bldg.height = 10;
                if (flags == 0x00) {
                    bldg.setAction(0);
                    addStructure(bldg);
                } else if (flags == 0x01) {
                    bldg.setAction(1);
                    addStructure(bldg);
                }
            }
        } else if (command.equals("openBox")) {
            int action = input.readInt();
            int id = input.readInt();
            // Records the new state before changing the box in the world. Action 1 switches the
            // sprite action, and action 2 removes the box.
            EventScene.setState(id, action);
            Building bldg = (Building) getById(id, effects);
            if (bldg != null) {
                if (action == 0x01) {
                    bldg.setAction(1);
                } else if (action == 0x02) {
                    removeEffect(bldg);
                }
            } else {
                GameCanvas.showMessage("openBox :" + id + "没有找到");
            }
        } else if (command.equals("setMapView")) {
            int x = input.readInt();
            int y = input.readInt();
            // The first integer goes to tileY and the second to tileX. The view then follows the
            // tile in mode 1.
            tileX = (short) y;
            tileY = (short) x;
            setViewMode(1);
            setActiveScreen(input, true);
        } else if (command.equals("setToView")) {
            int x = input.readInt();
            int y = input.readInt();
            tileX = (short) y;
            tileY = (short) x;
            // Centres the view on the tile. For example, tile 5 on a 240-pixel-wide screen gives
            // 88 - 120 = -32.
            int viewX = 16 * tileX + 8 - GameCanvas.screenWidth / 2;
            int viewY = 16 * tileY + 8 - GameCanvas.screenHeight / 2;
            // Clamps to at least 0 first, then to at most the map width in pixels minus the screen
            // width. On a map narrower than the screen the second clamp wins, so the result can be
            // negative.
            int cameraMaxX = Math.max(viewX, 0);
            int cameraMaxY = Math.max(viewY, 0);
            int cameraMinX = Math.min(cameraMaxX, camera.getMapWidth() * 16 - GameCanvas.screenWidth);
            int cameraMinY = Math.min(cameraMaxY, camera.getMapHeight() * 16 - GameCanvas.screenHeight);
            camera.setScroll(cameraMinX, cameraMinY);
            setViewMode(1);
            setActiveScreen(input, false);
        } else if (command.equals("addNpc")) {
            int x = input.readInt();
            int y = input.readInt();
            int col = input.readInt();
            String spriteName = input.readString();
            String sheetName = input.readString();
            String dialogues = input.readString();
            int scriptId = input.readInt();
            // x, y and col are tile values. The NPC is placed at centre x col * 16 + 8 and bottom
            // y (y + 1) * 16.
            spawnPlayer(scriptId, col * 16 + 8, (y + 1) * 16, spriteName, dialogues, sheetName, x);
        } else if (command.equals("addEnemy")) {
            // On a return to town, no enemies are spawned.
            if (backToTown) {
                return;
            }
            boolean a2 = input.readBoolean();
            int x = input.readInt();
            int y = input.readInt();
            int angle = input.readInt();
            int spawnX = input.readInt();
            int id = input.readInt();
            spawnMonster(id, spawnX, angle, y, x, a2);
        } else if (command.equals("getBoxId")) {
            // Answers the script with the current box id.
            input.writeInt(boxId);
        } else if (command.equals("getNpcId")) {
            input.writeInt(npcId);
        } else if (command.equals("setViewToEnemy")) {
            boolean active = input.readBoolean();
            int id = input.readInt();
            Entity enemy = getById(id, enemies);
            // Both setViewTo commands show the same message text when the id is not found.
            if (enemy == null) {
                GameCanvas.showMessage("setViewToNpc id 错误：" + id);
                return;
            }
            openScreen(enemy, input, active);
        } else if (command.equals("setViewToNpc")) {
            boolean active = input.readBoolean();
            int id = input.readInt();
            Entity npc = getById(id, npcList);
            if (npc == null) {
                GameCanvas.showMessage("setViewToNpc id 错误：" + id);
                return;
            }
            openScreen(npc, input, active);
        } else if (command.equals("setViewToPlayer")) {
            boolean active = input.readBoolean();
            openScreen(player, input, active);
        } else if (command.equals("setViewToGrid")) {
            int y = input.readInt();
            int x = input.readInt();
            // Unlike setMapView, the tile coordinates are read here in y, x order.
            tileX = (short) x;
            tileY = (short) y;
            setViewMode(1);
            setActiveScreen(input, true);
        } else if (command.equals("setCameraSpeed")) {
            cameraSpeed = (byte) input.readInt();
        } else if (command.equals("setNpcAction")) {
            int id = input.readInt();
            Item npc = (Item) getById(id, npcList);
            if (npc == null) {
                GameCanvas.showMessage("setNpcAction wrong:" + id);
                return;
            }
            // The NPC reads its own action arguments from the same input, then returns to motion
            // 0.
            npc.runScript(input, "setAction");
            npc.setMotion(0);
        } else if (command.equals("setNpcCartoon")) {
            int id = input.readInt();
            Item npc = (Item) getById(id, npcList);
            if (npc == null) {
                GameCanvas.showMessage("setNpcCartoon wrong:" + id);
                return;
            }
            npc.setCartoon(input.readInt(), input.readInt(), input.readInt());
            // NPCs of kind 19 and subKind 16 also lose their cue after their cartoon is set.
            if ((npc.kind == 19) && (npc.subKind == 16)) {
                npc.cue = null;
            }
        } else if (command.equals("setEnemyCartoon")) {
            int id = input.readInt();
            Monster npc = findMonsterById(id);
            if (npc == null) {
                GameCanvas.showMessage("setEnemyCartoon wrong:" + id);
                return;
            }
            npc.setCartoon(input.readInt(), input.readInt(), input.readInt());
        } else if (command.equals("setEnemyDir")) {
            int id = input.readInt();
            // The first integer becomes the direction and the second selects the enemy by id
            // through findMonsterById.
            int trapHits = input.readInt();
            Monster npc = findMonsterById(trapHits);
            if (npc == null) {
                GameCanvas.showMessage("setNpcDir wrong:" + trapHits);
                return;
            }
            npc.direction = (byte) id;
            npc.updateFacing(true);
        } else if (command.equals("setNpcFlash")) {
            int id = input.readInt();
            Item npc = (Item) getById(id, npcList);
            if (npc == null) {
                GameCanvas.showMessage("setNpcAction wrong:" + id);
                return;
            }
            // Reads flashing, flash count and visibility in that order, and restarts the flash
            // timer at 0. The NPC's cue is cleared.
            npc.flashing = input.readBoolean();
            npc.flashCount = (byte) input.readInt();
            npc.flashTimer = 0;
            npc.flashVisible = input.readBoolean();
            npc.cue = null;
        } else if (command.equals("setPlayerCartoon")) {
            player.setCartoon(input.readInt(), input.readInt(), input.readInt());
        } else if (command.equals("setNpcRoute")) {
            int id = input.readInt();
            Item npc = (Item) getById(id, npcList);
            if (npc == null) {
                GameCanvas.showMessage("setNpcRoute wrong:" + id);
                return;
            }
            npc.runScript(input, "setRoute");
        } else if (command.equals("addNpcSaunter")) {
            int count = input.readInt();
            // Reads the step list first, then the speed, name and NPC id.
            byte[] array = new byte[count];
            for (int i = 0; i < count; ++i) {
                array[i] = (byte) input.readInt();
            }
            int speed = input.readInt();
            String name = input.readString();
            final int npcId = input.readInt();
            Item npc = (Item) getById(npcId, npcList);
            if (npc == null) {
                GameCanvas.showMessage("setNpcSaunter wrong:" + npcId);
                return;
            }
            npc.setSaunter(name, speed, array);
        } else if (command.equals("setEnemyAction")) {
            int trapHits = input.readInt();
            // setEnemyAction searches with getById, while setEnemyRoute and setEnemySpeed search
            // with findMonsterById.
            Monster npc = (Monster) getById(trapHits, enemies);
            if (npc == null) {
                GameCanvas.showMessage("setEnemyAction wrong:" + trapHits);
                return;
            }
            npc.runScript(input, "setAction");
            npc.setMotion(0);
        } else if (command.equals("setEnemyRoute")) {
            int trapHits = input.readInt();
            Monster npc = findMonsterById(trapHits);
            if (npc == null) {
                GameCanvas.showMessage("setEnemyRoute wrong:" + trapHits);
                return;
            }
            npc.runScript(input, "setRoute");
        } else if (command.equals("setEnemySpeed")) {
            int trapHits = input.readInt();
            Monster npc = findMonsterById(trapHits);
            if (npc == null) {
                GameCanvas.showMessage("setNpcSpeed id wrong:" + trapHits);
                return;
            }
            npc.runScript(input, "setSpeed");
        } else if (command.equals("addEnemyEffect")) {
            int resId = input.readInt();
            Monster target;
            int trapHits = input.readInt();
            target = findMonsterById(trapHits);
            if (target != null) {
                spawnEffect(0, 12, target, resId);
            }
        } else if (command.equals("setEnemyFlash")) {
            int trapHits = input.readInt();
            Monster npc = findMonsterById(trapHits);
            if (npc != null) {
                npc.flashing = input.readBoolean();
                npc.flashCount = (byte) input.readInt();
                npc.flashTimer = 0;
                npc.flashVisible = input.readBoolean();
            }
        } else if (command.equals("setControl")) {
            boolean active = input.readBoolean();
            // Turning control off refreshes the player's facing with false. Turning it on uses
            // mode 1 and moves the view to the player.
            if (!active) {
                controlEnabled = false;
                player.updateFacing(false);
            } else {
                controlEnabled = true;
                setMode(1);
                openScreen(player, input, false);
            }
        } else if (command.equals("loadMap")) {
            String mapName = input.readString();
            enterMap(mapName, input);
        } else if (command.equals("setPlayerTo")) {
            boolean active = input.readBoolean();
            int y = input.readInt();
            int x = input.readInt();
            // The second integer is passed as x. If the flag is false, the camera then jumps back
            // to the player.
            centerViewOn(x, y);
            if (!active) {
                centerCameraOnHero();
            }
        } else if (command.equals("setPlayerSite")) {
            int y = input.readInt();
            int x = input.readInt();
            // The arguments are read y then x and passed as x, y. The camera is then recentred on
            // the player.
            player.setPosition(x, y);
            centerCameraOnHero();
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
            int trapHits = input.readInt();
            Monster target = null;
            // Stops at the first match from the end, so with duplicate trapHits the enemy at the
            // highest index is moved.
            for (int i = enemies.size() - 1; i >= 0; i--) {
                Monster temp = (Monster) enemies.elementAt(i);
                if (temp.trapHits == trapHits) {
                    target = temp;
                    break;
                }
            }
            if (target != null) {
                target.setPosition(x * 16 + 8, (y + 1) * 16);
            } else {
                GameCanvas.showMessage("setEnemyCartoon wrong:" + trapHits);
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
            input.writeInt(player.getMapX());
        } else if (command.equals("getPlayerMapY")) {
            input.writeInt(player.getMapY());
        } else if (command.equals("setPlayerAction")) {
            int id = input.readInt();
            player.setAction(id);
            player.setMotion(0);
        } else if (command.equals("setPlayerAlive")) {
            player.alive = input.readBoolean();
        } else if (command.equals("setPlayerRoute")) {
            // Saves the old control flag, takes control away from the player, and lets the player
            // read the route arguments.
            needsRedraw = controlEnabled;
            controlEnabled = false;
            player.runScript(input, "setRoute");
        } else if (command.equals("setNpcLook")) {
            int color = input.readInt();
            int id = input.readInt();
            // Reads the colour before the id and hands both to setPlayerLook.
            setPlayerLook(id, color);

        } else if (command.equals("closeNpcLook")) {
            int id = input.readInt();
            Item npc = (Item) getById(id, npcList);
            if (npc == null) {
                GameCanvas.showMessage("closeNpcLook id wrong:" + id);
                return;
            }

            npc.setLook(null);
        } else if (command.equals("setEnemyLook")) {
            int color = input.readInt();
            int trapHits = input.readInt();
            setMonsterLook(trapHits, color);

        } else if (command.equals("closeEnemyLook")) {
            int trapHits = input.readInt();

            Monster target = null;
            // Clears the look of the enemy at the highest index with the matching trapHits. A miss
            // is ignored silently.
            for (int i = enemies.size() - 1; i >= 0; i--) {
                Monster temp = (Monster) enemies.elementAt(i);
                if (temp.trapHits == trapHits) {
                    target = temp;
                    break;
                }
            }
            if (target != null) {

                target.setLook(null);
            }
        } else if (command.equals("isHaveEnemy")) {
            int trapHits = input.readInt();
            // Answers true as soon as any enemy has the matching trapHits, and false otherwise.
            for (int i = enemies.size() - 1; i >= 0; i--) {
                Monster temp = (Monster) enemies.elementAt(i);
                if (temp.trapHits == trapHits) {
                    input.writeBoolean(true);
                    return;
                }
            }
            input.writeBoolean(false);
        } else if (command.equals("setPlayerLook")) {
            int color = input.readInt();
            setPlayerLook(0, color);

        } else if (command.equals("closePlayerLook")) {
            if (player != null) {
                player.setLook(null);
            }
        } else if (command.equals("addScriptTile")) {
            int y = input.readInt();
            int x = input.readInt();
            String name = input.readString();
            // Adds a marker named by the script at one tile, with the third argument "main".
            addMarker(name, x, y, "main");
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
                    addMarker(name, j + x1, i + y1, "main");
                }
            }
        } else if (command.equals("delectScriptTile")) {
            String name = input.readString();
            removeMarkerByName(name);
        } else if (command.equals("addTouchScript")) {
            int y = input.readInt();
            int x = input.readInt();
            int y1 = input.readInt();
            int x1 = input.readInt();
            String name = input.readString();
            int width = x + 1 - x1;
            int height = y + 1 - y1;
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    // Every tile gets the current dialogueTitle as its name, and the
                    // script-supplied name is passed as the third argument.
                    addMarker(dialogueTitle, j + x1, i + y1, name);
                }
            }
        } else if (command.equals("delectTouchScript")) {
            String name = input.readString();
            removeMarkerByTitle(name);
        } else if (command.equals("setTouchName")) {
            dialogueTitle = input.readString();
        } else if (command.equals("hideEnemy")) {
            visible = false;
            dirty = true;
        } else if (command.equals("showEnemy")) {
            visible = true;
            dirty = true;
        } else if (command.equals("setLoadEnemy")) {
            allowAttack = input.readBoolean();
        } else if (command.equals("moveNpcTo")) {
            int id = input.readInt();
            Item npc = (Item) getById(id, npcList);
            if (npc == null) {
                GameCanvas.showMessage("moveNpcTo id wrong:" + id);
                return;
            }
            npc.runScript(input, "moveTo");
        } else if (command.equals("movePlayerTo")) {
            player.runScript(input, "moveTo");
        } else if (command.equals("setNpcSpeed")) {
            int id = input.readInt();
            Item npc = (Item) getById(id, npcList);
            if (npc == null) {
                GameCanvas.showMessage("setNpcSpeed id wrong:" + id);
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
            MathUtil.skipToken(input);
            leaveGame();
        } else if (command.equals("saveRMS")) {
            int id = input.readInt();
            saveGameSlot(id);
        } else if (command.equals("loadRMS")) {
            int id = input.readInt();
            // Reads the slot id, skips one token, then loads that slot.
            MathUtil.skipToken(input);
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
            int exp = input.readInt();
            int unused1 = input.readInt();
            int part = input.readInt();
            int type = input.readInt();
            // Arguments are read as exp, a value passed as createItem's third argument, part and
            // type. createItem receives type, part and that third value.
            Item2 item = Item2.createItem(type, part, unused1);
            int slot = 0;
            // Type 0 goes into slot 1, and every other type goes into slot 0. Only type 0 has its
            // level advanced to exp, and only when auto-recover is off.
            if (type == 0) {
                slot = 1;
                if (!Item2.autoRecoverEnabled) {
                    Item2.advanceLevelTo(item, exp);
                }
            }
            // The previously equipped item is put back into the bag before the new one is
            // equipped.
            Item2.addToBag(Item2.equipped[slot]);
            Item2.equip(player, slot, item);
        } else if (command.equals("doffEquip")) {
            int type = input.readInt();
            int n = 0;
            // Uses the same type-to-slot rule as wearEquip, then equips null after the old item is
            // returned to the bag.
            if (type == 0) {
                n = 1;
            }
            Item2.addToBag(Item2.equipped[n]);
            Item2.equip(player, n, null);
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
                // Suspends the script in bossHud until it is resumed. If no boss is found, false
                // is written at once instead.
                bossHud = input;
                input.setPending(false);
            } else {
                input.writeBoolean(false);
            }
        } else if (command.equals("getNowEnemyHp")) {
            short id = (short) input.readInt();
            Monster target = (Monster) getById(id, enemies);
            if (target == null) {
                GameCanvas.showMessage("enemyVector id null:" + id);
                return;
            }
            // Integer percentage of current health, truncated. For example, 45 of 60 gives 75. It
            // needs a non-zero maxHealth.
            int hpPercent = target.health * 100 / target.maxHealth;
            input.writeInt(hpPercent);
        } else if (command.equals("getNowEnemyNum")) {
            input.writeInt(enemies.size());
        } else if (command.equals("getEnemyNum")) {
            // Negative counts are stored as 0 before the script is suspended in bossHud.
            enemyCount = (short) input.readInt();
            if (enemyCount < 0) {
                enemyCount = 0;
            }
            bossHud = input;
            input.setPending(false);
        } else if (command.equals("addExp")) {
            player.addExp(input.readInt());
        } else if (command.equals("upgrade")) {
            int c = input.readInt();
            // Levels up c times. leveledUp is set even when c is 0.
            for (int i = 0; i < c; i++) {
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
                rebuildEntityList(visible);
                return;
            } else {
                int size = enemies.size();
                Monster m;
                for (int i = 0; i < size; i++) {
                    m = (Monster) enemies.elementAt(i);
                    if (m != null) {
                        // Enemies for which isAreaClearFor is true are skipped. The others lose hp
                        // percent of their maximum. For example, 200 maximum and 25 percent remove
                        // 50.
                        if (isAreaClearFor(m)) {
                            continue;
                        }
                        m.addHealth(-m.maxHealth * hp / 100);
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
            player.addDefense(value);
            player.addMaxMana(value);
        } else if (command.equals("addForce")) {
            int value = input.readInt();
            player.addAttack(value);
        } else if (command.equals("addCelerity")) {
            int value = input.readInt();
            player.addDefense(value);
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
            setCameraOffset(1, 2, cycles);
        } else if (command.equals("cycleTremor")) {
            setStartPosition(input.readInt(), input.readInt(), input.readInt());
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
            playerHpTarget = (short) input.readInt();
            bossHud = input;
            input.setPending(false);
        } else if (command.equals("addEnemyHp")) {
            int value = input.readInt();
            int id = input.readInt();
            Monster target = (Monster) getById(id, enemies);
            if (target == null) {
                GameCanvas.showMessage("enemyVector id null:" + id);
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
                GameCanvas.showMessage("enemyVector id null:" + id);
                return;
            }
            // Raises power by a truncated percentage of itself. For example, power 37 and 10
            // percent add 3, giving 40.
            target.power += target.power * value / 100;
        } else if (command.equals("initPlayer")) {
            player.loadActor();
        } else if (command.equals("isEnemyRun")) {
            allowNpcActions = input.readBoolean();
        } else if (command.equals("setNpcDir")) {
            int id = input.readInt();
            // The first integer becomes the direction and the second selects the NPC.
            int npcId = input.readInt();
            Item npc = (Item) getById(npcId, npcList);
            if (npc == null) {
                GameCanvas.showMessage("setNpcDir wrong:" + npcId);
                return;
            }
            npc.direction = (byte) id;
            npc.updateFacing(true);
        } else if (command.equals("setPlayerDir")) {
            player.direction = (byte) input.readInt();
            player.updateFacing(true);
        } else if (command.equals("setPlayerInv")) {
            player.paused = input.readBoolean();
        } else if (command.equals("setEnemyInv")) {
            int id = input.readInt();
            Monster enemy = (Monster) getById(id, enemies);
            if (enemy == null) {
                GameCanvas.showMessage("enemyVector id null:" + id);
            } else {
                System.out.println("enemy.mostHp    " + enemy.maxHealth);

                // The pause flag is read only when the enemy was found.
                enemy.paused = input.readBoolean();
            }
        } else if (command.equals("setBossDead")) {
            int id = input.readInt();
            Monster enemy = (Monster) getById(id, enemies);
            if (enemy == null) {
                GameCanvas.showMessage("enemyVector id null:" + id);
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
            dialogOpen = input.readBoolean();
        } else if (command.equals("flyAttack")) {
            // 此命令不做处理
        } else if (command.equals("mapCanFly")) {
            mapCanFly = input.readBoolean();
        } else if (command.equals("canKeyNum1")) {
            enabled2 = input.readBoolean();
        } else if (command.equals("revivalTime")) {
            // Sets Monster.chargeThreshold, which is shared by every Monster.
            Monster.chargeThreshold = (short) input.readInt();

        } else if (command.equals("clearSkillSpx")) {
            // Calls Renderer.setFlag once for every skill name in Bomb.SKILL_NAMES, passing the
            // value looked up for that name.
            for (int i = 0; i < Bomb.SKILL_NAMES.length; i++) {
                Renderer.setFlag(Renderer.lookupSkill(Bomb.SKILL_NAMES[i]));
            }
        }
    }

}
