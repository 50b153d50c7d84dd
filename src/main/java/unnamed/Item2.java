/*
 * Item2 is one inventory item, and its static fields hold the whole inventory: bag, storage (the
 * trunk), two equipped slots and the gold totals. loadItem fills an item from one of four tables
 * chosen by type, and each table is cached in a static field until clearTableCache runs. putItem
 * sends money through changeGold, which spreads gold over stacks of at most goldStackLimit and
 * tracks the one partial stack per container. Other items either stack by id or take the first
 * empty slot. equip and useItem apply an item's stats to a Monster, while addExp and levelUp grow
 * weapons to level 5 and unlock skills at levels 2 and 5. initBag resets the containers and gold
 * before play.
 */
package unnamed;

public class Item2 extends Entity {
	/**
	 * Type codes that loadItem switches on. WEAPON, MAGIC, GOODS and EVENT read a table row, while
	 * MONEY, CAPACITY and INFO are filled from constants.
	 */
	public static final byte WEAPON = 0;
	public static final byte MAGIC = 1;
	public static final byte GOODS = 2;
	public static final byte EVENT = 3;
	public static final byte MONEY = 4;
	public static final byte CAPACITY = 5;
	public static final byte INFO = 6;

	/**
	 * Shared icon sheet. loadItem gives each item its own copy, so setting one item's frame does
	 * not change another's.
	 */
	public static Sprite goodsSprite = Renderer.loadSprite("/goods.sprite",
			"/goods.png");

	public byte type;
	public byte iconFrame;
	public byte flags;
	public String name;
	public String spriteFile;
	/** The shine over the item on the ground (GameWorld.drawGroundItems); the icon is Entity's sprite */
	public Sprite shineSprite;
	/**
	 * Copied from the table for WEAPON, MAGIC and GOODS. Nothing in this class reads it.
	 */
	public short value;
	/**
	 * Selects the effect in useItem. Codes 8 to 15 are handled there, and any other code does
	 * nothing.
	 */
	public short useType;
	/**
	 * Stat check used by equip: 1 strength, 2 agility, 3 stamina, 4 energy, and 5 two stats chosen
	 * by slot. Any other value, including 0, always passes.
	 */
	public short reqType;
	public short requirement;
	/**
	 * For MONEY this is the gold in the stack. For table items it is half the table's number,
	 * rounded down.
	 */
	public int count;
	public short weight;
	/**
	 * Index 0 is the weapon's current stat total. Indices 1 to 5 are the amounts levelUp adds on
	 * reaching each level.
	 */
	public short levelValues[];
	/**
	 * Index 0 is the current experience. Index n (1 to 5) is the experience needed to reach level
	 * n, and 0 there blocks addExp.
	 */
	public short expTable[];
	/**
	 * Skills granted at levels 2 and 5. equip copies them to the monster when the item goes into
	 * slot 1.
	 */
	public byte unlockedSkills[];
	public short magicAttack;
	public byte level;
	public byte grade;
	public short critBonus;
	public short dodge;
	public short defenseBonus;
	public short cooldown;
	/**
	 * Text placed before and after the stat in describe. For non-stat items it is the whole
	 * description.
	 */
	private String prefix = "";
	private String suffix = "";
	public short healthAmount;
	public short manaAmount;

	/**
	 * Bag size. initBag adds gameSlots to it and enlargeBag adds six per bag, so it grows on each
	 * call rather than being reset.
	 */
	public static short capacity = 0;
	public static byte gameSlots = 6;
	public static short trunkCapacity = 18;
	/**
	 * Initial 16-slot bag. initBag replaces it with one of size capacity.
	 */
	public static Item2 bag[] = new Item2[16];
	public static Item2 storage[] = new Item2[trunkCapacity];
	/**
	 * levelUp, addExp and useItem treat equipped[1] as the weapon slot.
	 */
	public static Item2 equipped[] = new Item2[2];
	/**
	 * Units held in one slot. putItem raises it to at most 99 for GOODS and EVENT, and removeSlot
	 * lowers it.
	 */
	public byte stackCount = 1;
	public static byte moneyMultiple = 1;
	public static byte expMultiple = 1;
	public static byte dropMultiple = 1;
	/**
	 * When set, create raises every new weapon straight to level 5.
	 */
	public static boolean equipMax;
	public static boolean autoRestore;
	public boolean marked;

	/**
	 * Most gold one MONEY item may hold. changeGold and goldRoom both count in stacks of this
	 * size.
	 */
	public static int goldStackLimit = 9999;
	/**
	 * Gold totals per container, kept alongside the MONEY items by changeGold and removeSlot.
	 */
	public static int goldInBag = 0;
	public static int maxGold = 999999;
	public static int goldInTrunk = 0;
	/**
	 * Count of the one non-full money stack in each container, or 0 when every stack is full or
	 * none exists. changeGold relies on there being at most one.
	 */
	public static int partialBagGold = 0;
	public static int partialTrunkGold = 0;

	/**
	 * Array sizes give room for five levels plus the current value at index 0, and two level-up
	 * skills.
	 */
	public Item2() {
		super(null);
		this.levelValues = new short[6];
		this.expTable = new short[6];
		this.unlockedSkills = new byte[2];
		this.level = 0;
		this.offsetX = 2;
		this.offsetY = -3;
		this.type = 0;
		this.layer = 4;
	}

	/**
	 * Tables are loaded on first use by loadItem and kept until clearTableCache.
	 */
	public static DbTable weaponDb;
	public static DbTable physicTable;
	public static DbTable recoveryDb;
	public static DbTable missionTable;

	/**
	 * Dropping the cached tables makes the next loadItem of each type read its file again.
	 */
	public static void clearTableCache() {
		weaponDb = null;
		physicTable = null;
		recoveryDb = null;
		missionTable = null;
	}

	/**
	 * Looks up the row whose key is id and parses fixed column positions for that type. A missing
	 * record or a short row throws. grade picks the per-variant column, and for MONEY it is the
	 * coin count itself. The method ends by giving the item its own icon sprite set to iconFrame.
	 */
	public void loadItem(int type, int id, int grade) {
		System.out.println("物品type  " + type);
		System.out.println("物品id  " + id);
		this.type = (byte) type;
		this.id = (short) id;
		this.grade = (byte) grade;
		// GOODS, EVENT and MONEY use grade unchanged.
		int variant = grade;
		switch (this.type) {
		case WEAPON:
			// Weapon and magic records index their per-variant columns in the opposite order to
			// grade, so it is mirrored here. For weapons 0..3 map to 3..0, and for magic
			// 0..1 map to 1..0.
			variant = (byte) Math.abs(grade - 3);
			break;
		case MAGIC:
			variant = (byte) Math.abs(grade - 1);
			break;
		}
		// Switches on the int parameter. For MONEY this keeps the full grade, which may exceed a
		// byte, such as 9999.
		switch (type) {
		case WEAPON:
			if (weaponDb == null)
				weaponDb = MathUtil.loadTable("/gamedb/weapon.db");
			String[] weaponRow = MathUtil.findRecord(weaponDb, "" + id);
			this.name = weaponRow[1];
			this.value = (short) Integer.parseInt(weaponRow[2]);
			this.useType = (short) Integer.parseInt(weaponRow[3]);
			this.reqType = (short) Integer.parseInt(weaponRow[4]);
			this.requirement = (short) Integer.parseInt(weaponRow[5]);
			int countsWeapon[] = MathUtil.toInts(MathUtil.split(weaponRow[6], '/'));
			// "/" binds tighter than "^", so this reads (variant / 2) ^ 1. For a weapon,
			// grade 0 gives variant 3, so 3/2 = 1 and 1^1 = 0, which picks entry 0.
			// grade 3 gives variant 0 and picks entry 1. The count field must hold at
			// least two "/"-separated numbers.
			this.count = (countsWeapon[variant / 2 ^ 1]);
			this.weight = (short) Integer.parseInt(weaponRow[7]);
			for (int i = 0; i < this.levelValues.length; i++) {
				// Six stat columns, 8 to 13. A single number is fixed. Otherwise each "/"-part is
				// a "min,max" pair for one variant, rolled with randomRange. For example,
				// "1,2/3,4/5,6/7,8" with variant 2 rolls from the pair 5,6.
				String levelVs[] = MathUtil.split(weaponRow[8 + i], '/');
				if (levelVs.length == 1) {
					this.levelValues[i] = (short) Integer.parseInt(levelVs[0]);
				} else {
					int levelMinMax[] = MathUtil.toInts(MathUtil.split(levelVs[variant], ','));
					this.levelValues[i] = (short) MathUtil.randomRange(levelMinMax[0], levelMinMax[1]);
				}
			}
			// Columns 14 to 18 become thresholds 1 to 5. expTable[0] stays 0 as the starting
			// experience.
			for (int i = 1; i < this.expTable.length; i++) {
				this.expTable[i] = (short) Integer.parseInt(weaponRow[8 + 6 + i - 1]);
			}
			this.critBonus = (short) Integer.parseInt(weaponRow[19]);
			// The affix column must split on 'a' into exactly a prefix and a suffix part, or index
			// 1 throws.
			String[] affixParts = MathUtil.split(weaponRow[20], 'a');
			this.prefix = affixParts[0];
			this.suffix = affixParts[1];
			this.iconFrame = (byte) Integer.parseInt(weaponRow[21]);
			this.magicAttack = (short) Integer.parseInt(weaponRow[22]);
			this.spriteFile = weaponRow[23];
			// One random candidate from each comma list, held for levels 2 and 5. levelUp moves
			// them into unlockedSkills.
			this.skillIds = new byte[2];
			String[] levelTwoSkills = MathUtil.split(weaponRow[24], ',');
			int pick = MathUtil.randomInt(levelTwoSkills.length);
			skillIds[0] = (byte) Integer.parseInt(levelTwoSkills[pick]);
			String[] levelFiveSkills = MathUtil.split(weaponRow[25], ',');
			pick = MathUtil.randomInt(levelFiveSkills.length);
			skillIds[1] = (byte) Integer.parseInt(levelFiveSkills[pick]);
			// Halved after the pick, so a table count of 15 gives 7.
			this.count /= 2;
			break;
		case MAGIC:
			if (recoveryDb == null)
				recoveryDb = MathUtil.loadTable("/gamedb/recovery.db");
			String[] recoveryRow = MathUtil.findRecord(recoveryDb, "" + id);
			this.name = recoveryRow[1];
			this.value = (short) Integer.parseInt(recoveryRow[2]);
			this.reqType = (short) Integer.parseInt(recoveryRow[3]);
			this.requirement = (short) Integer.parseInt(recoveryRow[4]);
			int countsRecovery[] = MathUtil.toInts(MathUtil.split(recoveryRow[5], '/'));
			// Grade 0 gives variant 1 and picks entry 0, and grade 1 gives variant 0 and picks
			// entry 1.
			this.count = countsRecovery[variant ^ 1];
			this.weight = (short) Integer.parseInt(recoveryRow[6]);
			this.dodge = (short) Integer.parseInt(recoveryRow[7]);
			// Same fixed-or-ranged scheme as the weapon stat columns, but for the single
			// defenseBonus value.
			String[] recoveryVs = MathUtil.split(recoveryRow[8], '/');
			if (recoveryVs.length == 1) {
				this.defenseBonus = (short) Integer.parseInt(recoveryVs[0]);
			} else {
				int[] recoveryMinMax = MathUtil.toInts(
						MathUtil.split(recoveryVs[variant], ','));
				this.defenseBonus = (short) MathUtil.randomRange(recoveryMinMax[0],
						recoveryMinMax[1]);
			}
			this.cooldown = (short) Integer.parseInt(recoveryRow[9]);
			String[] recoveryAffix = MathUtil.split(recoveryRow[10], 'a');
			this.prefix = recoveryAffix[0];
			this.suffix = recoveryAffix[1];
			this.iconFrame = (byte) Integer.parseInt(recoveryRow[11]);
			this.count /= 2;
			break;
		case GOODS:
			if (physicTable == null)
				physicTable = MathUtil.loadTable("/gamedb/physic.db");
			String[] physicRow = MathUtil.findRecord(physicTable, "" + id);
			this.name = physicRow[1];
			this.value = (short) Integer.parseInt(physicRow[2]);
			this.useType = (short) Integer.parseInt(physicRow[3]);
			this.count = Integer.parseInt(physicRow[4]);
			this.weight = (short) Integer.parseInt(physicRow[5]);
			this.prefix = physicRow[6];
			this.healthAmount = (short) Integer.parseInt(physicRow[7]);
			this.manaAmount = (short) Integer.parseInt(physicRow[8]);
			this.iconFrame = (byte) Integer.parseInt(physicRow[9]);
			this.count /= 2;
			break;
		case EVENT:
			if (missionTable == null)
				missionTable = MathUtil.loadTable("/gamedb/mission.db");
			String[] missionRow = MathUtil.findRecord(missionTable, "" + id);
			this.name = missionRow[1];
			this.useType = (short) Integer.parseInt(missionRow[2]);
			this.prefix = missionRow[3];
			this.iconFrame = (byte) Integer.parseInt(missionRow[4]);
			break;
		case MONEY:
			// The name is the money label followed by the amount. Because describe shows prefix
			// plus count, it stays current after changeGold edits count.
			this.count = grade;
			this.name = new StringBuffer().append("金钱")
					.append(this.count).toString();
			this.prefix = "金钱";
			this.iconFrame = 0;
			break;
		case CAPACITY:
			this.prefix = new StringBuffer().append("可以增加物品栏数量").toString();
			this.iconFrame = 19;
			break;
		case INFO:
			this.prefix = "任务信息";
			this.iconFrame = 6;
			break;
		}
		// The item needs its own sprite copy, because setAnimation changes the frame on the copy
		// it holds.
		super.sprite = Renderer.copySprite(goodsSprite);
		this.setAnimation(this.iconFrame);
	}

	// 增加当前装备经验
	public void addExp(int amount) {
		// Exp piles up in expTable[0], and one call raises at most one level. For example, at
		// level 1 with expTable[2] = 100, exp 90 plus 30 becomes 120, the level rises and 20 is
		// kept. At level 5 the leftover is cleared.
		if (this.type != WEAPON || this.level == 5 || this.expTable[level + 1] == 0)
			return;
		this.expTable[0] += amount;
		if (this.expTable[0] >= this.expTable[level + 1]) {
			this.expTable[0] -= this.expTable[level + 1];
			levelUp();
			if (this.level == 5)
				this.expTable[0] = 0;
			if (this.equals(Item2.equipped[1]))
				GameWorld.addMessage(new StringBuffer().append(name).append("升到")
						.append(level).append("级").toString());
		}
	}

	/**
	 * Sets exp to the target level's threshold, then calls levelUp once per missing level so each
	 * level's stat gain and skill unlock apply. Going from level 0 to 5 makes five calls.
	 */
	public static void advanceLevelTo(Item2 item, int level) {
		if (item == null)
			return;
		if (item.type != Item2.WEAPON) {
			return;
		}
		byte startLevel = item.level;
		item.expTable[0] = item.expTable[level];
		for (int i = startLevel; i < level; i++)
			item.levelUp();
	}

	/**
	 * levelValues[0] is the running stat, and each new level adds its own entry. For example,
	 * {10,2,3,...} at level 0 becomes 12 at level 1. The player's power rises by the same amount
	 * only when this is the equipped weapon, matching what equip added. No level is gained while
	 * the player's health is 0 or less.
	 */
	public void levelUp() {
		if (level >= 5 || GameWorld.player.health <= 0) // 最高5级
			return;
		this.level++;
		this.levelValues[0] += levelValues[level];
		if (this.equals(Item2.equipped[1])) {
			GameWorld.player.power += levelValues[level];
		}
		if (this.level == 2 || this.level == 5) { // 2级和5级时获得武器技能
			if (this.unlockedSkills == null)
				this.unlockedSkills = new byte[2];
			// Only set when this item is the equipped weapon, which is also the only case in which
			// the cue below reads it.
			String[] magicSkillDef = null;
			if (this.level == 2) {
				this.unlockedSkills[0] = this.skillIds[0];
				if (this.equals(Item2.equipped[1])) {
					GameWorld.player.setSkill(0, this.unlockedSkills[0]);
					magicSkillDef = SkillData.getInfo(this.skillIds[0]);
				}
			} else {
				this.unlockedSkills[1] = this.skillIds[1];
				if (this.equals(Item2.equipped[1])) {
					GameWorld.player.setSkill(1, this.unlockedSkills[1]);
					magicSkillDef = SkillData.getInfo(this.skillIds[1]);
				}
			}
			if (this.equals(Item2.equipped[1]))
				GameCanvas.showCue(("获得技能：" + magicSkillDef[1]), 2000, 500);
		}
	}

	/**
	 * Container 1 is storage and 0 is the bag, the same codes changeGold and removeSlot use.
	 */
	public static boolean addToTrunk(Item2 item) {
		return putItem(item, 1);
	}

	public static boolean addToBag(Item2 item) {
		return putItem(item, 0);
	}

	/**
	 * Rebuilds the item from the same type, id and grade, then copies back the state loadItem
	 * would roll again or lose, and stores the copy in the bag.
	 */
	public static boolean addCopyToBag(Item2 item) {
		if (item == null)
			return false;
		Item2 copy = new Item2();
		copy.loadItem(item.type, item.id, item.grade);
		if (item.type == Item2.WEAPON) {
			copy.level = item.level;
			// The copy gets the source's skill ids and its own copy of the unlockedSkills array.
			System.arraycopy(item.skillIds, 0, copy.skillIds, 0, copy.skillIds.length);
			System.arraycopy(item.unlockedSkills, 0, copy.unlockedSkills, 0, copy.unlockedSkills.length);
			for (int i = 0; i < copy.levelValues.length; i++) {
				copy.levelValues[i] = item.levelValues[i];
			}
		} else if (item.type == Item2.MAGIC) {
			// defenseBonus may be a random roll, so it is copied rather than re-rolled.
			copy.defenseBonus = item.defenseBonus;
		} else if (item.type == Item2.MONEY) {
			// loadItem takes the count from the byte-sized grade, so the count is copied.
			copy.count = item.count;
		}
		return putItem(copy, 0);
	}

	/**
	 * A positive count adds gold and a negative one removes it. The result is false for 0 or when
	 * the total would drop below 0. Room is not checked here; putItem checks goldRoom before
	 * calling.
	 */
	public static boolean addGold(int count) {
		return changeGold(count, 0); // 0表示当前加入到背包金钱中，1表示当前加入到仓库中
	}

	/**
	 * Updates the container's total first, then edits the MONEY slots from index 0 upward. It
	 * creates or deletes full stacks and moves the remainder into or out of the single partial
	 * stack. The loop ends once both fullStacks and extraCount reach 0.
	 */
	private static boolean changeGold(int count, int container) {
		if (count == 0) {
			System.out.println("添加金钱为0");
			return false;
		}
		Object slots;
		int currentTotal = 0;
		int partial = 0;
		if (container == 0) {
			slots = bag;
			currentTotal = goldInBag;
			partial = partialBagGold;
		} else {
			slots = storage;
			currentTotal = goldInTrunk;
			partial = partialTrunkGold;
		}
		int newTotal = currentTotal + count;
		// Refused before any state changes, so the totals and slots stay as they were.
		if (newTotal < 0) {
			System.out.println("金钱减少小于0");
			return false;
		}
		if (container == 0)
			goldInBag = newTotal;
		else
			goldInTrunk = newTotal;
		// extraCount keeps the sign of count. For example, +25000 gives 2 full stacks and 5002
		// extra, and -25000 gives 2 and -5002.
		int fullStacks = Math.abs(count) / goldStackLimit;
		int extraCount = count % goldStackLimit;
		int keepPartial = 0;
		for (int i = 0; i < ((Item2[]) slots).length; i++) {
			if (fullStacks == 0 && extraCount == 0)
				break;
			if (count > 0) {
				if (((Item2[]) slots)[i] == null) {
					// 如果栏位为空
					if (fullStacks > 0) {
						// 如果还剩余整组的金钱数
						((Item2[]) slots)[i] = new Item2();
						((Item2[]) slots)[i].loadItem(MONEY, 0, goldStackLimit);
						if (--fullStacks <= 0) { // 如果整组已放完且没有零头，则partial为0
							if (extraCount == 0) {
								partial = 0;
								break;
							}
						}
					} else if (extraCount > 0) { // 当前还有剩余金钱
						// partial 0 means no non-full stack exists, so this empty slot takes the
						// whole remainder and becomes the partial stack.
						if (partial == 0) {
							((Item2[]) slots)[i] = new Item2();
							((Item2[]) slots)[i].loadItem(MONEY, 0, extraCount);
							partial = extraCount;
							break;
						} else {
							// This handles a partial stack that lies after this empty slot. With
							// partial 9000 and extra 2000, this slot gets 1000 and extraCount
							// drops to 999, which later tops the old stack up to 9999.
							// keepPartial keeps partial at 1000 when that happens.
							if ((extraCount + partial) > goldStackLimit) {
								int overflow = (extraCount + partial) - goldStackLimit;
								((Item2[]) slots)[i] = new Item2();
								((Item2[]) slots)[i].loadItem(MONEY, 0, overflow);
								extraCount = goldStackLimit - partial;
								partial = overflow;
								keepPartial = 1;
							}
						}
					} // 如果当前有多的partial则拿出来存放在下一空栏位
				} else {// 当金钱为正且要增加时，且栏位不为空，如果栏位不是金钱则直接略过
					// Tops up an existing money stack. For example, 9000 plus 2000 caps at 9999
					// and carries 1001 on, and with partial reset to 0 the next empty slot creates
					// a new 1001 stack.
					if (extraCount > 0 && ((Item2[]) slots)[i]
							.type == Item2.MONEY
							&& ((Item2[]) slots)[i].count < goldStackLimit) {
						((Item2[]) slots)[i].count += extraCount;
						if (((Item2[]) slots)[i].count >= goldStackLimit) {
							extraCount = ((Item2[]) slots)[i].count - goldStackLimit;
							((Item2[]) slots)[i].count = goldStackLimit;
							if (keepPartial == 0)
								partial = 0;
						} else {
							partial = ((Item2[]) slots)[i].count;
							extraCount = 0;
						}
					}
				}
			} else {
				// 当金钱为负
				if (((Item2[]) slots)[i] == null)
					continue;
				if (((Item2[]) slots)[i].type == Item2.MONEY) {
					// Full stacks are deleted while whole stacks remain to remove. After that, the
					// remainder may come out of a full stack.
					if (((Item2[]) slots)[i].count == goldStackLimit) {
						// 如果栏位满了，则清空
						if (fullStacks > 0) {
							// 如果剩余较大，继续清空此栏位的金钱
							((Item2[]) slots)[i] = null;
							if (--fullStacks <= 0) {
								if (extraCount == 0) {
									partial = 0;
									break;
								}
							}
						} else if (extraCount < 0) { // 如果此时仍有剩余dif金钱值
							// With no partial stack, the remainder comes from this full one. For
							// example, 9999 minus 500 leaves 9499, which becomes the partial.
							if (partial == 0 || partial == goldStackLimit) {
								((Item2[]) slots)[i].count += extraCount;
								partial = ((Item2[]) slots)[i].count;
								extraCount = 0;
							} else {
								// With a later partial smaller than the remainder, only the excess
								// is taken here. With partial 300 and extra -500, this stack drops
								// by 200 to 9799 and becomes the partial. The later 300 stack then
								// empties, and keepPartial stops that from resetting partial.
								if (extraCount < -partial) {
									((Item2[]) slots)[i].count += extraCount
											+ partial;
									extraCount = -partial;
									partial = ((Item2[]) slots)[i].count;
									keepPartial = 1;
								}
							}
						}
					} else {
						((Item2[]) slots)[i].count += extraCount;
						if (((Item2[]) slots)[i].count <= 0) {
							extraCount = ((Item2[]) slots)[i].count;
							((Item2[]) slots)[i] = null;
							if (keepPartial == 0)
								partial = 0;
						} else {
							partial = ((Item2[]) slots)[i].count;
							extraCount = 0;
						}
					}
				}
			}
		}
		// Written back last, because the loop works on a local copy.
		if (container == 0)
			partialBagGold = partial;
		else
			partialTrunkGold = partial;
		return true;
	}

	// 仅存储物品，并非技能或者道具使用
	private static boolean putItem(Item2 item, int container) {
		if (item == null)
			return false;
		// Money that the empty slots and the money stacks cannot hold is refused and stays where it
		// is, so no gold is counted that no stack holds.
		if (item.type == Item2.MONEY && item.count > goldRoom((container == 0) ? bag : storage))
			return false;
		// Only the count goes into changeGold. The MONEY item passed in is never stored itself.
		if (item.type == Item2.MONEY)
			return changeGold(item.count, container);
		Item2[] items = null;
		if (container == 0)
			items = bag;
		else
			items = storage;
		if ((item.type == Item2.GOODS || item.type == Item2.EVENT)) {
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null && items[i].type == item.type
						&& items[i].id == item.id && items[i].stackCount < 99) {
					items[i].stackCount++;
					return true;
				}
			}
		}
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null) {
				items[i] = item;
				return true;
			}
		}
		return false;
	}

	public static void removeFromTrunk(int index) {
		removeSlot(storage, index, 1);
	}

	public static void removeFromBag(int index) {
		removeSlot(bag, index, 0);
	}

	/**
	 * index must lie within slots. Removing money also takes its amount out of the gold total.
	 * Removing a non-full stack clears the tracked partial, since it was the one partial stack.
	 */
	private static void removeSlot(Item2[] slots, int index, int container) {
		if (slots[index] == null)
			return;
		if (slots[index].type == Item2.MONEY) {
			if (container == 0) {
				goldInBag -= slots[index].count;
				// 如果不是9999，则partial为0
				if (slots[index].count != goldStackLimit)
					partialBagGold = 0;
			}
			else {
				goldInTrunk -= slots[index].count;
				if (slots[index].count != goldStackLimit)
					partialTrunkGold = 0;
			}
		}
		// Removes one unit. A MONEY item has stackCount 1, so its slot is always emptied.
		slots[index].stackCount--;
		if (slots[index].stackCount <= 0)
			slots[index] = null;
	}

	/**
	 * Builds and loads a new item. It is not placed in any container.
	 */
	public static Item2 create(int type, int id, int grade) {
		Item2 item = new Item2();
		item.loadItem(type, id, grade);
		if (equipMax && type == Item2.WEAPON)
			advanceLevelTo(item, 5);
		return item;
	}

	/**
	 * Removes one unit from the first matching bag slot only. Items in storage are not searched.
	 */
	public static void removeItem(int type, int itemId) {
		for (int i = 0; i < bag.length; i++) {
			if (bag[i] != null && bag[i].type == type && bag[i].id == itemId) {
				removeFromBag(i);
				break;
			}
		}
	}

	/**
	 * Slots may be empty. Indices at or past bag.length are ignored.
	 */
	public static void swapSlots(int index1, int index2) {
		if (index1 < bag.length && index2 < bag.length) {
			Item2 temp = bag[index1];
			bag[index1] = bag[index2];
			bag[index2] = temp;
		}
	}

	/**
	 * Weapons show the level, name, prefix, stat, suffix and exp when it is nonzero. MAGIC shows
	 * defenseBonus. INFO and CAPACITY show the prefix alone.
	 */
	public String describe() {
		if (this.type == Item2.WEAPON) {
			return new StringBuffer()
					.append(((level == 0) ? "" : new StringBuffer().append(level)
							.append("级").toString())).append(name).append(":")
					.append(prefix).append(levelValues[0]).append(suffix)
					.append(((expTable[0] == 0) ? "" : new StringBuffer()
							.append(",熟练度").append(expTable[0]).toString()))
					.toString();
		} else if (this.type == Item2.MAGIC)
			return new StringBuffer().append(name).append(":").append(prefix)
					.append(defenseBonus).append(suffix).toString();
		else if (this.type == Item2.MONEY)
			return new StringBuffer().append(prefix).append(count).toString();
		else if (this.type == Item2.INFO || this.type == Item2.CAPACITY)
			return prefix;
		else
			return new StringBuffer().append(name).append(":").append(prefix)
					.toString();
	}

	// 判断是否满足装备条件，满足则装备
	public static boolean equip(Monster monster, int slotIndex, Item2 item) {
		// A null item is an unequip and passes every requirement check through case 0.
		if (slotIndex < 0 || slotIndex > 2)
			return false;
		switch (item == null ? 0 : item.reqType) {
		case 1:
			if (monster.strength < item.requirement)
				return false;
			break;
		case 2:
			if (monster.agility < item.requirement)
				return false;
			break;
		case 3:
			if (monster.stamina < item.requirement)
				return false;
			break;
		case 4:
			if (monster.energy < item.requirement)
				return false;
			break;
		case 5:
			if (slotIndex == 0) {
				if (monster.energy < item.requirement
						|| monster.agility < item.requirement)
					return false;
			} else {
				if (monster.strength < item.requirement
						|| monster.stamina < item.requirement)
					return false;
			}
			break;
		}
		// The old item's bonuses are taken off before the new one's are added, so swapping items
		// leaves the monster's totals correct. While ignoreEffects is set, only the slot is
		// assigned.
		if (equipped[slotIndex] != null && !ignoreEffects) {
			monster.power -= equipped[slotIndex].levelValues[0];
			monster.defense -= equipped[slotIndex].defenseBonus;
			monster.counter -= equipped[slotIndex].critBonus;
			monster.dodge -= equipped[slotIndex].dodge;
			monster.bonusDamage -= equipped[slotIndex].magicAttack;
			// Emptying the weapon slot clears every monster skill. Putting in a new weapon
			// overwrites them from unlockedSkills instead.
			if (item == null && slotIndex == 1)
				for (int i = 0; i < monster.skillIds.length; i++)
					monster.setSkill(i, 0);
		}
		equipped[slotIndex] = item;
		if (item != null && !ignoreEffects) {
			monster.power += item.levelValues[0];
			monster.defense += item.defenseBonus;
			monster.counter += item.critBonus;
			monster.dodge += item.dodge;
			monster.bonusDamage += item.magicAttack;
			if (slotIndex == 1) {
				for (int i = 0; i < item.unlockedSkills.length; i++)
					monster.setSkill(i, item.unlockedSkills[i]);
				// The current animation is saved, the monster is switched to frame 8 while the
				// sprites change, and the saved animation is restored at the end.
				int animId = monster.getAnimation();
				monster.setAnimation(8);
				// 武器图片不同时重新加载武器精灵
				if (Renderer.imageIndexOf(item.spriteFile) != monster.weaponSprite.resourceId) {
					Renderer.releaseImage(monster.weaponSprite.resourceId);
					Renderer.releaseImage(monster.slashSprite.resourceId);
					if (monster.airborne)
						monster.setWeaponSprite(Renderer.loadSprite(
								"/flyb.sprite", item.spriteFile, Renderer.loadSpriteImages));
					else
						monster.setWeaponSprite(Renderer
								.loadSprite("/sword.sprite", item.spriteFile,
										Renderer.loadSpriteImages));
					// The slash image id is 23 plus the last character of spriteFile as a digit,
					// so a file ending in '2' gives 25.
					monster.slashSprite.resourceId = (short) (23 + (item.spriteFile
							.charAt(item.spriteFile.length() - 1) - 48));
					if (Renderer.loadSpriteImages)
						Renderer.loadImage(monster.slashSprite.resourceId,
								monster.slashSprite.paletteId);
					else {
						Renderer.loadImage(monster.slashSprite.resourceId);
						Renderer.loadImageFile(item.spriteFile);
					}
				}
				monster.setAnimation(animId);
			}
		}
		return true;
	}

	/**
	 * Returns false when the item is null or its effect is refused, with a cue shown for each
	 * refusal. Unknown useType codes do nothing and return true.
	 */
	public static boolean useItem(Monster monster, Item2 item) {
		if (item != null) {
			switch (item.useType) {
			case 8:
			case 9:
			case 10:
				if (!ignoreEffects) {
					monster.addHealth(item.healthAmount);
					monster.addMana(item.manaAmount);
					// Types 9 and 10 show the health gained, and type 8 shows the mana gained.
					if (item.useType == 9 || item.useType == 10)
						monster.showDamage(item.healthAmount, false);
					else if (item.useType == 8)
						monster.showDamage(item.manaAmount, false);
				}
				break;
			case 11:
				// Allowed only when saving is enabled and the current map is not a castle.
				if (GameMenu.saveEnabled && !GameWorld.isCastle)
					GameCanvas.mapScene.saveAndReturn(true);
				else {
					GameCanvas.showCue("此地图无法使用回城卷轴", 2000, 200);
					return false;
				}
				break;
			case 12:
				// A 50% chance to heal or to lose healthAmount health.
				if (MathUtil.randomInt(100) < 50) {
					monster.addHealth(item.healthAmount);
					monster.showDamage(item.healthAmount, false);
				} else {
					monster.addHealth(-item.healthAmount);
					monster.showDamage(-item.healthAmount, false);
				}
				break;
			case 13:
				GameMenu.itemTriggered = true;
				break;
			case 14:
				// Weapons below level 3 can only be raised one step at a time here, up to level 3.
				if (equipped[1] != null) {
					if (equipped[1].level < 3) {
						equipped[1].levelUp();
						GameCanvas.showCue("武器提升到了"
								+ equipped[1].level + "级", 2000, 200);
					} else {
						GameCanvas.showCue("请使用高级锻造石", 2000, 200);
						return false;
					}
				} else {
					GameCanvas.showCue("没有装备武器", 2000, 200);
					return false;
				}
				break;
			case 15:
				// Covers the step from level 3 to 5, after the level-3 limit of useType 14.
				if (equipped[1] != null) {
					if (equipped[1].level >= 5) {
						GameCanvas.showCue("当前武器已经满级", 2000, 200);
						return false;
					}
					if (equipped[1].level < 3) {
						GameCanvas.showCue("请使用初级锻造石", 2000, 200);
						return false;
					} else {
						equipped[1].levelUp();
						GameCanvas.showCue("武器提升到了"
								+ equipped[1].level + "级", 2000, 200);
					}
				} else {
					GameCanvas.showCue("没有装备武器", 2000, 200);
					return false;
				}
				break;
			}
		} else {
			System.out.println("使用空的物品");
			return false;
		}
		return true;
	}

	// 查找道具数量
	public static int countItems(int type, int itemId) {
		// Counts units, not slots, by adding stackCount over every matching bag slot.
		int i = 0;
		int counts = 0;
		for (i = 0; i < bag.length; i++) {
			if (bag[i] != null && bag[i].type == type && bag[i].id == itemId) {
				counts += bag[i].stackCount;
			}
		}
		return counts;
	}

	/**
	 * Each bag count adds six slots. The old contents keep their indices, and capacity must
	 * already be at least the old bag length.
	 */
	public static void enlargeBag(int bagCount) {
		Item2[] oldBag = bag;
		capacity += 6 * bagCount;
		bag = new Item2[capacity];
		System.arraycopy(oldBag, 0, bag, 0, oldBag.length);
	}

	// 初始化包裹
	public static void initBag() {
		// gameSlots is set to 18 and added to capacity's current value. Equipped items and all
		// gold are cleared along with both containers.
		Item2.gameSlots = 18;
		capacity += gameSlots;
		storage = new Item2[trunkCapacity];
		bag = new Item2[capacity];
		equipped = new Item2[2];
		goldInBag = 0;
		goldInTrunk = 0;
		partialBagGold = 0;
		partialTrunkGold = 0;
	}

	/**
	 * Stacks that could still take units do not count as room.
	 */
	public static boolean isBagFull() {
		for (int i = 0; i < bag.length; i++) {
			if (bag[i] == null)
				return false;
		}
		return true;
	}

	public static int countEmptySlots() {
		int emptyCount = 0;
		for (int i = 0; i < bag.length; i++) {
			if (bag[i] == null)
				emptyCount++;
		}
		return emptyCount;
	}

	// The gold the slots can still take: a full stack in each empty slot and what each money
	// stack lacks of a full one.
	private static int goldRoom(Item2[] slots) {
		int room = 0;
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == null)
				room += goldStackLimit;
			else if (slots[i].type == Item2.MONEY)
				room += goldStackLimit - slots[i].count;
		}
		return room;
	}

	/**
	 * Four passes over the bag. Each pass after the first stops at the first empty slot, which is
	 * safe only because the first pass packs all items to the front.
	 */
	public static void sortBag() {
		int startIndex = 0;
		int endIndex = bag.length - 1;
		int i = startIndex;
		// 把物品移到前面，空栏位留在后面
		for (i = endIndex; i >= startIndex; i--) {
			if (bag[i] == null)
				continue;
			// Moves the item at i into the first empty slot before it. Empty slots are then left
			// only at the end.
			for (int j = startIndex; j < i; j++) {
				if (bag[j] == null) {
					bag[j] = bag[i];
					bag[i] = null;
				}
			}
		}
		// 按类型从大到小排列
		for (i = startIndex + 1; i < bag.length; i++) {
			// Insertion sort by type, highest first, so MONEY (4) lands after CAPACITY and INFO
			// and before the lower types.
			if (bag[i] == null || bag[i - 1] == null)
				break;
			if (bag[i].type > bag[i - 1].type) {
				Item2 item = bag[i];
				int j;
				for (j = i - 1; j > startIndex - 1; j--) {
					if (bag[j] == null || bag[j].type >= item.type)
						break;
					bag[j + 1] = bag[j];
				}
				bag[j + 1] = item;
			}
		}
		// 把排在前面的金钱移到其他物品之后
		int moneyEndIndex = startIndex;
		int otherCount = startIndex;
		int foundOther = 0;
		// Finds where the leading run of money ends. Nothing moves when the bag starts with a
		// non-money item. For example, [M,M,G,W,null] gives moneyEndIndex 2 and otherCount 2, so
		// the bag becomes [G,W,M,M,null].
		for (i = startIndex; i <= bag.length; i++) {
			if (i == bag.length || bag[i] == null) {
				otherCount = i - moneyEndIndex;
				break;
			}
			if (foundOther == 0 && bag[i].type != Item2.MONEY) {
				moneyEndIndex = i;
				if (i == startIndex)
					break;
				foundOther = 1;
			}
		}
		if (foundOther != 0) {
			Item2[] moneyItems = new Item2[moneyEndIndex - startIndex];
			for (i = 0; i < moneyItems.length; i++) {
				moneyItems[i] = bag[i + startIndex];
			}
			for (i = 0; i < otherCount; i++) {
				bag[i + startIndex] = bag[moneyEndIndex + i];
			}
			for (i = 0; i < moneyItems.length; i++) {
				bag[otherCount + i + startIndex] = moneyItems[i];
			}
		}
		// 同类型物品按编号从小到大排列
		for (i = startIndex + 1; i < bag.length; i++) {
			if (bag[i] == null || bag[i - 1] == null)
				break;
			if (bag[i].type == bag[i - 1].type && bag[i].id < bag[i - 1].id) {
				Item2 item = bag[i];
				int j;
				for (j = i - 1; j > startIndex - 1; j--) {
					if (bag[j] == null || bag[j].type != item.type
							|| bag[j].id <= item.id)
						break;
					bag[j + 1] = bag[j];
				}
				bag[j + 1] = item;
			}
		}
	}
	
	/**
	 * Candidate skills rolled by loadItem for weapons. For other types it stays null, which
	 * addCopyToBag and levelUp only read for weapons.
	 */
	public byte[] skillIds;
	
	/**
	 * When set, equip assigns slots and useItem's healing types run without changing any monster
	 * stats.
	 */
	public static boolean ignoreEffects;

	/** On the ground: the drop's flight (GameWorld.moveLoot), where it was placed and its shine counter */
	public boolean flying;
	public byte bounces;
	public byte hopFrame;
	/** Lift of the hop, drawn above the item's feet */
	public byte hopOffset;
	public short homeX;
	public short homeY;
	public byte shineTimer;

	/** Draws the item's icon with its feet at x, y on the given layer */
	public void paint(int x, int y, int layer) {
		// Draws the sprite directly, with none of the hop lift that draw adds.
		super.sprite.paint(x, y, layer, null);
	}

	public void draw(int x, int y) {
		// Applies the hop lift on top of the normal entity draw.
		super.draw(x, y + hopOffset);
	}

}
