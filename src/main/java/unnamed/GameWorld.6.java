/*
 * Runs one frame of the world simulation: breakable, loot and moving buildings, NPC alert markers,
 * thrown loot items, enemy combat, projectile drops, bombs and screen shake. Nearly all state is
 * static and shared: Vectors of buildings, monsters, drops, bombs, bullets and NPCs, plus the
 * player, the boss and the camera. Every method reads and changes those lists in place. Contacts
 * found in updateBattle and updateSpawners go to applyHit or knockBack, which change health and
 * set hit reactions. Hits and loot add visuals through spawnEffect or spawnDamageText into the two
 * effectLayers. Most lists are walked back to front so that entries can be removed inside the
 * loop.
 */
package unnamed;
import java.util.Vector;

public class GameWorld extends Screen implements Updatable, Drawable {
   /**
    * Its shakeX and shakeY are changed frame by frame in updatePowerEffect, and its offsetX and
    * offsetY are used to shift the player's box before sprite tests in updateSpawners.
    */
   public static Camera camera;
   public static byte cameraSpeed = 10;
   private static byte cameraMode;
   public static Monster player;
   /**
    * Holds Item NPCs; updateAllies drops finished ones, and findUnitById searches here for units
    * tied to monsters.
    */
   public static Vector npcList = new Vector<>();
   /**
    * Holds Building entries, which updateEffects handles according to each one's kind.
    */
   private static Vector effects = new Vector<>();
   /**
    * Holds Monster entries; updateBattle removes null slots, and checkBossDefeat compares its size
    * with enemyCount.
    */
   public static Vector enemies = new Vector<>();
   /**
    * Holds Entity drops, handled by type in updateBattle (moving, timed, fading), each removed
    * once done or near its target.
    */
   private static Vector drops = new Vector<>();
   /**
    * Holds Bomb entries; updateSpawners removes them once alive is false and ticks the rest.
    */
   private static Vector blocks = new Vector<>();
   /**
    * Holds Item2 entries that moveBullets eases toward their target points.
    */
   public static Vector bullets = new Vector<>();
   public static byte mapId;
   private static Collider activeGroup;
   private static Collider cachedInput;
   /**
    * Revealed and cleared by updateEffects when a moving building reaches its target.
    */
   public static Collider bldgTargetInput;
   private static byte cursorState;
   public static short[] buildOrder = {13, 10, 3, 9};
   /**
    * Cleared when it is no longer alive or when its timer goes below zero in updateSpawners.
    */
   public static Bomb activeMenu;
   /**
    * updateBattle does anything only while this, allowNpcActions and a nonzero mapId all hold.
    */
   public static boolean autoTarget = true;
   /**
    * Set whenever drops or extraSprites change, so other code can tell the lists have changed.
    */
   public static boolean dirty;
   boolean dirty2;
   /**
    * Holds Task entries whose npcId is matched against NPC types in updateAllies.
    */
   public static Vector enemies2 = new Vector<>();
   /**
    * Frame counter for shaking; its remainder mod 2 or 4 picks each frame's shake direction.
    */
   public int flashBaseTime = 0;
   /**
    * Selects the shake pattern (1 to 4, 0 for none); it goes back to 0 when cameraOffset counts
    * down to 0.
    */
   private static byte attackPhase = 0;
   /**
    * Shake amplitude in pixels for patterns 1 and 2.
    */
   public static byte colorIndex;
   /**
    * Remaining shake frames; only a positive value counts down and ends the pattern.
    */
   public static int cameraOffset = 0;
   public static boolean allowNpcActions = true;
   /**
    * A value of 0 waits for the boss to die; any other value is the health percentage at which the
    * boss stage ends.
    */
   public static short enemyHpPercent;
   /**
    * A value of -1 turns the check off; otherwise the stage ends once the enemy count is this
    * value or less.
    */
   public static short enemyCount = -1;
   /**
    * A value of -1 turns the check off; otherwise it is the player health percentage that ends the
    * stage.
    */
   public static short bossThreshold = -1;
   public static Monster boss;
   public static boolean cameraLocked;
   public static boolean ended;
   public static boolean active = true;
   public static boolean editorMode;
   private Vector extraSprites = new Vector<>();
   /**
    * Split into four equal coin drops by updateEffects.
    */
   public short bossMoney;
   /**
    * The loot arrays are read in pairs by index: bossPhysicRates, bossWeaponLevels and
    * bossRecoveryLevels give the item id, while bossPhysicIds, bossWeaponIds and bossRecoveryIds
    * give the matching chance per thousand.
    */
   public byte[] bossPhysicRates;
   public byte[] bossWeaponLevels;
   public byte[] bossRecoveryLevels;
   public short[] bossPhysicIds;
   public short[] bossWeaponIds;
   public short[] bossRecoveryIds;
   /**
    * Frame counter for updateAllies, which refreshes alert markers only when it is a multiple of
    * 10.
    */
   public int elapsed = 0;
   /**
    * Values passed one by one to spawnAttack whenever fireTimer runs out; fireIndex wraps back to
    * 0 after the last entry.
    */
   public static byte[] fireData;
   public static int fireTimer;
   public static byte fireIndex;
   /**
    * Enabled, shown and set to null by checkBossDefeat when any of its end conditions is met.
    */
   private static Collider bossHud;
   /**
    * Created lazily as two Vectors of Sprite pairs; layer 0 holds hit effects and damage numbers,
    * layer 1 holds offset effects.
    */
   static Vector[] effectLayers = null;
   /**
    * Template that spawnEffect clones for every effect.
    */
   static Sprite currentCursor;
   /**
    * Cloned as the second sprite of the pair whenever an effect uses frame 5.
    */
   Sprite effectTemplate2;
   /**
    * Four x/y pairs handed to updateMonster; the lane index is capped at 3, so the fifth and later
    * monsters share the last pair.
    */
   public static short[][] laneOffsets = new short[4][2];
   public static boolean bossFlag;
   /**
    * For a boss with enemyType 3, a zero-health boss ends the stage only once this is set.
    */
   public static boolean actionPending;
   /**
    * Incremented whenever an enemyType 3 target is hit, by applyHit or by knockBack.
    */
   public static byte cooldown;
   /**
    * Both set when the player takes a hit, in applyHit from a non-player attacker or in knockBack.
    */
   private boolean dragging;
   private byte attackStep;
   /**
    * The last monster hit by the player, recorded with actorStep reset to 0.
    */
   static Monster bossEnemy;
   static byte actorStep;

   /**
    * Each building is handled by its kind. A breakable one triggers once when the player's shield
    * sprite touches it, drops items, plays its break animation and is removed after that ends. A
    * loot building drops the boss loot once its delay reaches -1. A moving building steps toward
    * its target and then turns idle.
    */
   private void updateEffects() {
      for(int index = effects.size() - 1; index >= 0; --index) {
         Building building = (Building)effects.elementAt(index);
         if (building != null) {
            if (building.kind == Building.KIND_BREAKABLE) {
               if (!building.triggered) {
                  if (!isAreaClearFor(building) && MathUtil.spritesOverlap(player.shieldSprite, building.sprite, 0, 1)) {
                     building.triggered = true;
                     if (building.itemIds != null) {
                        // Each drop is placed higher than the last, and the offset grows only when
                        // a drop actually spawns. With height 30, the first drop sits 20 above
                        // posY and the next 44 above it.
                        int dropOffset = building.height * 2 / 3;

                        // The last itemIds entry is left out here because it is always dropped
                        // below; each of the other entries has a 15% chance.
                        for(int i = 0; i < building.itemIds.length - 1; ++i) {
                           if (MathUtil.random(100) < 15) {
                              Item2 item = Item2.createItem(2, building.itemIds[i], 0);
                              int dropX = building.posX + building.width / 2 + 10;
                              int dropY = building.posY - dropOffset;
                              // When the right-hand spot is not walkable, the drop moves to the
                              // mirrored left-hand spot, which is not checked.
                              if (!isWalkable(dropX, dropY)) {
                                 dropX = building.posX - building.width / 2 - 10;
                              }

                              dropOffset += building.height * 4 / 5;
                              item.setPosition(dropX, dropY);
                              addHazard(item);
                           }
                        }

                        // The final entry is passed as the amount of a type 4 item and always
                        // drops just below the building.
                        Item2 lastItem = Item2.createItem(4, 0, building.itemIds[building.itemIds.length - 1]);
                        lastItem.setPosition(building.posX, building.posY + 20);
                        addHazard(lastItem);
                     }

                     this.spawnEffect(0, 5, building, 1);
                     building.setAnimation(1);
                  }
               } else if (building.sprite.frameCount() > 1 && building.sprite.isFinished()) {
                  removeEffect(building);
               }
            } else if (building.kind == Building.KIND_LOOT) {
               if (building.delay == -1 && !building.triggered) {
                  building.triggered = true;
                  // Integer division splits the coins: a bossMoney of 102 gives four drops of 25
                  // each, and the remainder of 2 is not handed out.
                  int moneyDrops = 4;

                  for(int i = 0; i < moneyDrops; ++i) {
                     this.spawnBullet((byte)4, 0, this.bossMoney / 4, building);
                  }

                  // A chance value of 250 in bossPhysicIds means a 25% roll for the matching item
                  // id.
                  for(int i = 0; i < this.bossPhysicRates.length; ++i) {
                     if (MathUtil.random(1000) < this.bossPhysicIds[i]) {
                        this.spawnBullet((byte)2, this.bossPhysicRates[i], 0, building);
                     }
                  }

                  for(int i = 0; i < this.bossWeaponLevels.length; ++i) {
                     if (MathUtil.random(1000) < this.bossWeaponIds[i]) {
                        this.spawnBullet((byte)0, this.bossWeaponLevels[i], 0, building);
                     }
                  }

                  for(int i = 0; i < this.bossRecoveryLevels.length; ++i) {
                     if (MathUtil.random(1000) < this.bossRecoveryIds[i]) {
                        this.spawnBullet((byte)1, this.bossRecoveryLevels[i], 0, building);
                     }
                  }
               }
            } else if (building.kind == Building.KIND_MOVING) {
               // Each step is capped at the remaining distance so the building never overshoots.
               // With speed 5 and 3 pixels left, it moves 3 and lands on the target.
               int stepX = Math.min(building.speedX, Math.abs(building.posX - building.targetX));
               int stepY = Math.min(building.speedY, Math.abs(building.posY - building.targetY));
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
                  if (bldgTargetInput != null) {
                     bldgTargetInput.setVisible(true);
                     bldgTargetInput = null;
                  }

                  building.kind = Building.KIND_IDLE;
               }
            }
         }
      }

   }

   /**
    * The item appears 12 pixels above the source and flies with two bounces to a random point
    * within 20 pixels on either side and 16 to 32 pixels below. moveBullets then animates it
    * toward targetX and targetY.
    */
   private void spawnBullet(byte itemType, int itemId, int amount, Entity source) {
      Item2 item = Item2.createItem(itemType, itemId, amount);
      item.setPosition(source.posX, source.posY - 12);
      item.targetX = (short)(source.posX + MathUtil.randomRange(-20, 20));
      item.targetY = (short)(source.posY + MathUtil.randomRange(16, 32));
      item.flying = true;
      item.bounces = 2;
      addHazard(item);
   }

   /**
    * Three separate triggers each end the current stage by showing bossHud: the enemy count
    * falling to its limit, the boss reaching its health condition, and the player falling below a
    * health percentage.
    */
   private void checkBossDefeat() {
      // With enemyCount 2, the trigger fires on the first frame the list holds two monsters or
      // fewer, and resetting it to -1 stops it firing again.
      if (enemyCount != -1 && enemies.size() <= enemyCount) {
         System.out.println("judgeEnmeyNum  " + enemyCount);
         bossHud.setEnabled(true);
         bossHud.setVisible(true);
         bossHud = null;
         enemyCount = -1;
      }

      if (boss != null) {
         // When the percentage is 0, the boss must be dead: an enemyType 3 boss also needs
         // actionPending, and any other boss needs state 2.
         if (enemyHpPercent == 0) {
            if (boss.health == 0) {
               if (boss.enemyType == 3) {
                  if (actionPending) {
                     bossHud.setEnabled(true);
                     bossHud.setVisible(true);
                     bossHud = null;
                     boss = null;
                  }
               } else if (boss.state == 2) {
                  bossHud.setEnabled(true);
                  bossHud.setVisible(true);
                  bossHud = null;
                  boss = null;
               }
            }
         } else if (boss.health <= boss.maxHealth * enemyHpPercent / 100) {
            bossHud.setEnabled(true);
            bossHud.setVisible(true);
            bossHud = null;
            boss.setAction(0);
            boss.cooldown = 20;
            boss = null;
         }
      }

      // With maxHealth 120 and bossThreshold 50, this fires once the player has 60 health or less.
      if (bossThreshold != -1 && player != null && player.health <= player.maxHealth * bossThreshold / 100) {
         bossHud.setEnabled(true);
         bossHud.setVisible(true);
         bossHud = null;
         bossThreshold = -1;
      }

   }

   // Applies the current screen shake pattern and counts down its duration.
   private void updatePowerEffect() {
      ++this.flashBaseTime;
      // Patterns 1 and 2 add and subtract colorIndex on alternate frames along one axis. Pattern 3
      // moves 4 pixels around a square over four frames (frame mod 4 of 0: Y+4, 1: X-4, 2: Y-4, 3:
      // X+4). Pattern 4 jitters both axes by 1.
      switch(attackPhase) {
      case 1:
         if (this.flashBaseTime % 2 == 0) {
            camera.shakeX += colorIndex;
            break;
         }

         camera.shakeX -= colorIndex;
         break;
      case 2:
         if (this.flashBaseTime % 2 == 0) {
            camera.shakeY += colorIndex;
            break;
         }

         camera.shakeY -= colorIndex;
         break;
      case 3:
         if (this.flashBaseTime % 4 == 0) {
            camera.shakeY += 4;
         } else if (this.flashBaseTime % 4 == 2) {
            camera.shakeY -= 4;
         }

         if (this.flashBaseTime % 4 == 1) {
            camera.shakeX -= 4;
            break;
         }

         if (this.flashBaseTime % 4 == 3) {
            camera.shakeX += 4;
         }
         break;
      case 4:
         if (this.flashBaseTime % 2 == 0) {
            camera.shakeY++;
         } else {
            camera.shakeY--;
         }

         if (this.flashBaseTime % 2 == 0) {
            camera.shakeX++;
            break;
         }

         camera.shakeX--;
         break;
      default:
         break;
      }

      // A positive count ticks down each frame, and reaching 0 stops the pattern.
      if (cameraOffset > 0) {
         --cameraOffset;
         if (cameraOffset == 0) {
            attackPhase = 0;
         }
      }

   }

   /**
    * For each NPC outside a cleared area, this finds the first task whose npcId matches the NPC's
    * type. It loads the alert sprite on first use and shows frame 0 when that task is complete or
    * has kind 0, and frame 1 otherwise. NPCs that are finished and older than their duration are
    * removed.
    */
   private void updateAllies() {
      int count = npcList.size();
      ++this.elapsed;

      for(int index = count - 1; index >= 0; --index) {
         Item npc = (Item)npcList.elementAt(index);
         if (npc != null && !isAreaClearFor(npc)) {
            int taskCount = enemies2.size();

            for(int taskIndex = 0; taskIndex < taskCount; ++taskIndex) {
               // elapsed does not change inside the loop, so markers are refreshed only on every
               // tenth call.
               if (this.elapsed % 10 == 0) {
                  Task task = (Task)enemies2.elementAt(taskIndex);
                  if (npc.type == task.npcId) {
                     if (npc.alertSprite == null) {
                        npc.setSprite(Renderer.loadSprite("/tanhao.sprite", "/tanhao.png"));
                     }

                     if (this.isTaskComplete(taskIndex)) {
                        npc.alertSprite.setFrame(0);
                        break;
                     }

                     if (task.kind == 0) {
                        npc.alertSprite.setFrame(0);
                        break;
                     }

                     npc.alertSprite.setFrame(1);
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
    * Items with a nonzero target first play a seven-frame hop through shake. They then cover half
    * the remaining distance each frame: a gap of 40 gives steps of 20, 10 and 5, then 2, and the
    * last pixel is taken in one step. A blocked step stops the item where it is.
    */
   private void moveBullets() {
      for(int index = bullets.size() - 1; index >= 0; --index) {
         Item2 bullet = (Item2)bullets.elementAt(index);
         // A zero in either target coordinate means the item has no target and stays still.
         if (bullet.targetX != 0 && bullet.targetY != 0) {
            byte[] bounceOffsets = new byte[]{-3, -5, -7, -8, -6, -3, -1};
            if (bullet.frameIndex >= 0 && bullet.frameIndex < bounceOffsets.length) {
               bullet.shake = bounceOffsets[bullet.frameIndex++];
            } else {
               bullet.shake = 0;
            }

            if (bullet.posX != bullet.targetX || bullet.posY != bullet.targetY) {
               int stepX = (bullet.targetX - bullet.posX) / 2;
               int stepY = (bullet.targetY - bullet.posY) / 2;
               if (stepX < 2) {
                  stepX = bullet.targetX - bullet.posX;
               }

               if (stepY < 2) {
                  stepY = bullet.targetY - bullet.posY;
               }

               if (isWalkable(bullet.posX + stepX, bullet.posY + stepY) && canMoveTo(bullet.posX + stepX, bullet.posY + stepY, 8, 8, 4)) {
                  bullet.setPosition(bullet.posX + stepX, bullet.posY + stepY);
               } else {
                  // Setting the target to the current position ends the movement, so the item does
                  // not keep trying the same blocked step.
                  bullet.targetX = bullet.posX;
                  bullet.targetY = bullet.posY;
               }
            }
         }
      }

   }

   /**
    * Runs the monster loop, then the fireData timer, then the drops. Hits in both directions go
    * through applyHit, and monsters are handed to their AI routine by enemyType.
    */
   private void updateBattle() {
      if (autoTarget && allowNpcActions && mapId != 0) {
         int lane = 0;
         if (player != null) {
            for(int index = enemies.size() - 1; index >= 0; --index) {
               Monster monster = (Monster)enemies.elementAt(index);
               if (monster != null) {
                  // Dead monsters (state 2) report task progress every frame while they stay in
                  // the list; those with no charges left are also queued into extraSprites.
                  if (monster.state == 2) {
                     checkTaskProgress(monster.type);
                     if (monster.charges == 0) {
                        this.extraSprites.addElement(monster);
                        dirty = true;
                     }
                  } else {
                     if (monster.enemyType == 3) {
                        this.animateMonster(monster, monster.variant);
                     }

                     if (monster.state == 0 && monster.mode != 5 && monster.mode != 6 && monster.enabled && !isAreaClearFor(monster)) {
                        if (monster.attacking) {
                           // The player hits this monster when the player's shield sprite touches
                           // the monster's sprite and the player is in range. An enemyType 3
                           // monster with variant 4 skips the range test. A variant 10 monster
                           // drops to variant 2 and marks its linked NPC unit as done.
                           if ((player.isInRange(monster) || monster.enemyType == 3 && monster.variant == 4) && player.shieldSprite.collidesWith(monster.sprite)) {
                              if (monster.variant == 10) {
                                 monster.variant = 2;
                                 Item unit = (Item)findUnitById(monster.unitId, npcList);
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
                        if (monster.mode == 2 && player.attacking) {
                           if (monster.enemyType == 4) {
                              int hitboxIndex = 1;

                              while(true) {
                                 short[] hitbox;
                                 if ((hitbox = monster.sprite.getHitbox(hitboxIndex)) == null) {
                                    break;
                                 }

                                 // The player's box is centred on posX and reaches height pixels
                                 // up from posY.
                                 if (MathUtil.rectsOverlap(monster.posX + hitbox[0], monster.posY + hitbox[1], hitbox[2], hitbox[3], player.posX - player.width / 2, player.posY - player.height, player.width, player.height)) {
                                    this.applyHit(monster, player);
                                    this.spawnEffect(0, 12, player, 1);
                                    break;
                                 }

                                 ++hitboxIndex;
                              }
                           } else if (monster.isInRange(player) || monster.enemyType == 3 && monster.variant == 4) {
                              if (monster.enemyType == 3 && monster.variant == 6) {
                                 if (monster.shieldSprite.collidesWith(player.sprite)) {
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
                           this.updateMonster(monster, monster.variant, laneOffsets[lane][0], laneOffsets[lane][1]);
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
               this.spawnAttack((Monster)null, (int)fireData[fireIndex]);
               ++fireIndex;
               if (fireIndex >= fireData.length) {
                  fireIndex = 0;
               }
            }
         }

         for(int index = drops.size() - 1; index >= 0; --index) {
            Entity drop = (Entity)drops.elementAt(index);
            // Types 1, 2, 3 and 5 move by their speed each frame. Type 4 is removed as soon as its
            // animation finishes.
            switch(drop.type) {
            case 1:
            case 2:
            case 3:
            case 5:
               drop.posX += drop.speedX;
               drop.posY += drop.speedY;
               break;
            case 4:
               if (drop.sprite.isFinished()) {
                  drop.sprite = null;
                  drops.removeElementAt(index);
                  dirty = true;
               }
               break;
            default:
               break;
            }

            // Types 50 and above, except 59, live for lifeTime frames, are then marked done, and
            // are removed once their animation ends.
            if (drop.type >= 50 && drop.type != 59) {
               if (drop.lifeTime > 0) {
                  --drop.lifeTime;
               } else {
                  drop.done = true;
                  if (drop.sprite.isFinished()) {
                     drop.sprite = null;
                     drops.removeElementAt(index);
                     dirty = true;
                  }
               }
            } else if (drop.type >= 10) {
               if (drop.timer > 0 && drop.sprite.hasMoreFrames()) {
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
                     drops.removeElementAt(index);
                     dirty = true;
                     fireTimer = 10;
                     continue;
                  }
               }
            }

            // While player.attacking is set, a drop that touches the player deals its hit and is
            // used up. Types below 5, except 4, use the overlaps test; higher types use sprite
            // collision.
            if (player.attacking) {
               if (drop.type < 5) {
                  if (drop.type != 4 && overlaps(drop, (Entity)player)) {
                     this.applyHit(drop, player);
                     this.spawnEffect(0, 12, player, 1);
                     drop.sprite = null;
                     drops.removeElementAt(index);
                     dirty = true;
                     continue;
                  }
               } else if (drop.sprite != null && drop.sprite.collidesWith(player.sprite)) {
                  this.applyHit(drop, player);
                  this.spawnEffect(0, 12, player, 1);
                  drop.sprite = null;
                  drops.removeElementAt(index);
                  dirty = true;
               }
            }

            // The drop is removed once its 4x4 box meets a 10x10 box around its target. At
            // (100,100) with a target of (106,100), the spans 98..102 and 101..111 overlap, so the
            // drop is removed.
            if (MathUtil.rectsOverlap(drop.posX - 2, drop.posY - 2, 4, 4, drop.targetX - 5, drop.targetY - 5, 10, 10)) {
               drops.removeElementAt(index);
               dirty = true;
            }
         }

         return;
      }
   }

   /**
    * Clears activeMenu once its bomb is dead and removes dead bombs. Each part of a player-owned
    * bomb hits the first active monster it touches, and bombs whose owner has ownerType 5 hit the
    * player. Every bomb is ticked each frame, including one just removed.
    */
   private void updateSpawners() {
      if (activeMenu != null && !activeMenu.alive) {
         // An owner other than ownerType 1 is treated as an Item, and when it is in state 3 it is
         // marked done.
         if (activeMenu.owner.ownerType != 1 && ((Item)activeMenu.owner).state == 3) {
            activeMenu.owner.setDone(true);
         }

         activeMenu = null;
      }

      for(int index = blocks.size() - 1; index >= 0; --index) {
         Bomb bomb = (Bomb)blocks.elementAt(index);
         if (!bomb.alive) {
            blocks.removeElementAt(index);
            if (bomb == activeMenu) {
               if (bomb.owner.ownerType != 1 && ((Item)activeMenu.owner).state == 3) {
                  activeMenu.owner.setDone(true);
               }

               activeMenu = null;
            }
         } else if (bomb.owner != null) {
            if (bomb.owner.equals(player)) {
               for(int partIndex = 0; partIndex < bomb.parts.length; ++partIndex) {
                  Entity part = bomb.parts[partIndex];
                  if (part != null && !isAreaClearFor(part)) {
                     for(int enemyIndex = 0; enemyIndex < enemies.size(); ++enemyIndex) {
                        Monster monster = (Monster)enemies.elementAt(enemyIndex);
                        if (monster.state == 0 && monster.mode != 5 && monster.mode != 6 && monster.enabled && !isAreaClearFor(monster) && monster.attacking
                              && part.sprite.collidesWith(monster.sprite)) {
                           if (monster.variant == 10) {
                              monster.variant = 2;
                              Item unit = (Item)findUnitById(monster.unitId, npcList);
                              if (unit != null) {
                                 unit.setDone(true);
                              }
                           }

                           // Damage is the owning Monster's bonusDamage plus the bomb's offset.
                           // Effect ids 0 and 1 go to layers 0 and 1.
                           this.knockBack(((Monster)bomb.owner).bonusDamage + bomb.offset, monster);
                           this.spawnEffect(0, bomb.effectIds[0], monster, 1);
                           this.spawnEffect(1, bomb.effectIds[1], monster, 1);
                           break;
                        }
                     }
                  }
               }
            } else if (bomb.owner.ownerType == 5) {
               for(int partIndex = 0; partIndex < bomb.parts.length; ++partIndex) {
                  Entity part = bomb.parts[partIndex];
                  if (part != null && !isAreaClearFor(part) && player.attacking
                        && part.sprite.collidesWith(0, player.posX - player.width / 2 - camera.offsetX(), player.posY - player.height - camera.offsetY(), player.width, player.height)) {
                     this.knockBack(((Monster)bomb.owner).bonusDamage + bomb.offset, player);
                     this.spawnEffect(0, bomb.effectIds[0], player, 1);
                     this.spawnEffect(1, bomb.effectIds[1], player, 1);
                  }
               }
            }
         }

         bomb.tick();
      }

      // The menu is dropped once its timer goes below zero, even if its bomb is still alive.
      if (activeMenu != null) {
         --activeMenu.timer;
         if (activeMenu.timer < 0) {
            activeMenu = null;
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
         sprites[0] = Renderer.cloneSprite(currentCursor);
         sprites[0].setFrame(frame);
         sprites[0].priority = (byte)priority;
         if (layer == 0) {
            sprites[0].setPosition(target.posX, target.posY - target.sprite.height() * 1 / 2);
         } else {
            sprites[0].setPosition(target.posX + 5, target.posY - target.sprite.height() * 1 / 2 + 10);
         }

         if (frame == 5) {
            sprites[1] = Renderer.cloneSprite(this.effectTemplate2);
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
         sprites[0] = Renderer.loadSprite(Bomb.names[5] + ".sprite", Bomb.names[5], MathUtil.spriteLayer);
         sprites[0].setFrame(frame);
         sprites[0].priority = (byte)priority;
         sprites[0].setPosition(x, y);
         effectLayers[0].addElement(sprites);
      }

   }

   /**
    * Only the player's hits are applied unless MathUtil.debug is set. A player's hit gives weapon
    * experience, may alert variant 4 or 5 targets and picks the target's recoil. Damage is
    * attacker power minus target attack, at least 1, and doubled on a critical roll under
    * attacker.counter per thousand. With power 30 and attack 12, the damage is 18, or 36 on a
    * critical.
    */
   private void applyHit(Entity attacker, Monster target) {
      boolean byPlayer = false;
      if (attacker.equals(player)) {
         byPlayer = true;
         bossEnemy = target;
         actorStep = 0;
      } else if (!MathUtil.debug) {
         return;
      }

      if (target.paused) {
         return;
      }

      // The target dodges unless the attacker's accuracy roll beats it
      if (MathUtil.random(1000) < target.dodgeChance && MathUtil.random(1000) >= attacker.timer) {
         target.showDamage(0, false);
         return;
      }

      if (byPlayer) {
         if (Item2.equipped[1] != null) {
            Item2.equipped[1].addExp(1);
         }

         if (target.enemyType == 3) {
            ++cooldown;
         }

         target.cooldown = 3;
         // Targets that are not enemyType 3, and enemyType 3 ones with variant 6, turn to face the
         // attacker and play action 4. Other enemyType 3 targets with variant 3 or 4 only switch
         // animation.
         if (target.enemyType != 3 || target.variant == 6) {
            if (target.variant != 2 && target.variant != 3) {
               if (target.variant == 4) {
                  if (MathUtil.random(10) < 3) {
                     target.alerted = true;
                     target.stepIndex = 0;
                     target.cooldown = 5;
                  }
               } else if (target.variant == 5 && MathUtil.random(10) < 5) {
                  target.alerted = true;
                  target.stepIndex = 0;
                  target.cooldown = 5;
               }
            }

            // XOR with 1 flips the lowest bit of the attacker's direction, so the target faces
            // back toward it.
            target.dir = (byte)(attacker.dir ^ 1);
            target.setAction(4);
         } else if (target.variant == 3) {
            target.sprite.animId = 139;
         } else if (target.variant == 4) {
            target.sprite.animId = 61;
         }

         if (!target.alerted) {
            if (player.comboStep == 2) {
               target.attackOffsets = new short[]{4, 3, 2, 0, 0, 0, 0};
            } else {
               target.attackOffsets = new short[6];
            }
         } else {
            target.attackOffsets = new short[]{2, 2, 2, 0, 0, 0, 0};
         }
      } else {
         target.cooldown = 6;
         target.attackOffsets = new short[]{4, 3, 2, 0, 0, 0, 0};
         this.dragging = true;
         this.attackStep = 0;
         target.dir = (byte)(attacker.dir ^ 1);
         target.setAction(4);
      }

      target.attacking = false;
      // Damage is kept as a negative health change, and any value of 0 or more becomes -1. With
      // power 10 and attack 12, the raw value is 2, so the target still loses 1.
      int damage = (short)(-(attacker.power - target.attack));
      if (damage >= 0) {
         damage = -1;
      }

      boolean critical = false;
      int roll = MathUtil.random(1000);
      if (roll < attacker.counter) {
         damage *= 2;
         critical = true;
         if (byPlayer) {
            setCameraOffset(1, 4, 2);
         }
      }

      // An alerted target takes no damage and shows no number. The player's bonus of level times 2
      // changes only the shown number: at level 5, a 36-point hit displays as 46.
      if (!target.alerted) {
         target.addHealth(damage);
         int bonus = 0;
         if (byPlayer) {
            bonus = -player.level * 2;
         }

         target.showDamage(damage + bonus, critical);
      }
   }

   /**
    * Deals fixed bomb damage with no dodge or critical roll. The player is hurt only when
    * MathUtil.debug is set, while a hit monster is recorded as bossEnemy. enemyType 3 targets add
    * to cooldown instead of playing the hit action.
    */
   private void knockBack(int power, Monster target) {
      if (target.equals(player)) {
         if (!MathUtil.debug) {
            return;
         }

         this.dragging = true;
         this.attackStep = 0;
      } else {
         bossEnemy = target;
         actorStep = 0;
      }

      if (target.paused) {
         return;
      }

      if (target.enemyType != 3) {
         target.setAction(4);
      } else {
         ++cooldown;
      }

      target.cooldown = 3;
      target.attacking = false;
      // With power 25 and target attack 10, the target loses 15 health; a power at or below the
      // target's attack still takes 1.
      short damage = (short)(-(power - target.attack));
      if (damage >= 0) {
         damage = -1;
      }

      target.addHealth(damage);
      target.showDamage(damage, false);
   }
}
