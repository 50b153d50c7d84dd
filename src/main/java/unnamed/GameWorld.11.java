/*
 * Runs the in-game world screen: it paints the map's objects, entities and HUD, plays the screen
 * effects, and saves and loads game state to record stores. World state lives in static fields
 * shared with the rest of the game, so the draw helpers read the player, the camera and the effect
 * flags directly instead of taking them as arguments. The effect helpers work frame by frame: each
 * call advances a counter (curtain height, fade time, text timer) and, when it finishes, marks the
 * waiting Collider done and clears it. Saving writes player state, then items via writeItems, then
 * the script and world flags, in a fixed order that readWorldState and the rest of the loader must
 * mirror byte for byte.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameWorld extends Screen implements Updatable, Drawable {
    public static Camera camera;
    public static byte baseDelay = 10;
    /**
     * Set to 2 by centerCamera together with followTarget.
     */
    private static byte followMode;
    private static Entity followTarget;
    public static Entity[] entities;
    public static Monster player;
    private static Vector objectList = new Vector();
    private static Vector actorList = new Vector();
    private static Vector bombs = new Vector();
    private static Vector movingEntities = new Vector();
    private static Vector extraList = new Vector();
    public static Vector sharedList = new Vector();
    private static Collider currentCollider;
    private static Collider nextCollider;
    public static Collider curtainCallback;
    public static boolean enabled;
    private static byte progress;
    static short minX;
    static short minY;
    static short maxX;
    static short maxY;
    public static boolean tipsEnabled = true;
    public static boolean controlEnabled = true;
    static Vector hintKeys;
    public static Vector floatingTexts = new Vector();
    /**
     * Parallel to floatingTexts: entry n is the countdown for text n, so both must always have the
     * same length and be changed together.
     */
    public static byte[] floatingTextTimers = new byte[0];
    public static String pendingText;
    public static boolean eventRunning;
    public static boolean hasMarkers;
    public static Vector markers;
    boolean ready;
    public static Vector pendingEvents = new Vector();
    public static Vector finishedEvents = new Vector();
    /**
     * Read by drawFlash for the even-frame blink and the end test; nothing in this class advances
     * it.
     */
    public int flashBaseTime = 0;
    public static short rotation;
    public static boolean inputState = true;
    public static boolean extraMode;
    public static boolean secondaryMode;
    /**
     * Each layer is a Vector of two-element Sprite arrays: a base sprite and an optional overlay,
     * both positioned in world coordinates.
     */
    static Vector[] spriteLayers = null;
    public byte gameMode;
    /**
     * Four anchor points for the bottom slots, two on each side of the screen, with the outer ones
     * raised 13 pixels above the bottom edge.
     */
    public static short[][] slotPositions = {{0, (short) (GameCanvas.screenHeight - 13)}, {32, GameCanvas.screenHeight}, {(short) (GameCanvas.screenWidth - 30 - 32), GameCanvas.screenHeight},
            {(short) (GameCanvas.screenWidth - 30), (short) (GameCanvas.screenHeight - 13)}};
    public static Sprite hintSprite;
    /**
     * Transform fade clock, in the units drawTransform adds 75 of per frame while fading is set.
     */
    private short fadeTime;
    private boolean fading;
    public static boolean curtainClosing;
    public static boolean curtainActive;
    /**
     * Current bar height in pixels, grown or shrunk by curtainSpeed each frame by drawCurtain.
     */
    public static short curtainHeight;
    public static byte curtainSpeed = 3;
    /**
     * Target height for closing. Opening also counts this value down, so it has to be restored
     * before the next close.
     */
    public static short curtainMax = 50;
    public static boolean flashing;
    /**
     * A flashBaseTime value after which the flash stops; 0 means the flash runs until flashing is
     * cleared elsewhere.
     */
    public static int flashEnd;
    public static int flashColor = 0;
    private boolean transforming;
    Collider transformCallback;
    public static RmsStream store = null;
    public static String mapName = "地图";
    public static boolean inCapital;
    public static short mapTicks;
    public static short mapCounter;
    public static byte mapState;
    public static boolean mapChanged;
    public static String[] slotLabels = {"", "", "", ""};
    static byte bgSetting = 0;
    public static Random random = new Random();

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
        if (hintKeys != null) {
            // Walks the key list from the end and draws one glyph for each recognised value;
            // unrecognised values draw nothing.
            int n = hintKeys.size() - 1;
            while (n >= 0) {
                switch ((Integer) hintKeys.elementAt(n)) {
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
                        hintSprite.nextFrame();
                        hintSprite.paint(x, y + 20, 2000, null);
                        break;
                    }
                    case 2: {
                        if (hintSprite == null) {
                            hintSprite = Renderer.loadSprite("/ann.sprite", "/ann.png");
                        }
                        hintSprite.setAction(1);
                        hintSprite.nextFrame();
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
        if (flashing) {
            // The overlay is drawn only on even values of flashBaseTime, so the screen blinks
            // instead of staying filled.
            if (this.flashBaseTime % 2 == 0) {
                Renderer.fillRect((byte) 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 20, flashColor, 2000);
            }
            if (flashEnd != 0 && this.flashBaseTime > flashEnd) {
                flashing = false;
                flashEnd = 0;
            }
        }
    }

    // Black bars closing in from the top and bottom, or opening again.
    private void drawCurtain(Graphics graphics) {
        if (curtainActive) {
            if (curtainClosing) {
                // While closing, the height grows until it reaches or passes curtainMax. With max
                // 50 and speed 3 that takes 17 frames and stops at 51, so the height can overshoot
                // by up to speed-1.
                if (curtainHeight < curtainMax) {
                    curtainHeight = (short) (curtainHeight + curtainSpeed);
                } else if (curtainCallback != null) {
                    // The callback is marked done once and then dropped, so later frames of a
                    // fully closed curtain do not signal again.
                    curtainCallback.setDone(true);
                    curtainCallback = null;
                }
            } else if (curtainMax > 1) {
                // Opening shrinks both the target and the height by the same step until curtainMax
                // is 1 or less. From 50 with speed 3 it ends at -1 after 17 frames.
                curtainMax = (short) (curtainMax - curtainSpeed);
                curtainHeight = (short) (curtainHeight - curtainSpeed);
            } else if (curtainCallback != null) {
                curtainCallback.setDone(true);
                curtainCallback = null;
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
            useSlot(n, 15 + slotPositions[n][0], slotPositions[n][1] - 4);
            // n*11 picks the n-th 11x11 cell of image 195, so each slot shows its own small badge
            // at its top-right corner.
            Renderer.drawClip(195, slotPositions[n][0] + 30 - 11, slotPositions[n][1] - 11, n * 11, 0, 11, 11, 20);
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
        if (spriteLayers != null) {
            int layer = 0;
            while (layer < spriteLayers.length) {
                if (spriteLayers[layer] != null) {
                    int index = spriteLayers[layer].size() - 1;
                    // Entries are drawn from the end of each layer back to the start, so earlier
                    // entries land on top.
                    while (index >= 0) {
                        Sprite[] spriteArray = (Sprite[]) spriteLayers[layer].elementAt(index);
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
                            spriteArray[1].nextFrame();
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
        Renderer.drawRegionLayered(elapsed < duration / 2 ? (int) player.appearance.imageId : (int) player.skillBonus, player.posX - camera.getX() - 23, player.posY - camera.getY() - 22, 0, 0, 46, 22, 2000 - (elapsed <= duration / 2 ? elapsed : duration - elapsed));
        if (this.fading) {
            this.fadeTime = (short) (this.fadeTime + 75);
        }
        // Completion needs fadeTime above 4500. From 0 at 75 per frame that is 61 frames (4575),
        // so the new image stays on screen for a short hold after the crossover.
        if (this.fadeTime >= duration && this.fadeTime > duration + 500) {
            this.transformCallback.setDone(true);
            this.transformCallback = null;
            this.transforming = false;
            this.fadeTime = 0;
            Renderer.overlay = null;
            this.fading = false;
            // The new image id is committed only after the fade, so an interrupted fade leaves the
            // old appearance in place.
            player.appearance.imageId = player.skillBonus;
            int animation = player.getAnimation();
            // The weapon sprite is attached while animation 8 is active, and then the animation
            // the player had before is restored.
            player.setAnimation(8);
            player.setWeaponSprite(Renderer.loadSpriteFrame("/sword.sprite", "sword0_1", NumberText.resources));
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
                    byte[] byArray = floatingTextTimers;
                    floatingTextTimers = new byte[floatingTextTimers.length - 1];
                    System.arraycopy(byArray, 0, floatingTextTimers, 0, n);
                    System.arraycopy(byArray, n + 1, floatingTextTimers, n, floatingTextTimers.length - n);
                }
            }
            --n;
        }
    }

    private void drawEntities(Graphics graphics) {
        int n;
        if (entities != null) {
            int count = entities.length;
            n = 0;
            while (n < count) {
                // Null slots and hidden entities in the fixed array are skipped.
                if (entities[n] != null && entities[n].visible) {
                    entities[n].draw(entities[n].posX - camera.getX(), entities[n].posY - camera.getY());
                }
                ++n;
            }
        }
        n = movingEntities.size() - 1;
        while (n >= 0) {
            Entity entity = (Entity) movingEntities.elementAt(n);
            // Moving entities are updated inside the draw pass, so their logic advances once for
            // each painted frame.
            entity.update();
            entity.draw(entity.posX - camera.getX(), entity.posY - camera.getY());
            --n;
        }
    }

    private void drawStatus(Graphics graphics, int x, int y) {
        Renderer.drawImageLayered(37, x, y, 20, 0, 2000);
        if (player.exp != 0) {
            // The experience line is up to 90 pixels long, scaled by exp over the amount needed,
            // and is skipped entirely when exp is 0.
            Renderer.drawLine(x + 32, y + 17, x + 32 + player.exp * 90 / player.getExpNeeded(), y + 17, 20, 16772929, 2000);
            Renderer.drawLine(x + 32, y + 18, x + 32 + player.exp * 90 / player.getExpNeeded(), y + 17, 20, 15968000, 2000);
        }
        // Health and mana bars are regions of images 38 and 98 cut to 91*value/max pixels.
        // Example: hp 50 of maxHp 200 gives 22 pixels.
        Renderer.drawRegion(38, x + 32, y + 9, 0, 0, player.hp * 91 / player.maxHp, 5, 20, 0, 2000);
        Renderer.drawRegion(98, x + 32, y + 22, 0, 0, player.mp * 91 / player.maxMp, 5, 20, 0, 2000);
        NumberText.draw(0, "" + player.hp + "/" + player.maxHp, x + 113, y + 5, 2000);
        NumberText.draw(0, "" + player.mp + "/" + player.maxMp, x + 113, y + 18, 2000);
        NumberText.draw(0, "" + player.level, x + 39, y + 33, 2000);
    }

    public static void disposeGame() {
        // World contents are reset first; then the camera is released and both the static camera
        // field and Camera.instance are cleared, so the next game builds a fresh one.
        resetWorld();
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
        int clampedLeft = Math.max(left, minX);
        int clampedTop = Math.max(top, minY);
        // Example: a 240-wide screen on a map from 0 to 1000 with the player at x 950 gives left
        // 830, clamped to 1000-240 = 760. With the player at x 500 it gives 380, which is
        // unchanged.
        int cameraX = Math.min(clampedLeft, maxX - GameCanvas.screenWidth);
        int cameraY = Math.min(clampedTop, maxY - GameCanvas.screenHeight);
        camera.moveTo(cameraX, cameraY);
        followMode = 2;
        followTarget = player;
    }

    public static void setMapName(String newName) {
        mapName = newName;
        // A new name restarts the map-name counters and raises mapChanged, so the name display
        // runs again from its first state.
        mapTicks = 0;
        mapCounter = 0;
        mapState = 0;
        mapChanged = true;
        if (newName.equals("王城")) {
            inCapital = true;
        } else {
            inCapital = false;
            // Track 165 starts for every map except the one matched above; entering that map
            // leaves the current music playing.
            Renderer.playMusic(165);
        }
    }

    public static void saveBackgroundRecord() {
        store = new RmsStream();
        // The old record is deleted before reopening, so the store holds only the single bgSetting
        // byte written next. Write errors are ignored.
        RmsStream.delete("DotaBG");
        store.open("DotaBG", 6);
        try {
            store.writeUnsignedByte(bgSetting);
        } catch (IOException iOException) {
        }
        store.close();
    }

    public static void loadBackgroundRecord() {
        store = new RmsStream();
        // bgSetting keeps its current value when the store cannot be opened or the read fails.
        if (store.open("DotaBG", 1)) {
            try {
                bgSetting = store.readByte();
            } catch (IOException iOException) {
            }
            store.close();
        }
    }

    public static void saveGameSlot(int slotIndex) {
        store = new RmsStream();
        // The slot's record is deleted and rewritten from scratch. The loader must read the fields
        // back in exactly the order they are written below.
        RmsStream.delete("record" + slotIndex);
        store.open("record" + slotIndex, 6);
        writePlayerState(store);
        writeItems(store);
        try {
            store.writeShort(ScriptManager.currentScript);
            if (GameCanvas.inputLocked) {
                // While input is locked, the state saved before the lock is stored, so loading
                // never restores the temporary locked state.
                store.writeBoolean(GameCanvas.savedInputState);
            } else {
                store.writeBoolean(inputState);
            }
            store.writeBoolean(hasMarkers);
            if (hasMarkers) {
                int count = markers.size();
                // Marker count is written as one unsigned byte and is followed by four shorts per
                // marker.
                store.writeUnsignedByte(count);
                int n = 0;
                while (n < count) {
                    short[] marker = (short[]) markers.elementAt(n);
                    store.writeShort(marker[0]);
                    store.writeShort(marker[1]);
                    store.writeShort(marker[2]);
                    store.writeShort(marker[3]);
                    ++n;
                }
            }
            store.writeByte(progress);
            store.writeShort(GameCanvas.musicPath);
            store.writeBoolean(extraMode);
            store.writeShort(rotation);
            store.writeBoolean(eventRunning);
            store.writeBoolean(tipsEnabled);
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }
        // The slot label is updated after writing, whether or not the writes succeeded, and then
        // the whole label list is saved.
        slotLabels[slotIndex] = "等级 " + player.level + "/n" + mapName;
        store.close();
        saveSlotLabels();
    }

    public static void deleteGameSlot(int slotIndex) {
        store = new RmsStream();
        RmsStream.delete("record" + slotIndex);
        // The label is cleared and the label list saved again, so the slot menu shows the slot as
        // empty.
        slotLabels[slotIndex] = "";
        saveSlotLabels();
        store.close();
    }

    public boolean loadGameSlot(int slotIndex) {
        store = new RmsStream();
        // With no record for the slot, a message is shown and the method returns false with no
        // other state changed.
        if (!store.open("record" + slotIndex, 1)) {
            GameCanvas.showMessage("没有存档");
            return false;
        }
        eventRunning = false;
        // A running event is stopped and the event record evicted before switching screens.
        // Nothing is read from the slot here; the opened record stays in the static store field.
        RmsStream.evict("event");
        GameCanvas.clearViews();
        GameMenu.resumed = true;
        this.gameMode = 2;
        changeState(0);
        GameCanvas.pushView(this);
        return true;
    }

    // Writes equipped items, then the bag, then the storage.
    private static void writeItems(RmsStream rmsStream) {
        try {
            int n;
            int n2;
            // Each equipped slot starts with a presence byte (0 empty, 1 item), followed by type,
            // id, quantity, level and the type-specific fields.
            for (n = 0; n < Item2.equipped.length; ++n) {
                if (Item2.equipped[n] == null) {
                    rmsStream.writeUnsignedByte(0);
                    continue;
                }
                rmsStream.writeUnsignedByte(1);
                rmsStream.writeUnsignedByte(Item2.equipped[n].type);
                rmsStream.writeShort(Item2.equipped[n].id);
                rmsStream.writeUnsignedByte(Item2.equipped[n].quantity);
                rmsStream.writeUnsignedByte(Item2.equipped[n].level);
                // Type 0 items also carry their levelValues shorts, skillLevels bytes and the
                // first expTable entry; type 1 items carry magicBonus. The reader relies on these
                // arrays having the same lengths when it rebuilds the item.
                if (Item2.equipped[n].type == 0) {
                    n2 = 0;
                    while (n2 < Item2.equipped[n].levelValues.length) {
                        rmsStream.writeShort(Item2.equipped[n].levelValues[n2]);
                        ++n2;
                    }
                    n2 = 0;
                    while (n2 < Item2.equipped[n].skillLevels.length) {
                        rmsStream.writeUnsignedByte(Item2.equipped[n].skillLevels[n2]);
                        ++n2;
                    }
                    rmsStream.writeShort(Item2.equipped[n].expTable[0]);
                } else if (Item2.equipped[n].type == 1) {
                    rmsStream.writeShort(Item2.equipped[n].magicBonus);
                }
            }
            // The extra slot count comes before the bag, because the reader uses it to size the
            // bag array before reading any entries.
            rmsStream.writeUnsignedByte(Item2.extraBagSlots);
            int bagLength = Item2.bag.length;
            rmsStream.writeShort(bagLength);
            for (n = 0; n < bagLength; ++n) {
                if (Item2.bag[n] == null) {
                    rmsStream.writeUnsignedByte(0);
                    continue;
                }
                rmsStream.writeUnsignedByte(1);
                rmsStream.writeUnsignedByte(Item2.bag[n].type);
                rmsStream.writeShort(Item2.bag[n].id);
                // For type 4 the int field is count, and for other types it is quantity; both are
                // written as a full int here, unlike the single byte used for equipped items.
                if (Item2.bag[n].type == 4) {
                    rmsStream.writeInt(Item2.bag[n].count);
                } else {
                    rmsStream.writeInt(Item2.bag[n].quantity);
                }
                rmsStream.writeUnsignedByte(Item2.bag[n].level);
                if (Item2.bag[n].type == 0) {
                    n2 = 0;
                    while (n2 < Item2.bag[n].levelValues.length) {
                        rmsStream.writeShort(Item2.bag[n].levelValues[n2]);
                        ++n2;
                    }
                    n2 = 0;
                    while (n2 < Item2.bag[n].skillLevels.length) {
                        rmsStream.writeUnsignedByte(Item2.bag[n].skillLevels[n2]);
                        ++n2;
                    }
                    rmsStream.writeShort(Item2.bag[n].expTable[0]);
                } else if (Item2.bag[n].type == 1) {
                    rmsStream.writeShort(Item2.bag[n].magicBonus);
                }
                rmsStream.writeUnsignedByte(Item2.bag[n].stackCount);
            }
            // Bag and storage each end with two int counters after their entries.
            rmsStream.writeInt(Item2.bagCounter);
            rmsStream.writeInt(Item2.bagTotal);
            int storageLength = Item2.storage.length;
            rmsStream.writeShort(storageLength);
            n = 0;
            while (n < storageLength) {
                if (Item2.storage[n] == null) {
                    rmsStream.writeUnsignedByte(0);
                } else {
                    rmsStream.writeUnsignedByte(1);
                    rmsStream.writeUnsignedByte(Item2.storage[n].type);
                    rmsStream.writeShort(Item2.storage[n].id);
                    if (Item2.storage[n].type == 4) {
                        rmsStream.writeInt(Item2.storage[n].count);
                    } else {
                        rmsStream.writeInt(Item2.storage[n].quantity);
                    }
                    rmsStream.writeUnsignedByte(Item2.storage[n].level);
                    if (Item2.storage[n].type == 0) {
                        n2 = 0;
                        while (n2 < Item2.storage[n].levelValues.length) {
                            rmsStream.writeShort(Item2.storage[n].levelValues[n2]);
                            ++n2;
                        }
                        n2 = 0;
                        while (n2 < Item2.storage[n].skillLevels.length) {
                            rmsStream.writeUnsignedByte(Item2.storage[n].skillLevels[n2]);
                            ++n2;
                        }
                        rmsStream.writeShort(Item2.storage[n].expTable[0]);
                    } else if (Item2.storage[n].type == 1) {
                        rmsStream.writeShort(Item2.storage[n].magicBonus);
                    }
                    rmsStream.writeUnsignedByte(Item2.storage[n].stackCount);
                }
                ++n;
            }
            rmsStream.writeInt(Item2.storageCounter);
            rmsStream.writeInt(Item2.storageTotal);
        } catch (Exception exception) {
        }
    }

    private void readWorldState(RmsStream rmsStream) {
        int n;
        try {
            // Exactly two equipped slots are read, so the writer's Item2.equipped length must also
            // be 2 for the rest of the stream to line up.
            Item2.equipped = new Item2[2];
            int n2 = 0;
            while (n2 < Item2.equipped.length) {
                if (rmsStream.readByte() == 1) {
                    // Quantity is read as a byte here, matching the single byte that writeItems
                    // writes for equipped items.
                    Item2.equipped[n2] = Item2.create(rmsStream.readByte(), rmsStream.readShort(), rmsStream.readByte());
                    Item2.equipped[n2].level = rmsStream.readByte();
                    if (Item2.equipped[n2].type == 0) {
                        n = 0;
                        while (n < Item2.equipped[n2].levelValues.length) {
                            Item2.equipped[n2].levelValues[n] = rmsStream.readShort();
                            ++n;
                        }
                        n = 0;
                        while (n < Item2.equipped[n2].skillLevels.length) {
                            Item2.equipped[n2].skillLevels[n] = rmsStream.readByte();
                            ++n;
                        }
                        Item2.equipped[n2].expTable[0] = rmsStream.readShort();
                    } else if (Item2.equipped[n2].type == 1) {
                        Item2.equipped[n2].magicBonus = rmsStream.readShort();
                    }
                }
                ++n2;
            }
            Item2.extraBagSlots = rmsStream.readByte();
            // bagSize is increased by the stored extra slots and the bag is allocated at that
            // size. The stored entry count must not be larger, or the loop runs past the array.
            Item2.bagSize += Item2.extraBagSlots;
            Item2.bag = new Item2[Item2.bagSize];
            short bagCount = rmsStream.readShort();
            int n3 = 0;
            while (n3 < bagCount) {
                if (rmsStream.readByte() == 1) {
                    // Bag and storage entries read a full int as the third argument, matching the
                    // count or quantity int that writeItems writes.
                    Item2.bag[n3] = Item2.create(rmsStream.readByte(), rmsStream.readShort(), rmsStream.readInt());
                    Item2.bag[n3].level = rmsStream.readByte();
                    if (Item2.bag[n3].type == 0) {
                        n = 0;
                        while (n < Item2.bag[n3].levelValues.length) {
                            Item2.bag[n3].levelValues[n] = rmsStream.readShort();
                            ++n;
                        }
                        n = 0;
                        while (n < Item2.bag[n3].skillLevels.length) {
                            Item2.bag[n3].skillLevels[n] = rmsStream.readByte();
                            ++n;
                        }
                        Item2.bag[n3].expTable[0] = rmsStream.readShort();
                    } else if (Item2.bag[n3].type == 1) {
                        Item2.bag[n3].magicBonus = rmsStream.readShort();
                    }
                    Item2.bag[n3].stackCount = rmsStream.readByte();
                }
                ++n3;
            }
            Item2.bagCounter = rmsStream.readInt();
            Item2.bagTotal = rmsStream.readInt();
            // Storage is allocated at storageSize, not at the stored length, so a stored count
            // larger than storageSize would overrun it.
            Item2.storage = new Item2[Item2.storageSize];
            short storageCount = rmsStream.readShort();
            int n4 = 0;
            while (n4 < storageCount) {
                if (rmsStream.readByte() == 1) {
                    Item2.storage[n4] = Item2.create(rmsStream.readByte(), rmsStream.readShort(), rmsStream.readInt());
                    Item2.storage[n4].level = rmsStream.readByte();
                    if (Item2.storage[n4].type == 0) {
                        n = 0;
                        while (n < Item2.storage[n4].levelValues.length) {
                            Item2.storage[n4].levelValues[n] = rmsStream.readShort();
                            ++n;
                        }
                        n = 0;
                        while (n < Item2.storage[n4].skillLevels.length) {
                            Item2.storage[n4].skillLevels[n] = rmsStream.readByte();
                            ++n;
                        }
                        Item2.storage[n4].expTable[0] = rmsStream.readShort();
                    } else if (Item2.storage[n4].type == 1) {
                        Item2.storage[n4].magicBonus = rmsStream.readShort();
                    }
                    Item2.storage[n4].stackCount = rmsStream.readByte();
                }
                ++n4;
            }
            Item2.storageCounter = rmsStream.readInt();
            Item2.storageTotal = rmsStream.readInt();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
