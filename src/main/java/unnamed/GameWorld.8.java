/*
 * Runs per-frame behaviour for three boss-style monsters on top of a shared, mostly static world
 * state (camera, entity lists, flags and counters). Each routine, updateCrawler, updateChaser and
 * updateShooter, is a state machine keyed on monster.state, with monster.phase as a sub-step:
 * state 0 decides and moves, states 2 and 3 run attacks, and state 5 handles defeat. The routines
 * share static fields such as cooldown, patternIndex, attackPatterns, animFrames, activeBomb,
 * actionPending and bossDefeated. attackPatterns, animFrames and spawnPoints are built only when
 * null, so whichever routine fills one first sets its contents for the rest. Every defeat path
 * follows the same order: start a screen shake, set state 5 and hide the player, then wait until
 * the shake stops and call reset() exactly once, guarded by actionPending.
 */
package unnamed;
import java.util.Vector;

/**
 * Most fields are static, so every GameWorld instance reads and writes the same lists and
 * counters; only attackDelay2, energy, attackRange and facingRight belong to the instance.
 */
public class GameWorld extends Screen implements Updatable, Drawable {
    
    /**
     * Its scroll offsets turn world coordinates into screen coordinates for the defeat screen
     * shake, and give the visible area that crawler spawn points are tested against.
     */
    public static Camera camera;
    
    public static byte cameraSpeed = 10;
    
    public static Entity[] actors;
    public static Monster player;
    private static Vector effects = new Vector();
    public static Vector enemies = new Vector();
    /**
     * updateChaser's tier 2 attack holds the monster in state 2 until this list is empty.
     */
    private static Vector drops = new Vector();
    private static Vector projectiles = new Vector();
    private static Vector bullets2 = new Vector();
    public static Vector bullets = new Vector();
    private static Collider activeGroup;
    private static Collider cachedInput;
    /**
     * When the chaser returns to idle height, when it leaves after defeat, or when the shooter
     * finishes its phase 1 animation, this collider is set active and the field is cleared, so
     * each assignment is acted on at most once.
     */
    public static Collider bldgTargetInput;
    
    /**
     * Set false when a boss dies and true once its defeat sequence reaches reset(), so it is false
     * throughout the death animation and shake.
     */
    public static boolean bossDefeated;
    public static boolean enabled;
    
    private static byte cursorState;
    
    static short cameraTop;
    /**
     * updateChaser adds this to every vertical threshold (baseY + n + cameraLeft) and to the
     * energy target, shifting the chaser's whole movement band.
     */
    static short cameraLeft;
    static short cameraY;
    
    public static boolean demoMode;
    public static boolean enabled2 = true;
    public static boolean dialogOpen;
    
    public static Vector allObjects = new Vector();
    
    public static short backPlayerX;
    
    public static short ammoCount;
    
    public static Vector continuanceRects;
    
    boolean dirty2;
    
    private static byte attackPhase = 0;
    
    public static int cameraOffset = 0;
    
    public static boolean cameraLocked;
    
    public static boolean ended;
    
    /**
     * Each routine sets this to null on its defeat path; the crawler and shooter do it when the
     * monster dies, the chaser when it calls reset().
     */
    static Vector[] effectLayers = null;
    
    /**
     * Random step limit of 6 to 10, chosen when the crawler picks a new wander direction.
     */
    public static byte timer = 0;
    
    /**
     * Shared cursor into an attackPatterns row for the crawler and chaser. The shooter reuses it
     * to count consecutive phase 1 moves, capped at 2.
     */
    public static byte patternIndex;
    
    /**
     * Number of ticks monster.animSpeed must count up before an attack can start. updateChaser and
     * updateShooter set it to 40 each idle tick; updateCrawler uses whatever value it holds,
     * initially 30.
     */
    public byte attackDelay2 = 30;
    
    /**
     * Selects the attackPatterns row for the chaser, widens its substage range from 25..30 to
     * 25..40, and enables the chaser's death screen shake only when it equals 1.
     */
    public static byte bonus;
    
    /**
     * Bomb kinds indexed by monster tier. It is built only when null, so the crawler's {39, 40,
     * 41} or the shooter's {17} stays in place for whichever routine runs later.
     */
    public static byte[] animFrames;
    
    /**
     * Cleared on every state 0 tick and set just before reset() on a defeat path, so reset() runs
     * once per defeat even though state 5 is processed every frame.
     */
    public static boolean actionPending;
    
    /**
     * At most one Bomb exists at a time: a new one is created only while this is null, and the
     * field is cleared once the bomb's alive flag turns false.
     */
    public static Bomb activeBomb;
    
    /**
     * Only read and zeroed here. Once it exceeds 10, the next idle tick forces a special move:
     * phase 1 for the crawler and shooter, a random tier 1 or 2 attack for the chaser.
     */
    public static byte cooldown;
    
    /**
     * The chaser moves this toward 10 + cameraLeft in steps of 5, so it can overshoot: with
     * cameraLeft 0, a value of 12 drops to 7. During the defeat exit it falls by 5 per tick until
     * it passes -10, and the monster is then removed.
     */
    public short energy = 10;
    
    /**
     * Rows of attack tiers indexed by patternIndex. The crawler builds one row {1, 2, 2, 0}, and
     * the chaser builds rows of 6 and 9 entries selected by bonus.
     */
    static byte[][] attackPatterns;
    
    /**
     * Signed per-tick horizontal step, -3 or 3, for the chaser's tier 1 slide.
     */
    static byte stage;
    /**
     * Step count, 25 or more, at which the chaser's tier 1 slide switches branches.
     */
    static byte substage;
    
    /**
     * The shooter appends three elements per entry: a sprite copy, then its x and y as decimal
     * strings.
     */
    public static Vector droppedItems = new Vector();
    
    /**
     * Countdown from 40 for the crawler's phase 2. This is separate from monster.attackRange,
     * which counts wander ticks.
     */
    public short attackRange;
    
    /**
     * Chooses which animation the crawler's phase 1 plays and flips each time that animation ends.
     * Its initial false means the first phase 1 plays animation 5.
     */
    public boolean facingRight;
    
    /**
     * Flattened x,y pairs: 32 values give 16 candidate points, with point i at [0][2i] and
     * [0][2i+1].
     */
    public static short[][] spawnPoints;
    
    /**
     * Per-frame crawler logic. In phase 0 it wanders and picks tiers, then attacks (state 3) when
     * animSpeed reaches attackDelay2. After 100 wander ticks it goes to phase 1, which alternates
     * two animations, and then to phase 2, where it waits 40 ticks and reappears at a spawn point
     * near the camera view. State 2 gets no handling.
     */
    private void updateCrawler(Monster monster) {
        if (monster.state == 0) {
            actionPending = false;
            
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
                GameCanvas.setScreenShake(monster.posX - camera.getScrollX(), (monster.posY - camera.getScrollY()) - monster.sprite.getHeight() / 2);
                
                monster.state = 5;
                
                effectLayers = null;
                
                actionPending = false;
                
                bossDefeated = false;
                
                player.setHidden(true);
                
                monster.setAnimation(0);
                
                return;
            }
            
            // A cooldown above 10 interrupts wandering at once and starts the phase 1 animation
            // cycle.
            if (cooldown > 10) {
                cooldown = 0;
                
                monster.phase = 1;
            }
            
            if (monster.phase == 0) {
                monster.setAnimation(0);
                
                // monster.attackRange counts wander ticks. Past 100, the else branch below moves
                // to phase 1 and restarts the count.
                monster.attackRange += 1;
                
                if (monster.attackRange <= 100) {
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
                            monster.direction = 1;
                        } else {
                            if (monster.posY - monster.height > player.posY) {
                                monster.direction = 0;
                            } else if (monster.posX - monster.width / 2 > player.posX) {
                                monster.direction = 2;
                            } else if (monster.posX + monster.width / 2 < player.posX) {
                                monster.direction = 3;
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
                            monster.direction = (byte) MathUtil.randomRange(0, 3);
                            timer = (byte) MathUtil.randomRange(6, 10);
                            
                            doMove = 1;
                        } else if (monster.stepIndex >= timer || !monster.hasTarget) {
                            doMove = 0;
                        }
                        
                        // Close-range wandering always resets the tier to 0, which selects
                        // animation offset 0 and animFrames[0] in state 3.
                        monster.tier = 0;
                    }
                    
                    if (doMove != 0) {
                        // Direction codes map to one speed step: 0 is -y, 1 is +y, 2 is -x, 3 is
                        // +x. Any other value takes no step.
                        switch (monster.direction) {
                            case 0:
                                moveSprite(monster, 0, -monster.speedY, false);
                                
                                break;
                                
                            case 1:
                                moveSprite(monster, 0, monster.speedY, false);
                                
                                break;
                                
                            case 2:
                                moveSprite(monster, -monster.speedX, 0, false);
                                
                                break;
                                
                            case 3:
                                moveSprite(monster, monster.speedX, 0, false);
                        }
                    }
                    
                    // Readiness counter: it rises once per wander tick and, on the tick after
                    // reaching attackDelay2, resets and enters state 3. With attackDelay2 30, that
                    // is the 31st tick from 0.
                    if (monster.animSpeed < attackDelay2) {
                        monster.animSpeed = (byte) (monster.animSpeed + 1);
                    } else {
                        monster.animSpeed = 0;
                        monster.state = 3;
                        monster.phase = 0;
                    }
                } else {
                    monster.phase = 1;
                    monster.attackRange = 0;
                }
            } else if (monster.phase == 1) {
                // Order through this phase: animation 5 ends, then phase 2 with a 40-tick
                // countdown and solid false, then animation 4 ends with solid true, then phase 0
                // again.
                if (facingRight) {
                    monster.solid = true;
                    
                    monster.setAnimation(4);
                    
                    if (monster.sprite.isAnimationEnd()) {
                        facingRight = false;
                        monster.phase = 0;
                        monster.animSpeed = 0;
                    }
                } else {
                    monster.setAnimation(5);
                    
                    if (monster.sprite.isAnimationEnd()) {
                        facingRight = true;
                        attackRange = 40;
                        monster.solid = false;
                        monster.phase = 2;
                    }
                }
            } else {
                // Once the countdown passes below 0 (41 ticks from 40), the monster moves to a
                // random spawn point jittered by ±10 in x and ±20 in y, and phase 1 plays the
                // other animation.
                attackRange -= 1;
                
                if (attackRange < 0) {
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
                        if (MathUtil.rectsOverlap(spawnX, spawnY, 1, 1, camera.getScrollX() - 20, camera.getScrollY() - 20, GameCanvas.screenWidth + 40, GameCanvas.screenHeight + 40)) {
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
            // wind-up animation, then one Bomb whose kind is animFrames[tier], held until the bomb
            // dies, then a recovery animation.
            if (monster.state == 3) {
                if (animFrames == null) {
                    animFrames = new byte[] {
                        39, 40, 41
                    };
                }
                
                int offset = 5;
                
                if (monster.tier == 0) {
                    offset = 0;
                }
                
                if (monster.phase == 0) {
                    monster.setAnimation(1 + offset);
                    
                    if (monster.sprite.isAnimationEnd()) {
                        monster.phase = 1;
                    }
                } else if (monster.phase == 1) {
                    monster.setAnimation(2 + offset);
                    
                    if (activeBomb == null) {
                        activeBomb = new Bomb(this, monster);
                        
                        activeBomb.setKind(animFrames[monster.tier]);
                        
                        addEffect(activeBomb);
                    }
                    
                    if (!activeBomb.alive) {
                        monster.phase = 2;
                        activeBomb = null;
                    }
                } else if (monster.phase == 2) {
                    monster.setAnimation(3 + offset);
                    
                    if (monster.sprite.isAnimationEnd()) {
                        monster.phase = 0;
                        monster.state = 0;
                        // Restarting the wander count at 70 leaves only 30 more wander ticks
                        // before the 100-tick limit forces phase 1.
                        monster.attackRange = 70;
                        monster.animSpeed = 0;
                    }
                }
            } else if ((monster.state == 5) && !GameCanvas.shakeActive && !actionPending) {
                bossDefeated = true;
                
                actionPending = true;
                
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
        // Horizontal tracking stops once x leaves midX ± range. With a view width of 240 that is
        // 60..180, and single 3-pixel steps can overshoot it slightly, except in tier 1 where x is
        // clamped.
        int midX = camera.viewWidth / 2;
        int range = 60;
        monster.sprite.frameDelay = 58;
        
        if (monster.state == 0) {
            // Checked on every idle tick before anything else, including before the health check,
            // so a hit can land on the same frame the chaser dies.
            if (player.attacking && monster.sprite.overlapsWith(player.sprite)) {
                hitMonster(monster, player);
                
                spawnEffect(0, 12, player, 1);
            }
            
            actionPending = false;
            
            if (attackPatterns == null) {
                attackPatterns = new byte[][]{{0, 1, 1, 2, 0, 1}, {1, 1, 2, 0, 1, 2, 1, 0, 1}};
            }
            
            // The shake happens only when bonus is 1; the rest of the defeat setup always runs.
            if (monster.health <= 0) {
                if (bonus == 1) {
                    GameCanvas.setScreenShake(monster.posX - camera.getScrollX(), (monster.posY - camera.getScrollY()) - monster.sprite.getHeight() / 2);
                }
                
                monster.state = 5;
                
                actionPending = false;
                
                monster.shieldSprite = null;
                
                monster.setAnimation(0);
                
                bossDefeated = false;
                
                player.setHidden(true);
                
                return;
            }
            
            // While a shield animation from the tier 1 attack is playing, the idle logic is paused
            // until it ends.
            if (monster.shieldSprite != null) {
                if (monster.shieldSprite.isAnimationEnd()) {
                    monster.shieldSprite = null;
                }
                return;
            }
            
            attackDelay2 = 40;
            monster.lastTick = 1998;
            monster.mirrored = true;
            monster.setAnimation(0);
            
            if (monster.phase == 0) {
                // A forced attack picks tier 1 or 2 at random instead of following the pattern,
                // and leaves patternIndex unchanged until the attack finishes.
                if (cooldown > 10) {
                    cooldown = 0;
                    monster.setState(2);
                    monster.tier = (byte) MathUtil.randomRange(1, 2);
                    monster.animSpeed = 0;
                    monster.stepIndex = 0;
                    monster.attackRange = 0;
                    
                    // Each attack start sets the slide's direction and length: stage is -3 or 3 by
                    // coin flip, and substage is drawn from 25..30 here.
                    stage = (byte) (MathUtil.randomInt(10) < 5 ? -3 : 3);
                    
                    substage = (byte) MathUtil.randomRange(25, 30);
                    return;
                }
                
                if (monster.animSpeed < attackDelay2) {
                    monster.animSpeed = (byte) (monster.animSpeed + 1);
                }
                
                monster.attackRange = (short) (monster.attackRange + 1);
                
                if (energy > 10 + cameraLeft) {
                    energy -= 5;
                }
                
                // For the first 20 idle ticks the chaser decreases posY by 5 per tick until it
                // reaches baseY + cameraLeft.
                if (monster.attackRange < 20 && monster.posY > baseY + cameraLeft) {
                    monster.posY -= 5;
                } else if (Math.abs(player.posX - monster.posX) < monster.hitboxWidth && Math.abs(player.posY - monster.posY) < monster.hitboxHeight && monster.attackRange > 10 && monster.posY > baseY + 10 + cameraLeft) {
                    if (monster.animSpeed >= attackDelay2) {
                        monster.setState(2);
                        monster.tier = attackPatterns[bonus][patternIndex];
                        monster.animSpeed = 0;
                        monster.stepIndex = 0;
                        monster.attackRange = 0;
                        stage = (byte) ((MathUtil.randomInt(10) < 5) ? -3 : 3);
                        
                        substage = (byte) MathUtil.randomRange(25, (bonus == 0) ? 30 : 40);
                    }
                } else {
                    // The exit threshold is rerolled every tick, so phase 1 starts somewhere
                    // between tick 60 and 71. Before tick 50 the chaser follows the player
                    // horizontally; from 50 to 69 it descends by 3 per tick down to baseY + 30 +
                    // cameraLeft.
                    if (monster.attackRange > MathUtil.randomRange(60, 70)) {
                        monster.attackRange = 0;
                        monster.phase = 1;
                    }
                    
                    if (monster.attackRange < 50) {
                        if (monster.posX - monster.hitboxWidth > player.posX) {
                            if (monster.posX > midX - range) {
                                monster.posX -= 3;
                            }
                        } else if (monster.posX + monster.hitboxWidth < player.posX) {
                            if (monster.posX < midX + range) {
                                monster.posX += 3;
                            }
                        }
                    } else if (monster.attackRange < 70 && monster.posY < baseY + 30 + cameraLeft) {
                        monster.posY += 3;
                    }
                }
            } else if (monster.phase == 1) {
                // Phase 1 first decreases posY to baseY + 20 + cameraLeft, then tracks the player
                // horizontally for 21 more ticks before returning to phase 0.
                if (monster.posY > baseY + 20 + cameraLeft) {
                    monster.posY -= 5;
                } else {
                    if (monster.attackRange > 20) {
                        monster.phase = 0;
                        monster.attackRange = 0;
                    } else {
                        monster.attackRange = (short) (monster.attackRange + 1);
                        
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
                    if (bldgTargetInput != null) {
                        bldgTargetInput.setActive(true);
                        bldgTargetInput = null;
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
                        if (monster.sprite.getSequence() != 1) {
                            monster.setAnimation(1);
                        }
                        
                        // Loaded on the first tick of the attack; weaponSprite stays non-null
                        // until the sequence finishes, which marks this as the first tick.
                        if (monster.weaponSprite == null) {
                            monster.weaponSprite = Renderer.loadSprite("/longAttack.sprite", "/longAttack.png");
                            
                            monster.direction = (byte) MathUtil.randomRange(2, 4);
                        }
                        
                        // During weapon sequence 2 the chaser slides stage pixels per tick,
                        // clamped to midX ± range. After stepIndex has counted to 50 (51 ticks),
                        // the weapon is switched with setFrame(3).
                        if (monster.weaponSprite.getSequence() == 2) {
                            if (monster.stepIndex < substage) {
                                monster.posX += stage;
                            } else {
                                monster.posX -= -stage;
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
                                
                                monster.weaponSprite.setFrame(3);
                            }
                        } else {
                            // Each finished weapon sequence other than 3 steps to the next. When
                            // sequence 3 ends, a shield animation is started, which pauses the
                            // idle logic; patternIndex then advances with wraparound and the
                            // chaser returns to state 0.
                            if (monster.weaponSprite.isAnimationEnd()) {
                                if (monster.weaponSprite.getSequence() == 3) {
                                    if (monster.shieldSprite == null) {
                                        monster.shieldSprite = Renderer.loadSprite(Bomb.names[5] + ".sprite", Bomb.names[5]);
                                        
                                        monster.shieldSprite.setFrame(33);
                                    }
                                    
                                    patternIndex = (byte) (patternIndex + 1);
                                    
                                    if (patternIndex >= attackPatterns[bonus].length) {
                                        patternIndex = 0;
                                    }
                                    
                                    monster.setState(0);
                                    
                                    monster.weaponSprite = null;
                                } else {
                                    monster.weaponSprite.setFrame(monster.weaponSprite.getSequence() + 1);
                                }
                            }
                        }
                    } else {
                        // The attack is spawned only on the first tick, when stepIndex becomes 1.
                        // The chaser stays in state 2 until the drops list is empty, which can be
                        // the same tick if nothing was added.
                        if (monster.tier == 2) {
                            monster.setAnimation(1);
                            
                            monster.stepIndex += 1;
                            
                            if (monster.stepIndex == 1) {
                                spawnAttack(monster, 5);
                            }
                            
                            if (drops.size() == 0) {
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
                                
                                if (bldgTargetInput != null) {
                                    bldgTargetInput.setActive(true);
                                    
                                    bldgTargetInput = null;
                                }
                            }
                        }
                    }
                    
                    if (!GameCanvas.shakeActive && !actionPending) {
                        bossDefeated = true;
                        
                        actionPending = true;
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
     * records a copy of the sprite in droppedItems, and phase 2 waits and then places the shooter
     * beside the player. State 3 fires a spawned attack or a Bomb, and state 2 runs the arrival or
     * a close attack.
     */
    private void updateShooter(Monster monster) {
        // The attacking flag raises frameDelay to 136 and nothing here restores it, so the longer
        // delay remains after the flag clears.
        if (monster.attacking) {
            monster.sprite.frameDelay = 136;
        }
        
        if (monster.state == 0) {
            actionPending = false;
            
            if (monster.health <= 0) {
                GameCanvas.setScreenShake(monster.posX - camera.getScrollX(), (monster.posY - camera.getScrollY()) - monster.sprite.getHeight() / 2);
                
                monster.state = 5;
                
                effectLayers = null;
                
                monster.weaponSprite = null;
                
                bossDefeated = false;
                
                player.setHidden(true);
                
                monster.setAnimation(0 + monster.facing);
                
                return;
            }
            
            // Releasing a finished bomb here lets state 3 create a new one later.
            if (activeBomb != null) {
                if (!activeBomb.alive) {
                    activeBomb = null;
                }
            }
            
            attackDelay2 = 40;
            
            if (monster.phase == 0) {
                if (cooldown > 10) {
                    cooldown = 0;
                    monster.phase = 1;
                    return;
                }
                
                // Faces the player: facing 0 when the player is left of the monster's left edge, 8
                // when right of its right edge. When the player is within the monster's width,
                // facing resets to 0 and direction is left unchanged.
                if (monster.posX - monster.width / 2 >= player.posX) {
                    monster.facing = 0;
                    
                    monster.setAnimation(0);
                    monster.direction = 2;
                } else {
                    if (monster.posX + monster.width / 2 <= player.posX) {
                        monster.facing = 8;
                        
                        monster.setAnimation(8);
                        monster.direction = 3;
                    } else {
                        monster.facing = 0;
                        monster.setAnimation(0);
                    }
                }
                
                if (monster.animSpeed < attackDelay2) {
                    monster.animSpeed = (byte) (monster.animSpeed + 1);
                }
                
                monster.attackRange = (short) (monster.attackRange + 1);
                
                // Close range means within hitboxWidth horizontally and half the monster's height
                // vertically. Once ready, this starts the state 2 tier 1 close attack and clears
                // the phase 1 streak count.
                if (Math.abs(player.posX - monster.posX) < monster.hitboxWidth && Math.abs(player.posY - monster.posY) < monster.height / 2) {
                    if (monster.animSpeed >= attackDelay2) {
                        monster.setState(2);
                        monster.tier = 1;
                        
                        patternIndex = 0;
                    }
                } else {
                    // Only after 20 idle ticks. The counter resets at a random 50 to 70, so the
                    // 20-tick wait repeats.
                    if (monster.attackRange > 20) {
                        if (monster.attackRange > MathUtil.randomRange(50, 70)) {
                            monster.attackRange = 0;
                        }
                        
                        if (monster.overlapsTarget(player.posX, player.posY - (player.height / 2), monster.hitboxWidth, monster.hitboxHeight)) {
                            if (monster.animSpeed >= attackDelay2) {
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
                                
                                monster.animSpeed = 0;
                            }
                        }
                        
                        // The branch above zeroes animSpeed whenever it acts, so this fallback
                        // fires only when the player was outside the target area.
                        if (monster.animSpeed >= attackDelay2) {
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
                    if (monster.shieldSprite == null) {
                        monster.shieldSprite = Renderer.loadSprite(Bomb.names[9] + ".sprite", Bomb.names[9]);
                    }
                    
                    if (monster.sprite.getSequence() != 1 + monster.facing) {
                        monster.setAnimation(1 + monster.facing);
                    }
                    
                    monster.shieldSprite.setFrame(20);
                    
                    // Once the animation cycle completes, the shooter stops being solid, tier 0 is
                    // set for the coming arrival, and a sprite copy at frame 16 or 17 (by facing)
                    // is saved with its position.
                    if (monster.sprite.isCycleDone()) {
                        monster.solid = false;
                        monster.phase = 2;
                        monster.animSpeed = 0;
                        monster.tier = 0;
                        
                        patternIndex = (byte) (patternIndex + 1);
                        
                        if (droppedItems != null) {
                            Sprite sprite = Renderer.copySprite(monster.sprite);
                            
                            sprite.setFrame(16 + ((monster.facing == 0) ? 0 : 1));
                            
                            droppedItems.addElement(sprite);
                            
                            droppedItems.addElement("" + monster.posX);
                            droppedItems.addElement("" + monster.posY);
                        }
                        
                        if (bldgTargetInput != null) {
                            bldgTargetInput.setActive(true);
                            
                            bldgTargetInput = null;
                        }
                    }
                } else {
                    // Counts from 0 until it exceeds attackDelay2 (the 41st tick at 40). Then the
                    // shooter enters state 2 and is placed beside the player.
                    monster.animSpeed = (byte) (monster.animSpeed + 1);
                    
                    if (monster.animSpeed > attackDelay2) {
                        monster.phase = 0;
                        monster.stepIndex = 0;
                        
                        monster.setAnimation(2 + monster.facing);
                        
                        monster.shieldSprite.setFrame(21);
                        
                        monster.setState(2);
                        
                        // Offset is half of each width plus 2. With monster width 32 and player
                        // width 16, that is 16 + 8 + 2 = 26; facing 0 puts it at player.posX + 26.
                        int targetX = player.posX + ((monster.facing == 0) ? (monster.width / 2 + player.width / 2 + 2) : (-monster.width / 2 - player.width / 2 - 2));
                        short targetY = player.posY;
                        
                        // If that spot is not walkable, facing is flipped and the shooter is
                        // placed at the mirrored offset on the other side without checking it.
                        if (isWalkable(targetX, targetY)) {
                            monster.setPosition(targetX, targetY);
                        } else {
                            monster.facing = (byte) ((monster.facing == 0) ? 9 : 0);
                            
                            monster.setPosition(player.posX + ((monster.facing == 0) ? (monster.width / 2 + player.width / 2 + 2) : (-monster.width / 2 - player.width / 2 - 2)), targetY);
                        }
                    }
                }
            }
        } else {
            if (monster.state == 3) {
                // Only index 0 is read, and the array is built only when null, so a table built
                // earlier by the crawler supplies 39 here instead of 17.
                if (animFrames == null) {
                    animFrames = new byte[] {17};
                }
                
                monster.setAnimation(4 + monster.facing);
                
                // Fires when animation frame 6 is showing. Tier 0 calls spawnAttack with 50 +
                // side: 0 or 1 when the player is within one monster width horizontally (0 if the
                // monster has the larger y), otherwise 2 or 3 by horizontal side. Other tiers
                // create one Bomb.
                if (monster.sprite.getFrameIndex() == 6) {
                    if (monster.tier == 0) {
                        int index = 0;
                        int side;
                        
                        if (Math.abs(player.posX - monster.posX) <= monster.width) {
                            side = (monster.posY > player.posY) ? 0 : 1;
                        } else {
                            side = (monster.posX > player.posX) ? 2 : 3;
                        }
                        
                        spawnAttack(monster, 50 + side);
                    } else if (activeBomb == null) {
                        activeBomb = new Bomb(this, monster);
                        
                        activeBomb.setKind(animFrames[0]);
                        
                        addEffect(activeBomb);
                    }
                }
                
                if (monster.sprite.isAnimationEnd()) {
                    monster.setState(0);
                }
            } else {
                if (monster.state == 2) {
                    if (monster.tier == 0) {
                        // Arrival: solid is set again after stepIndex passes 2. animSpeed is held
                        // at attackDelay2 - 15, so back in idle only 15 more ticks are needed
                        // before it is ready.
                        monster.stepIndex += 1;
                        
                        if (monster.stepIndex > 2) {
                            monster.solid = true;
                        }
                        
                        monster.animSpeed = (byte) (attackDelay2 - 15);
                    } else {
                        // Close attack: the weapon sprite is loaded once and shown at frame 3 +
                        // facing, and animSpeed is held at 0 so the next attack needs the full
                        // delay.
                        if (monster.weaponSprite == null) {
                            monster.weaponSprite = Renderer.loadSprite("/sheAttack.sprite", "sheAttack");
                        }
                        
                        monster.setAnimation(3 + monster.facing);
                        
                        monster.weaponSprite.setFrame(3 + monster.facing);
                        
                        monster.animSpeed = 0;
                    }
                    
                    // When the body animation ends, the shooter returns to idle and the shield
                    // sprite from the departure is dropped.
                    if (monster.sprite.isAnimationEnd()) {
                        monster.setState(0);
                        
                        monster.shieldSprite = null;
                    }
                } else {
                    // Defeat runs every frame after the shake stops: bossDefeated is set, and
                    // animation 6 + facing plays with shield frame 22. actionPending is set only
                    // when that cycle ends, so reset() is called once, at that point.
                    if (monster.state == 5 && !GameCanvas.shakeActive && !actionPending) {
                        bossDefeated = true;
                        
                        monster.setAnimation(6 + monster.facing);
                        
                        if (monster.shieldSprite == null) {
                            monster.shieldSprite = Renderer.loadSprite(Bomb.names[9] + ".sprite", Bomb.names[9]);
                        }
                        
                        monster.shieldSprite.setFrame(22);
                        
                        if (monster.sprite.isCycleDone()) {
                            monster.shieldSprite = null;
                            
                            monster.setAnimation(7 + monster.facing);
                            
                            actionPending = true;
                            
                            reset();
                        }
                    }
                }
            }
        }
    }
}
