/*
 * Runs enemy AI on the play field and creates enemy attacks. The per-tick routines move a monster
 * between numbered states, using its animSpeed, attackRange and stepIndex fields as tick counters,
 * and call spawnAttack when an attack begins. Every attack spawnAttack creates is an Entity
 * appended to the shared static drops vector. Any change to drops or effects sets the static dirty
 * flag. The AI routines share patrol, which walks a monster toward a point, and attackPlayer,
 * which keeps a monster near its home point; updateBehavior adds a combo-and-skill routine whose
 * state 5 ends by calling reset to clear the static level state.
 */
package unnamed;

import java.util.Vector;

public class GameWorld extends Screen implements Updatable, Drawable {
    public static Camera  camera;
    public static Monster player;
    /**
     * Holds every attack entity spawnAttack creates; updateAi removes a monster's owner entity
     * from it once that entity overlaps the player.
     */
    private static Vector drops = new Vector();
    /**
     * Receives Bomb objects through addEffect.
     */
    private static Vector effects = new Vector();
    public static Vector bullets = new Vector();
    private static Collider activeGroup;
    private static Collider cachedInput;
    public static boolean enabled = false;
    public static boolean enabled2 = true;
    public static boolean visible = true;
    /**
     * Set whenever drops or effects gain or lose an element.
     */
    public static boolean dirty = false;
    boolean busy;
    public static boolean ready;
    /**
     * Used by spawnAttack as the x of the middle column of the grid attacks (types 10 to 49), not
     * the player's x.
     */
    public static short fireLevel = 0;
    /**
     * Base power for grid attacks of groups 2 to 4; group 1 uses the player's health instead.
     */
    public static byte baseDamage = 0;
    /**
     * Side of the square around a monster's home point inside which attackPlayer lets it wander;
     * 64 gives a box 64 wide centred on home.
     */
    public static byte hitSize = 64;
    /**
     * Shared by all monsters: attackPlayer rerolls it to 6..10 whenever a monster starts a random
     * walk, and every other monster then reads that same value.
     */
    public static byte attackDelay = 0;
    /**
     * When false, animateMonster dispatches nothing; reset sets it back to true.
     */
    public static boolean aiEnabled = true;
    /**
     * Position in row 0 of attackPatterns; it is static, so the combo sequence advances across
     * every monster run by updateBehavior.
     */
    public static byte patternIndex;
    /**
     * Ticks an aligned monster in updateBehavior must charge before striking; after a combo ends
     * early, animSpeed is set to this minus 5, so with 30 it restarts at 25 and strikes again on
     * the sixth tick, when it exceeds 30.
     */
    public byte attackDelay2 = 30;
    public static byte bonus;
    public static byte[] animFrames;
    public static byte[] collisionMap;
    /**
     * Skill bomb armed in updateBehavior; the monster stays in state 3 until this bomb reports it
     * is no longer alive.
     */
    public static Bomb activeBomb;
    /**
     * Once this exceeds 10 while the monster still has health, updateBehavior zeroes it and forces
     * a skill cast on that tick.
     */
    public static byte cooldown;
    /**
     * Built lazily on first use in updateBehavior and nulled by reset.
     */
    static byte[][] attackPatterns;
    public static Vector droppedItems = new Vector();
    public static short[][] spawnPoints;

    /**
     * Builds the entities for one attack type and appends them to drops; the attacker supplies
     * position and stats, and the player's current position is the aim point. Types 1 to 5, 54 and
     * 55 are built in the switch, and the ranges 50 to 53, 56 to 58 and 10 to 49 after it. Any
     * other type creates nothing but still sets dirty.
     */
    public void spawnAttack(Monster attacker, int attackType) {
        Entity attacks;
        switch (attackType) {
            case 1:
                attacks = new Entity(this);
                initProjectile(attacks, attacker, attackType);
                attacks.targetX = player.posX;
                attacks.targetY = player.posY;
                // Velocity is a tenth of the distance, so the shot reaches the aim point in about
                // ten ticks; a target 80 px right and 30 px down gives 8 and 3.
                attacks.velX = (byte)((attacks.targetX - attacks.posX) / 10);
                attacks.velY = (byte)((attacks.targetY - attacks.posY) / 10);
                // When either component is a positive value above 5, both are scaled by 5/10 with
                // integer division, so 8 and 3 become 4 and 1.
                if (attacks.velX > 5) {
                    attacks.velX = (byte)(attacks.velX * 5 / 10);
                    attacks.velY = (byte)(attacks.velY * 5 / 10);
                } else if (attacks.velY > 5) {
                    attacks.velX = (byte)(attacks.velX * 5 / 10);
                    attacks.velY = (byte)(attacks.velY * 5 / 10);
                }
                drops.addElement(attacks);
                break;
            case 2:
                // For i from 0 to 3 this gives velocities (-4,0), (0,4), (4,0) and (0,-4): one
                // shot along each axis direction.
                for (int i = 0; i < 4; i++) {
                    attacks = new Entity(this);
                    initProjectile(attacks, attacker, attackType);
                    attacks.velX = (byte)(((i + 1) % 2) * (i % 3 == 0 ? -1 : 1) * 4);
                    attacks.velY = (byte)((i % 2) * (i % 3 == 0 ? -1 : 1) * 4);
                    drops.addElement(attacks);
                }
                break;
            case 3:
                attacks = new Entity(this);
                initProjectile(attacks, attacker, attackType);
                
                int dx = player.posX - attacker.posX;
                int dy = player.posY - attacker.posY;

                // Each axis moves at 4 toward the player, or at 0 when the player is within its
                // own width or height on that axis, so the shot travels straight or diagonally.
                if (dx < -player.width)
                    attacks.velX = -4;
                else if (dx > player.width)
                    attacks.velX = 4;
                else
                    attacks.velX = 0;

                if (dy < -player.height)
                    attacks.velY = -4;
                else if (dy > player.height)
                    attacks.velY = 4;
                else
                    attacks.velY = 0;

                drops.addElement(attacks);
                break;
            case 4:
                attacks = new Entity(this);
                attacks.type = (short)attackType;
                // Placed on the player and stored as attacker.owner; updateAi tests it against the
                // player at frame 3 of attack state 2.
                attacks.setPosition(player.posX, player.posY);
                attacks.sprite = Renderer.loadSprite(Bomb.spriteNames[7] + ".sprite", Bomb.spriteNames[7]);
                attacks.sprite.setFrame(16);
                attacks.sprite.frameDelay = 3;
                attacks.width = 10;
                attacks.height = 10;
                attacks.active = true;
                attacks.lifetime = 0;
                attacker.owner = attacks;
                drops.addElement(attacks);
                break;
            case 5:
                // Three shots start on the attacker and aim 50 left of, straight at, and 50 right
                // of a point 120 below it, giving velocities (-5,12), (0,12) and (5,12).
                for (int j = 0; j < 3; j++) {
                    attacks = new Entity(this);
                    attacks.type = (short)attackType;
                    attacks.sprite = Renderer.loadSprite("/longbullet.sprite", "longbullet");
                    attacks.setAnimation(1);
                    attacks.setPosition(attacker.posX, attacker.posY);
                    attacks.targetX = (short)(attacker.posX + (j == 0 ? -50 : (j == 1 ? 0 : 50)));
                    attacks.targetY = (short)(attacker.posY + 120);
                    attacks.velX = (byte)((attacks.targetX - attacks.posX) / 10);
                    attacks.velY = (byte)((attacks.targetY - attacks.posY) / 10);
                    attacks.active = true;
                    attacks.lifetime = 2000;
                    // Power adds a random bonus from MathUtil.randomInt of half the attacker's
                    // power.
                    attacks.power = (short)(attacker.power + MathUtil.randomInt(attacker.power / 2));
                    drops.addElement(attacks);
                }
                break;
            case 54:
                attacks = new Entity(this);
                attacks.setPosition(player.posX, player.posY);
                setAttackSprite(attacks, attacker, attackType);
                drops.addElement(attacks);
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
                    attacks = new Entity(this);
                    attacks.setPosition(targetX, targetY);
                    setAttackSprite(attacks, attacker, attackType);
                    drops.addElement(attacks);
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
                attacks = new Entity(this);
                attacks.setPosition(targetX, targetY);
                setAttackSprite(attacks, attacker, attackType);
                // Rotation steps by 8 per entity: 0, 8, 16, 24.
                attacks.rotation = (byte)(m * 8);
                drops.addElement(attacks);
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
                attacks = new Entity(this);
                attacks.setPosition(targetX, targetY);
                attacks.rotation = (byte)((n % 4) * 8);
                setAttackSprite(attacks, attacker, attackType);
                drops.addElement(attacks);
            }
        } else if (attackType >= 10 && attackType < 50) {
            int total = 9;
            int gap = 32;
            int followY = player.posY;
            short newAttack = baseDamage;
            short wep = (short)(attackType % 10);
            // Group 1 has 21 entities in 7 rows starting 80 above the player, with power based on
            // the player's health; group 3 stacks its 3 rows upward; group 4 has 18 entities in 6
            // rows starting 96 above.
            if (attackType / 10 == 1) {
                total = 21;
                followY = player.posY - 80;
                newAttack = player.health;
            } else if (attackType / 10 == 3) {
                gap = -32;
            } else if (attackType / 10 == 4) {
                total = 18;
                followY = player.posY - 96;
            }

            for (int q = 0; q < total; q++) {
                attacks = new Entity(this);
                attacks.type = (short)attackType;
                // For group 4, the later half (q from 9) switches its base to 74 above the player,
                // so rows 3 to 5 sit at 22, 54 and 86 relative to the player.
                if (attackType / 10 == 4 && q > total / 2 - 1) {
                    followY = player.posY - 74;
                }
                attacks.setPosition(fireLevel - 36 + 36 * (q % 3), followY + gap * (q / 3));
                attacks.sprite = Renderer.loadSprite(Bomb.spriteNames[7] + ".sprite", Bomb.spriteNames[7]);
                attacks.sprite.setFrame(16);
                attacks.magic = wep;
                // Level counts down by row when rows go downward (3, 2, 1 for a 9-entity grid) and
                // up by row when they go upward (0, 1, 2); group 1 always gets 0, and group 4's
                // later rows get 0, -1 and -2.
                if (attackType / 10 == 1)
                    attacks.level = 0;
                else if (gap > 0)
                    attacks.level = (short)(3 - q / 3);
                else
                    attacks.level = (short)(q / 3);
                attacks.width = 10;
                attacks.height = 10;
                // Power adds the player's attack to the group's base value.
                attacks.power = (short)(newAttack + player.attack);
                attacks.active = true;
                attacks.lifetime = 0;
                drops.addElement(attacks);
            }
        }
        dirty = true;
    }

    /**
     * Gives an area attack its sprite and copies type, power, level and magic from the attacker,
     * marking it non-collidable; only tiers 2 and 3 get a sprite assigned here.
     */
    private void setAttackSprite(Entity entity, Monster attacker, int attackType) {
        if (attacker.tier == 2) {
            entity.sprite = Renderer.loadSprite("/ssattack.sprite", "/ssattack.png");
            entity.sprite.setFrame(0);
        }
        if (attacker.tier == 3) {
            entity.sprite = Renderer.loadSprite(Bomb.spriteNames[12] + ".sprite", Bomb.spriteNames[12]);
            entity.sprite.setFrame(22);
        }
        entity.type = (short)attackType;
        entity.power = attacker.power;
        entity.level = attacker.level;
        entity.magic = attacker.magic;
        entity.collidable = false;
    }

    /**
     * Shared setup for the moving shots of types 1 to 3: the shot starts on the attacker with a 10
     * by 10 box and takes the attacker's facing and stats.
     */
    private void initProjectile(Entity entity, Monster attacker, int attackType) {
        entity.setPosition(attacker.posX, attacker.posY);
        entity.sprite = Renderer.loadSprite(Bomb.spriteNames[11] + ".sprite", Bomb.spriteNames[11]);
        entity.sprite.setFrame(1);
        entity.facing = attacker.facing;
        entity.type = (short)attackType;
        entity.width = 10;
        entity.height = 10;
        entity.power = attacker.power;
        entity.level = attacker.level;
        entity.magic = attacker.magic;
    }

    public void addEffect(Bomb bomb) {
        effects.addElement(bomb);
        dirty = true;
    }
    /**
     * One AI tick for a monster that attacks when lined up with the player on a row or column. An
     * ai value of 0 or 10 disables it, and fireEffect and waterEffect are the x and y handed to
     * patrol as the point to walk toward.
     */
    public void updateMonster(Monster monster, int ai, int fireEffect, int waterEffect) {
        if (monster.state == 4) {
            // In state 4, ai 1 zeroes both counters; higher ai values raise animSpeed to a random
            // value between ai*4+2 and ai*5+5 (10 to 15 for ai 2) when it is below that floor.
            if (ai == 1) {
                monster.attackRange = 0;
                monster.animSpeed = 0;
            } else if (monster.animSpeed < ai * 4 + 2) {
                monster.animSpeed = (byte)MathUtil.randomRange(ai * 4 + 2, ai * 5 + 5);
            }
            return;
        }

        if (monster.state == 5) {
            return;
        }

        if (ai == 0 || ai == 10) {
            return;
        }
        // God mode, or isOutOfRange called with maxHp and hp, sends the monster to attackPlayer
        // instead of hunting.
        if (player.godMode || monster.isOutOfRange(player.posX, player.posY, monster.maxHp, monster.hp)) {
            attackPlayer(monster);
            return;
        }

        // animSpeed counts charge ticks; a strike needs it to reach Monster.defaultLevel.
        monster.animSpeed++;

        boolean facingFound = false;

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
                if (monster.animSpeed >= Monster.defaultLevel) {
                    facingFound = true;
                }
            } else if (Math.abs(player.posY - player.height / 2 - monster.posY - monster.height / 2) < monster.hitboxHeight && Math.abs(player.posX - monster.posX) < monster.width / 2 + 2) {
                if ((monster.posY - player.posY) <= 0) {
                    monster.facing = 1;
                } else if ((monster.posY - player.posY) > 0) {
                    monster.facing = 0;
                }
                if (monster.animSpeed >= Monster.defaultLevel) {
                    facingFound = true;
                }
            }

        // stepIndex is the counter attackPlayer uses, so it restarts whenever hunting runs.
        monster.stepIndex = 0;

        if (facingFound) {
            monster.setState(2);
            monster.animSpeed = 0;
            monster.attackRange = 0;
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
        else if (monster.attackRange > 20) {
            // When not lined up for more than 20 ticks, the monster walks toward the target point.
            patrol(monster, fireEffect, waterEffect);
        }

        // Runs after any reset above, so a monster that has just struck starts the next tick at 1.
        monster.attackRange++;
    }

    /**
     * Walks a monster toward the point (fireEffect, waterEffect) and gives up to idle once
     * attackRange passes 100. Setting animSpeed to defaultLevel lets a hunting monster strike on
     * the next aligned tick without charging again.
     */
    private void patrol(Monster monster, int fireEffect, int waterEffect) {
        if (monster.attackRange > 100) {
            monster.attackRange = 0;
            monster.setIdle(false);
            return;
        } else {
            monster.animSpeed = Monster.defaultLevel;
        }
        
        // The first call only switches the monster to walking; on a later call, a monster already
        // walking with canRetreat false stops and idles.
        if (monster.state != 1)
            monster.setState(1);
        else if (!monster.canRetreat) {
            monster.attackRange = 0;
            monster.setIdle(false);
            return;
        }
        
        // Horizontal moves are chosen only while the vertical gap to the player exceeds the
        // monster's height; within about half its size of the point on both axes, it idles.
        if ((monster.posX - fireEffect) <= -monster.width / 2 + 2 && Math.abs(monster.posY - player.posY) > monster.height) {
            monster.facing = 3;
        } else if ((monster.posX - fireEffect) > monster.width / 2 - 2 && Math.abs(monster.posY - player.posY) > monster.height) {
            monster.facing = 2;
        } else if ((monster.posY - waterEffect) <= -monster.height / 2 + 2) {
            monster.facing = 1;
        } else if ((monster.posY - waterEffect) > monster.height / 2 - 2) {
            monster.facing = 0;
        } else {
            monster.setIdle(false);
        }
    }

    /**
     * Keeps a monster near its home point. Each call counts stepIndex. Inside the hitSize box the
     * monster either rests or takes a random walk. After 10 calls outside the box it is marked
     * respawning and sent home with moveTo.
     */
    public void attackPlayer(Monster monster) {
        monster.attackRange = 0;

        monster.stepIndex++;
        monster.animSpeed = Monster.defaultLevel;

        if (MathUtil.intersects(monster.posX, monster.posY, 1, 1, monster.homeX - hitSize / 2, monster.homeY - hitSize / 2, hitSize, hitSize)) {
            if (monster.state != 1 && monster.stepIndex >= 20) {
                // From 20 steps on, a monster that is not walking may start a random walk:
                // randomRange(0,100) above 50 skips this call, otherwise it picks a random facing
                // and a new shared attackDelay.
                if (MathUtil.randomRange(0, 100) > 50)
                    return;
                monster.stepIndex = 0;
                monster.facing = (byte)MathUtil.randomRange(0, 3);
                attackDelay = (byte)MathUtil.randomRange(6, 10);
                monster.setState(1);
            } else if (monster.stepIndex >= attackDelay || !monster.canRetreat) {
                // A walking monster stops after attackDelay steps, or at once if it cannot
                // retreat.
                monster.setIdle(false);
            }
        } else if (monster.stepIndex >= 10) {
            monster.respawning = true;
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
                monster.attackRange = 0;
                monster.animSpeed = 0;
            } else {
                // Unlike updateMonster, state 4 always rerolls animSpeed, here between ai*3+2 and
                // ai*4+5.
                monster.animSpeed = (byte)MathUtil.randomRange(ai * 3 + 2, ai * 4 + 5);
            }
            return;
        }

        if (monster.state == 3) {
            // The projectile is spawned while the attack animation shows frame 7.
            if (monster.sprite.getFrame() == 7)
                spawnAttack(monster, 1);
            return;
        }

        if (monster.state == 2) {
            monster.animSpeed++;

            // On frame 3, the strike placed by spawnAttack type 4 is tested against the player and
            // removed from drops if it overlaps; hitPlayer and the effect follow only while
            // player.attacking is set.
            if (monster.sprite.getFrame() == 3 && monster.owner != null &&
                    overlaps(monster.owner, (Entity) player)) {
                drops.removeElement(monster.owner);
                monster.owner = null;
                dirty = true;
                if (player.attacking) {
                    hitPlayer(monster, player);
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
        if (player.godMode || monster.isOutOfRange(player.posX, player.posY, monster.maxHp, monster.hp)) {
            // Clearing dead here lets the approach step below run again after the monster returns
            // home.
            monster.dead = false;
            attackPlayer(monster);
            return;
        }

        // Outside the hitbox range, a monster without the dead flag walks toward the player after
        // more than 10 counting ticks.
        if (monster.isOutOfRange(player.posX, player.posY, monster.hitboxWidth, monster.hitboxHeight) && !monster.dead) {
            if (monster.attackRange > 10) {
                patrol(monster, player.posX, player.posY);
            } else {
                monster.attackRange++;
            }
            return;
        }

        if (monster.animSpeed < Monster.defaultLevel) {
            monster.animSpeed++;
            return;
        }

        boolean facingFound = true;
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
            monster.animSpeed = 20;
            monster.setState(1);
            monster.facing = (byte)(direction ^ 1);
            facingFound = false;
            monster.invulnerable = true;
        }

        if (facingFound) {
            monster.animSpeed = 0;
            monster.attackRange = 0;
            monster.facing = (byte)direction;
            if (ai > 2)
                monster.dead = true;
            // attackStyle 0 fires a projectile from state 3; any other style places a strike on
            // the player at once and waits in state 2.
            if (monster.attackStyle == 0) {
                monster.stepIndex = 1;
                monster.setState(3);
            } else {
                spawnAttack(monster, 4);
                monster.setState(2);
            }
        }

    }

    private void waitTick(Monster monster, byte unused) {
        if (monster.state == 5)
            return;
        if (monster.animSpeed < monster.targetZ) {
            if (monster.state != 2)
                monster.animSpeed++;
        } else {
            monster.animSpeed = 0;
            monster.setState(2);
        }
    }

    /**
     * Dispatches one AI tick by behavior number 1 to 6; any other number does nothing.
     */
    public void animateMonster(Monster monster, int behavior) {
        if (!aiEnabled)
            return;
        switch (behavior) {
            case 1:
                updateEnemyAi(monster);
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
                updateBehavior(monster);
                break;
        }
    }

    /**
     * AI for a monster that mirrors the player's equipment. When lined up, it runs the cyclic
     * pattern of melee combos and skill casts; otherwise it walks toward the player. States 2, 3
     * and 5 play out over later ticks.
     */
    private void updateBehavior(Monster monster) {
        // k forces a skill cast; the shared cooldown sets it once it passes 10 while the monster
        // has health.
        boolean k = false;
        if (monster.health > 0 && cooldown > 10) {
            cooldown = 0;
            k = true;
        }
        // Ongoing states run only when k is not set; states 0 and 1, or a forced cast, go to the
        // decision branch below.
        if (monster.state != 0 && !k && monster.state != 1) {
        if (monster.state == 2) {
            // Melee combo: each subState plays animation 8+animOffset plus 0, 1 or 2. After the
            // first hit, the combo continues on roughly half the draws, and only while the player
            // is not attacking.
            if (monster.subState == 0) {
                monster.setAnimation(8 + monster.animOffset);
                if (monster.sprite.isAnimationDone()) {
                    if (!player.attacking && MathUtil.randomInt(100) < 50) {
                        monster.subState = 1;
                    } else {
                        monster.setIdle(true);
                        monster.subState = 0;
                        // Idling with animSpeed at attackDelay2 - 5 shortens the wait before the
                        // next strike.
                        monster.animSpeed = (byte)(attackDelay2 - 5);
                    }
                }
            } else if (monster.subState == 1) {
                monster.setAnimation(8 + monster.animOffset + 1);
                if (monster.sprite.isAnimationDone()) {
                    monster.subState = 2;
                }
            } else if (monster.subState == 2) {

                monster.setAnimation(8 + monster.animOffset + 2);
                if (monster.sprite.isLastFrame()) {
                    monster.setIdle(true);
                    monster.subState = 0;
                }
            }
        } else if (monster.state == 3) {
                // The monster leaves the skill state only once the armed bomb exists and has
                // stopped being alive.
                if (activeBomb != null && !activeBomb.alive) {
                    activeBomb = null;
                    monster.setIdle(true);
                    monster.subState = 0;
                }
        } else if (monster.state == 5) {
            // Plays animation 24, 26, 25 or 27 for facing 1, 0, 2 or 3, then moves to subState 1,
            // which calls reset once.
            if (monster.subState == 0) {
                if (monster.facing == 1) {
                    monster.setAnimation(24);
                } else if (monster.facing == 0) {
                    monster.setAnimation(26);
                } else if (monster.facing == 2) {
                    monster.setAnimation(25);
                } else if (monster.facing == 3) {
                    monster.setAnimation(27);
                }
                if (monster.sprite.isLastFrame()) {
                    monster.subState = 1;
                }
            } else {
                // actionPending limits reset to a single call; the decision branch clears it.
                if (!actionPending) {
                    actionPending = true;
                        reset();
                }
            }
        }
        }
            else {
            actionPending = false;
            monster.attackRange++;

            // Frame indices are copied on every decision tick, so the monster's weapon and shield
            // match the player's.
            monster.weaponSprite.frameIndex = player.weaponSprite.frameIndex;
            monster.shieldSprite.frameIndex = player.shieldSprite.frameIndex;

            // row 0: sequence of attack states, row 1: sequence of skill slots
            if (attackPatterns == null) {
                attackPatterns = new byte[][] {{2, 2, 3, 2, 3, 2}, {0, 1, 1, 0, 1, 0}};
            }

            boolean facingFound = false;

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
                facingFound = true;
            } else if (Math.abs(player.posY - player.height / 2 - monster.posY - monster.height / 2) < monster.hitboxHeight && Math.abs(player.posX - monster.posX) < monster.width) {
                if ((monster.posY - player.posY) <= 0) {
                    monster.facing = 1;
                } else if ((monster.posY - player.posY) > 0) {
                    monster.facing = 0;
                    monster.animOffset = 6;
                }
                facingFound = true;
            }

            // When the monster is not lined up, is outside hitbox range, and has charged past 80
            // ticks, a skill cast is forced.
            if (!facingFound) {
                if (monster.isOutOfRange(player.posX, player.posY - player.height / 2, monster.hitboxWidth, monster.hitboxHeight) && monster.animSpeed > 80)
                    k = true;
            }

            monster.animSpeed++;

            if ((facingFound && monster.animSpeed > attackDelay2) || k) {
                if (k) {
                    monster.setState(3);
                    monster.animSpeed = 0;
                } else {
                    // With the pattern 2, 2, 3, 2, 3, 2, the 3rd and 5th strikes of every six are
                    // skill casts; patternIndex wraps at 6.
                    monster.setState(attackPatterns[0][patternIndex]);
                    patternIndex = (byte)((patternIndex + 1) % attackPatterns[0].length);

                    monster.animSpeed = 0;
                    monster.attackRange = 0;
                }

                if (monster.state == 3) {
                    // Row 1 picks which of the player's skill slots the monster copies. Unlike
                    // patternIndex, skillIndex is per monster, and it advances only when a bomb is
                    // armed.
                    byte bombType = player.skillIds[attackPatterns[1][monster.skillIndex]];

                    if (bombType != 0) {
                        activeBomb = new Bomb(this, monster);
                        activeBomb.arm(bombType);
                        monster.skillIndex = (byte)((monster.skillIndex + 1) % attackPatterns[1].length);

                        // stepIndex starts at 0 for a bomb with no fuse and at 4 otherwise.
                        if (activeBomb.fuse == 0) {
                            monster.stepIndex = 0;
                        } else {
                            monster.stepIndex = 4;
                        }
                    } else {
                        // When the slot is empty and the monster is lined up, it falls back to a
                        // melee combo with the shortened wait.
                        if (facingFound) {
                            monster.setState(2);
                            monster.animSpeed = (byte)(attackDelay2 - 5);
                        }
                    }
                }
            } else {
                if (monster.attackRange > 20) {
                    patrol(monster, player.posX, player.posY);
                }
            }
        }
    }

    /**
     * Clears the shared level state: frame, collision and spawn data, the active bomb, the
     * patterns and their index, the cooldown and dropped items; it also turns AI back on.
     */
    private static void reset() {
        animFrames = null;
        collisionMap = null;
        spawnPoints = null;
        activeBomb = null;
        bonus = 0;
        aiEnabled = true;
        attackPatterns = null;
        droppedItems.removeAllElements();
        cooldown = 0;
        patternIndex = 0;
    }

    /**
     * Guards the single reset call from updateBehavior's state 5.
     */
    public static boolean actionPending;
    private static byte attackPhase = 0;
    public static boolean isPlaying;
}
