/*
 * Keeps the running world's state, mostly in static fields, and converts it to and from RmsStream
 * records. writeMainState writes a fixed sequence of fields and hands off to writeHeroState,
 * writeLevelData and writeAllState, which saves NPCs, monsters, triggers, dialogues and platforms
 * in that order. The instance-side readers consume the same sequence and rebuild objects through
 * addBuilding, addHero, addStructure and addMarker, so writer and reader must change together.
 * saveToStore and loadFromStore keep a smaller set of settings in a separate record store named
 * rmsN. A particle system of 150 falling streaks that land and splash shares the arrays and Random
 * declared here, with drawParticles drawing each frame before advancing the simulation.
 */
package unnamed;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The static fields are shared by every instance. The readers are instance methods because they
 * construct entities with this as their owner, so a load fills the same global state that the
 * static writers save.
 */
public class GameWorld extends Screen implements Updatable, Drawable {

    public static Camera camera;

    public static byte cameraSpeed = 10;

    public static Entity[] actors;

    public static Monster player;

    /**
     * Holds Item objects, which writeNpcs and readNpcs save and rebuild in list order.
     */
    public static Vector npcList = new Vector();

    /**
     * Holds Building objects, which are saved and restored as trigger records by writeTriggers and
     * readTriggers.
     */
    private static Vector effects = new Vector();

    /**
     * Holds Monster objects, including dead ones; writeMonsters still counts a dead one but saves
     * only its flag.
     */
    public static Vector enemies = new Vector();

    private static Vector drops = new Vector();
    private static Vector blocks = new Vector();
    /**
     * Entities saved by writePlatforms as a pixel position plus a state byte.
     */
    private static Vector projectiles = new Vector();

    private static Vector bullets2 = new Vector();

    public static Vector bullets = new Vector();

    private static Collider activeGroup;

    private static Collider cachedInput;

    public static Collider bldgTargetInput;

    public static boolean bossDefeated;

    public static boolean soundOn = true;

    public static boolean hasKey;

    public static boolean hasWon;

    public static boolean enabled;

    public static boolean fullscreen;

    private static Vector dialogues = new Vector(); // groups of four: text, two ints, text

    static String dialogueTitle = "";

    static short cameraTop;
    static short cameraLeft;
    static short cameraY;
    static short cameraX;

    public static short[] buildOrder = new short[] {
        13, 10, 3, 9
    };

    public static boolean enabled2 = true;

    public static boolean visible = true;

    public static boolean canFly;

    public static boolean repaint;

    static boolean inCombat;

    public static boolean autoTarget = true;

    public static boolean allowMove = true;

    public static boolean backToTown = false;

    public static String backMap;

    public static String backMapKey;

    public static short backPlayerX;

    public static short backPlayerY;

    public static short mpLimit;

    public static byte backPlayerDir;

    public static boolean continuanceOn;

    boolean dirty2;

    /**
     * Holds Task objects; writeLevelData writes their count with writeUnsignedByte and then one
     * full record per task.
     */
    public static Vector enemies2 = new Vector();

    /**
     * Integer ids, each saved as a single unsigned byte by writeLevelData.
     */
    public static Vector completedMissions = new Vector();

    static Vector completedTaskIds = new Vector();

    public static int cameraOffset = 0;

    public static boolean allowNpcActions = true;

    public static Monster boss;

    public static boolean cameraLocked;

    public static boolean ended;

    public static boolean active = true;

    public static boolean editorMode;

    public byte[] bossPhysicRates;

    public static boolean bossFlag;

    /**
     * One byte for each of four slots. writeMainState saves keyState and keyHeld interleaved, slot
     * by slot.
     */
    public static byte[] keyState = new byte[4];

    public static byte[] keyHeld = new byte[4];

    public static int checkpointIndex;

    /**
     * readTileChanges reads its records from this stream, not from the stream it is passed, so
     * this must be the open save stream when a load runs.
     */
    public static RmsStream messageBox = null;

    public static String currentMap;

    public static String defaultMapName = "地图";

    /**
     * Four strings persisted in the rmsN store. No count is written; writer and reader both loop
     * over this array's length, so changing its size changes the record layout.
     */
    public static String[] labels2 = new String[]
    {
        "", "", "", ""
    };

    public static short[][] particlePositions; // current position of each particle

    public static byte[] particleSpeeds; // speed of each particle

    public static short[] particleLife; // >=0 falling distance, <0 splash frames on the ground

    public static byte maxSpeed = 10; // base particle speed, a random 0..9 is added

    public static byte moveDirection = -1; // horizontal drift of the particles

    /**
     * Shared by resetParticle. Every random particle value comes from Math.abs of its next int,
     * reduced with %.
     */
    public static Random random = new Random();

    /**
     * Writes the main save record in a fixed order: movement flag, map names, four camera shorts,
     * player position and facing, then the nested hero, level and world blocks, then flags and key
     * state. A reader must consume exactly this order, because no field carries a tag.
     */
    private static void writeMainState(RmsStream rmsstream) {
        try {
            rmsstream.writeBoolean(allowMove);
            rmsstream.writeUTF(currentMap);
            rmsstream.writeUTF(defaultMapName);
            rmsstream.writeShort(cameraTop);
            rmsstream.writeShort(cameraLeft);
            rmsstream.writeShort(cameraY);
            rmsstream.writeShort(cameraX);
            rmsstream.writeShort(player.posX);
            rmsstream.writeShort(player.posY);
            rmsstream.writeUnsignedByte(player.facing);
            rmsstream.writeBoolean(player.autoMove);
            // The nested blocks come after the player position and before the option flags. Moving
            // one of these calls shifts every later field for the reader.
            writeHeroState(rmsstream);
            writeLevelData(rmsstream);
            writeAllState(rmsstream);
            rmsstream.writeBoolean(GameWorld.repaint);
            rmsstream.writeBoolean(autoTarget);
            rmsstream.writeBoolean(soundOn);
            rmsstream.writeBoolean(GameMenu.enabled);
            // Each slot writes keyState then keyHeld, so four slots give eight bytes in the order
            // state0, held0, state1, held1, and so on.
            for (int i = 0; i < keyState.length; i++) {
                rmsstream.writeUnsignedByte(keyState[i]);
                rmsstream.writeUnsignedByte(keyHeld[i]);
            }
            rmsstream.writeBoolean(hasKey);

            rmsstream.writeBoolean(hasWon);

            rmsstream.writeBoolean(enabled);

            rmsstream.writeBoolean(fullscreen);

            rmsstream.writeInt(checkpointIndex);

            // The return-to-town block is conditional. The flag is written first so a reader knows
            // whether the two strings, two shorts and the direction byte follow.
            rmsstream.writeBoolean(backToTown);
            if (backToTown) {
                rmsstream.writeUTF(backMap);
                rmsstream.writeUTF(backMapKey);
                rmsstream.writeShort(backPlayerX);
                rmsstream.writeShort(backPlayerY);
                rmsstream.writeUnsignedByte(backPlayerDir);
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
    private static void writeHeroState(RmsStream rmsstream) {
        try {
            rmsstream.writeUTF(player.name);
            rmsstream.writeShort(player.level); // level
            rmsstream.writeInt(player.exp); // experience
            rmsstream.writeShort(player.maxHealth); // max health
            rmsstream.writeShort(player.health);
            rmsstream.writeShort(player.maxMana);
            rmsstream.writeShort(player.mana);
            rmsstream.writeShort(player.power);
            rmsstream.writeShort(player.bonusDamage); // bonus damage
            rmsstream.writeShort(player.attack);
            rmsstream.writeShort(player.defense);
            rmsstream.writeShort(player.magic);
            rmsstream.writeShort(player.spirit);
            rmsstream.writeShort(player.vitality);
            rmsstream.writeShort(player.wisdom);
            rmsstream.writeShort(player.strength);
            rmsstream.writeShort(player.agility);
            rmsstream.writeShort(player.speed); // speed
            // No count is written before the skill ids; the reader loops over its own skillIds
            // length, so both sides need arrays of the same size.
            for (int i = 0; i < player.skillIds.length; i++) {
                rmsstream.writeUnsignedByte(player.skillIds[i]);
            }
            // The weapon is saved by image name, not by sprite id, so readHeroState can look up
            // the id again with Renderer.spriteIdOf.
            String s = player.weaponSprite.imageName;
            rmsstream.writeUTF(s);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Builds the player Monster, gives it body, weapon and shield sprites, and registers it
     * through setPlayer. The writers dereference player, so this, or another path to setPlayer,
     * must run before any save.
     */
    public void initHero() {
        Monster hero = new Monster(this);
        // Uses the same 20 by 10 hit box that readNpcs gives every NPC.
        hero.hitHeight = 10;
        hero.hitWidth = 20;
        hero.sprite = Renderer.loadSprite("/actor1.sprite", "/actor1.png");
        hero.setWeaponSprite(Renderer.loadSprite("/sword.sprite", "sword2_0", MathUtil.enabled));
        hero.setShieldSprite(Renderer.loadSprite("/effect.sprite", "effect", MathUtil.enabled));
        // loadActor runs after all three sprites are attached and before the hero becomes the
        // player.
        hero.loadActor();
        setPlayer(hero);
    }

    /**
     * Reads back the fields of writeHeroState in the same order. Exceptions are swallowed without
     * a message, so a short record leaves the fields read so far updated and the rest unchanged.
     */
    private void readHeroState(RmsStream rmsstream) {
        try {
            player.name = rmsstream.readUTF();
            player.level = rmsstream.readShort(); // level
            player.exp = rmsstream.readInt(); // experience
            player.maxHealth = rmsstream.readShort(); // max health
            player.health = rmsstream.readShort(); // health
            player.maxMana = rmsstream.readShort(); // max mana
            player.mana = rmsstream.readShort(); // mana
            player.power = rmsstream.readShort(); // power
            player.bonusDamage = rmsstream.readShort(); // bonus damage
            player.attack = rmsstream.readShort(); // attack
            player.defense = rmsstream.readShort(); // defense
            player.magic = rmsstream.readShort(); // magic
            player.spirit = rmsstream.readShort(); // spirit
            player.vitality = rmsstream.readShort(); // vitality
            player.wisdom = rmsstream.readShort(); // wisdom
            player.strength = rmsstream.readShort(); // strength
            player.agility = rmsstream.readShort(); // agility
            player.speed = rmsstream.readShort(); // speed
            // Each skill goes through setSkill, not a direct array write, and one byte is read per
            // slot of the current skillIds array.
            for (int i = 0; i < player.skillIds.length; i++) {
                player.setSkill(i, rmsstream.readByte());
            }
            String s = rmsstream.readUTF();
            // reload the weapon sprites only when the saved weapon differs
            if (Renderer.spriteIdOf(s) != player.weaponSprite.spriteId) {
                // Both weapon and shield sprites are unloaded and released before the new weapon
                // loads, because the shield id is derived from the weapon name below.
                Renderer.unloadSprite(player.weaponSprite.spriteId);
                Renderer.unloadSprite(player.shieldSprite.spriteId);
                Renderer.releaseSprite(player.weaponSprite.spriteId);
                Renderer.releaseSprite(player.shieldSprite.spriteId);
                player.setWeaponSprite(Renderer.loadSprite("/sword.sprite", s, MathUtil.enabled));
                // The shield id is 23 for the name sword. Otherwise it is 23 plus the digit value
                // of the name's last character: for sword2_0, the last character '0' gives 23 + 0
                // = 23.
                if (s.equals("sword")) {
                    player.shieldSprite.spriteId = 23;
                } else {
                    player.shieldSprite.spriteId = (short) (23 + (s.charAt(s.length() - 1) - 48));
                }
                // Loads with the shield's variant only when MathUtil.enabled, the same flag
                // initHero passes when it loads these sprites.
                if (MathUtil.enabled) {
                    Renderer.loadSpriteById(player.shieldSprite.spriteId, player.shieldSprite.variant);
                } else {
                    Renderer.loadSpriteById(player.shieldSprite.spriteId);
                }
                // Sets animation 4, then reapplies the frame the body sprite currently shows, so
                // the hero returns to its previous pose after the sprite swap.
                player.setAnimation(4);
                player.setAnimation(player.sprite.getFrame());
            }
        } catch (Exception exception) {

        }
    }

    /**
     * The order here, NPCs, monsters, triggers, dialogues and then platforms, must match
     * readAllState exactly.
     */
    private static void writeAllState(RmsStream rmsstream) {
        writeNpcs(rmsstream);
        writeMonsters(rmsstream);
        writeTriggers(rmsstream);
        writeDialogues(rmsstream);
        writePlatforms(rmsstream);
    }

    /**
     * Writes the count as a short, then for each entity its pixel x, pixel y and state byte.
     */
    private static void writePlatforms(RmsStream rmsstream) {
        try {
            int i = projectiles.size();
            rmsstream.writeShort(i);
            for (int j = 0; j < i; j++) {
                Entity platform = (Entity)projectiles.elementAt(j);
                rmsstream.writeShort(platform.pixelX);
                rmsstream.writeShort(platform.pixelY);
                rmsstream.writeUnsignedByte(platform.state);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Each monster starts with its dead flag. A dead entry stops there, so the count includes dead
     * monsters while their records are one boolean long.
     */
    private static void writeMonsters(RmsStream rmsstream) {
        try {
            int i = enemies.size();
            rmsstream.writeShort(i);
            for (int j = 0; j < i; j++) {
                Monster entity = (Monster)enemies.elementAt(j);
                rmsstream.writeBoolean(entity.dead);
                // A live monster writes id, facing, tile position, current sprite frame, three
                // target bytes, drop item and charges, which is the order readMonsters reads.
                if (!entity.dead) {
                    rmsstream.writeShort(entity.id);
                    rmsstream.writeUnsignedByte(entity.facing);
                    rmsstream.writeShort(entity.tileX);
                    rmsstream.writeShort(entity.tileY);
                    rmsstream.writeUnsignedByte(entity.sprite.getFrame());
                    rmsstream.writeUnsignedByte(entity.targetX);
                    rmsstream.writeUnsignedByte(entity.targetY);
                    rmsstream.writeUnsignedByte(entity.targetZ);
                    rmsstream.writeUnsignedByte(entity.dropItem);
                    rmsstream.writeUnsignedByte(entity.charges);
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
    public static void writeDialogues(RmsStream rmsstream) {
        try {
            rmsstream.writeUTF(dialogueTitle);
            int i = dialogues.size();
            rmsstream.writeShort(i / 4);
            for (int j = 0; j < i; j += 4) {
                rmsstream.writeUTF((String)dialogues.elementAt(j));
                rmsstream.writeShort(((Integer) dialogues.elementAt(j + 1)).intValue());
                rmsstream.writeShort(((Integer) dialogues.elementAt(j + 2)).intValue());
                rmsstream.writeUTF((String)dialogues.elementAt(j + 3));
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
    private static void writeNpcs(RmsStream rmsstream) {
        try {
            int i = npcList.size();
            rmsstream.writeShort(i);
            for (int j = 0; j < i; j++) {
                Item npc = (Item)npcList.elementAt(j);
                rmsstream.writeShort(npc.id);
                rmsstream.writeUTF(npc.name);
                rmsstream.writeUTF(npc.sprite.fileName);
                rmsstream.writeUTF(npc.sprite.imageName);
                rmsstream.writeUnsignedByte(npc.sprite.getFrame());
                rmsstream.writeUnsignedByte(npc.direction);
                // A placed NPC saves its tile coordinates, and any other NPC saves its pixel
                // coordinates. Both are written in the same two slots, which readNpcs stores as
                // tileX and tileY.
                if (npc.placed) {
                    rmsstream.writeShort(npc.tileX);
                    rmsstream.writeShort(npc.tileY);
                } else {
                    rmsstream.writeShort(npc.pixelX);
                    rmsstream.writeShort(npc.pixelY);
                }
                rmsstream.writeUnsignedByte(npc.rotation);
                rmsstream.writeUnsignedByte(npc.flags);
                // The placed flag comes after the position it selected, so the reader only knows
                // which kind of position it read once it gets here.
                rmsstream.writeBoolean(npc.placed);
                if (npc.placed) {
                    // The number of slots comes from slotValues.length. slotEntries holds pairs:
                    // at index 2l a String label, and at 2l+1 a byte array.
                    int k = npc.slotValues.length;
                    rmsstream.writeUnsignedByte(k);
                    for (int l = 0; l < k; l++) {
                        rmsstream.writeUTF((String)npc.slotEntries.elementAt(l * 2));
                        rmsstream.writeUnsignedByte(npc.slotValues[l]);
                        byte abyte0[] = (byte[])(byte[])npc.slotEntries.elementAt(l * 2 + 1);
                        // The array length is written as one unsigned byte, and the reader sizes
                        // its array from that byte.
                        rmsstream.writeUnsignedByte(abyte0.length);
                        for (int i1 = 0; i1 < abyte0.length; i1++) {
                            rmsstream.writeUnsignedByte(abyte0[i1]);
                        }
                    }
                }
                rmsstream.writeBoolean(npc.solid);
                // A linkId of -1 is read back as unlinked, and any other value sets linked in
                // readNpcs.
                rmsstream.writeShort(npc.linkId);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Writes the Building objects from effects, each led by its dead flag. A dead one writes
     * nothing more, and a live one writes id, level, label, position, sprite names, status and
     * linkId.
     */
    private static void writeTriggers(RmsStream rmsstream) {
        try {
            int i = effects.size();
            rmsstream.writeShort(i);
            for (int j = 0; j < i; j++) {
                Building building = (Building)effects.elementAt(j);
                rmsstream.writeBoolean(building.dead);
                if (!building.dead) {
                    rmsstream.writeShort(building.id);
                    rmsstream.writeUnsignedByte(building.level);
                    rmsstream.writeUTF(building.label);
                    rmsstream.writeShort(building.pixelX);
                    rmsstream.writeShort(building.pixelY);
                    rmsstream.writeUTF(building.sprite.fileName);
                    rmsstream.writeUTF(building.sprite.imageName);
                    // The status comes from getStatus, and readTriggers restores it through
                    // setState.
                    rmsstream.writeShort(building.getStatus());
                    rmsstream.writeShort(building.linkId);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Must mirror writeAllState. The last step, readTileChanges, consumes the platform records.
     */
    private void readAllState(RmsStream rmsstream) {
        readNpcs(rmsstream);
        readMonsters(rmsstream);
        readTriggers(rmsstream);
        readDialogues(rmsstream);
        readTileChanges(rmsstream);
    }

    /**
     * Reads a short count, then per record a y short, an x short and a type byte, and passes each
     * record to spawnSpecialObject instead of rebuilding an entity directly.
     */
    private void readTileChanges(RmsStream rmsstream) {
        try {
            short j = messageBox.readShort();
            for (int i = 0; i < j; i++) {
                short y = messageBox.readShort();
                short x = messageBox.readShort();
                spawnSpecialObject(messageBox.readByte(), x, y);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Rebuilds the live monsters; each one's stats come from loadStats with the saved id, and it
     * is registered through addHero.
     */
    private void readMonsters(RmsStream rmsstream) {
        try {
            short i = rmsstream.readShort();
            for (int j = 0; j < i; j++) {
                if (!rmsstream.readBoolean()) { // entries flagged dead carry no further data
                    Monster entity = new Monster(this);
                    entity.dead = false;
                    entity.loadStats(rmsstream.readShort());
                    entity.facing = rmsstream.readByte();
                    entity.tileX = rmsstream.readShort();
                    entity.tileY = rmsstream.readShort();
                    // setPosition is called with the restored tile coordinates after they are
                    // assigned to tileX and tileY.
                    entity.setPosition(entity.tileX, entity.tileY);
                    // The saved frame byte is always read to keep the stream aligned, but for
                    // enemy types 1 and 2 it is dropped and the monster is set alerted instead.
                    byte byte1 = rmsstream.readByte();
                    if (entity.enemyType == 1 || entity.enemyType == 2) {
                        entity.setAlerted(true);
                    } else {
                        entity.setAnimation(byte1);
                    }
                    // Java evaluates arguments left to right, so the three target bytes arrive in
                    // their written order x, y, z.
                    entity.setTarget(rmsstream.readByte(), rmsstream.readByte(), rmsstream.readByte());
                    entity.setDropItem(rmsstream.readByte());
                    entity.charges = rmsstream.readByte();
                    // addHero is called only for live entries, so reloaded monsters never include
                    // dead ones.
                    addHero(entity);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Restores the title, then one record per saved group of four. addMarker receives the text,
     * two shorts and the second text in the order writeDialogues wrote them.
     */
    private void readDialogues(RmsStream rmsstream) {
        try {
            dialogueTitle = rmsstream.readUTF();
            short i = rmsstream.readShort();
            for (int j = 0; j < i; j++) {
                addMarker(rmsstream.readUTF(), rmsstream.readShort(), rmsstream.readShort(), rmsstream.readUTF());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Rebuilds each NPC as an Item owned by this world and hands it to addBuilding once every
     * field is set.
     */
    private void readNpcs(RmsStream rmsstream) {
        try {
            short i = rmsstream.readShort();
            for (int j = 0; j < i; j++) {
                Item npc = new Item(this);
                npc.id = rmsstream.readShort();
                npc.name = rmsstream.readUTF();
                // Arguments are evaluated left to right, so the file name is read before the image
                // name, matching the write order.
                npc.sprite = Renderer.loadSprite(rmsstream.readUTF(), rmsstream.readUTF());
                npc.sprite.setFrame(rmsstream.readByte());
                npc.direction = rmsstream.readByte();
                // All NPCs get the 20 by 10 hit box that initHero gives the player. It is not part
                // of the saved record.
                npc.hitWidth = 20;
                npc.hitHeight = 10;
                // Whether the saved position was tile or pixel based, it is stored as tileX and
                // tileY and then passed to setPosition.
                short x = rmsstream.readShort();
                short y = rmsstream.readShort();
                npc.tileX = x;
                npc.tileY = y;
                npc.setPosition(x, y);
                npc.rotation = rmsstream.readByte();
                npc.flags = rmsstream.readByte();
                // Slot data exists only when the placed flag is true. setPlaced runs before any
                // addEntry call.
                if (rmsstream.readBoolean()) {
                    npc.setPlaced(true);
                    byte byte1 = rmsstream.readByte();
                    for (int k = 0; k < byte1; k++) {
                        String s = rmsstream.readUTF();
                        byte byte2 = rmsstream.readByte();
                        // Each byte array is sized by a single length byte read just before its
                        // contents.
                        byte abyte0[] = new byte[rmsstream.readByte()];
                        for (int l = 0; l < abyte0.length; l++) {
                            abyte0[l] = rmsstream.readByte();
                        }
                        npc.addEntry(s, byte2, abyte0);
                    }
                }
                npc.solid = rmsstream.readBoolean();
                npc.linkId = rmsstream.readShort();
                // The linked flag is derived here from linkId rather than stored.
                if (npc.linkId != -1) {
                    npc.linked = true;
                }
                addBuilding(npc);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Rebuilds only the live Building records. A dead entry is a single boolean, so the loop moves
     * straight to the next flag.
     */
    private void readTriggers(RmsStream rmsstream) {
        try {
            short i = rmsstream.readShort();
            for (int j = 0; j < i; j++) {
                if (!rmsstream.readBoolean()) {
                    // The saved id goes to the Building constructor, which is read before the
                    // level byte.
                    Building building = new Building(this, rmsstream.readShort());
                    building.dead = false;
                    building.level = rmsstream.readByte();
                    building.label = rmsstream.readUTF();
                    building.setPosition(rmsstream.readShort(), rmsstream.readShort());
                    building.sprite = Renderer.loadSprite(rmsstream.readUTF(), rmsstream.readUTF());
                    // The hit box is not stored; it comes from the loaded sprite's size array,
                    // using entries 2 and 3 as width and height.
                    short abyte0[] = building.sprite.getSize();
                    building.hitWidth = abyte0[2];
                    building.hitHeight = abyte0[3];
                    // setState takes the value written from getStatus.
                    building.setState(rmsstream.readShort());
                    building.linkId = rmsstream.readShort();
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
    private static void writeLevelData(RmsStream rmsstream) {
        try {
            int i = BoxTable.boxIds.length;
            rmsstream.writeShort(i);
            for (int j = 0; j < i; j++) {
                rmsstream.writeShort(BoxTable.boxIds[j]);
            }
            i = BoxTable.boxLevels.length;
            rmsstream.writeShort(i);
            for (int k = 0; k < i; k++) {
                rmsstream.writeUnsignedByte(BoxTable.boxLevels[k]);
            }
            // Task and mission counts use one unsigned byte each, unlike the short counts of the
            // BoxTable arrays.
            i = enemies2.size();
            rmsstream.writeUnsignedByte(i);
            for (int l = 0; l < i; l++) {
                Task task = (Task)enemies2.elementAt(l);
                rmsstream.writeUnsignedByte(task.id);
                rmsstream.writeUTF(task.title);
                rmsstream.writeUTF(task.description);
                rmsstream.writeUTF(task.hint);
                rmsstream.writeUnsignedByte(task.kind);
                rmsstream.writeUnsignedByte(task.stepCount);
                rmsstream.writeUnsignedByte(task.rewardCount);
                rmsstream.writeUnsignedByte(task.requirement);
                rmsstream.writeUTF(task.condition);
                rmsstream.writeBoolean(task.repeatable);
                rmsstream.writeUTF(task.extra);
                // Per step: a length byte, that many data bytes, then the type and value bytes.
                // Rewards follow as id, amount and kind triples. Neither block has its own count;
                // stepCount and rewardCount written above size them.
                if (task.stepCount > 0) {
                    for (int i1 = 0; i1 < task.stepCount; i1++) {
                        rmsstream.writeUnsignedByte(task.stepData[i1].length);
                        for (int j1 = 0; j1 < task.stepData[i1].length; j1++) {
                            rmsstream.writeUnsignedByte(task.stepData[i1][j1]);
                        }
                        rmsstream.writeUnsignedByte(task.stepType[i1]);
                        rmsstream.writeUnsignedByte(task.stepValue[i1]);
                    }
                }
                if (task.rewardCount > 0) {
                    for (int k1 = 0; k1 < task.rewardCount; k1++) {
                        rmsstream.writeUnsignedByte(task.rewardIds[k1]);
                        rmsstream.writeUnsignedByte(task.rewardAmounts[k1]);
                        rmsstream.writeUnsignedByte(task.rewardKinds[k1]);
                    }
                }
            }
            // Each Integer is narrowed to one unsigned byte.
            i = completedMissions.size();
            rmsstream.writeUnsignedByte(i);
            for (int l1 = 0; l1 < i; l1++) {
                rmsstream.writeUnsignedByte(((Integer)completedMissions.elementAt(l1)).intValue());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads back writeLevelData. The BoxTable arrays are replaced with new arrays sized from the
     * saved lengths, not filled in place.
     */
    private static void readLevelData(RmsStream rmsstream) {
        try {
            short i = rmsstream.readShort();
            BoxTable.boxIds = new short[i];
            for (int j = 0; j < i; j++) {
                BoxTable.boxIds[j] = rmsstream.readShort();
            }
            i = rmsstream.readShort();
            BoxTable.boxLevels = new byte[i];
            for (int k = 0; k < i; k++) {
                BoxTable.boxLevels[k] = rmsstream.readByte();
            }
            // Both lists are cleared before refilling, so loading twice never duplicates tasks or
            // mission ids.
            enemies2.removeAllElements();
            byte byte0 = rmsstream.readByte();
            for (int l = 0; l < byte0; l++) {
                Task task = new Task();
                task.id = rmsstream.readByte();
                // Prints each task id to standard output as it is read.
                System.out.println(new StringBuffer().append("--------    ").append(task.id).toString());
                task.title = rmsstream.readUTF();
                task.description = rmsstream.readUTF();
                task.hint = rmsstream.readUTF();
                task.kind = rmsstream.readByte();
                task.stepCount = rmsstream.readByte();
                task.rewardCount = rmsstream.readByte();
                task.requirement = rmsstream.readByte();
                task.condition = rmsstream.readUTF();
                task.repeatable = rmsstream.readBoolean();
                task.extra = rmsstream.readUTF();
                // The step and reward arrays are allocated only when their counts are positive. A
                // task with zero steps keeps whatever arrays Task starts with.
                if (task.stepCount > 0) {
                    task.stepData = new byte[task.stepCount][];
                    task.stepType = new byte[task.stepCount];
                    task.stepValue = new byte[task.stepCount];
                    for (int i1 = 0; i1 < task.stepCount; i1++) {
                        task.stepData[i1] = new byte[rmsstream.readByte()];
                        for (int j1 = 0; j1 < task.stepData[i1].length; j1++) {
                            task.stepData[i1][j1] = rmsstream.readByte();
                        }
                        task.stepType[i1] = rmsstream.readByte();
                        task.stepValue[i1] = rmsstream.readByte();
                    }
                }
                if (task.rewardCount > 0) {
                    task.rewardIds = new byte[task.rewardCount];
                    task.rewardAmounts = new byte[task.rewardCount];
                    task.rewardKinds = new byte[task.rewardCount];
                    for (int k1 = 0; k1 < task.rewardCount; k1++) {
                        task.rewardIds[k1] = rmsstream.readByte();
                        task.rewardAmounts[k1] = rmsstream.readByte();
                        task.rewardKinds[k1] = rmsstream.readByte();
                    }
                }
                enemies2.addElement(task);
            }
            completedMissions.removeAllElements();
            byte0 = rmsstream.readByte();
            for (int l1 = 0; l1 < byte0; l1++) {
                completedMissions.addElement(new Integer(rmsstream.readByte()));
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
        RmsStream rmsstream = new RmsStream();
        RmsStream.delete("rmsN");
        rmsstream.open("rmsN", 6);
        try {

            // No length is written for boxCounts. loadFromStore reads as many shorts as the array
            // currently holds, so the array must be the same size at load time.
            int i = BoxTable.boxCounts.length;
            for (int j = 0; j < i; j++) {
                rmsstream.writeShort(BoxTable.boxCounts[j]);
            }

            for (int k = 0; k < labels2.length; k++) {
                rmsstream.writeUTF(labels2[k]);
            }

            // The first capacity value is saved as capacity minus growStep, and loadFromStore
            // assigns the stored number straight back to capacity.
            rmsstream.writeShort(Item2.capacity - Item2.growStep);
            rmsstream.writeShort(Item2.trunkCapacity);
            rmsstream.writeInt(Item2.goldStackLimit);
            rmsstream.writeUnsignedByte(Item2.unusedFlagB);
            rmsstream.writeUnsignedByte(Item2.unusedFlagA);
            rmsstream.writeUnsignedByte(Item2.unusedFlagC);
            rmsstream.writeBoolean(Item2.autoRecoverEnabled);
            rmsstream.writeBoolean(Item2.unusedFlag);
            rmsstream.writeBoolean(canFly);
            rmsstream.close();
        } catch (Exception exception) {

        }
    }

    /**
     * Reads the rmsN layout written by saveToStore, and only when open reports success. A missing
     * store leaves every field at its current value.
     */
    public static void loadFromStore() {
        RmsStream rmsstream = new RmsStream();
        if (rmsstream.open("rmsN", 1)) {
            try {
                // A fresh array of the current length replaces boxCounts before filling, and that
                // length decides how many shorts are read.
                int i = BoxTable.boxCounts.length;
                BoxTable.boxCounts = new short[i];
                for (int j = 0; j < i; j++) {
                    BoxTable.boxCounts[j] = rmsstream.readShort();
                }

                for (int k = 0; k < labels2.length; k++) {
                    labels2[k] = rmsstream.readUTF();
                }

                Item2.capacity = rmsstream.readShort();
                Item2.trunkCapacity = rmsstream.readShort();
                Item2.goldStackLimit = rmsstream.readInt();
                Item2.unusedFlagB = rmsstream.readByte();
                Item2.unusedFlagA = rmsstream.readByte();
                Item2.unusedFlagC = rmsstream.readByte();
                Item2.autoRecoverEnabled = rmsstream.readBoolean();
                Item2.unusedFlag = rmsstream.readBoolean();
                canFly = rmsstream.readBoolean();
                rmsstream.close();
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
                    particlePositions[i][1] += camera.getOffsetY();
                    particlePositions[i][0] += camera.getOffsetX();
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
                // A falling particle is drawn only where isRectFree returns false for a 10 by 10
                // rectangle at its map position, which is its screen position plus the camera
                // offset.
                if (!isRectFree(particlePositions[i][0] + camera.getOffsetX(), particlePositions[i][1] + camera.getOffsetY(), 10, 10)) {
                    for (int j = 0; j < 3; j++) {
                        // Three segments fade from 0xCCCCCC to 0xAAAAAA to 0x888888. Each spans 2
                        // pixels down and moveDirection pixels sideways, giving a 6 pixel streak
                        // that leans with the drift.
                        g.setColor(0xCCCCCC - 0x222222 * j);
                        g.drawLine(particlePositions[i][0] + j * moveDirection, particlePositions[i][1] + 2 * j, particlePositions[i][0] + (j + 1) * moveDirection, particlePositions[i][1] + 2 * (j + 1));
                    }
                }
            } else if (!isRectFree(particlePositions[i][0], particlePositions[i][1], 10, 10)) {
                // b is the negative life value. At -1 the arc is 2 by 1 and at -2 it is 4 by 2,
                // offset by b so the growing ellipse stays around the landing point; the camera
                // offset is subtracted to go back to screen coordinates.
                byte b = (byte)particleLife[i];
                g.setColor(0x888888);
                g.drawArc(particlePositions[i][0] + b - camera.getOffsetX(), particlePositions[i][1] + 5 + b - camera.getOffsetY(), -b * 2, -b, 0, 360);
            }
        }
        // Updating after drawing means a particle that lands this step shows its first splash
        // frame on the next call.
        updateParticles();
    }

}
