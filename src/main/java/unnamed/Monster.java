package unnamed;

/**
 * The hero and the enemies: stats, attributes, level and exp, motion states and AI counters.
 * The AI and the hit rules run in GameWorld; this class walks, plays the actions, takes damage,
 * dies, drops, revives and levels up.
 */
public class Monster extends Item
{
	/** Ticks an aligned monster charges before striking. */
	public static byte chargeDelay = 10;
	/** Multiplier of the exp given for a kill (script setMultiple). */
	public static byte expMultiplier = 1;
	/** Ticks a dead monster with charges left waits before it revives. */
	public static short reviveDelay = 100;
	/** Monster table, cached; nulled to free it. */
	public static DbTable enemyDb;
	public static Monster currentBoss;

	public short scriptId;
	/** 1 melee AI, 2 ranged AI, 3 boss, 4 turret. */
	public byte enemyType;
	/** AI behaviour number; for bosses 3 shooter, 4 chaser, 5 crawler, 6 mirror. */
	public byte variant;
	public byte tier;
	public short unitId;
	public short hitboxWidth;
	public short hitboxHeight;
	/** Leash box: the player outside it sends the monster home. */
	public short sightWidth;
	public short sightHeight;
	public byte animOffset;
	public boolean mirrored;
	public short health;
	public short maxHealth;
	public short mana;
	public short maxMana;
	public short minHealth;
	public short level = 1;
	public int exp;
	public short attrPoints;
	public boolean leveledUp;
	public short strength;
	public short agility;
	public short stamina;
	public short energy;
	public short speed;
	public short bonusDamage;
	public short defense;
	public short dodge;
	/** 0 alive, 1 a turret between its shots, 2 dead. */
	public byte lifeState;
	public byte phase;
	public byte stepIndex;
	public byte chargeTicks;
	public short wanderTicks;
	public int cooldown;
	/** Can be hit now. */
	public boolean vulnerable = true;
	public boolean paused;
	public boolean dead;
	public boolean struck;
	public boolean alerted;
	public byte charges;
	public boolean airborne;
	public boolean takingOff;
	public byte targetZ;
	public short dropItem;
	public short money;
	public boolean ghostMode;
	public short fadeTimer;
	public boolean canRetreat = true;
	public boolean returningHome;
	public byte attackStyle;
	public byte skillIndex;
	public Entity pendingStrike;
	public byte frameDivisor;
	public byte comboStep;
	public short[] knockbackOffsets = new short[6];
	public boolean hasTarget;
	public short lastTick;
	public short slideOffset;
	public byte swingStep;
	public short transformImageId;
	public Sprite weaponSprite;
	public Sprite slashSprite;
	/** Effect sprites of the boss attacks. */
	public Sprite attackSprite;
	public Sprite flyEffect;
	/** Appear effect while spawning (state 6). */
	public Sprite appearEffect;
	public byte[] skillIds = new byte[2];
	public byte[] skillIcons = new byte[2];
	/** Exp given for the kill. */
	public short expValue;
	public short deadTicks;
	public short damageValue;
	public byte damageTimer;
	public boolean damageCritical;

	public Monster(GameWorld owner)
	{
		super(owner);
		category = 5;
	}

	/**
	 * Reads the template row of /data/monster.db: id, name, enemyType, variant, tier, sprite file,
	 * image, maxHealth, maxMana, power, bonusDamage, defense, dodge, accuracy, crit, exp, money,
	 * drop item, width, height, hitbox w, hitbox h, sight w, sight h, speed, charges.
	 */
	public void loadStats(int templateId)
	{
		if (enemyDb == null)
		{
			enemyDb = MathUtil.loadTable("/data/monster.db");
		}
		String[] row = MathUtil.findRecord(enemyDb, "" + templateId);
		id = (short) templateId;
		name = row[1];
		enemyType = (byte) Integer.parseInt(row[2]);
		variant = (byte) Integer.parseInt(row[3]);
		tier = (byte) Integer.parseInt(row[4]);
		if (!row[5].equals("-"))
		{
			sprite = Renderer.loadSprite(row[5], row[6]);
		}
		maxHealth = (short) Integer.parseInt(row[7]);
		health = maxHealth;
		maxMana = (short) Integer.parseInt(row[8]);
		mana = maxMana;
		power = (short) Integer.parseInt(row[9]);
		bonusDamage = (short) Integer.parseInt(row[10]);
		defense = (short) Integer.parseInt(row[11]);
		dodge = (short) Integer.parseInt(row[12]);
		timer = (short) Integer.parseInt(row[13]);
		counter = (short) Integer.parseInt(row[14]);
		expValue = (short) Integer.parseInt(row[15]);
		money = (short) Integer.parseInt(row[16]);
		dropItem = (short) Integer.parseInt(row[17]);
		width = (short) Integer.parseInt(row[18]);
		height = (short) Integer.parseInt(row[19]);
		hitboxWidth = (short) Integer.parseInt(row[20]);
		hitboxHeight = (short) Integer.parseInt(row[21]);
		sightWidth = (short) Integer.parseInt(row[22]);
		sightHeight = (short) Integer.parseInt(row[23]);
		velX = (short) Integer.parseInt(row[24]);
		velY = velX;
		charges = (byte) Integer.parseInt(row[25]);
		lifeState = 0;
		alive = true;
	}

	/** The hero: template 0 plus level 1 and the hero's tag; the sprites are already attached. */
	public void loadActor()
	{
		Sprite body = sprite;
		loadStats(0);
		sprite = body;
		category = 3;
		level = 1;
		exp = 0;
		attrPoints = 0;
		skillIds = new byte[2];
		skillIcons = new byte[2];
		setState(0);
	}

	public void setWeaponSprite(Sprite value)
	{
		weaponSprite = value;
		refresh(true);
	}

	public void setSlashSprite(Sprite value)
	{
		slashSprite = value;
		refresh(true);
	}

	/** Sets the action of the body and its overlays, so their frames stay in step. */
	public void setAnimation(int id)
	{
		super.setAnimation(id);
		if (weaponSprite != null)
		{
			weaponSprite.setAction(id);
		}
		if (slashSprite != null)
		{
			slashSprite.setAction(id);
		}
	}

	public int getAnimation()
	{
		return sprite.getAction();
	}

	/** Applies the current animation again after a sprite swap. */
	public void refresh(boolean value)
	{
		if (value && sprite != null)
		{
			setAnimation(sprite.getAction());
		}
	}

	/** Motion state setter: a new state resets the step counters; picks the animation for the facing. */
	public void setState(int value)
	{
		if (value != state)
		{
			stepIndex = 0;
			phase = 0;
		}
		state = (byte) value;
		if (value == 5)
		{
			vulnerable = false;
		}
		updateFacing(true);
	}

	/** Back to standing after an attack, a skill or a walk. */
	public void setIdle(boolean value)
	{
		autoMoving = false;
		setState(0);
	}

	public void setDone(boolean value)
	{
		super.setDone(value);
		if (value && state == 3)
		{
			setIdle(true);
		}
	}

	public void setControllable(boolean value)
	{
		if (!value && state == 1 && !autoMoving)
		{
			setState(0);
		}
	}

	public void setSize(int w, int h)
	{
		width = (short) Math.max(width, w);
		height = (short) Math.max(height, h);
	}

	public void addHealth(int value)
	{
		health = (short) Math.max(0, Math.min(maxHealth, health + value));
		if (health <= 0 && state != 5 && enemyType != 3)
		{
			setState(5);
		}
	}

	public void addMana(int value)
	{
		mana = (short) Math.max(0, Math.min(maxMana, mana + value));
	}

	/** A floating number over the actor: below 0 damage, above 0 healing, 0 a miss. */
	public void showDamage(int value, boolean critical)
	{
		damageValue = (short) value;
		damageCritical = critical;
		damageTimer = 12;
	}

	public int getExpNeeded()
	{
		return level * level * 50;
	}

	public void addExp(int value)
	{
		exp += value;
		while (exp >= getExpNeeded())
		{
			exp -= getExpNeeded();
			levelUp();
		}
	}

	public void levelUp()
	{
		level++;
		attrPoints += 5;
		maxHealth += 20;
		maxMana += 10;
		power += 2;
		health = maxHealth;
		mana = maxMana;
		leveledUp = true;
	}

	public void setLevel(int value)
	{
		while (level < value)
		{
			levelUp();
		}
		level = (short) value;
	}

	public void addVitality(int value)
	{
		stamina += value;
		maxHealth += value * 10;
	}

	public void addMaxMana(int value)
	{
		energy += value;
		maxMana += value * 5;
	}

	public void addAttack(int value)
	{
		strength += value;
		power += value * 2;
	}

	public void addAgility(int value)
	{
		agility += value;
		timer += value * 5;
		dodge += value * 3;
	}

	public void setSkill(int slot, int skillId)
	{
		skillIds[slot] = (byte) skillId;
		skillIcons[slot] = 0;
		if (skillId != 0)
		{
			skillIcons[slot] = (byte) Integer.parseInt(SkillData.getInfo(skillId)[12]);
		}
	}

	public void setAppearEffect(Sprite effect)
	{
		appearEffect = effect;
	}

	public void setTarget(int x, int y, int z)
	{
		targetX = (short) x;
		targetY = (short) y;
		targetZ = (byte) z;
	}

	public void setDropItem(int value)
	{
		dropItem = (short) value;
	}

	public void setAlerted(boolean value)
	{
		alerted = value;
	}

	/** true revives: full health, standing, alive. */
	public void setAlive(boolean value)
	{
		alive = value;
		if (value)
		{
			lifeState = 0;
			dead = false;
			health = maxHealth;
			vulnerable = true;
			setState(0);
		}
	}

	public void setMoveSpeed(int value)
	{
		velX = (short) value;
		velY = (short) value;
	}

	public void setVelocity(int x, int y)
	{
		velX = (short) x;
		velY = (short) y;
	}

	public int getMapX()
	{
		return posX / 16;
	}

	public int getMapY()
	{
		return (posY - 1) / 16;
	}

	/** true when the point is outside the w x h box centred on this monster. */
	public boolean isOutOfRange(int x, int y, int w, int h)
	{
		return Math.abs(x - posX) > w / 2 || Math.abs(y - posY) > h / 2;
	}

	public boolean overlapsTarget(int x, int y, int w, int h)
	{
		return !isOutOfRange(x, y, w, h);
	}

	/** true when the other actor is within this actor's attack reach. */
	public boolean isInRange(Monster other)
	{
		return Math.abs(other.posX - posX) <= hitboxWidth + other.width / 2
				&& Math.abs(other.posY - other.height / 2 - (posY - height / 2)) <= hitboxHeight + other.height / 2;
	}

	/** Fly mode: the take-off plays, and input waits until it ends. */
	public void startFlying()
	{
		takingOff = true;
		setAnimation(MOTION_ANIMS[3] + (facing & 3));
	}

	public void update()
	{
		if (damageTimer > 0)
		{
			damageTimer--;
		}
		if (cooldown > 0 && --cooldown == 0 && state != 5)
		{
			vulnerable = true;
			if (state == 4)
			{
				setState(0);
			}
		}
		if (lifeState == 2)
		{
			// The fallen hero stands up once a script sets him alive again (setPlayerAlive), with
			// a moment of protection.
			if (category == 3 && alive)
			{
				setAlive(true);
				cooldown = 20;
				vulnerable = false;
			}
			// A dead monster with charges left revives at home after reviveDelay ticks.
			if (charges > 0 && ++deadTicks >= reviveDelay)
			{
				charges--;
				deadTicks = 0;
				setPosition(homeX, homeY);
				setAlive(true);
			}
			return;
		}
		if (appearEffect != null)
		{
			appearEffect.update();
			if (appearEffect.isFinished())
			{
				appearEffect = null;
				setActive(true);
				setState(0);
			}
			return;
		}
		if (enemyType == 4)
		{
			// A turret stands and attacks in turns. GameWorld lets it act only while lifeState is
			// 0, which holds for the one tick its attack action starts: one shot a cycle.
			lifeState = 1;
			if (state == 0 && sprite.isFinished())
			{
				setState(2);
				lifeState = 0;
			}
		}
		switch (state)
		{
			case 1:
				if (!autoMoving)
				{
					int dx = facing == 2 ? -velX : facing == 3 ? velX : 0;
					int dy = facing == 0 ? -velY : facing == 1 ? velY : 0;
					world.moveEntity(this, dx, dy, false);
					updateFacing(true);
				}
				break;
			case 2:
				if (sprite.isFinished())
				{
					setIdle(true);
				}
				break;
			case 3:
				// The hero's skill: it is thrown at step 4 (a kind 0 skill counts up from 0, others
				// start there); the hero stands until the world drops the skill.
				if (category == 3)
				{
					if (GameWorld.activeSkill == null)
					{
						setIdle(true);
					}
					else if (stepIndex++ == 4)
					{
						world.addEffect(GameWorld.activeSkill);
					}
				}
				break;
			case 4:
				// Knock-back, one offset per tick, away from the facing.
				if (stepIndex < knockbackOffsets.length)
				{
					int push = knockbackOffsets[stepIndex++];
					int dx = facing == 2 ? push : facing == 3 ? -push : 0;
					int dy = facing == 0 ? push : facing == 1 ? -push : 0;
					world.moveEntity(this, dx, dy, false);
				}
				break;
			case 5:
				// a boss falls through its own routine in GameWorld
				if (sprite.isFinished() && lifeState != 2 && enemyType != 3)
				{
					die();
				}
				break;
			default:
				break;
		}
		if (takingOff && sprite.isFinished())
		{
			takingOff = false;
			refresh(true);
		}
		super.update();
		if (!autoMoving)
		{
			returningHome = false;
		}
		if (weaponSprite != null)
		{
			weaponSprite.update();
		}
		if (slashSprite != null)
		{
			slashSprite.update();
		}
	}

	/** End of the dying action: the kill pays exp, money and the drop. */
	private void die()
	{
		lifeState = 2;
		alive = false;
		dead = true;
		if (category == 3)
		{
			// the hero's fall: the death script revives it
			Renderer.loadScript("/npc/npc_dead.s", world).call("main");
			return;
		}
		GameWorld.player.addExp(expValue * expMultiplier);
		if (money > 0)
		{
			Item2 coins = Item2.create(Item2.MONEY, 0, money);
			coins.setPosition(posX, posY);
			GameWorld.addGroundItem(coins);
		}
		if (dropItem > 0 && MathUtil.randomInt(100) < 50)
		{
			Item2 item = Item2.create(Item2.GOODS, dropItem, 0);
			item.setPosition(posX + 8, posY);
			GameWorld.addGroundItem(item);
		}
	}

	public void draw(int x, int y)
	{
		if (lifeState == 2)
		{
			return;
		}
		if (appearEffect != null)
		{
			appearEffect.paint(x, y, y, null);
			return;
		}
		super.draw(x, y);
		if (weaponSprite != null)
		{
			weaponSprite.paint(x, y, y, null);
		}
		if (slashSprite != null)
		{
			slashSprite.paint(x, y, y + 1, null);
		}
		if (damageTimer > 0)
		{
			int top = y - height - 20 + damageTimer;
			int style = damageValue > 0 ? 2 : damageCritical ? 1 : 0;
			MathUtil.drawNumber(style, "" + Math.abs(damageValue), x, top, 2000);
		}
	}
}
