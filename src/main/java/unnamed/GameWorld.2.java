/*
 * Runs the game's field screen: it reads the player's keys each frame, moves entities against
 * walkability checks, picks up dropped items, fires tile trigger zones and building or item
 * interactions, advances two frame timers, writes the "event" save record and builds map objects
 * from comma-separated spawn data. Nearly all state is held in static fields shared with the rest
 * of the game, so one instance's input handling changes what other screens see. Direction keys go
 * through checkHazards, which tries checkTriggerZones first and tryTalkToNpc second. The attack
 * key tries pickUpItems before it swings and turns the player. updateTimers only does work while
 * runState is 1.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public class GameWorld extends BasePanel implements Drawable, Listener {
   /**
    * Message strings in the order they were added; pickUpItems reads the newest one to decide
    * whether to stop picking up.
    */
   public static Vector allObjects = new Vector();
   /**
    * Kept one byte per message in allObjects; addMessage stores the message count at each new
    * slot.
    */
   public static byte[] rmsData = new byte[0];
   public static boolean ended;
   public static Attack activeMenu;
   public static Entity focusTarget;
   public static boolean backToTown = false;
   public static short backPlayerX;
   public static boolean eventActive;
   public static boolean continuanceOn;
   /**
    * Each element is a short[4]; saveGameState writes all four values for each element, but only
    * while continuanceOn is set.
    */
   public static Vector continuanceRects;
   public static Vector enemies2 = new Vector();
   public static short bldgSequence;
   public static byte musicVolume;
   public static short gridOriginX;
   public static short gridOriginY;
   public static boolean cameraLocked;
   public static boolean active = true;
   /**
    * One x,y pair per facing 0..3; handlePlayerInput tests a 10x10 box at that point against
    * enemies before turning the player.
    */
   public static short[][] laneOffsets = new short[4][2];
   static boolean inCombat;
   /**
    * Integer key masks, scanned from the newest entry; null means no key prompt is pending.
    */
   static Vector eventQueue;
   static Monster bossEnemy;
   public static byte mapId;
   /**
    * Flat list holding four entries per trigger zone: script path, tile column, tile row and the
    * entry point passed to load.
    */
   private static Vector dialogues = new Vector();
   public static Vector bullets = new Vector();
   private static short boxId;
   public static boolean bossDefeated;
   public static boolean hasKey;
   private static byte cursorState;
   private static short[] clipRect = null;
   public static Annotation currentLabel;
   public static boolean demoMode;
   public static boolean enabled2 = true;
   public static boolean visible = true;
   public static boolean canFly;
   public static boolean dialogOpen;
   public static Screen activeScreen;
   public static Entity[] actors;
   public static Monster player;
   public static Vector npcList = new Vector();
   private static Vector bullets2 = new Vector();
   public static Vector enemies = new Vector();
   private static Vector drops = new Vector();
   private static Vector events = new Vector();
   static short cameraX;
   static short cameraY;
   static short cameraTop;
   static short cameraLeft;
   Screen subScreen;
   public boolean needsRedraw;
   boolean needsLayout;
   public static Camera camera;
   public static byte cameraSpeed = 10;
   public static boolean autoTarget = true;
   public static boolean allowAttack = true;
   public static Item pendingTemplate;
   public static boolean dirty;
   /**
    * Name of the script last loaded by checkTriggerZones; a zone with the same script reuses
    * activeGroup.
    */
   static String bgmName = "";
   private static String currentMapName;
   public static boolean allowMove = true;
   boolean dirty2;
   public static boolean cameraLocked2;
   public static short panX;
   public static short rotation;
   public static boolean soundOn = true;
   public static boolean enabled = true;
   private static Screen cachedInput;
   public byte gameMode;
   public static short npcId;
   private static Screen activeGroup;
   public static RmsStream messageBox = null;
   public static String currentMap;
   public static String defaultMapName = "地图";

   /**
    * Returns at once while the player is dead, in kinds 3, 4 or 7, flying, or busy with a
    * pendingTemplate item, so none of those states can be interrupted by a key.
    */
   public void handlePlayerInput() {
      if (player.health <= 0 || ((Monster)player).kind == 3 || ((Monster)player).kind == 7 || ((Monster)player).kind == 4 || player.flying || pendingTemplate != null) {
         return;
      }

      // The first queued mask that matches a held key either drops that one entry (needsLayout) or
      // tears down the whole prompt.
      if (eventQueue != null) {
         int index = eventQueue.size() - 1;
         while (index >= 0) {
            int keyMask = (Integer)eventQueue.elementAt(index);
            if ((KeyState.bits & keyMask) == 0) {
               --index;
               continue;
            }

            if (needsLayout) {
               eventQueue.removeElementAt(index);
            } else {
               if (subScreen != null) {
                  subScreen.setActive(true);
                  subScreen = null;
               }

               eventQueue = null;
               activeMenu = null;
               ResourceLoader.releaseSprite(47);
               bossDefeated = needsRedraw;
            }
            break;
         }

         // Only runs when needsLayout is true, and that branch never sets eventQueue to null, so
         // size() cannot hit a null queue.
         if (needsLayout && eventQueue.size() == 0) {
            if (subScreen != null) {
               subScreen.setActive(true);
               subScreen = null;
            }

            eventQueue = null;
         }
      }

      // testAndClear consumes the key, so one press runs one action; the else-if chain allows at
      // most one of these per frame.
      if (!demoMode) {
         if (KeyState.testAndClear(2048)) {
            activateSlot(1);
         } else if (KeyState.testAndClear(4096)) {
            activateSlot(2);
         } else if (KeyState.testAndClear(256)) {
            activateSlot(0);
         } else if (KeyState.testAndClear(1024)) {
            activateSlot(3);
         } else if (KeyState.testAndClear(4)) {
            // The key does nothing unless enabled2 and either canFly or dialogOpen is set; visible
            // then chooses between toggling flight and showing the "this map cannot be flown on"
            // notice.
            if (enabled2 && (canFly || dialogOpen)) {
               if (visible) {
                  setFlyMode(!player.airborne, true);
               } else {
                  GameCanvas.showOver("该地图不可飞行", 2000, 500);
               }
            }
         } else if (KeyState.testAndClear(262144)) {
            GameCanvas.openNoteMenu();
            deselectPlayer();
         } else if (KeyState.testAndClear(2)) {
            GameCanvas.openNoteMenu();
            GameCanvas.noteScene.show();
            deselectPlayer();
         } else if (KeyState.testAndClear(524288)) {
            deselectPlayer();
            GameCanvas.openNoteMenu();
            GameCanvas.noteScene.showPage(4);
         }
      }

      if (KeyState.isSet(131136)) {
         if (demoMode) {
            startConstruction();
            return;
         }

         // A successful pick-up takes the place of the attack for this frame.
         if (pickUpItems(true)) {
            return;
         }

         if (!soundOn || player.airborne) {
            return;
         }

         // Holding the attack key while already in kind 2 advances the swing one frame; starting a
         // new attack restarts it at frame 0.
         if (((Monster)player).kind == 2) {
            player.stepIndex = (byte)player.sprite.nextFrame();
         } else {
            player.stepIndex = 0;
         }

         player.setKind(2);
         // turn the player towards a nearby enemy when attacking
         if (bossEnemy == null && player.facing < 5) {
            byte oldFacing = player.facing;

            for(int i = 0; i < enemies.size(); ++i) {
               Monster enemy = (Monster)enemies.elementAt(i);
               // Only the first enemy that passes these tests and lies close enough decides the
               // new facing, because every branch below returns.
               if (enemy.state == 0 && enemy.kind != 5 && enemy.kind != 6 && !isAreaClearFor(enemy) && enemy.targetable) {
                  if (Utils.rectsOverlap(laneOffsets[player.facing][0], laneOffsets[player.facing][1], 10, 10, enemy.posX - enemy.width / 2, enemy.posY - enemy.height, enemy.width, enemy.height)) {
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
      } else if (KeyState.isSet(32800)) {
         player.facing = 2;
         player.setKind(1);
         checkHazards();
         pickUpItems(false);
      } else if (KeyState.isSet(65664)) {
         player.facing = 3;
         player.setKind(1);
         checkHazards();
         pickUpItems(false);
      } else if (KeyState.isSet(8200)) {
         player.facing = 0;
         player.setKind(1);
         checkHazards();
         pickUpItems(false);
      } else if (KeyState.isSet(16896)) {
         player.facing = 1;
         player.setKind(1);
         checkHazards();
         pickUpItems(false);
      } else if (demoMode) {
         if (KeyState.isModified()) {
            startConstruction();
         } else {
            deselectPlayer();
         }

         // With no key held, all key bits are cleared so no stale key carries over to the next
         // frame.
         KeyState.bits = 0;
      } else {
         KeyState.bits = 0;
         deselectPlayer();
      }

   }

   /**
    * Swaps speed and sprites between flying (10) and walking (6). When byPlayer is false, landing
    * skips the ground check and the player is refreshed instead of starting the take-off.
    */
   private void setFlyMode(boolean airborne, boolean byPlayer) {
      player.airborne = airborne;
      if (player.airborne) {
         player.moveSpeedX = 10;
         player.moveSpeedY = 10;
         player.sprite = ResourceLoader.loadSprite("/flya.sprite", "/flya.png");
         if (Utils.debug) {
            ResourceLoader.releaseSprite(player.weaponSprite.imageId);
            ResourceLoader.flushCache();
         }

         player.weaponSprite = ResourceLoader.loadSprite("/flyb.sprite", player.weaponSprite.paletteId, Utils.debug);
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

         player.moveSpeedX = 6;
         player.moveSpeedY = 6;
         player.sprite = ResourceLoader.loadSprite("/actor1.sprite", "/actor1.png", Utils.debug);
         if (Utils.debug) {
            ResourceLoader.releaseSprite(player.weaponSprite.imageId);
            ResourceLoader.flushCache();
         }

         player.weaponSprite = ResourceLoader.loadSprite("/sword.sprite", player.weaponSprite.paletteId, Utils.debug);
         player.swingStep = 0;
         player.flying = false;
         player.refresh(true);
      }

   }

   /**
    * With pickAll false, only gold (type 4) and quest items some task still needs are collected.
    * With pickAll true, the method returns true after the first item added to the bag.
    */
   private boolean pickUpItems(boolean pickAll) {
      int messageCount = allObjects.size();
      if (messageCount > 0) {
         String lastMessage = (String)allObjects.elementAt(messageCount - 1);
         // While the newest message is one of these two limit notices, nothing is picked up, so
         // the notice is not added again every frame.
         if (lastMessage.equals("物品栏已满") || lastMessage.equals("金钱已上限")) {
            return false;
         }
      }

      // Walking backwards means removing the current item cannot shift the items still to be
      // visited.
      for(int i = bullets.size() - 1; i >= 0; --i) {
         Item2 item = (Item2)bullets.elementAt(i);
         // quest items are picked up when a task still needs them
         if (item.type == 3 && !pickAll) {
            int taskCount = enemies2.size();

            for(int t = 0; t < taskCount; ++t) {
               Task task = (Task)enemies2.elementAt(t);
               if (task.stepCount > 0) {
                  for(int step = 0; step < task.stepCount; ++step) {
                     for(int target = 0; target < task.stepTargets[step].length; ++target) {
                        if (task.stepTargets[step][target] == item.itemId) {
                           // Once set, pickAll stays true for the rest of the loop, so every item
                           // after this quest item is also treated as collectable.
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

         if (item.type == 4 || pickAll) {
            if (canReach(player, item)) {
               // Gold that would push goldInBag past maxGold is left on the ground, for example
               // 990 held, 20 dropped and a limit of 1000.
               if (item.type == 4 && Item2.goldInBag + item.count > Item2.maxGold) {
                  addMessage("金钱已上限");
               } else if (Item2.addToBag(item)) {
                  updateSkillTask(item, true);
                  removeHazard(item);
                  addMessage("获得:" + item.name);
                  if (pickAll) {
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
    * Grows rmsData by one byte per call and copies the old bytes, so after three messages it holds
    * {1, 2, 3}. Past 127 messages the byte cast wraps, so the 128th slot holds -128.
    */
   public static void addMessage(String message) {
      allObjects.addElement(message);
      byte[] oldData = rmsData;
      rmsData = new byte[allObjects.size()];
      System.arraycopy(oldData, 0, rmsData, 0, oldData.length);
      rmsData[rmsData.length - 1] = (byte)allObjects.size();
   }

   public void checkHazards() {
      // Tests the point one move step in front of the player; a trigger zone wins over talking,
      // and either one drops the player's selection.
      int[] point = getFacingPoint(player);
      if (this.checkTriggerZones(point[0], point[1])) {
         this.deselectPlayer();
      } else if (this.tryTalkToNpc()) {
         this.deselectPlayer();
      }
   }

   /**
    * Offsets the position by one move step in the facing direction; for example facing 2 at (100,
    * 50) with moveSpeedX 6 gives (94, 50). A facing of 4 or more leaves {0, 0}.
    */
   public int[] getFacingPoint(Monster monster) {
      int[] point = new int[2];
      switch(monster.facing) {
         case 0:
            point[0] = monster.posX;
            point[1] = monster.posY - monster.moveSpeedY;
            break;
         case 1:
            point[0] = monster.posX;
            point[1] = monster.posY + monster.moveSpeedY;
            break;
         case 2:
            point[0] = monster.posX - monster.moveSpeedX;
            point[1] = monster.posY;
            break;
         case 3:
            point[0] = monster.posX + monster.moveSpeedX;
            point[1] = monster.posY;
      }

      return point;
   }

   /**
    * A building with a non-empty script opens that screen at "main"; an unlocked item fires its
    * "touch" event and becomes pendingTemplate, which blocks handlePlayerInput. focusTarget is
    * cleared whether or not anything happened, so each target is tried once.
    */
   private boolean tryTalkToNpc() {
      if (focusTarget != null) {
         if (focusTarget.entityType == 2) {
            Building building = (Building)focusTarget;
            if (building.scriptPath != null && !building.scriptPath.equals("")) {
               cachedInput = ResourceLoader.loadScreen(building.scriptPath, this);
               if (cachedInput != null) {
                  setModeIdle();
                  boxId = building.scriptArg;
                  cachedInput.load("main");
                  focusTarget = null;
                  return true;
               }
            }
         } else if (focusTarget.entityType == 1) {
            Item item = (Item)focusTarget;
            if (!item.locked) {
               npcId = item.arg;
               if (item.triggerEvent("touch")) {
                  setModeIdle();
                  pendingTemplate = (Item)focusTarget;
                  focusTarget = null;
                  return true;
               }
            }
         }

         focusTarget = null;
      }

      return false;
   }

   // Moves the entity horizontally, then vertically, stopping at the first blocked position
   public void moveSprite(Entity entity, int dx, int dy, boolean flag) {
      byte type = entity.entityType;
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
            // The step is the whole remaining distance, but never less than 4 pixels.
            int step = Math.max(Math.abs(dx) - travelled, 4);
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
            int step = Math.max(Math.abs(dy) - travelled, 4);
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
      if (inCombat && activeGroup != null) {
         inCombat = false;
         this.setModeIdle();
         activeGroup.load(currentMapName);
         return true;
      } else {
         // Map 0 has no trigger zones.
         if (mapId != 0) {
            int size = dialogues.size();
            int hitColumn = -1;
            int hitRow = -1;

            // each zone takes four entries: script, column, row, entry point
            for(int i = 0; i < size; i += 4) {
               // Zones are single 16-pixel tiles, so column 3, row 5 covers (48, 80) to (63, 95);
               // they are tested against the player's box centred at px with its bottom edge at
               // py.
               int zoneX = (Integer)dialogues.elementAt(i + 1) * 16;
               int zoneY = (Integer)dialogues.elementAt(i + 2) * 16;
               if (Utils.rectsOverlap(px - player.width / 2, py - player.height, player.width, player.height, zoneX, zoneY, 16, 16)) {
                  String script = (String)dialogues.elementAt(i);
                  if (!bgmName.equals(script) || activeGroup == null) {
                     activeGroup = ResourceLoader.loadScreen(script, this);
                     bgmName = script;
                  }

                  if (activeGroup != null) {
                     this.setModeIdle();
                     activeGroup.load((String)dialogues.elementAt(i + 3));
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

   public void updateTimers() {
      if (runState == 1) {
         switch(mapId) {
            case 1:
               // On map 1, once bossDefeated is set, input is handled here as well. The skill
               // screen opens once, when skill slot 0 is first filled, and hasKey blocks it
               // afterwards.
               if (bossDefeated) {
                  handlePlayerInput();
                  if (player.skillIds[0] != 0 && !hasKey) {
                     hasKey = true;
                     ResourceLoader.loadScreen("/npc/npc_jineng.s", GameCanvas.mapScene).load("main");
                  }
               }
               break;
            default:
               break;
         }

         if (rotation > 0) {
            ++bldgSequence;
            // Fires once every musicVolume * 12 + 1 ticks; for example musicVolume 2 decrements
            // rotation on the 25th tick and shifts the camera by panX.
            if (bldgSequence > musicVolume * 12) {
               bldgSequence = 0;
               --rotation;
               this.setCameraOffset(1, 2, panX);
            }
         }

         // countdown; the player dies when it runs out
         if (cameraLocked) {
            ++gridOriginX;
            // gridOriginY is the limit in units of 12 ticks; with a limit of 30, after 120 ticks
            // the display shows 20, and past 360 ticks the player loses full health and is put in
            // kind 5.
            if (gridOriginX > gridOriginY * 12) {
               cameraLocked = false;
               player.addHealth(-player.maxHealth);
               ((Monster)player).kind = 5;
               active = false;
               player.attacking = false;
               player.cooldown = 3;
            } else {
               Utils.drawTimedText(7, "" + (gridOriginY - gridOriginX / 12), GameCanvas.screenWidth - 25, 5, 20, 25, 2000);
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
      dirty2 = true;
      RmsStream.evict("event");
      RmsStream stream = new RmsStream();
      stream.initBuffer("event");

      try {
         stream.writeBoolean(allowMove);
         stream.writeUTF(currentMap);
         stream.writeUTF(defaultMapName);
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
         stream.writeBoolean(dialogOpen);
         stream.writeBoolean(autoTarget);
         stream.writeBoolean(soundOn);
         stream.writeBoolean(GameMenu.enabled);
         stream.writeUTF(ScriptManager.currentScript);
         // While input is locked, the state saved before the lock is written instead of the
         // current enabled flag.
         if (GameCanvas.inputLocked) {
            stream.writeBoolean(GameCanvas.savedInputState);
         } else {
            stream.writeBoolean(enabled);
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

         stream.writeByte(cursorState);
         stream.writeUTF(GameCanvas.musicPath);
         stream.writeBoolean(cameraLocked);
         stream.writeShort(rotation);
      } catch (IOException e) {
         e.printStackTrace();
      }

      // Runs after the catch, so the stream is closed even when a write throws IOException.
      stream.close();
      stream = null;
   }

   /**
    * Opens a fresh "event" buffer in messageBox, resets state, loads map 0 and makes this screen
    * the only view on the stack.
    */
   public void startNewGame() {
      messageBox = new RmsStream();
      messageBox.initBuffer("event");
      GameMenu.enabled = true;
      this.gameMode = 2;
      this.resetState();
      this.initMap(0);
      GameCanvas.clearViews();
      GameCanvas.pushView(this);
   }

   public boolean spawnObject(int type, int subType, int posX, int posY, String data, int extra) {
      // Every case reads its arguments from data split on commas; a non-numeric entry in cases 2
      // or 3 throws NumberFormatException from parseInt.
      String[] args = Utils.split(data, ',');
      switch(type) {
         case 2: {
            // Enemies are skipped while attacks are off or the player is back in town, but the
            // call still reports success.
            if (!allowAttack || backToTown) {
               return true;
            }

            int column = posX / 16;
            int row = posY / 16;
            Monster monster = new Monster(this);
            int pick = Utils.randomIndex(args.length);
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
               monster.kind = 6;
               monster.setCaughtBy(ResourceLoader.loadSprite("/cxdh.sprite", "/cxdh.png"));
            } else {
               monster.setTarget(0, 0, 0);
            }

            monster.alive = true;
            addEntity(monster);
            break;
         }
         case 3: {
            Building building = new Building(this, 0);
            building.kind = Building.tag;
            building.setPosition(posX, posY);
            building.sprite = ResourceLoader.loadSprite(Building.modelPaths[subType], Building.modelFiles[subType]);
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

            addEntity(building);
            break;
         }
         case 4: {
            int index = subType;
            // subType is not passed on; every object of this kind spawns with index 0.
            spawnSpecialObject(0, posX, posY);
            break;
         }
         case 6: {
            Entity object = new Entity(this);
            object.setPosition(posX, posY);
            // The first two arguments name the sprite and image files, and subType selects the
            // frame shown.
            object.sprite = ResourceLoader.loadSprite(args[0], args[1]);
            object.sprite.setFrame(subType);
            short[] frame = object.sprite.getFrameRect();
            object.width = frame[2];
            object.height = frame[3];
            addEntity(object);
            break;
         }
         default:
            break;
      }

      return true;
   }
}
