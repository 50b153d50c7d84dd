/*
 * Runs the playable map: it loads the world either from a save stream or for a fresh map, one
 * numbered `loadStep` per call, then each frame paints the map and its layered effects and HUD.
 * The two loaders share most steps: clear the world, build a `Camera` through phases 0 to 4,
 * restore or reset global flags, then reload images and rebuild the entity list. Nearly all state
 * is static and shared with other classes, which read and set flags such as `allowAttack`,
 * `eventActive` and `dirty` directly. Four shortcut slots bind an item or a skill; `setSlot` binds
 * them, `useSlot` draws them and `activateSlot` fires them. `paint` ends with `flushPending`, so
 * entity-list changes requested during the frame are applied only after all drawing.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Acts as the attached screen for the `Camera` created while loading, and as the drawable whose
 * `paint` runs each frame.
 */
public class GameWorld extends Screen implements Updatable, Drawable {
    public static Camera camera;

    public static Collider activeScreen;
    public static Entity[] actors;

    /** Main player-controlled actor. */
    public static Monster player;
    public static Vector npcList = new Vector();
    private static Vector effects = new Vector();
    public static Vector enemies = new Vector();
    private static Vector drops = new Vector();
    private static Vector projectiles = new Vector();
    /**
     * Entities whose `body.position` image id is shifted by `cursorState` at the end of both
     * loaders, so their old image is unloaded and the shifted one loaded.
     */
    private static Vector bullets2 = new Vector();
    /**
     * Hazard items added by `addHazard`, removed by `removeHazard` and drawn each frame by
     * `drawHazards`.
     */
    public static Vector bullets = new Vector();
    public static byte mapId;
    private static Collider activeGroup;
    private static Collider cachedInput;
    public static Collider activePanel;
    public static Collider bldgTargetInput;
    public static boolean bossDefeated;
    public static boolean soundOn = true;
    public static boolean hasKey;
    public static boolean hasWon;
    public static boolean enabled;
    public static boolean fullscreen;
    /**
     * Offset read from the save or zeroed on map entry; both loaders pass it to `camera.setZoom`
     * and add it to each `bullets2` image id.
     */
    private static byte cursorState;

    /**
     * Four view bounds restored from the save in step 5, or reset in `enterState` step 5, where
     * `cameraY` receives the view width and `cameraX` the view height.
     */
    static short cameraTop;
    static short cameraLeft;
    static short cameraY;
    static short cameraX;

    public static boolean demoMode;
    public static short[] buildOrder = new short[]{13, 10, 3, 9};

    public static boolean enabled2 = true;
    public static boolean visible = true;

    public static boolean canFly;

    public static boolean dialogOpen;
    public static Bomb activeMenu;

    public static boolean autoTarget = true;
    public static boolean allowAttack = true;
    public static boolean allowMove = true;
    public static boolean dirty;
    public static boolean backToTown = false;
    public static String dialogueTitle;
    public static String backMapKey;
    public static short backPlayerX;
    public static short backPlayerY;
    public static short enemyAiMode;
    public static byte backPlayerDir;

    /** When true, treat gameplay as inside a scripted event. */
    public static boolean eventActive;

    public static boolean continuanceOn;
    public static Vector continuanceRects;
    /**
     * When true on entering a map, `eventActive` and the stored "event" record survive that one
     * entry; `enterState` step 1 always clears it again.
     */
    boolean dirty2;
    public short longRectX;
    public short longRectY;
    public short hoverX;
    /**
     * -1 means no hover box; 0 waits one painted frame; from 1 on the box is drawn every frame.
     */
    public byte cursorFrame = -1;
    private static boolean magicEnabled;
    static Vector completedTaskIds = new Vector();
    public static short panX;
    public static short panY;
    public static short rotation;
    public static byte musicVolume;
    public static boolean allowNpcActions = true;
    public static short gridOriginY;
    public static boolean cameraLocked;
    public static boolean ended;
    public static boolean active = true;
    public static byte defaultSpeed = 3;
    private static byte animA;
    private static byte animB;
    /**
     * Queue of entities to take out of `enemies`; `flushPending` removes one per frame.
     */
    private Vector extraSprites = new Vector();
    public byte[] savedDepot;
    static Sprite currentCursor;
    Sprite effectTemplate2;
    public static boolean bigMapScene;
    public static short bigMapTarget;
    /**
     * Flat list of triples: sprite, then x and y as decimal strings in world coordinates.
     */
    public static Vector droppedItems = new Vector();
    public static boolean confirmed;
    private boolean dragging;
    private byte attackStep;
    private boolean haveStar;
    /**
     * Per shortcut slot, the bound kind: 0 none, 1 item, 2 skill (the values `useSlot` and
     * `activateSlot` switch on).
     */
    public static byte[] keyState = new byte[4];
    /**
     * Per slot, the bag index for an item or the `skillIds` index for a skill.
     */
    public static byte[] keyHeld = new byte[4];
    /**
     * Per slot, the bag item bound when the kind is 1; null otherwise or once no matching item is
     * left.
     */
    static Item2[] particles = new Item2[4];
    static Monster bossEnemy;
    /**
     * Frames the boss health bar has been shown; `paint` clears `bossEnemy` after 21 frames.
     */
    static byte actorStep;
    /**
     * Counter raised by `advanceMilestone`; it is saved and restored in load step 10.
     */
    public static int checkpointIndex;
    public static byte gameLevel;
    public static String hintCaption;
    public static String hintDetail;
    public static boolean hintShown;
    /**
     * Frames left before the hint dialog in `drawDialog` may be dismissed.
     */
    public static short resourceCap;
    Sprite[] unitCursors;
    Sprite selectionCursor;
    public short hintX;
    public short hintY;
    /**
     * Blink counter for the target arrow; see `updateTargetArrow` for the cycle.
     */
    public short hintCount;
    public boolean hintActive;
    public Sprite buildCursor;
    public static boolean autoSave = true;
    /**
     * When true, `paint` draws only the boss bar in place of the map, then the usual overlays.
     */
    private boolean becomeFlag;
    /**
     * Save stream read sequentially by `readSaveData`; it is closed in step 10 only when no event
     * was active on entry.
     */
    public static RmsStream messageBox = null;
    public static String currentMap;
    public static String bannerTitle = "\u5730\u56fe";
    public static boolean isCastle;
    public static short bannerWidth;
    public static short bannerHeight;
    /**
     * Frames the banner title has been fully shown; the banner hides once it passes 20.
     */
    public static byte bannerTimer;
    public static boolean bannerActive;
    public static short[][] particlePositions;
    public static byte[] particleSpeeds;
    public static short[] particleLife;


    /** Restores a saved game, one loading step per call. */
    private void readSaveData() {

        try {
            // Steps must run in ascending order, because each one reads the next fields from
            // `messageBox` in exactly the order the save wrote them; steps 2, 6 and 8 do nothing
            // here.
            switch (loadStep) {
                case 1:
                    // Reset the current world state and read the map to load.
                    Renderer.clearCache();

                    MathUtil.reset();
                    if (!eventActive) {
                        resetEventState();
                    }
                    confirmed = false;
                    isCastle = false;
                    dragging = false;
                    bigMapScene = false;
                    haveStar = false;
                    hintActive = false;
                    particlePositions = (short[][]) null;
                    particleSpeeds = null;
                    particleLife = null;
                    clearWorld();

                    StateSwitch.stopMusic(false);
                    if (camera != null) {
                        camera.release();
                        Camera.instance = null;
                        camera = null;
                    }
                    setCameraOffset(0, 2, 0);

                    rotation = 0;
                    unitCursors = null;

                    // This flag is held in `allowAttack` only until step 10, where it moves into
                    // `allowMove` and `allowAttack` is set back to true.
                    allowAttack = messageBox.readBoolean();
                    currentMap = messageBox.readUTF();
                    setMapName(messageBox.readUTF());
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
                    camera.setViewport(StateSwitch.screenWidth, StateSwitch.screenHeight);
                    // The four bounds are read in the order top, left, Y, X and must match the
                    // writer.
                    cameraTop = messageBox.readShort();
                    cameraLeft = messageBox.readShort();
                    cameraY = messageBox.readShort();
                    cameraX = messageBox.readShort();
                    break;
                case 7:
                    // Rebuild the player object and restore its saved state.
                    if (player == null) {
                        initHero();
                    }
                    // Java evaluates arguments left to right, so the first short read is x and the
                    // second is y.
                    player.setPosition(messageBox.readShort(), messageBox.readShort());

                    player.direction = messageBox.readByte();
                    player.flying = messageBox.readBoolean();
                    player.setAnimation(4);
                    // During an event only health is stored, so the full hero record is read only
                    // outside events; the two save layouts differ here.
                    if (!eventActive) {
                        readHeroState(messageBox);
                    } else {
                        player.health = messageBox.readShort();
                    }
                    // Reapplied after reading so the flying flag from the save takes effect on the
                    // player.
                    setFlyMode(player.flying, false);
                    player.setActive(true);
                    readLevelData(messageBox);
                    break;
                case 9:
                    readAllState(messageBox);
                    break;
                case 10:
                    // Rebuild gameplay registries from the saved state.
                    bossDefeated = true;
                    // Switches to mode 1 and recentres on the restored hero before the remaining
                    // flags are read.
                    setMode(1);
                    centerCameraOnHero();

                    dialogOpen = messageBox.readBoolean();
                    autoTarget = messageBox.readBoolean();
                    soundOn = messageBox.readBoolean();
                    GameMenu.menuEnabled = messageBox.readBoolean();
                    // Rebuilt with the `autoTarget` value just read, so the entity list reflects
                    // the saved targeting choice.
                    rebuildEntityList(autoTarget);
                    if (!eventActive) {
                        // Slot data is stored interleaved, kind then index for each of the four
                        // slots, not as two separate arrays.
                        for (int index = 0; index < keyState.length; index++) {
                            keyState[index] = messageBox.readByte();
                            keyHeld[index] = messageBox.readByte();
                        }
                        hasKey = messageBox.readBoolean();
                        hasWon = messageBox.readBoolean();
                        enabled = messageBox.readBoolean();
                        fullscreen = messageBox.readBoolean();
                        checkpointIndex = messageBox.readInt();
                        backToTown = messageBox.readBoolean();
                        // The five return-point fields exist in the stream only when this flag was
                        // saved as true.
                        if (backToTown) {
                            dialogueTitle = messageBox.readUTF();
                            backMapKey = messageBox.readUTF();
                            backPlayerX = messageBox.readShort();
                            backPlayerY = messageBox.readShort();
                            backPlayerDir = messageBox.readByte();
                        }

                        readWorldState(messageBox);
                    }

                    // Moves the flag read in step 1 into `allowMove`; `allowAttack` is always true
                    // after loading.
                    allowMove = allowAttack;
                    allowAttack = true;

                    ScriptManager.currentScript = messageBox.readUTF();
                    allowNpcActions = messageBox.readBoolean();
                    continuanceOn = messageBox.readBoolean();
                    if (continuanceOn) {
                        continuanceRects = new Vector();
                        // The count is a signed byte, so at most 127 rectangles are read, and a
                        // negative count reads none; each is stored as a four-element short array.
                        byte count = messageBox.readByte();
                        for (int index = 0; index < count; index++) {
                            // Read each stored rectangle from the save stream.
                            short[] rect = new short[]{messageBox.readShort(),
                                    messageBox.readShort(), messageBox.readShort(),
                                    messageBox.readShort()};
                            continuanceRects.addElement(rect);
                        }
                    }

                    // Reused as the camera zoom and as the id offset below; for example, an entity
                    // with image id 40 and an offset of 2 unloads image 40 and loads 42.
                    cursorState = messageBox.readByte();
                    camera.setZoom(cursorState);
                    int size = bullets2.size();
                    for (int index = 0; index < size; index++) {
                        // Reload each entity's image under the new offset.
                        Entity entity = (Entity) bullets2.elementAt(index);
                        Renderer.unloadImage(entity.body.position);

                        entity.body.position += cursorState;

                        Renderer.loadImage(entity.body.position);
                    }
                    StateSwitch.playMusic(messageBox.readUTF(), -1);

                    // Only the flag decides between `gridOriginY` and 0; the time value itself
                    // comes from the static field.
                    if (messageBox.readBoolean()) {
                        setWantTime(gridOriginY);
                    } else {
                        setWantTime(0);
                    }
                    // The short is read only for its sign; the start position uses the current
                    // `panX`, `panY` and `musicVolume` values.
                    if (messageBox.readShort() > 0) {
                        setStartPosition(panX, panY,
                                musicVolume);
                    }
                    // Tested against the value on entry, before this block overwrites
                    // `eventActive` with the saved one.
                    if (!eventActive) {
                        eventActive = messageBox.readBoolean();
                        enabled2 = messageBox.readBoolean();
                        // `canFly` forces `enabled2` on whatever the save held.
                        if (canFly) {
                            enabled2 = true;
                        }

                        messageBox.close();
                    }

                    // Until the tutorial is done, images 178 to 223 except 188 are preloaded,
                    // which is 45 images.
                    if (!GameMenu.tutorialDone) {
                        for (int id = 178; id <= 223; ++id) {
                            if (id != 188) {
                                Renderer.loadImage(id);
                            }
                        }
                    }
                    // Skips the first three and the last entry of `spriteIds`.
                    for (int index = 3; index < MathUtil.spriteIds.length - 1;
                            ++index) {
                        Renderer.loadImage(MathUtil.spriteIds[index]);
                    }
                    Renderer.loadImage(97);
                    Renderer.loadImage(147);
                    // The cursor sprite file name is built from `Bomb.names[11]` plus ".sprite".
                    currentCursor = Renderer.loadSprite(Bomb.names[11]
                            +
                            ".sprite",
                            Bomb.names[11], MathUtil.spriteOption);
                    effectTemplate2 = Renderer.loadSprite("/xgg.sprite", "xgg",
                            MathUtil.spriteOption);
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
    private void enterState() {
        // Same step numbering as `readSaveData`, but nothing is read from a stream; steps 6 to 9
        // do nothing here.
        switch (loadStep) {
            case 1:
                // Clear active runtime objects and reset the current-map state.
                Renderer.clearCache();
                confirmed = false;
                isCastle = false;
                dragging = false;
                haveStar = false;
                hintActive = false;

                bigMapScene = false;
                // Unless `dirty2` was set before entry, any event in progress is dropped and its
                // stored "event" record is deleted.
                if (!dirty2) {
                    eventActive = false;
                    RmsStream.remove("event");
                }
                dirty2 = false;
                particlePositions = (short[][]) null;
                particleSpeeds = null;
                particleLife = null;
                clearWorld();


                StateSwitch.stopMusic(false);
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
                Renderer.frameImage(38);
                Renderer.frameImage(98);
                setFlyMode(false, false);
                // With the offset zeroed, the reload loop in step 10 unloads and reloads each
                // entity's image under the same id.
                cursorState = 0;
                setCameraOffset(0, 2, 0);

                rotation = 0;
                unitCursors = null;
                cameraLocked = false;
                autoTarget = true;

                soundOn = true;
                GameMenu.menuEnabled = true;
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
                camera.setViewport(StateSwitch.screenWidth, StateSwitch.screenHeight);
                allowNpcActions = true;
                cameraTop = 0;
                cameraLeft = 0;
                // Fresh map bounds start at the origin and span the camera view, with the view
                // width stored in `cameraY` and the height in `cameraX`.
                cameraY = camera.viewWidth;
                cameraX = camera.viewHeight;
                // A panel left over from the previous map is re-enabled and released.
                if (activePanel != null) {
                    activePanel.setEnabled(true);
                    activePanel = null;
                }
                // Carries the current `allowAttack` into `allowMove`, then reopens attacks for the
                // new map.
                allowMove = allowAttack;
                allowAttack = true;
                break;
            case 10:
                // Reload entity and shared images for the new map.
                if (camera != null) {
                    camera.setZoom(cursorState);
                }
                int size = bullets2.size();
                for (int index = 0; index < size; index++) {
                    Entity entity = (Entity) bullets2.elementAt(index);
                    Renderer.unloadImage(entity.body.position);

                    entity.body.position += cursorState;

                    Renderer.loadImage(entity.body.position);
                }

                if (!GameMenu.tutorialDone) {
                    for (int id = 178; id <= 223; ++id) {
                        if (id != 188) {
                            Renderer.loadImage(id);
                        }
                    }
                }
                for (int index = 3; index < MathUtil.spriteIds.length - 1;
                        ++index) {
                    Renderer.loadImage(MathUtil.spriteIds[index]);
                }
                Renderer.loadImage(147);
                Renderer.loadImage(97);
                currentCursor = Renderer.loadSprite(Bomb.names[11]
                        +
                        ".sprite",
                        Bomb.names[11], MathUtil.spriteOption);
                effectTemplate2 = Renderer.loadSprite("/xgg.sprite", "xgg",
                        MathUtil.spriteOption);
                Renderer.loadImage(Renderer.nextId());

                // Called last, after every image is loaded, so the rebuilt list sees the new map's
                // sprites.
                rebuildEntityList(autoTarget);
                break;
            default:
                break;
        }
    }


    /**
     * Every hazard gets a fixed 16 by 8 footprint; `dirty` makes the next frame's `flushPending`
     * rebuild the entity list.
     */
    public static void addHazard(Item2 item) {
        item.width = 16;
        item.height = 8;
        bullets.addElement(item);
        dirty = true;
    }

    /**
     * Dropping the sprite makes `drawHazards` reload it if the same item is added again.
     */
    public void removeHazard(Item2 item) {
        item.sprite = null;
        bullets.removeElement(item);
        dirty = true;
    }

    public static void setSlot(int slot, int kind, int index) {
        // A shortcut may be bound to one slot only; clear the old binding.
        for (int other = 0; other < 4; ++other) {
            // Example: item 5 bound to slot 0 and then bound to slot 2 clears slot 0 first; only
            // the first match is cleared, and the slot being set is overwritten afterwards.
            if (keyState[other] == kind && keyHeld[other] == index) {
                keyState[other] = 0;
                particles[other] = null;
                break;
            }
        }

        keyState[slot] = (byte) kind;
        keyHeld[slot] = (byte) index;
        // Only an item binding caches the bag entry; a skill binding keeps just the index in
        // `keyHeld`.
        switch (keyState[slot]) {
            case 1:
                particles[slot] = Item2.bag[index];
            default:
        }
    }

    /**
     * Draws the icon of a slot's binding at the given screen point; an empty skill id or a cleared
     * item draws nothing.
     */
    public void useSlot(int slot, int x, int y) {
        switch (keyState[slot]) {
            case 1:
                if (particles[slot] != null) {
                    particles[slot].drawAt(x, y - 2, 2000);
                }
                break;
            case 2:
                // Skill icons share the single `Bomb.bomb` instance, set to the bound skill's
                // level before each draw.
                if (player.skillIds[keyHeld[slot]] != 0) {
                    Bomb.bomb.setLevel(player.skillLevels[keyHeld[slot]]);
                    Bomb.bomb.draw(x, y, 2000, null);
                }
            default:
        }
    }

    /**
     * Fires a slot: uses the bound item, or starts the bound skill if none is already running.
     */
    public void activateSlot(int slot) {
        switch (keyState[slot]) {
            case 1:
                if (particles[slot] != null) {
                    if (Item2.useItem(player, particles[slot])) {
                        // Removes the bag entry holding this exact item object, not just one of
                        // the same kind.
                        for (int index = 0; index < Item2.bag.length; ++index) {
                            if (Item2.bag[index] != null
                                    && Item2.bag[index] == particles[slot]) {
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
                                    && Item2.bag[index].type == particles[slot].type
                                    && Item2.bag[index].subType == particles[slot].subType) {
                                found++;
                                next = Item2.bag[index];
                                break;
                            }
                        }

                        if (found <= 0) {
                            particles[slot] = null;
                        } else {
                            particles[slot] = next;
                        }
                    }
                }
                break;
            case 2:
                // A skill starts only when its id is set, the player is not in mode 3 and no skill
                // is active in `activeMenu`.
                if (player.skillIds[keyHeld[slot]] != 0 && ((Monster) player).mode != 3) {
                    if (activeMenu == null) {
                        Bomb skill = new Bomb(this, player);
                        skill.setSkill(player.skillIds
                                [keyHeld[slot]]);

                        // Mana is checked only when both cost switches are on; otherwise a skill
                        // always starts.
                        if (player.mana < skill.cost && MathUtil.costEnabled && magicEnabled) {
                            // The mana-shortage script runs once, with `fullscreen` marking it as
                            // shown; after that a timed message appears, and only when no dialog
                            // lines are queued.
                            if (!fullscreen) {
                                Collider script = Renderer.loadScript("/npc/npc_mpover.s", this);
                                script.call
                                        ("main");
                                fullscreen = true;
                            } else if (StateSwitch.dialogLines.size() == 0) {
                                StateSwitch.showOver("\u9b54\u6cd5\u503c\u4e0d\u591f", 2000, 500);
                            }

                        } else {
                            activeMenu = skill;
                            player.setState(3);
                            // Skill kind 0 starts the player's animation at step 0, other kinds at
                            // step 4.
                            if (activeMenu.kind == 0) {
                                player.stepIndex = 0;
                            } else {
                                player.stepIndex = 4;
                            }

                            player.cooldown = 5;
                            player.attacking = false;
                            // The cost is deducted under the same switches that gated the mana
                            // check.
                            if (MathUtil.costEnabled && magicEnabled) {
                                player.addMana
                                        (-activeMenu.cost);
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
        checkpointIndex++;
        int reached = 0;
        // Thresholds are exact matches at 1, 50, 150, 350, 600, 900, 1500, 2500, 4000 and 6000
        // giving levels 1 to 10; values in between or past 6000 change nothing.
        switch (checkpointIndex) {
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
        // NPC actions stay disabled after a milestone until something sets `allowNpcActions` back,
        // for example dismissing the hint dialog in `drawDialog`.
        if (reached != 0) {
            Collider script = Renderer.loadScript("/npc/chenghao.s", StateSwitch.mapScene);
            if (script != null) {
                script.call("main");
            }
            allowNpcActions = false;
        }
    }

    /**
     * Paints one frame in back-to-front order: world or scrolling background, projectiles,
     * effects, hazards, sprites, HUD, overlays, then dialog and fades, and finally applies pending
     * list changes.
     */
    public void paint(Graphics graphics) {
        if (becomeFlag) {
            drawBossBar(graphics);
        } else if (camera != null) {
            // The big-map scene replaces the camera view with a dark fill and a background strip
            // scrolling left.
            if (bigMapScene) {
                graphics.setColor(592146);
                graphics.fillRect(0, 0, StateSwitch.screenWidth, StateSwitch.screenHeight);

                // Scroll the tiled background to the left.
                int tileWidth = Renderer.frameWidth(6);
                int tileHeight = Renderer.frameHeight(6);
                graphics.drawImage(Renderer.frameImage(6), bigMapTarget, StateSwitch.screenHeight / 2 - tileHeight / 2, 0);
                graphics.drawImage(Renderer.frameImage(6), bigMapTarget + tileWidth, StateSwitch.screenHeight / 2 - tileHeight / 2, 0);
                graphics.drawImage(Renderer.frameImage(6), bigMapTarget + tileWidth * 2, StateSwitch.screenHeight / 2 - tileHeight / 2, 0);
                // Example with a 100-pixel tile: the offset runs from 0 down to -100 and then
                // wraps to 0; three copies cover screens up to twice the tile width.
                bigMapTarget--;
                if (bigMapTarget <= -tileWidth) {
                    bigMapTarget = 0;
                }
            } else {
                camera.paint(graphics);
                // The map-name banner is drawn only over the normal camera view.
                drawBanner(StateSwitch.screenWidth / 2, 80);
            }
        }


        drawProjectiles(graphics);


        int enemyCount = enemies.size();
        // Dropped-item animations are driven only while an enemy of type 3, variant 3 is present.
        for (int enemyIndex = 0; enemyIndex < enemyCount; ++enemyIndex) {
            Monster enemy = (Monster) enemies.elementAt(enemyIndex);
            if (enemy != null) {
                if (enemy.enemyType == 3 && enemy.variant == 3 && droppedItems != null) {
                    // Entries are stored as (sprite, x, y) triples.
                    for (int index = droppedItems.size() - 3;
                            index >= 0; index -= 3) {
                        Sprite sprite = (Sprite) droppedItems.elementAt(index);
                        int x = Integer.parseInt((String) droppedItems.elementAt(index + 1));
                        int y = Integer.parseInt((String) droppedItems.elementAt(index + 2));
                        sprite.tick();
                        sprite.drawAt(x - camera.getX(), y - camera.getY());
                        if (sprite.isFinished()) {
                            // Removing at the same index three times takes out the sprite, x and
                            // y, as later elements shift down each time.
                            droppedItems.removeElementAt(index);
                            droppedItems.removeElementAt(index);
                            droppedItems.removeElementAt(index);
                        }
                    }
                }
            }
        }

        drawHazards(graphics);

        drawSprites(graphics);


        if (rotation > 0) {
        }

        if (haveStar) {
            drawParticles(graphics);
        }

        if (confirmed) {
            Renderer.drawImage(165, 0,
                    0, 20);
        }

        // The hero HUD is drawn whenever `autoSave` is on; the buttons are hidden while a message
        // box is visible.
        if (autoSave) {
            drawHeroHud(graphics, 3, 3);
            if (!MessageBox.visible) {
                drawButtons(graphics);
            }
        }

        // Boss health bar, 75 pixels wide and centred at the bottom; it disappears after 21 frames
        // or once the boss's health drops to zero.
        if (bossEnemy != null) {
            drawTooltip((StateSwitch.screenWidth - 75) / 2, StateSwitch.screenHeight - 5, bossEnemy.name, bossEnemy.health, bossEnemy.maxHealth, 75, 16776960);
            actorStep++;
            if (actorStep > 20 || bossEnemy.health <= 0) {
                actorStep = 0;
                bossEnemy = null;
            }
        }

        // The hover box is placed 15 left and 17 above the stored world point, converted to screen
        // space by the camera offset.
        if (cursorFrame >= 0) {
            if (cursorFrame < 1) {
                ++cursorFrame;
            } else {
                Renderer.drawBox((byte) 1, (longRectX - 15) - camera.getX(), (longRectY - 17) - camera.getY(), 42, 180, true, 20, 16317688, hoverX);
            }
        }

        updateTargetArrow();
        drawFloatingTexts(graphics, StateSwitch.screenWidth - 1, StateSwitch.screenHeight / 2);


        // Event effects are anchored to the player's screen position.
        drawEventEffects(player.posX - camera.getX(), player.posY - camera.getY());

        drawDialog(graphics);

        // Four copies of image 227 are drawn in the screen corners; with `attackStep` starting at
        // 0 they show for two frames.
        if (dragging) {
            Renderer.drawImage(227, StateSwitch.screenWidth,
                    0, 24);
            Renderer.drawImage(227, 0,
                    0, 20, 2, 2000);
            Renderer.drawImage(227, 0, StateSwitch.screenHeight,
                    36, 3, 2000);
            Renderer.drawImage(227, StateSwitch.screenWidth, StateSwitch.screenHeight,
                    40, 1, 2000);
            attackStep++;
            if (attackStep > 1) {
                dragging = false;
            }
        }
        drawFlash();


        drawFade(graphics);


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
        int size = extraSprites.size();
        if (dirty ||
                size > 0) {
            int index = 0;
            if (index < size) {
                enemies.removeElement
                        (extraSprites.elementAt(index));
                extraSprites.removeElementAt
                        (index);
            }

            rebuildEntityList(autoTarget);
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
            MathUtil.drawCenteredText(hintCaption, canvasWidth / 2, GameMenu.originY + 15, 176, 17, 7874576);
            MathUtil.drawCenteredText(hintDetail, canvasWidth / 2, GameMenu.originY + 25 + StateSwitch.fontHeight * 2, 176, 17, 7874576);
            // The dialog can only be dismissed once its delay has run out.
            if (resourceCap > 0) {
                resourceCap--;
            } else if (Flags.testAndClear(131136)) {
                hintShown = false;
                hintCaption = null;
                hintDetail = null;
                bossDefeated = true;
                allowNpcActions = true;
            }
        }
    }

    /**
     * Walks hazards from the end; each frame draws a rounded box centred on the item, plus a
     * cursor above it if it is marked.
     */
    private void drawHazards(Graphics graphics) {
        for (int index = bullets.size() - 1; index >= 0; --index) {
            Item2 item = (Item2) bullets.elementAt(index);
            if (item.marked) {
                // One shared cursor sprite is loaded on first use and drawn 20 pixels above every
                // marked item.
                if (selectionCursor == null) {
                    selectionCursor = Renderer.loadSprite("/djts.sprite", "/djts.png");
                }
                selectionCursor.tick();
                selectionCursor.draw(item.posX - camera.getX(), (item.posY - 20) - camera.getY(), item.posY - camera.getY(), null);
            }

            Renderer.drawRoundBox(0, item.posX - item.width / 2 - camera.getX(), item.posY - item.height / 2 - camera.getY(), item.width, item.height / 2, 6, 6, true, 20, 5263440, 1);
            // Each hazard idles for 50 frames, then plays its sprite's frame 2 animation once;
            // `tag` resets to 0 when that ends, so the cycle repeats.
            if (item.tag < 50) {
                item.tag++;
            } else {
                if (item.sprite == null) {
                    item.sprite = Renderer.loadSprite("/ui/wqjf.sprite", "/ui/wqjf.png");
                }
                item.sprite.setFrame(2);
                item.sprite.tick();
                item.sprite.draw(item.posX - camera.getX(), item.posY - 8 - camera.getY(), item.posY - camera.getY(), null);
                if (item.sprite.isFinished()) {
                    item.tag = 0;
                }
            }
        }
    }

    /**
     * Grows a framed box around the map title, shows the title for about 21 frames once fully
     * grown, then hides itself.
     */
    private void drawBanner(int x, int y) {
        if (!bannerActive || !Settings.showBanner) {
            return;
        }
        // The title is shown only once the box has finished growing.
        int keepGoing = 1;
        // `keepGoing` stays 1 only on a call where neither size still needs to grow; only then are
        // the title drawn and the timer advanced.
        if (bannerWidth < 172) {
            bannerWidth += 28;
            keepGoing = 0;
        }
        // Whatever the growth step did, the box width is then set to the screen width plus 8, so
        // the box always spans the screen.
        bannerWidth = (short) (StateSwitch.screenWidth + 8);


        // The height grows by a quarter of its target per frame; with a font height of 14 the
        // target is 16 and it grows 0, 4, 8, 12, 16 over four frames.
        if (bannerHeight < StateSwitch.fontHeight + 2) {
            bannerHeight += (StateSwitch.fontHeight + 2) / 4;
            keepGoing = 0;
        }
        // One filled box and three outlines, each 1 pixel larger on every side, form the frame.
        Renderer.drawBox((byte) 1, x - bannerWidth / 2, y - bannerHeight / 2, bannerWidth, bannerHeight, true, 20, 10902350, 2000);
        Renderer.drawBox((byte) 1, (x - bannerWidth / 2) - 1, (y - bannerHeight / 2) - 1, bannerWidth + 1, bannerHeight + 1, false, 20, 4194304, 2000);
        Renderer.drawBox((byte) 1, (x - bannerWidth / 2) - 2, (y - bannerHeight / 2) - 2, bannerWidth + 3, bannerHeight + 3, false, 20, 16312424, 2000);
        Renderer.drawBox((byte) 1, (x - bannerWidth / 2) - 3, (y - bannerHeight / 2) - 3, bannerWidth + 5, bannerHeight + 5, false, 20, 7346184, 2000);
        if (keepGoing != 0) {
            bannerTimer++;
            if (bannerTimer > 20) {
                bannerActive = false;
            }

            Renderer.drawText(bannerTitle, x, y - StateSwitch.fontHeight / 2, 17, 16777215, 2000);
        }
    }

    /** Points an arrow at the screen edge toward a target that is off screen. */
    private void updateTargetArrow() {
        // Hides itself for good as soon as the target point is on screen.
        if (!hintActive) {
            return;
        }
        if (MathUtil.isRectVisible(hintX - camera.getX(), hintY - camera.getY(), 1, 1, 0, 0,
                StateSwitch.screenWidth, StateSwitch.screenHeight)) {
            System.out.println("\u76ee\u6807\u5728\u5c4f\u5e55\u5185...");
            hintActive = false;
            return;
        }
        if (buildCursor == null) {
            buildCursor = Renderer.loadSprite("/arrow.sprite", "arrow");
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

        buildCursor.setFrame(dirIndex);

        buildCursor.tick();
        int halfW = 64;

        int halfH = 70;
        // Arrows sit at the screen edge facing the target: top at y 72, bottom at the screen
        // height minus 2, left at x 37, right at the width minus 37, with the sides shifted 32
        // below the vertical centre.
        switch (dirIndex) {
            case 0:
                buildCursor.draw(StateSwitch.screenWidth / 2, halfH + 2, 2000, null);
                break;
            case 1:
                buildCursor.draw(StateSwitch.screenWidth / 2, StateSwitch.screenHeight - 2, 2000, null);
                break;
            case 2:
                buildCursor.draw(halfH / 2 + 2, StateSwitch.screenHeight / 2 + halfW / 2, 2000, null);
                break;
            case 3:
                buildCursor.draw(StateSwitch.screenWidth - halfH / 2 - 2, StateSwitch.screenHeight / 2 + halfW / 2, 2000, null);
            default:
        }
    }
}
