/*
 * Runs the in-game menu and its sub-pages (items and equipment, attributes, save and settings,
 * shop, trunk, script-driven notes and the task log) as one Screen whose current page is held in
 * the static mode byte. handleKeys passes key flags from Flags to handleMenuKeys, which changes
 * cursor, popup and inventory state for the page, and paint draws the page for mode. The item,
 * shop and trunk painters also set selectedItem from the cursor, so the key handlers act on what
 * the last paint selected. Pages are entered through init methods that rebuild the slot and button
 * coordinate arrays that both the painters and the handlers index. Closing goes through
 * exitWithCode, which sets mode 20; the next paint reports exitCode to the listener and sets
 * closing. Scripts drive notes, tips and text messages through execute, while a background thread
 * sends a message and update hands the result back to the waiting script.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Menu screen; as a Runnable it is also the body of the thread that sends a text message
 * (startSms, run). Many fields are static, so static helpers such as openSlotMenu, showTip,
 * openNote and placeItem work without an instance.
 */
public class GameMenu extends Screen implements Runnable, Drawable {
	
	/**
	 * Set by paint once mode 20 has been reported to the listener; while it is true, handleKeys,
	 * update and paint do nothing until reset clears it.
	 */
	public static boolean closing = false;
	/** Code handed to the screen router when the menu closes */
	public static byte exitCode;
	
	/** Whether saving is allowed right now */
	public static boolean saveEnabled = true;
	/**
	 * Top-left corner of the centered menu area, computed by setBounds; every page layout adds its
	 * offsets to these two values.
	 */
	public static short originX;
	public static short originY;
	/**
	 * Menu area size set by setBounds and read by the static painters and by the popup placement
	 * in openSlotMenu and showSlotInfo.
	 */
	private static short width;
	private static short height;
	
	/**
	 * Main-menu entry 0 to 3; confirming it opens mode selectedIndex + 2, and both main-menu
	 * sprites take it as their action number.
	 */
	byte selectedIndex;
	
	/**
	 * Current page: 1 main menu, 2 items, 3 attributes, 4 load list, 5 save/settings,
	 * 6 shop, 8 trunk, 9 notes, 10 tasks, 20 closing
	 */
	public static byte mode = 1;
	private Sprite menuSprite;
	private Sprite menu2Sprite;
	/**
	 * Frame drawn for the selected row in the save, note and task lists, and for the bag panel of
	 * the items page.
	 */
	private Frame iniPanel3;
	private Frame iniPanel5;
	/**
	 * Slot backgrounds of the items page, loaded by initItemsLayout; the Anim copies are the
	 * animated versions drawn only for the slot under the cursor.
	 */
	private Sprite equipSprite;
	private Sprite skillSprite;
	private Sprite equipAnim;
	private Sprite skillAnim;
	/**
	 * Level-up button sprite of the attribute page, loaded once in loadSprites.
	 */
	private Sprite sxjfSprite;
	private Sprite wqjfSprite;
	/**
	 * Outer frame of the menu background; paintPanel loads it from its file itself if loadSprites
	 * has not created it.
	 */
	private static Frame iniPanel1;
	private Frame iniPanel2;
	public static Frame iniPanel4;
	/** Arrow highlight flags of the attribute page (left, right) */
	private boolean[] attrChanged;
	private Frame nameFrame;
	/** Slot positions, first index is the slot group of the current page */
	private short[][] slotX;
	private short[][] slotY;
	/** Button and label positions of the current page */
	private short[] buttonX;
	private short[] buttonY;
	
	/** Attribute points moved but not yet applied */
	public short pendingAttr;
	/** Stat changes previewed for the selected item; index 6 marks the preview as applied */
	public short[] statDelta;
	/**
	 * Cursor index inside the area chosen by subMode: an equipment or skill slot, a bag slot
	 * counted from the start of the bag rather than from the visible page, a stat row, or a save
	 * slot.
	 */
	private short cursorPos;
	/** Cursor area inside the current page */
	private byte subMode;
	/**
	 * First visible bag row; the visible bag slots run from columns * pageOffset for visibleRows
	 * rows.
	 */
	private byte pageOffset = 0;
	/**
	 * Bag and trunk grids are six slots wide; the shop goods use rows of 7 written as literals
	 * instead.
	 */
	private byte columns = 6;
	/** Number of visible bag rows */
	private byte visibleRows = 3;
	/** Item under the cursor */
	private Item2 selectedItem;
	/** Text shown in the name box when no item is selected */
	private String hint;
	/**
	 * Pixel offset of the name text inside its box; zero or negative while the text scrolls.
	 */
	private short scrollOffset;
	/**
	 * Frames left before the name text moves again; -1 when the text fits and never scrolls.
	 */
	private byte scrollDelay;
	/** Scroll direction of the name text (true moves right) */
	private boolean scrollForward;
	/** Text of the name box, scrolled when it is too wide */
	private String itemName;
	/**
	 * Text the scroll state belongs to; a different text restarts scrolling from offset 0 with a
	 * fresh pause.
	 */
	private String lastItemName;
	/** Bag slot picked up for swapping (-1 = none) */
	private short pendingSlot = -1;
	/** Equipment slot being filled from the bag (-1 = none) */
	private short equipTargetSlot = -1;
	/** Bag slot whose item goes into an equipment slot (-1 = none) */
	private short equipSourceSlot = -1;
	/** Item type the equipment slot accepts */
	private short requiredType;
	/** Action of the open popup menu */
	public static short slotAction;
	/**
	 * True while the popup menu from openSlotMenu is up; the page's keys then go to cycleSlotMenu
	 * and the confirm branch of handleMenuKeys.
	 */
	public static boolean slotMenuOpen;
	/**
	 * True while the four-entry panel from showSlotInfo is up; its confirm calls
	 * GameWorld.setSlot.
	 */
	private boolean slotInfoOpen;
	/**
	 * Arguments for GameWorld.setSlot: kind 2 with a skill index from the skill slots, or kind 1
	 * with a bag index.
	 */
	private byte shortcutKind;
	private byte shortcutIndex;
	/** Selected entry of the popup menu or note page */
	public static byte noteSelect;
	/** Options shown by the popup menu */
	private static int[] slotMenuOptions;
	/**
	 * Shared frame of the popup menu, the shop quantity box and the slot-info panel; its geometry
	 * lives in panelRect.
	 */
	private static Frame slotFrame;
	/** Popup frame: center x, top, width, height */
	private static short[] panelRect = new short[4];
	/**
	 * Player monster taken from GameWorld by reset; every stat read and equip call on the pages
	 * uses this reference.
	 */
	private Monster player;
	/**
	 * Engine given to the constructor and passed to the script loader in sendToScript.
	 */
	private static GameCanvas engine;
	/**
	 * One-frame pixel nudges of the cursor image after a move; the painters add them once and then
	 * set them back to zero.
	 */
	private byte cursorShakeX;
	private byte cursorShakeY;
	/**
	 * One-frame offset of plus or minus 10 pixels applied to bag items right after the page
	 * scrolls; zeroed after the paint that uses it.
	 */
	private byte pageShiftY;
	/** Goods of the shop page */
	private Item2[] slots;
	/**
	 * Tip box: showTip sets the text and makes it visible, paint draws it over every page, and the
	 * 393280 keys in handleMenuKeys hide it.
	 */
	private static String popupText;
	private static Frame popupFrame;
	public static boolean popupVisible;
	/**
	 * Script paused by the setCue command; it is resumed and dropped when the tip is dismissed.
	 */
	public Collider cueSms;
	/**
	 * While true, paint advances blinkTick; while false blinkTick stays 0, so the cursor, drawn
	 * when blinkTick % 3 == 0, shows on every frame.
	 */
	public static boolean animating;
	/** Frame counter for the blinking cursor */
	private byte blinkTick;
	/**
	 * Makes the soft key on the note list return to the main menu instead of closing the menu with
	 * code 9.
	 */
	public boolean exitPending;
	/**
	 * Set when an overwrite is confirmed; the next handleMenuKeys call saves to cursorPos before
	 * handling anything else.
	 */
	private boolean savePending;
	/**
	 * Cleared at the start of each paint and set again by pages that draw over the whole area
	 * (note content, the return tab of the settings page).
	 */
	public static boolean overlayShown;
	/**
	 * Two points near the bottom of the menu area, recomputed by setBounds from the new origin.
	 */
	public static short[][] buttonPositions;
	/**
	 * Chooses drawn borders and filled rectangles instead of the frame files and images.
	 */
	public static boolean useColorTheme;
	public static boolean itemsEnabled = true;
	/**
	 * Counts calls while a direction key is held; a move happens on the first call and on every
	 * call from the tenth on. Example: a key held for 12 calls moves on calls 1, 10, 11 and 12.
	 */
	public byte keyRepeat;
	/** Whether the cursor may move */
	public static boolean navEnabled = true;
	/**
	 * Set at the start of handleKeys and cleared after a sub-page has handled its keys.
	 */
	public static boolean repaint = true;
	/**
	 * Cursor in the upper grid: shop goods 0 to 13 (two rows of 7) or trunk slots.
	 */
	short upperCursorPos;
	/**
	 * First visible trunk row and its one-frame scroll offset, kept like pageOffset and pageShiftY
	 * for the bag.
	 */
	byte trunkPageOffset;
	byte trunkPageShiftY;
	/**
	 * Copies of the player's body and weapon sprites drawn on the items and attribute pages;
	 * rebuilt when an equip changes the weapon.
	 */
	Sprite ownerSprite;
	Sprite ownerWeaponSprite;
	/**
	 * Note id handed to the script through getSelect; noteOrder maps list rows to these ids in the
	 * order given by setNoteOption.
	 */
	public static byte noteIndex = 0;
	public static byte[] noteOrder;
	/** -1 shows the note list, otherwise the note content */
	public static byte noteState = -1;
	/**
	 * Where the soft key goes from note content: 9 back to the note list, -1 closes the menu with
	 * code 9, any other value becomes mode.
	 */
	public static byte returnState = 0;
	/**
	 * Script paused by initNote; resumed when the note page is left through handleSoftKey.
	 */
	public static Collider noteCallback;
	/**
	 * Row texts for paintNoteList, used by both the note list and the task list; listIndex indexes
	 * it.
	 */
	Vector noteTitles = new Vector();
	/**
	 * Script that runs the note logic and sending; loaded on demand by sendToScript, replaced by
	 * the script that issues sendSms, dropped by clear.
	 */
	public static Collider smsScript;
	public static boolean revived;
	/**
	 * Task chosen in the task list; its target line is drawn above the text when it is not empty.
	 */
	Task currentTask;
	/**
	 * Text shown on the task page, with the progress markers already filled in.
	 */
	private String taskText;
	/**
	 * Mode to return to on back from the save or task pages; -1 closes the menu with code 0
	 * instead.
	 */
	public byte returnMode;
	/**
	 * Tasks with a non-empty title, in the same order as noteTitles so listIndex selects both.
	 */
	public Vector taskList = new Vector();
	/**
	 * Selected row of the note or task list; it wraps at both ends.
	 */
	private static byte listIndex;
	/** Item count for selling and buying */
	public byte quantity;
	/**
	 * Quantity arrow to highlight: 1 while the decrement key acts, 2 while the increment key acts,
	 * 0 otherwise.
	 */
	public byte quantityArrow;
	/**
	 * Destination and body of the text message, read by sendSms for the sending thread.
	 */
	private String smsAddress;
	private String smsBody;
	/**
	 * Shop item with value 10 to 19 bought through note 3; buyPending tells the script through
	 * getIsBuyNote, and addBuyEquip gives the item to the player.
	 */
	Item2 buyItem;
	public boolean buyPending;
	/**
	 * Set by run when sending starts and cleared by update once the result is passed on; while
	 * smsResult is -1 it blocks all menu input.
	 */
	public static boolean smsSending;
	/**
	 * Set by the returnSend command; update then calls the script's main label once and clears it.
	 */
	public boolean returnSent;
	/**
	 * Option captions and matching texts from setNoteInfo or updateInfo, split at '|';
	 * noteInfo[noteSelect] is the text shown.
	 */
	public String[] noteOptions;
	public String[] noteInfo;
	/**
	 * Digits of the money value given to setNoteInfo, read back one at a time through
	 * getNoteMoney.
	 */
	public byte[] noteMoney;
	/**
	 * -1 while sending, 1 after send and close both succeed, 0 on any failure.
	 */
	public byte smsResult = -1;
	public static Thread smsThread;
	boolean equipInfoShown;
	/**
	 * Lines of the item or equip info popup; showItemInfo mixes Integer met flags in among the
	 * strings.
	 */
	Vector infoLines;
	boolean itemInfoShown;
	/**
	 * Icon frames for the weapon's unlocked skills, filled by showItemInfo and read by
	 * paintItemInfo.
	 */
	byte[] socketFrames = new byte[2];
	Item2 infoItem;
	/** Set when a trigger item (useType 13) is used, when the depot opens without a waiting script, when the items page is opened by a script and when a slot is loaded; nothing reads them */
	public static boolean itemTriggered;
	public static boolean depotNoWait;
	public static boolean propMenuOpen;
	public static boolean resumed;

	/**
	 * Only stores the engine; reset and paint need the sprites from loadSprites, and the layouts
	 * use the origin from setBounds.
	 */
	public GameMenu(int width, int height, GameCanvas engine) {
		super(width, height);
		GameMenu.engine = engine;
	}
	
	/**
	 * Centers the w by h menu area in the view. Example: a 240 by 320 view and a 176 by 208 menu
	 * give origin (32, 56).
	 */
	public void setBounds(int w, int h) {
		GameMenu.width = (short) w;
		GameMenu.height = (short) h;
		
		originX = (short) ((viewWidth - w) / 2);
		originY = (short) ((viewHeight - h) / 2);
		
		buttonPositions = new short[][] {
			{
				(short) (originX + 16), (short) (originY + 173)
			},
			{
				(short) (originX + 138), (short) (originY + 173)
			}
		};
	}
	
	/**
	 * Prepares the menu for opening: takes the current player, highlights the first main-menu
	 * entry and calls setPhase(0), so keys are ignored until beginPaint sets phase 1.
	 */
	public void reset() {
		player = GameWorld.player;
		selectedIndex = 0;
		setPhase(0);
		animating = false;
		returnState = 0;
		menuSprite.setAction(selectedIndex);
		menu2Sprite.setAction(selectedIndex);
		closing = false;
		repaint = true;
	}
	
	/**
	 * Loads the main-menu sprites and the frames. With useColorTheme the first, second and fourth
	 * frames get drawn borders, otherwise they load their files; popupFrame and slotFrame start as
	 * copies of iniPanel5.
	 */
	public void loadSprites() {
		menuSprite = Renderer.loadSprite("/ui/menu.sprite", "ui/menu");
		menu2Sprite = Renderer.loadSprite("/ui/menu2.sprite", "ui/menu2");
		
		if (useColorTheme) {
			iniPanel1 = new Frame();
			iniPanel1.setBorder(new int[]{7346184, 16312424, 4194304}, 16049856);
			iniPanel2 = new Frame();
			iniPanel2.setBorder(new int[]{7482920, 9453884}, 10902350);
			iniPanel4 = new Frame();
			iniPanel4.setBorder(new int[]{11030592, 16316584, 7874576, 11698786}, 13546614);
		} else {
			iniPanel1 = new Frame();
			iniPanel1.load("/ui/k1.ini");
			iniPanel2 = new Frame();
			iniPanel2.load("/ui/k2.ini");
			iniPanel4 = new Frame();
			iniPanel4.load("/ui/k4.ini");
		}
		iniPanel3 = new Frame();
		iniPanel3.load("/ui/k3.ini");
		nameFrame = new Frame();
		nameFrame.load("/ui/ik.ini");
		iniPanel5 = new Frame();
		iniPanel5.load("/ui/k5.ini");
		popupFrame = new Frame(iniPanel5);
		slotFrame = new Frame(iniPanel5);
		slotFrame.fill = 2;
		sxjfSprite = Renderer.loadSprite("/ui/sxjf.sprite", "/ui/sxjf.png");
	}
	
	public void handleKeys() {
		repaint = true;
		// Keys count only in phase 1, which beginPaint sets, and only once GameWorld.playerControl
		// is set.
		if (!closing && phase == 1) {
			if (!GameWorld.playerControl) {
				return;
			}
			handleMenuKeys();
			// On any sub-page repaint is cleared after the keys are handled; the note page keeps
			// it set while a tip or cue is showing.
			if (mode != 1 && mode != 20) {
				if (mode == 9 && (popupVisible || GameCanvas.cueVisible)) {
					repaint = true;
					return;
				}
				repaint = false;
			}
		}
	}
	
	/**
	 * Central key dispatch. With neither a tip nor a cue up it acts on the page in mode; otherwise
	 * the keys only advance the cue or dismiss the tip. Most branches consume one mask with
	 * Flags.testAndClear and break, while held-key paths use Flags.isSet together with keyRepeat.
	 */
	public void handleMenuKeys() {
		// no input while a message is being sent
		if (smsSending && smsResult == -1) {
			return;
		}
		// The save is done here, ahead of the popup check, so it runs even while the saving tip
		// set together with savePending is still visible.
		if (savePending) {
			GameWorld.saveGameSlot(cursorPos);
			savePending = false;
			showTip("\u5b58\u6863\u6210\u529f");
			return;
		}
		if (!popupVisible && !GameCanvas.cueVisible) {
			switch (phase) {
			case 1:
				switch (mode) {
				// Main menu. While the dialog is up (entry 2 opens it), 262144 closes the menu
				// with code 1 and 524288 only hides the dialog.
				case 1:
					if (GameCanvas.dialogShown) {
						if (Flags.testAndClear(262144)) {
							exitWithCode(1);
							GameCanvas.hideDialog(false);
							break;
						}
						if (Flags.testAndClear(524288)) {
							GameCanvas.hideDialog(false);
						}
						break;
					}
					// Each of the four direction masks selects one entry directly and sets both
					// sprites to it.
					if (Flags.testAndClear(32800)) {
						selectedIndex = 1;
						menuSprite.setAction(selectedIndex);
						menu2Sprite.setAction(selectedIndex);
						break;
					}
					if (Flags.testAndClear(65664)) {
						selectedIndex = 3;
						menuSprite.setAction(selectedIndex);
						menu2Sprite.setAction(selectedIndex);
						break;
					}
					if (Flags.testAndClear(8200)) {
						selectedIndex = 0;
						menuSprite.setAction(selectedIndex);
						menu2Sprite.setAction(selectedIndex);
						break;
					}
					if (Flags.testAndClear(16896)) {
						selectedIndex = 2;
						menuSprite.setAction(selectedIndex);
						menu2Sprite.setAction(selectedIndex);
						break;
					}
					// Without a confirm mask, 524288 closes the menu with code 0; a confirm opens
					// the sub-page for the selected entry.
					if (!Flags.testAndClear(131136) && !Flags.testAndClear(262144)) {
						if (Flags.testAndClear(524288)) {
							exitWithCode(0);
						}
						break;
					}
					// Entry 0 opens items (2), 1 attributes (3) and 3 save and settings (5); entry
					// 2 only shows the dialog and stays on mode 1.
					mode = (byte) (selectedIndex + 2);
					if (mode == 3) {
						initAttrLayout();
						break;
					}
					if (mode == 2) {
						initItemsLayout();
						break;
					}
					if (mode == 5) {
						// The save tab opens first, and returnMode 1 makes back return to the main
						// menu instead of closing.
						enterSelectMode(0);
						returnMode = 1;
						break;
					}
					if (mode == 4) {
						GameCanvas.showDialog("\u8fd4\u56de\u4e3b\u83dc\u5355?");
						mode = 1;
					}
					break;
				// Items page: with no popup the keys go to handleMoveKeys; with the popup menu or
				// slot-info panel open, the vertical keys go through cycleSlotMenu and the confirm
				// acts on noteSelect.
				case 2:
					if (!itemInfoShown && !equipInfoShown) {
						if (!slotMenuOpen && !slotInfoOpen) {
							handleMoveKeys();
							break;
						}
						cycleSlotMenu();
						if (Flags.testAndClear(131136)) {
							// slotAction is the code given to openSlotMenu: the item type for
							// weapon, magic and event items, 2 for goods, useType 13 for trigger
							// goods, 50 for a skill slot, and 100 for the slot-info panel. It
							// picks the action together with the confirmed entry in noteSelect.
							if (slotAction == 100) {
								GameWorld.setSlot(noteSelect, shortcutKind, shortcutIndex);
								slotInfoOpen = false;
							} else if (noteSelect == 0) {
								if (slotAction == 0) {
									Item2 previous = Item2.equipped[1];
									// statDelta is replaced after a successful equip so the next
									// paint computes the preview from the new equipment.
									if (Item2.equip(player, 1, selectedItem)) {
										Item2.bag[cursorPos] = previous;
										ownerSprite = Renderer.copySprite(player.sprite);
										ownerWeaponSprite = Renderer.copySprite(player.weaponSprite);
										statDelta = new short[7];
									} else {
										showEquipInfo(selectedItem);
									}
								} else if (slotAction == 1) {
									Item2 previous = Item2.equipped[0];
									if (Item2.equip(player, 0, selectedItem)) {
										Item2.bag[cursorPos] = previous;
										statDelta = new short[7];
									} else {
										showEquipInfo(selectedItem);
									}
								} else if (slotAction == 2) {
									// A used item with useType 11 also closes the menu with code
									// 2. The bag slot is reduced, and the quick-slot entry holding
									// the same object is cleared only once its stackCount is zero
									// or less.
									if (Item2.useItem(player, selectedItem)) {
										if (selectedItem.useType == 11) {
											exitWithCode(2);
										}
										Item2.removeFromBag(cursorPos);
										for (int i = 0; i < GameWorld.slotItems.length; i++) {
											if (GameWorld.slotItems[i] == selectedItem) {
												if (GameWorld.slotItems[i].stackCount <= 0) {
													GameWorld.slotItems[i] = null;
												}
												break;
											}
										}
										selectedItem = null;
									}
								} else if (slotAction == 50) {
									showSlotInfo(2, cursorPos - 2);
								} else {
									pendingSlot = cursorPos;
								}
							} else if (noteSelect == 1) {
								if (slotAction != 0 && slotAction != 1 && slotAction != 2) {
									if (slotAction != 50) {
										if (slotAction == 3) {
											if (selectedItem.useType == 11) {
												placeItem(selectedItem);
												Item2.removeFromBag(cursorPos);
												selectedItem = null;
											}
										} else {
											placeItem(selectedItem);
											Item2.removeFromBag(cursorPos);
											selectedItem = null;
										}
									}
								} else {
									pendingSlot = cursorPos;
								}
							} else if (noteSelect == 2) {
								if (slotAction == 2) {
									showSlotInfo(1, cursorPos);
								} else if (slotAction == 0 || slotAction == 1) {
									showItemInfo(selectedItem);
								}
							} else if (noteSelect == 3 && (slotAction == 2 || slotAction == 0 || slotAction == 1)) {
								placeItem(selectedItem);
								Item2.removeFromBag(cursorPos);
								selectedItem = null;
							}
							// Closing the menu here leaves slotInfoOpen set when showSlotInfo has
							// just run, so the slot-info panel takes over the keys on the next
							// call.
							openSlotMenu(null, 0);
							break;
						}
						// Back closes both the popup menu and the slot-info panel.
						if (Flags.testAndClear(524288)) {
							openSlotMenu(null, 0);
							slotInfoOpen = false;
						}
						break;
					}
					// While an info popup is shown only the 655424 keys act, and they close both
					// kinds of popup.
					if (Flags.testAndClear(655424)) {
						hideItemInfo();
						hideEquipInfo();
					}
					break;
				// Attribute page. subMode 0 is the level-up button and 1 the four stat rows in
				// cursorPos; slotAction records which dialog is open, 0 to apply and 1 to discard.
				case 3:
					if (GameCanvas.dialogShown) {
						if (!Flags.testAndClear(262144) && !Flags.testAndClear(131136)) {
							if (Flags.testAndClear(524288)) {
								GameCanvas.hideDialog(false);
							}
							break;
						}
						// Applying adds the negative pendingAttr to attrPoints and each row delta
						// to its stat. Example: pendingAttr -2 with statDelta {2, 0, 0, 0} lowers
						// attrPoints by 2 and calls addVitality(2).
						if (slotAction == 0) {
							player.attrPoints += pendingAttr;
							player.addVitality(statDelta[0]);
							player.addMaxMana(statDelta[1]);
							player.addAttack(statDelta[2]);
							player.addAgility(statDelta[3]);
							pendingAttr = 0;
							// The attribute page keeps four deltas. pendingAttr and statDelta
							// together describe the change not yet applied.
							statDelta = new short[4];
							if (player.attrPoints == 0) {}
						} else {
							// Confirming the discard dialog returns to the main menu; the pending
							// values stay until initAttrLayout resets them on the next visit.
							mode = 1;
						}
						GameCanvas.hideDialog(false);
						break;
					}
					if (Flags.testAndClear(8200)) {
						if (cursorPos > 0) {
							cursorPos--;
						} else {
							// up from the first stat row goes back to the level-up button
							subMode = 0;
						}
						break;
					}
					if (Flags.testAndClear(16896)) {
						// From the button, 16896 enters the stat rows only while points are left;
						// on the rows it moves the cursor down to row 3 at most.
						if (subMode == 0 && player.attrPoints > 0) {
							subMode = 1;
							break;
						}
						if (cursorPos < 3) {
							cursorPos++;
						}
						break;
					}
					// The two horizontal masks are read as held keys and repeat through keyRepeat;
					// 32800 puts a point into the current row and 65664 takes one back.
					if (Flags.isSet(32800)) {
						keyRepeat++;
						if (keyRepeat != 1 && keyRepeat < 10) {
							return;
						}
						// pendingAttr counts points taken from attrPoints as a negative number and
						// never goes below -attrPoints. Example: 3 points and two presses on row 0
						// give pendingAttr -2 and statDelta[0] 2, and the page shows 1 point left.
						if (subMode == 1 && pendingAttr > -player.attrPoints) {
							pendingAttr--;
							statDelta[cursorPos]++;
							attrChanged[0] = true;
						}
						break;
					}
					if (Flags.isSet(65664)) {
						keyRepeat++;
						if (keyRepeat != 1 && keyRepeat < 10) {
							return;
						}
						// A point can be taken back only from a row whose delta is positive.
						if (subMode == 1 && pendingAttr < player.attrPoints - 1 && statDelta[cursorPos] > 0) {
							pendingAttr++;
							statDelta[cursorPos]--;
							attrChanged[1] = true;
						}
						break;
					}
					// Confirm on the button opens note 8 with this page as the return state; on
					// the rows it asks before applying, and only when something has changed.
					if (Flags.testAndClear(131136)) {
						if (subMode == 0) {
							openNote(8, mode);
							break;
						}
						if (pendingAttr != 0) {
							GameCanvas.showDialog("\u786e\u5b9a\u8fd9\u6837\u52a0\u70b9\u5417\uff1f");
							slotAction = 0;
						}
						break;
					}
					// Back asks before throwing away changes; with nothing changed it returns
					// straight to the main menu.
					if (Flags.testAndClear(524288)) {
						if (pendingAttr != 0) {
							GameCanvas.showDialog("\u662f\u5426\u653e\u5f03\u5df2\u4fee\u6539\u5c5e\u6027");
							slotAction = 1;
							break;
						}
						mode = 1;
						break;
					}
					// Reached only when none of the handled keys is present: the arrow highlights
					// and the key repeat count are reset.
					for (int i = 0; i < attrChanged.length; i++) {
						attrChanged[i] = false;
					}
					keyRepeat = 0;
					break;
				// Save and settings page. subMode is the tab: 0 the save list, 1 the load list, 2
				// help text, 3 volume, 4 the tab on which 262144 closes the menu with code 1;
				// cursorPos is the save slot.
				case 5:
					if (slotMenuOpen) {
						cycleSlotMenu();
						if (Flags.testAndClear(131136)) {
							if (noteSelect == 0) {
								// slotAction 0 (opened from the load tab) loads the slot and
								// reports event 0 to the listener when loading succeeds; 1 (from
								// the save tab) saves straight into an empty slot and asks before
								// overwriting a used one.
								if (slotAction == 0) {
									MathUtil.reset();
									if (GameCanvas.mapScene.loadGameSlot(cursorPos)) {
										listener.handleScreenEvent(id, 0, 0, "");
									}
								} else if (slotAction == 1) {
									if (GameWorld.saveSlotLabels[cursorPos].equals("")) {
										GameWorld.saveGameSlot(cursorPos);
									} else {
										GameCanvas.showDialog("\u662f\u5426\u8986\u76d6\u5b58\u6863");
									}
								}
							}
							openSlotMenu(null, 0);
							break;
						}
						if (Flags.testAndClear(524288)) {
							openSlotMenu(null, 0);
						}
						break;
					}
					// Confirming the overwrite dialog shows a tip and defers the save through
					// savePending.
					if (GameCanvas.dialogShown) {
						if (!Flags.testAndClear(262144) && !Flags.testAndClear(131136)) {
							if (Flags.testAndClear(524288)) {
								GameCanvas.hideDialog(false);
							}
							break;
						}
						showTip("\u5b58\u6863\u4e2d...");
						savePending = true;
						GameCanvas.hideDialog(false);
						break;
					}
					// On the list tabs the vertical keys move between the three save slots with
					// wrap-around; on the volume tab the held keys change musicVolume by 5 per
					// call, kept within 0 to 100.
					if (subMode != 0 && subMode != 1) {
						if (subMode != 2) {
							if (subMode == 3) {
								if (Flags.isSet(8200)) {
									GameCanvas.musicVolume += 5;
									if (GameCanvas.musicVolume > 100) {
										GameCanvas.musicVolume = 100;
									}
									GameCanvas.setVolume(GameCanvas.musicVolume);
								} else if (Flags.isSet(16896)) {
									GameCanvas.musicVolume -= 5;
									if (GameCanvas.musicVolume < 0) {
										GameCanvas.musicVolume = 0;
									}
									GameCanvas.setVolume(GameCanvas.musicVolume);
								}
							} else if (subMode == 4 && Flags.testAndClear(262144)) {
								exitWithCode(1);
							}
						}
					} else if (Flags.testAndClear(8200)) {
						cursorPos--;
						if (cursorPos < 0) {
							cursorPos = (short) (slotX[0].length - 1);
						}
					} else if (Flags.testAndClear(16896)) {
						cursorPos++;
						if (cursorPos > slotX[0].length - 1) {
							cursorPos = 0;
						}
					}
					// The horizontal keys switch tabs with wrap-around over the five buttons;
					// landing on tab 0 puts the cursor on the first slot.
					if (Flags.testAndClear(32800)) {
						subMode--;
						if (subMode < 0) {
							subMode = (byte) (buttonX.length - 1);
						}
						if (subMode == 0) {
							cursorPos = 0;
						}
						break;
					}
					if (Flags.testAndClear(65664)) {
						subMode++;
						if (subMode > buttonX.length - 1) {
							subMode = 0;
						}
						if (subMode == 0) {
							cursorPos = 0;
						}
						break;
					}
					// Confirm opens the save or load menu for the slot; saving needs saveEnabled
					// and loading a non-empty slot label, otherwise a tip is shown.
					if (Flags.testAndClear(131136)) {
						if (subMode == 0) {
							if (saveEnabled) {
								openSlotMenu(new int[]{0, 1}, 1);
								break;
							}
							showTip("\u5f53\u524d\u4e0d\u53ef\u5b58\u6863");
							break;
						}
						if (subMode == 1) {
							if (GameWorld.saveSlotLabels[cursorPos].equals("")) {
								showTip("\u6ca1\u6709\u5b58\u6863");
							} else {
								openSlotMenu(new int[]{0, 1}, 0);
							}
						}
						break;
					}
					// Back goes to returnMode, or closes the menu with code 0 when it is -1;
					// enterSelectMode sets -1 and the main menu then sets 1.
					if (Flags.testAndClear(524288)) {
						if (returnMode == -1) {
							exitWithCode(0);
						} else {
							mode = returnMode;
						}
					}
					break;
				// Shop page. With the popup open, slotAction 0 sells a bag item and 1 buys a shop
				// item; the held horizontal keys change quantity from 1 up to the stack size when
				// selling or 99 when buying.
				case 6:
					if (slotMenuOpen) {
						if (slotAction == 0 || slotAction == 1) {
							if (Flags.isSet(32800)) {
								keyRepeat++;
								if (keyRepeat != 1 && keyRepeat < 10) {
									return;
								}
								quantityArrow = 1;
								if (quantity > 1) {
									quantity--;
								}
							} else if (Flags.isSet(65664)) {
								keyRepeat++;
								if (keyRepeat != 1 && keyRepeat < 10) {
									return;
								}
								quantityArrow = 2;
								if (slotAction == 0) {
									if (quantity < selectedItem.stackCount) {
										quantity++;
									}
								} else if (slotAction == 1 && quantity < 99) {
									quantity++;
								}
							} else {
								quantityArrow = 0;
								keyRepeat = 0;
							}
						}
						cycleSlotMenu();
						if (Flags.testAndClear(131136)) {
							// Selling pays value times quantity and reduces the bag slot quantity
							// times. Example: value 12 and quantity 3 add 36 gold.
							if (slotAction == 0) {
								if (noteSelect == 0) {
									Item2.addGold(selectedItem.value * quantity);
									for (int i = 0; i < quantity; i++) {
										Item2.removeFromBag(cursorPos);
									}
									for (int i = 0; i < GameWorld.slotItems.length; i++) {
										if (GameWorld.slotItems[i] == selectedItem) {
											if (GameWorld.slotItems[i].stackCount <= 0) {
												GameWorld.slotItems[i] = null;
											}
											break;
										}
									}
									selectedItem = null;
								}
							} else if (slotAction == 1 && noteSelect == 0) {
								// Buying needs count times quantity gold up front, then adds
								// copies one at a time and charges count per copy, stopping at the
								// first copy that does not fit; gold for copies not added is not
								// taken.
								if (Item2.goldInBag >= selectedItem.count * quantity) {
									for (int i = 0; i < quantity; i++) {
										if (!Item2.addCopyToBag(selectedItem)) {
											showTip("\u7269\u54c1\u680f\u5df2\u6ee1");
											break;
										}
										Item2.addGold(-selectedItem.count);
									}
								} else {
									showTip("\u91d1\u94b1\u4e0d\u591f");
								}
							}
							// Both confirm and back reset quantity to 1 for the next menu.
							quantity = 1;
							openSlotMenu(null, 0);
							break;
						}
						if (Flags.testAndClear(524288)) {
							quantity = 1;
							openSlotMenu(null, 0);
						}
						break;
					}
					handleMoveKeys();
					break;
				// Trunk page. On the first menu entry, slotAction 0 moves the bag item under the
				// cursor into the trunk and 1 moves the trunk item at upperCursorPos into the bag.
				case 8:
					if (slotMenuOpen) {
						cycleSlotMenu();
						if (Flags.testAndClear(131136)) {
							if (slotAction == 0) {
								if (noteSelect == 0) {
									// A stored item leaves the bag, its item goals are updated
									// with false and its quick-slot entry is cleared.
									if (Item2.addToTrunk(selectedItem)) {
										Item2.removeFromBag(cursorPos);
										GameWorld.updateItemGoals(selectedItem, false);
										for (int i = 0; i < GameWorld.slotItems.length; i++) {
											if (GameWorld.slotItems[i] == selectedItem) {
												GameWorld.slotItems[i] = null;
												break;
											}
										}
									} else {
										showTip("\u4ed3\u5e93\u5df2\u6ee1");
									}
								}
							} else if (slotAction == 1 && noteSelect == 0) {
								if (Item2.isBagFull()) {
									showTip("\u80cc\u5305\u5df2\u6ee1");
								} else {
									boolean canTake = true;
									// Money taken from the trunk may not raise goldInBag above
									// maxGold.
									if (selectedItem.type == Item2.MONEY && Item2.goldInBag + selectedItem.count > Item2.maxGold) {
										showTip("\u80cc\u5305\u91d1\u94b1\u5df2\u8fbe\u4e0a\u9650");
										canTake = false;
									}
									if (canTake) {
										if (Item2.addToBag(selectedItem)) {
											GameWorld.updateItemGoals(selectedItem, true);
											Item2.removeFromTrunk(upperCursorPos);
										} else {
											showTip("\u80cc\u5305\u5df2\u6ee1");
										}
									}
								}
							}
							openSlotMenu(null, 0);
							break;
						}
						if (Flags.testAndClear(524288)) {
							openSlotMenu(null, 0);
						}
						break;
					}
					handleMoveKeys();
					break;
				case 9:
					handleNoteKeys();
					break;
				// Task page: subMode 0 is the title list, 1 the text of currentTask; the list
				// wraps at both ends.
				case 10:
					if (Flags.testAndClear(8200)) {
						if (subMode == 0) {
							listIndex--;
							if (listIndex < 0) {
								listIndex = (byte) (noteTitles.size() - 1);
							}
						}
						break;
					}
					if (Flags.testAndClear(16896)) {
						if (subMode == 0) {
							listIndex++;
							if (listIndex > noteTitles.size() - 1) {
								listIndex = 0;
							}
						}
						break;
					}
					if (Flags.testAndClear(131136)) {
						if (subMode == 0) {
							// A finished task shows finishText. The markers in an open task's
							// content are handled from the last character back, so an edit at pos
							// only moves characters that have already been scanned.
							currentTask = (Task) taskList.elementAt(listIndex);
							MathUtil.scrollText = "";
							if (currentTask.finished) {
								taskText = currentTask.finishText;
							} else {
								// fill the progress markers (#, @, *) of the task text
								StringBuffer buffer = new StringBuffer(currentTask.content);
								System.out.println(currentTask.content);
								// length is taken once, so the pos + 1 < length checks below
								// compare against the length before any edit.
								int length = buffer.length();
								for (int pos = length - 1; pos >= 0; pos--) {
									// Kill marker: '#', one digit n, n two-digit monster ids, one
									// separator character and a two-digit total. Example:
									// "#107/05" with progress 3 for monster 7 becomes "3/5". The ids
									// are removed, the progress takes their place and the total
									// loses its leading zero. The first id must belong to one of
									// the task's kill targets.
									if (buffer.charAt(pos) == '#') {
										buffer.deleteCharAt(pos);
										if (pos + 1 < length) {
											int count = Integer.parseInt("" + buffer.charAt(pos));
											buffer.deleteCharAt(pos);
											int monsterId = Integer.parseInt("" + buffer.charAt(pos) + buffer.charAt(pos + 1));
											buffer.delete(pos, pos + count * 2);
											int shift = 0;
											for (int k = 0; k < currentTask.targetGoalCount; k++) {
												if (currentTask.targetIds[k][0] == monsterId) {
													buffer.insert(pos, "" + currentTask.targetProgress[k]);
													shift = currentTask.targetProgress[k] / 10 > 0 ? 3 : 2;
													break;
												}
											}
											int total = Integer.parseInt("" + buffer.charAt(pos + shift) + buffer.charAt(pos + shift + 1));
											buffer.delete(pos + shift, pos + shift + 2);
											buffer.insert(pos + shift, total);
										}
									}
									// Item marker: '@', a two-digit item id, a separator and a
									// two-digit total. "@12/10" with 4 of item 12 becomes
									// "4/10".
									if (buffer.charAt(pos) == '@') {
										buffer.deleteCharAt(pos);
										if (pos + 1 < length) {
											int itemId = Integer.parseInt("" + buffer.charAt(pos) + buffer.charAt(pos + 1));
											int shift = 0;
											for (int k = 0; k < currentTask.itemGoalCount; k++) {
												if (currentTask.itemIds[k] == itemId) {
													buffer.delete(pos, pos + 2);
													buffer.insert(pos, "" + currentTask.itemProgress[k]);
													shift = currentTask.itemProgress[k] / 10 > 0 ? 3 : 2;
													break;
												}
											}
											int total = Integer.parseInt("" + buffer.charAt(pos + shift) + buffer.charAt(pos + shift + 1));
											buffer.delete(pos + shift, pos + shift + 2);
											buffer.insert(pos + shift, total);
										}
									}
									// Marker for the kill target with id 0: '*' and one
									// placeholder character are replaced by its progress. The
									// total is read two places further on, which assumes a
									// one-digit progress. "*x/20" with progress 5 becomes "5/20".
									if (buffer.charAt(pos) == '*') {
										buffer.deleteCharAt(pos);
										if (pos + 1 < length) {
											for (int k = 0; k < currentTask.targetGoalCount; k++) {
												if (currentTask.targetIds[k][0] == 0) {
													buffer.delete(pos, pos + 1);
													buffer.insert(pos, "" + currentTask.targetProgress[k]);
													break;
												}
											}
											int total = Integer.parseInt("" + buffer.charAt(pos + 2) + buffer.charAt(pos + 3));
											buffer.delete(pos + 2, pos + 4);
											buffer.insert(pos + 2, total);
										}
									}
								}
								taskText = buffer.toString();
							}
							subMode = 1;
						}
						break;
					}
					// Back leaves the text for the list when there is one; from the list it
					// returns to returnMode with subMode 2, or closes the menu with code 0 when
					// returnMode is -1.
					if (Flags.testAndClear(524290)) {
						if (subMode != 0 && noteTitles.size() != 0) {
							subMode = 0;
						} else if (returnMode == -1) {
							exitWithCode(0);
						} else {
							mode = returnMode;
							subMode = 2;
						}
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			return;
		}
		// A tip or dialog is up. The dialog keeps ticking the cue queue; the 393280 keys close the tip
		// and resume a script paused by setCue.
		if (GameCanvas.cueVisible) {
			GameCanvas.tickCue(true);
		} else if (Flags.testAndClear(393280)) {
			popupVisible = false;
			if (cueSms != null) {
				cueSms.setRunning(true);
				cueSms = null;
			}
		}
	}
	
	/**
	 * Note page keys. The vertical keys are read as held keys and act on every call: on the list
	 * they wrap listIndex, in a note with options they wrap noteSelect, and they also raise
	 * MathUtil.scrollLine up to maxScrollLine or lower it while scrolledToEnd is false. Confirm on
	 * the list opens the note mapped by noteOrder, and 262144 after the text reached its end calls
	 * the script's send label.
	 */
	private void handleNoteKeys() {
		if (Flags.isSet(8200)) {
			if (noteState == -1) {
				listIndex--;
				if (listIndex < 0) {
					listIndex = (byte) (noteTitles.size() - 1);
				}
			} else if (noteOptions != null) {
				noteSelect--;
				if (noteSelect < 0) {
					noteSelect = (byte) (noteOptions.length - 1);
				}
			}
			if (MathUtil.scrollLine < MathUtil.maxScrollLine) {
				MathUtil.scrollLine++;
			}
		} else if (Flags.isSet(16896)) {
			if (noteState == -1) {
				listIndex++;
				if (listIndex > noteTitles.size() - 1) {
					listIndex = 0;
				}
			} else if (noteOptions != null) {
				noteSelect++;
				if (noteSelect > noteOptions.length - 1) {
					noteSelect = 0;
				}
			}
			if (!MathUtil.scrolledToEnd) {
				MathUtil.scrollLine--;
			}
		} else if (Flags.testAndClear(131136)) {
			if (noteState == -1) {
				noteIndex = noteOrder[listIndex];
				openNote(noteIndex, mode);
			}
		} else if (Flags.testAndClear(524288)) {
			MathUtil.scrolledToEnd = false;
			handleSoftKey();
		} else if (Flags.testAndClear(262144) && MathUtil.scrolledToEnd) {
			if (noteState != -1) {
				sendToScript("send");
			}
			MathUtil.scrolledToEnd = false;
		}
	}
	
	/** Drops an item next to the player */
	public static void placeItem(Item2 item) {
		// The side point the player faces is tried first; if it is not walkable, side points 0 to
		// 2 other than the facing one are tried with a random offset between -5 and 5 on each
		// axis. If none is walkable the last point tried is used.
		int x = GameWorld.playerSidePoints[GameWorld.player.facing][0];
		int y = GameWorld.playerSidePoints[GameWorld.player.facing][1];
		if (!GameWorld.isWalkable(x, y)) {
			for (int i = 0; i < 3; i++) {
				if (i != GameWorld.player.facing) {
					x = GameWorld.playerSidePoints[i][0] + MathUtil.randomRange(-5, 5);
					y = GameWorld.playerSidePoints[i][1] + MathUtil.randomRange(-5, 5);
					if (GameWorld.isWalkable(x, y)) {
						break;
					}
				}
			}
		}
		// The position also becomes the item's home; the item is then added to the ground, its
		// goals updated with false, and its quick-slot entry cleared.
		item.setPosition(x, y);
		item.homeX = (short) x;
		item.homeY = (short) y;
		GameWorld.addGroundItem(item);
		GameWorld.updateItemGoals(item, false);
		for (int i = 0; i < GameWorld.slotItems.length; i++) {
			if (GameWorld.slotItems[i] == item) {
				GameWorld.slotItems[i] = null;
				break;
			}
		}
	}
	
	/**
	 * Leaves the note page. On the list, exitPending returns to the main menu; otherwise the
	 * paused initNote script resumes and the menu closes with code 9. In a note, returnState
	 * decides: 9 shows the list again, -1 resumes the script and closes, any other value becomes
	 * mode.
	 */
	private void handleSoftKey() {
		if (noteState == -1) {
			if (exitPending) {
				mode = 1;
				exitPending = false;
			} else {
				if (noteCallback != null) {
					noteCallback.setRunning(true);
					noteCallback = null;
				}
				exitWithCode(9);
			}
		} else if (returnState == 9) {
			noteState = -1;
		} else if (returnState == -1) {
			if (noteCallback != null) {
				noteCallback.setRunning(true);
				noteCallback = null;
			}
			exitWithCode(9);
		} else {
			mode = returnState;
		}
	}
	
	/**
	 * Moves noteSelect through the open menu's entries with wrap-around. Example: with three
	 * options, stepping back from 0 gives 2.
	 */
	public static void cycleSlotMenu() {
		if (Flags.testAndClear(8200)) {
			noteSelect--;
			if (noteSelect < 0) {
				noteSelect = (byte) (slotMenuOptions.length - 1);
			}
		} else if (Flags.testAndClear(16896)) {
			noteSelect++;
			if (noteSelect >= slotMenuOptions.length) {
				noteSelect = 0;
			}
		}
	}
	
	/**
	 * Grid navigation and confirm for the items, shop and trunk pages. subMode picks the area: 0
	 * the equipment and skill slots of the items page, 2 the bag, 3 the shop goods, 4 the trunk.
	 * Direction keys are held keys gated by navEnabled and keyRepeat; most bag and goods moves
	 * replace statDelta so the next paint computes a fresh preview.
	 */
	private void handleMoveKeys() {
		if (Flags.isSet(8200)) {
			if (!navEnabled) {
				return;
			}
			keyRepeat++;
			if (keyRepeat != 1 && keyRepeat < 10) {
				return;
			}
			// Up from the top bag row leaves the bag: to the top slots on the items page (not
			// while a swap or equip choice is pending), to the goods in the shop, to the trunk on
			// the trunk page. Inside the bag it moves one row and scrolls when that row is above
			// the page.
			if (subMode == 2) {
				if (cursorPos < columns) {
					if (mode == 2) {
						if (pendingSlot == -1 && equipTargetSlot == -1) {
							subMode = 0;
							cursorPos = 0;
						}
					} else if (mode == 6) {
						subMode = 3;
					} else if (mode == 8) {
						subMode = 4;
						visibleRows = 3;
					}
				} else {
					cursorPos -= columns;
					if (cursorPos < pageOffset * columns) {
						pageOffset--;
						pageShiftY = -10;
					} else {
						cursorShakeY = 10;
					}
				}
				statDelta = new short[7];
			} else if (subMode == 0) {
				// Slots 1 and 4 form the upper row and 2 and 3 the row below, so up maps 2 to 1
				// and 3 to 4 and leaves 0 alone. Clearing hint makes the next paint look up the
				// text for the new slot.
				if (cursorPos == 2) {
					cursorPos = 1;
				} else if (cursorPos == 3) {
					cursorPos = 4;
				}
				hint = null;
			} else if (subMode == 3) {
				// Goods are two rows of 7, so up from the second row subtracts 7; the first row
				// does not move.
				if (upperCursorPos >= 7) {
					upperCursorPos -= 7;
				}
				statDelta = new short[7];
			} else if (subMode == 4 && upperCursorPos >= columns) {
				upperCursorPos -= columns;
				if (upperCursorPos < trunkPageOffset * columns) {
					trunkPageOffset--;
					trunkPageShiftY = -10;
				} else {
					cursorShakeY = 10;
				}
			}
		} else if (Flags.isSet(16896)) {
			if (!navEnabled) {
				return;
			}
			keyRepeat++;
			if (keyRepeat != 1 && keyRepeat < 10) {
				return;
			}
			// Down from slot 1 or 4 goes to the slot below; from 0, 2 or 3 it enters the bag at
			// slot 0.
			if (subMode == 0) {
				if (cursorPos == 1) {
					cursorPos = 2;
				} else if (cursorPos == 4) {
					cursorPos = 3;
				} else if (equipSourceSlot == -1) {
					subMode = 2;
					cursorPos = 0;
				}
				hint = null;
			} else if (subMode == 2) {
				// Down past the last bag slot wraps to the first row one column to the right.
				// Example: capacity 18, cursor 15 gives 21, then 21 % 6 + 1 = 4 with pageOffset 0;
				// from column 5 the result 6 is outside the row, so the cursor goes to the last
				// slot.
				cursorPos += columns;
				if (cursorPos > Item2.capacity - 1) {
					cursorPos = (short) (cursorPos % columns + 1);
					if (cursorPos > columns - 1) {
						cursorPos = (short) (Item2.capacity - 1);
					} else {
						pageOffset = 0;
					}
				} else if (cursorPos >= (visibleRows + pageOffset) * columns) {
					pageOffset++;
					pageShiftY = 10;
				} else {
					cursorShakeY = -10;
				}
				statDelta = new short[7];
			} else if (subMode == 3) {
				// Down from the second goods row hands the cursor to the bag at its kept
				// cursorPos; upperCursorPos restarts at 0.
				upperCursorPos += 7;
				if (upperCursorPos > 13) {
					upperCursorPos = 0;
					subMode = 2;
				}
				statDelta = new short[7];
			} else if (subMode == 4) {
				upperCursorPos += columns;
				// Leaving the trunk downwards hands the cursor to the bag, which shows 2 rows.
				// upperCursorPos steps back so it is still a valid trunk slot on return.
				if (upperCursorPos > Item2.trunkCapacity - 1) {
					subMode = 2;
					visibleRows = 2;
					upperCursorPos -= columns;
				} else if (upperCursorPos >= (visibleRows + trunkPageOffset) * columns) {
					trunkPageOffset++;
					trunkPageShiftY = 10;
				} else {
					cursorShakeY = -10;
				}
			}
		} else if (Flags.isSet(32800)) {
			if (!navEnabled) {
				return;
			}
			keyRepeat++;
			if (keyRepeat != 1 && keyRepeat < 10) {
				return;
			}
			// 32800 lowers the slot and turns 4 into 1 (4 - 1 = 3 is mapped to 1); 65664 raises
			// it, turning 1 into 3 (the result 2 is mapped to 3) and clamping at 3. Neither key
			// reaches slot 4.
			if (subMode == 0) {
				if (equipSourceSlot == -1) {
					cursorPos--;
					if (cursorPos < 0) {
						cursorPos = 0;
					} else if (cursorPos == 3) {
						cursorPos = 1;
					}
				}
				hint = null;
			} else if (subMode == 2) {
				cursorPos--;
				if (cursorPos < 0) {
					cursorPos = 0;
				} else if (cursorPos < pageOffset * columns && cursorPos % columns == columns - 1) {
					pageOffset--;
					pageShiftY = -10;
				} else {
					cursorShakeX = 10;
				}
				statDelta = new short[7];
			} else if (subMode == 3) {
				upperCursorPos--;
				if (upperCursorPos < 0) {
					upperCursorPos = 0;
				}
				statDelta = new short[7];
			} else if (subMode == 4) {
				upperCursorPos--;
				if (upperCursorPos < 0) {
					upperCursorPos = 0;
				} else if (upperCursorPos < trunkPageOffset * columns && upperCursorPos % columns == columns - 1) {
					trunkPageOffset--;
					trunkPageShiftY = -10;
				} else {
					cursorShakeX = 10;
				}
			}
		} else if (Flags.isSet(65664)) {
			if (!navEnabled) {
				return;
			}
			keyRepeat++;
			if (keyRepeat != 1 && keyRepeat < 10) {
				return;
			}
			if (subMode == 0) {
				if (equipSourceSlot == -1) {
					cursorPos++;
					if (cursorPos > 3) {
						cursorPos = 3;
					} else if (cursorPos == 2) {
						cursorPos = 3;
					}
				}
				hint = null;
			} else if (subMode == 2) {
				cursorPos++;
				if (cursorPos > Item2.capacity - 1) {
					cursorPos = (short) (Item2.capacity - 1);
				} else if (cursorPos >= (visibleRows + pageOffset) * columns && cursorPos % columns == 0) {
					pageOffset++;
					pageShiftY = 10;
				} else {
					cursorShakeX = -10;
				}
				statDelta = new short[7];
			} else if (subMode == 3) {
				upperCursorPos++;
				if (upperCursorPos > 13) {
					upperCursorPos = 13;
				}
				statDelta = new short[7];
			} else if (subMode == 4) {
				upperCursorPos++;
				if (upperCursorPos > Item2.trunkCapacity - 1) {
					upperCursorPos = (short) (Item2.trunkCapacity - 1);
				} else if (upperCursorPos >= (visibleRows + trunkPageOffset) * columns && upperCursorPos % columns == 0) {
					trunkPageOffset++;
					trunkPageShiftY = 10;
				} else {
					cursorShakeX = -10;
				}
			}
		} else if (Flags.testAndClear(393280)) {
			// On the top area, slots 0 and 1 start choosing a bag item for that equipment slot,
			// slot 0 taking MAGIC and slot 1 WEAPON items; skill slots open a menu with action 50;
			// slot 4 opens note 3.
			if (subMode == 0) {
				if (equipSourceSlot == -1) {
					if (cursorPos < 2) {
						// pick an item from the bag for this equipment slot
						equipTargetSlot = cursorPos;
						subMode = 2;
						cursorPos = 0;
						if (equipTargetSlot == 0) {
							requiredType = Item2.MAGIC;
						} else {
							requiredType = Item2.WEAPON;
						}
					} else if (cursorPos < 4) {
						// Skill slots 2 and 3 map to player.skillIds[0] and [1]. An empty slot (0)
						// opens nothing.
						if (player.skillIds[cursorPos - 2] != 0) {
							openSlotMenu(new int[]{5, 1}, 50);
						}
					} else {
						openNote(3, mode);
					}
				} else {
					// With equipSourceSlot set, the cursor slot is equipped with selectedItem and
					// the previous item goes back to that bag slot.
					Item2 previous = Item2.equipped[cursorPos];
					if (Item2.equip(player, cursorPos, selectedItem)) {
						Item2.bag[equipSourceSlot] = previous;
						equipSourceSlot = -1;
						ownerWeaponSprite = Renderer.copySprite(player.weaponSprite);
						statDelta = new short[7];
					} else {
						showEquipInfo(selectedItem);
					}
				}
			} else if (subMode == 2) {
				// Shop: confirm on a bag item of goods, weapon or magic opens the sell menu, with
				// quantity starting at the whole stack, or 1 when stackCount is 0.
				if (mode == 6) {
					if (selectedItem != null && (selectedItem.type == Item2.GOODS || selectedItem.type == Item2.WEAPON || selectedItem.type == Item2.MAGIC)) {
						openSlotMenu(new int[]{7, 1}, 0);
						quantity = selectedItem.stackCount > 0 ? selectedItem.stackCount : 1;
					}
				} else if (mode == 8) {
					// Trunk: items of these five types can be stored.
					if (selectedItem != null && (selectedItem.type == Item2.GOODS || selectedItem.type == Item2.WEAPON || selectedItem.type == Item2.MAGIC || selectedItem.type == Item2.MONEY || selectedItem.type == Item2.EVENT)) {
						openSlotMenu(new int[]{8, 1}, 0);
					}
				} else if (pendingSlot == -1) {
					// Equip choice: only items of requiredType are taken; success puts the
					// displaced item in the chosen bag slot and returns the cursor to the
					// equipment slot, failure shows the unmet requirements.
					if (equipTargetSlot != -1) {
						if (selectedItem == null || selectedItem.type != requiredType) {
							return;
						}
						statDelta = new short[7];
						Item2 previous = Item2.equipped[equipTargetSlot];
						if (Item2.equip(player, equipTargetSlot, selectedItem)) {
							Item2.bag[cursorPos] = previous;
							cursorPos = equipTargetSlot;
							equipTargetSlot = -1;
							subMode = 0;
							ownerWeaponSprite = Renderer.copySprite(player.weaponSprite);
							statDelta = new short[7];
						} else {
							showEquipInfo(selectedItem);
						}
					} else if (selectedItem != null) {
						// The option list decides the popup entries and the second argument
						// becomes slotAction, which handleMenuKeys reads together with the
						// confirmed entry.
						if (selectedItem.type == Item2.GOODS) {
							if (selectedItem.useType == 13) {
								openSlotMenu(new int[]{2, 10, 1}, selectedItem.useType);
							} else {
								openSlotMenu(new int[]{4, 2, 5, 10, 1}, 2);
							}
						} else if (selectedItem.type != Item2.WEAPON && selectedItem.type != Item2.MAGIC) {
							// Capacity items open note 2, info items open the task page returning
							// here with mode 2, and event items with useType 12 get a two-entry
							// menu.
							if (selectedItem.type == Item2.CAPACITY) {
								openNote(2, mode);
							} else if (selectedItem.type == Item2.INFO) {
								enterTaskMode();
								returnMode = 2;
							} else if (selectedItem.type == Item2.EVENT) {
								if (selectedItem.useType == 12) {
									openSlotMenu(new int[]{2, 1}, selectedItem.type);
								} else {
									openSlotMenu(new int[]{2, 10, 1}, selectedItem.type);
								}
							} else {
								openSlotMenu(new int[]{2, 10, 1}, selectedItem.type);
							}
						} else {
							openSlotMenu(new int[]{3, 2, 14, 10, 1}, selectedItem.type);
						}
					}
				} else {
					// A second confirm while a slot is picked up swaps the two bag slots.
					Item2.swapSlots(cursorPos, pendingSlot);
					pendingSlot = -1;
				}
			} else if (subMode == 3) {
				// Goods with value 10 to 19 are bought through note 3 and the script, which reads
				// buyPending and takes buyItem; others open the buy menu with quantity 1. An item
				// with value 0 does nothing.
				if (selectedItem != null && selectedItem.value != 0) {
					buyPending = false;
					buyItem = null;
					if (selectedItem.value / 10 == 1) {
						if (Item2.isBagFull()) {
							showTip("\u7269\u54c1\u680f\u5df2\u6ee1");
						} else {
							openNote(3, mode);
							buyItem = selectedItem;
							buyPending = true;
						}
					} else {
						openSlotMenu(new int[]{6, 1}, 1);
						quantity = 1;
					}
				}
			} else if (subMode == 4 && selectedItem != null) {
				// Trunk area: any item opens the withdraw menu with action 1.
				openSlotMenu(new int[]{9, 1}, 1);
			}
		} else if (Flags.testAndClear(524288)) {
			// Back closes the shop with code 6 or the trunk with code 8; on the items page it
			// first cancels a pending swap or equip choice, putting the cursor back on where it
			// started, and only otherwise returns to the main menu.
			if (!navEnabled) {
				return;
			}
			if (mode == 6) {
				exitWithCode(6);
			} else if (mode == 8) {
				exitWithCode(8);
			} else if (pendingSlot == -1) {
				if (equipTargetSlot == -1 && equipSourceSlot == -1) {
					mode = 1;
				} else if (equipTargetSlot != -1) {
					cursorPos = equipTargetSlot;
					equipTargetSlot = -1;
					subMode = 0;
					statDelta = new short[7];
				} else if (equipSourceSlot != -1) {
					cursorPos = equipSourceSlot;
					equipSourceSlot = -1;
					subMode = 2;
				}
			} else {
				cursorPos = pendingSlot;
				pendingSlot = -1;
			}
		} else {
			// No handled key: the repeat count resets, so the next press moves at once.
			keyRepeat = 0;
		}
	}
	
	/**
	 * Drops the transient menu state, including any swap or equip choice, tips, layouts and the
	 * task list, and returns to the main menu page; without smsScript the next sendToScript loads
	 * the script again.
	 */
	public void clear() {
		pendingSlot = -1;
		equipTargetSlot = -1;
		equipSourceSlot = -1;
		animating = false;
		smsScript = null;
		lastItemName = null;
		showTip(null);
		cueSms = null;
		popupVisible = false;
		slotX = null;
		slotY = null;
		buttonX = null;
		buttonY = null;
		buyItem = null;
		exitPending = false;
		overlayShown = false;
		selectedItem = null;
		taskList.removeAllElements();
		mode = 1;
		smsScript = null;
	}
	
	/**
	 * Only records the code and switches to mode 20; paint then marks the menu closing and reports
	 * the code to the listener.
	 */
	public void exitWithCode(int code) {
		exitCode = (byte) code;
		mode = 20;
		repaint = true;
	}
	
	/**
	 * Per-frame work of the note page: runs the script's main label once after returnSent, and
	 * when the sending thread has a result, passes it to the waiting script as a boolean and
	 * resumes it.
	 */
	public void update() {
		if (closing) {
			return;
		}
		switch (mode) {
		case 9:
			if (returnSent) {
				returnSent = false;
				sendToScript("main");
			}
			if (smsSending && smsResult != -1) {
				if (smsResult == 1) {
					smsScript.writeBoolean(true);
				} else {
					smsScript.writeBoolean(false);
				}
				smsScript.setRunning(true);
				smsSending = false;
				smsThread = null;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sets phase 1, which handleKeys requires before it reads any key.
	 */
	public void beginPaint(Graphics graphics) {
		phase = 1;
	}
	
	/**
	 * Draws the page for mode and then the tip over it. Mode 20 draws no page; paint then sets
	 * closing and reports exitCode, so the close takes effect on the paint after exitWithCode.
	 */
	public void paint(Graphics graphics) {
		if (closing) {
			return;
		}
		overlayShown = false;
		if (animating) {
			blinkTick++;
		} else {
			blinkTick = 0;
		}
		switch (mode) {
		case 1:
			{
				// Both main-menu sprites are drawn at the same point, 50 pixels below the view
				// center.
				int x = viewWidth / 2;
				int y = viewHeight / 2 + 50;
				menu2Sprite.update();
				menu2Sprite.paint(x, y, 2000, null);
				menuSprite.update();
				menuSprite.paint(x, y, 2000, null);
				break;
			}
		case 2:
			paintItems(graphics);
			break;
		case 3:
			paintAttr(graphics);
			break;
		case 4:
			paintLoad(graphics);
			break;
		case 5:
			paintSave(graphics);
			break;
		case 6:
			paintShop(graphics);
			break;
		case 8:
			paintTrunk(graphics);
			break;
		case 9:
			paintNotes(graphics);
			break;
		case 10:
			paintTasks(graphics);
			break;
		default:
			break;
		}
		if (popupVisible) {
			popupFrame.paint(graphics, originX, originY + height / 2 - 24, width, GameCanvas.fontHeight + 10);
			Renderer.drawString(popupText, originX + width / 2, originY + height / 2 - 20, 17, 16777215, 2000);
		}
		if (mode == 20) {
			closing = true;
			listener.handleScreenEvent(id, exitCode, 0, "");
		}
	}
	
	/**
	 * Draws the shop: goods grid (two rows of 7) on top, bag (two rows of 6) below, price, gold
	 * and stat preview, scroll bar and popups. It also sets selectedItem from the cursor: the
	 * goods slot in subMode 3, the bag slot in subMode 2.
	 */
	private void paintShop(Graphics graphics) {
		paintBackground(graphics);
		int top = 13;
		int bottom = 94;
		iniPanel2.paint(graphics, originX + 10, originY + top, 157, 73);
		iniPanel5.paint(graphics, originX + 15, originY + top + 5, 146, 47);
		iniPanel2.paint(graphics, originX + 10, originY + bottom, 157, 104);
		iniPanel5.paint(graphics, originX + 18, originY + bottom + 5, 140, 46);
		// buttonX entries 0 and 3 are the two section headings, 1 and 2 the price and gold lines,
		// 4 to 9 the six stat lines.
		Renderer.drawRegion(204, buttonX[0], buttonY[0], 0, 0, 35, 17, 20);
		Renderer.drawRegion(204, buttonX[3], buttonY[3], 0, 17, 35, 17, 20);
		for (int i = 1; i < 3; i++) {
			if (useColorTheme) {
				Renderer.fillRect((byte) 1, buttonX[i], buttonY[i], 65, 10, true, 20, 7811629, 2000);
			} else {
				Renderer.drawImage(206, buttonX[i], buttonY[i], 20);
			}
			Renderer.drawRegion(220, buttonX[i], buttonY[i] - 5, 0, 13 * (i + 9), 25, 13, 20);
		}
		for (int i = 4; i < buttonX.length; i++) {
			if (useColorTheme) {
				Renderer.fillRect((byte) 1, buttonX[i], buttonY[i], 65, 10, true, 20, 7811629, 2000);
			} else {
				Renderer.drawImage(206, buttonX[i], buttonY[i], 20);
			}
			Renderer.drawRegion(220, buttonX[i], buttonY[i] - 5, 0, 13 * (i - 4), 25, 13, 20);
		}
		Renderer.drawRegion(180, originX + 146, originY + bottom + 15, 0, 30, 12, 37, 20);
		Renderer.drawRegion(180, originX + 146, originY + bottom + 5, 0, 0, 12, 28, 20);
		// Scroll bar: with capacity 18 there are 3 pages, the thumb is 6500 / 3 / 500 = 4 pixels,
		// and a cursor in row 2 puts it 28 * 2 / 3 = 18 pixels down the track.
		int pages = Item2.capacity / columns;
		int thumb = 6500 / pages / 500;
		int thumbY = 28 * (cursorPos / columns) / pages;
		Renderer.drawRegion(179, originX + 149, originY + thumbY + bottom + 15, 0, 0, 6, thumb, 20);
		Renderer.drawRegion(179, originX + 149, originY + thumbY + bottom + 15 + thumb, 0, 24 - thumb, 6, thumb, 20);
		// Background pieces for the 7-wide goods rows: the image at even offsets of each row and a
		// single 20-pixel region for the last column (6 and 13).
		for (int i = 0; i < 6; i += 2) {
			Renderer.drawImage(210, slotX[0][i], slotY[0][i], 20);
		}
		for (int i = 6; i < 14; i += 7) {
			Renderer.drawRegion(210, slotX[0][i], slotY[0][i], 0, 0, 20, 20, 20);
		}
		for (int i = 7; i < 13; i += 2) {
			Renderer.drawImage(210, slotX[0][i], slotY[0][i], 20);
		}
		for (int i = 0; i < slots.length; i++) {
			if (subMode == 3 && upperCursorPos == i) {
				selectedItem = slots[i];
				if (blinkTick % 3 == 0) {
					Renderer.drawImage(211, slotX[0][i] - 2 + cursorShakeX, slotY[0][i] - 2 + cursorShakeY, 20);
				}
				applyItemDelta(selectedItem);
			}
			if (slots[i] != null) {
				slots[i].paint(slotX[0][i] + 10, slotY[0][i] + 18, 2000);
			}
		}
		// Each stat shows the player's value plus the preview delta; the colour index is 2 for a
		// loss, 1 for a gain and 0 for no change.
		MathUtil.drawNumber(statDelta[0] < 0 ? 2 : statDelta[0] == 0 ? 0 : 1, "" + (player.health + statDelta[0]),
				buttonX[4] + 58, buttonY[4] - 1, 2000);
		MathUtil.drawNumber(statDelta[1] < 0 ? 2 : statDelta[1] == 0 ? 0 : 1, "" + (player.power + statDelta[1]),
				buttonX[5] + 58, buttonY[5] - 1, 2000);
		MathUtil.drawNumber(statDelta[2] < 0 ? 2 : statDelta[2] == 0 ? 0 : 1, "" + (player.bonusDamage + statDelta[2]),
				buttonX[6] + 58, buttonY[6] - 1, 2000);
		MathUtil.drawNumber(statDelta[3] < 0 ? 2 : statDelta[3] == 0 ? 0 : 1, "" + (player.mana + statDelta[3]),
				buttonX[7] + 58, buttonY[7] - 1, 2000);
		MathUtil.drawNumber(statDelta[4] < 0 ? 2 : statDelta[4] == 0 ? 0 : 1, "" + (player.defense + statDelta[4]),
				buttonX[8] + 58, buttonY[8] - 1, 2000);
		MathUtil.drawNumber(statDelta[5] < 0 ? 2 : statDelta[5] == 0 ? 0 : 1, "" + (player.dodge + statDelta[5]),
				buttonX[9] + 58, buttonY[9] - 1, 2000);
		if (pageShiftY != 0) {
			for (int i = 12; i < 18; i += 2) {
				Renderer.drawRegion(210, 25 + i % columns * 19 + originX, 93 + i / columns * 19 + originY, 0, 0, 40, 10, 20);
			}
		}
		for (int i = 0; i < slotX[1].length; i++) {
			if (i < Item2.capacity) {
				// Bag slot backgrounds: one image per pair of columns, raised by the scroll offset
				// below the first row; slots beyond capacity get the 209 image.
				if (i % 2 == 0) {
					Renderer.drawImage(210, slotX[1][i], slotY[1][i] + (i / columns == 0 ? 0 : -Math.abs(pageShiftY)), 20);
				}
			} else {
				Renderer.drawImage(209, slotX[1][i], slotY[1][i], 20);
			}
		}
		// Only two bag rows are drawn here, and never past capacity.
		int end = Math.min(Item2.capacity, columns * 2 + columns * pageOffset);
		for (int i = columns * pageOffset; i < end; i++) {
			if (subMode == 2 && cursorPos == i) {
				selectedItem = Item2.bag[i];
				if (blinkTick % 3 == 0) {
					Renderer.drawImage(211, slotX[1][i - columns * pageOffset] - 2 + cursorShakeX, slotY[1][i - columns * pageOffset] - 2 + cursorShakeY, 20);
				}
			}
			if (Item2.bag[i] != null) {
				int lift = 0;
				// The selected item is drawn one pixel higher; the item in bag slot 0 shows
				// iconFrame + 1 while it is the selected CAPACITY item and iconFrame while it is
				// not selected.
				if (selectedItem == Item2.bag[i]) {
					if (selectedItem.type == Item2.CAPACITY && i == 0) {
						Item2.bag[i].setAnimation(Item2.bag[i].iconFrame + 1);
					}
					lift = -1;
				} else if (i == 0) {
					Item2.bag[i].setAnimation(Item2.bag[i].iconFrame);
				}
				int x = slotX[1][i - columns * pageOffset] + 10;
				int y = slotY[1][i - columns * pageOffset] + 18 + pageShiftY + lift;
				Item2.bag[i].paint(x, y, 2000);
				if (Item2.bag[i].stackCount > 1) {
					MathUtil.drawNumber(0, "" + Item2.bag[i].stackCount, x + 3, y - 5, 2000);
				}
			}
		}
		// Price: count times quantity for goods being bought, value times quantity for bag items
		// being sold.
		if (selectedItem != null) {
			MathUtil.drawNumber(0, subMode == 3 ? "" + (selectedItem.count * quantity)
					: "" + (selectedItem.value * quantity), buttonX[1] + 58, buttonY[1] - 1, 2000);
		}
		MathUtil.drawNumber(0, "" + Item2.goldInBag, buttonX[2] + 58, buttonY[2] - 1, 2000);
		// Nudge and scroll offsets last for this one paint only.
		if (cursorShakeX != 0) {
			cursorShakeX = 0;
		}
		if (cursorShakeY != 0) {
			cursorShakeY = 0;
		}
		if (pageShiftY != 0) {
			pageShiftY = 0;
		}
		paintItemName(graphics);
		paintSlotMenu(graphics);
		if (slotMenuOpen && (slotAction == 0 || slotAction == 1)) {
			// quantity selector under the popup menu
			slotFrame.paint(graphics, panelRect[0] - panelRect[2] / 2, panelRect[1] + panelRect[3] + 3, panelRect[2], GameCanvas.fontHeight + 4);
			Renderer.drawString("" + quantity, panelRect[0], panelRect[1] + panelRect[3] + 5, 17, 16777215, 2000);
			Renderer.drawRegion(186, panelRect[0] - panelRect[2] / 2 + 10, panelRect[1] + panelRect[3] + 2 + GameCanvas.fontHeight / 2, quantityArrow == 1 ? 6 : 0, 0, 3, 5, 20);
			Renderer.drawRegion(186, panelRect[0] + panelRect[2] / 2 - 13, panelRect[1] + panelRect[3] + 2 + GameCanvas.fontHeight / 2, quantityArrow == 2 ? 9 : 3, 0, 3, 5, 20);
		}
	}
	
	/** Previews the stat change of equipping the selected item */
	private void applyItemDelta(Item2 item) {
		if (selectedItem != null) {
			// statDelta[6] marks the preview as added, so it is added once per selection. Cursor
			// moves replace statDelta with a new array, which forces a recompute. Type 0 is
			// compared with equipped[1], type 1 with equipped[0]. Example: equipped attack 10 and
			// selected 14 make statDelta[1] 4.
			if (statDelta[6] == 0) {
				if (selectedItem.type == Item2.WEAPON) {
					if (Item2.equipped[1] != null) {
						statDelta[1] -= Item2.equipped[1].levelValues[0];
						statDelta[2] -= Item2.equipped[1].magicAttack;
					}
				} else if (selectedItem.type == Item2.MAGIC && Item2.equipped[0] != null) {
					statDelta[4] -= Item2.equipped[0].defenseBonus;
					statDelta[5] -= Item2.equipped[0].dodge;
				}
				statDelta[1] += selectedItem.levelValues[0];
				statDelta[2] += selectedItem.magicAttack;
				statDelta[4] += selectedItem.defenseBonus;
				statDelta[5] += selectedItem.dodge;
				statDelta[6] = 1;
			}
		} else if (statDelta[6] != 0) {
			statDelta[6] = 0;
			statDelta[0] = 0;
			statDelta[3] = 0;
			statDelta[1] = 0;
			statDelta[4] = 0;
			statDelta[5] = 0;
		}
	}
	
	/** Draws the name box, scrolling texts that are too wide */
	private void paintItemName(Graphics graphics) {
		// An item's describe text takes precedence and clears hint; with no item the page's hint
		// is shown.
		if (selectedItem != null) {
			itemName = selectedItem.describe();
			hint = null;
		} else {
			itemName = hint;
		}
		int left = 36;
		int y = originY + height;
		int boxWidth = 104;
		int boxHeight = 25;
		Renderer.drawImage(202, originX + 18, y, 20);
		Renderer.drawImage(203, originX + 140, y, 20);
		nameFrame.paint(graphics, originX + left, y, boxWidth, boxHeight);
		if (itemName != null) {
			if (!itemName.equals(lastItemName)) {
				scrollOffset = 0;
				scrollForward = false;
				lastItemName = itemName;
				// Text at least 95 pixels wide (box width minus 9) scrolls, after a pause of 10
				// frames; narrower text stays still.
				if (GameCanvas.font.stringWidth(itemName) >= boxWidth - 9) {
					scrollDelay = 10;
				} else {
					scrollDelay = -1;
				}
			}
			// Once the pause is over the text moves one pixel per frame, first to the left.
			// Example: text 120 wide turns at offset -27 (below 95 - 120 - 1 = -26), pauses 10
			// frames, moves right until offset 1, then turns again.
			if (scrollDelay >= 0) {
				if (scrollDelay == 0) {
					scrollOffset += scrollForward ? 1 : -1;
					scrollDelay = 0;
				} else {
					scrollDelay--;
				}
				if (scrollOffset < 95 - GameCanvas.font.stringWidth(itemName) - 1) {
					if (!scrollForward) {
						scrollForward = true;
						scrollDelay = 10;
					}
				} else if (scrollOffset > 0 && scrollForward) {
					scrollForward = false;
					scrollDelay = 10;
				}
			}
			// The text is clipped to the inner box, so a scrolled string never draws outside it.
			Renderer.drawClippedString(itemName, originX + left + 4 + scrollOffset, y + 4, originX + left + 4, y + 4, boxWidth - 9, boxHeight, 20, 16777215, 2000);
		}
	}
	
	/**
	 * Sets up the trunk page: a trunk grid of 18 slots (3 rows of 6) above, a bag grid of 12 (2
	 * rows) below, eight label positions, and the images it draws. The cursor starts in the bag.
	 */
	public void initTrunkLayout() {
		cursorPos = 0;
		upperCursorPos = 0;
		subMode = 2;
		mode = 8;
		pageOffset = 0;
		trunkPageOffset = 0;
		visibleRows = 2;
		statDelta = new short[7];
		slotX = new short[2][];
		slotY = new short[2][];
		slotX[0] = new short[18];
		slotY[0] = new short[18];
		for (int i = 0; i < slotX[0].length; i++) {
			slotX[0][i] = (short) (25 + i % 6 * 19 + originX);
			slotY[0][i] = (short) (22 + i / 6 * 19 + originY);
		}
		slotX[1] = new short[12];
		slotY[1] = new short[12];
		for (int i = 0; i < slotX[1].length; i++) {
			slotX[1][i] = (short) (25 + i % 6 * 19 + originX);
			slotY[1][i] = (short) (103 + i / 6 * 19 + originY);
		}
		// Labels 0 and 1 are the section headings, 2 to 7 the six stat lines.
		buttonX = new short[]{7, 7, 19, 19, 19, 93, 93, 93};
		buttonY = new short[]{6, 87, 153, 169, 185, 153, 169, 185};
		for (int i = 0; i < buttonX.length; i++) {
			buttonX[i] += originX;
			buttonY[i] += originY;
		}
		Renderer.loadImage(220);
		Renderer.loadImage(179);
		Renderer.loadImage(180);
		Renderer.loadImage(204);
		Renderer.loadImage(210);
		Renderer.loadImage(211);
	}
	
	/**
	 * Draws the trunk page; like paintShop it sets selectedItem from the cursor, the trunk slot in
	 * subMode 4 and the bag slot in subMode 2, and shows the player's six stats.
	 */
	private void paintTrunk(Graphics graphics) {
		paintBackground(graphics);
		iniPanel2.paint(graphics, originX + 10, originY + 13, 157, 73);
		iniPanel2.paint(graphics, originX + 10, originY + 94, 157, 104);
		iniPanel5.paint(graphics, originX + 18, originY + 18, 140, 66);
		iniPanel5.paint(graphics, originX + 18, originY + 99, 140, 46);
		Renderer.drawRegion(204, buttonX[0], buttonY[0], 0, 34, 35, 17, 20);
		Renderer.drawRegion(204, buttonX[1], buttonY[1], 0, 17, 35, 17, 20);
		for (int i = 2; i < buttonX.length; i++) {
			if (useColorTheme) {
				Renderer.fillRect((byte) 1, buttonX[i], buttonY[i], 65, 10, true, 20, 10251844, 2000);
			} else {
				Renderer.drawImage(206, buttonX[i], buttonY[i], 20);
			}
			Renderer.drawRegion(220, buttonX[i] + 3, buttonY[i] - 5, 0, 13 * (i - 2), 25, 13, 20);
		}
		int bagTop = 109;
		Renderer.drawRegion(180, originX + 146, originY + bagTop, 0, 30, 12, 37, 20);
		Renderer.drawRegion(180, originX + 146, originY + bagTop - 10, 0, 0, 12, 28, 20);
		// Two scroll bars: the bag one uses a 28-pixel track as in paintShop, the trunk one 48
		// pixels with thumb 11500 / pages / 500. Example: trunk capacity 24 gives 4 pages and a
		// 5-pixel thumb.
		int bagPages = Item2.capacity / columns;
		int bagThumb = 6500 / bagPages / 500;
		int bagThumbY = 28 * (cursorPos / columns) / bagPages;
		Renderer.drawRegion(179, originX + 149, originY + bagThumbY + bagTop, 0, 0, 6, bagThumb, 20);
		Renderer.drawRegion(179, originX + 149, originY + bagThumbY + bagTop + bagThumb, 0, 24 - bagThumb, 6, bagThumb, 20);
		int trunkTop = 18;
		Renderer.drawImage(180, originX + 146, originY + trunkTop, 20);
		int trunkPages = Item2.trunkCapacity / columns;
		int trunkThumb = 11500 / trunkPages / 500;
		int trunkThumbY = 48 * (upperCursorPos / columns) / trunkPages;
		Renderer.drawRegion(179, originX + 149, originY + trunkThumbY + trunkTop + 10, 0, 0, 6, trunkThumb, 20);
		Renderer.drawRegion(179, originX + 149, originY + trunkThumbY + trunkTop + 10 + trunkThumb, 0, 24 - trunkThumb, 6, trunkThumb, 20);
		if (trunkPageShiftY != 0) {
			for (int i = 18; i < 24; i += 2) {
				Renderer.drawRegion(210, 25 + i % columns * 19 + originX, 12 + i / columns * 19 + originY, 0, 0, 40, 10, 20);
			}
		}
		for (int i = 0; i < slotX[0].length; i++) {
			if (i < Item2.trunkCapacity) {
				if (i % 2 == 0) {
					Renderer.drawImage(210, slotX[0][i], slotY[0][i] + (i / columns == 0 ? 0 : -Math.abs(trunkPageShiftY)), 20);
				}
			} else {
				Renderer.drawImage(209, slotX[0][i], slotY[0][i], 20);
			}
		}
		// Three trunk rows are visible from trunkPageOffset on; indexes are made relative to the
		// page to pick slot positions.
		int trunkStart = columns * trunkPageOffset;
		int trunkEnd = columns * 3 + columns * trunkPageOffset;
		for (int i = trunkStart; i < trunkEnd && i < Item2.trunkCapacity; i++) {
			if (subMode == 4 && upperCursorPos == i) {
				selectedItem = Item2.storage[i];
				if (blinkTick % 3 == 0) {
					Renderer.drawImage(211, slotX[0][i - trunkStart] - 2 + cursorShakeX, slotY[0][i - trunkStart] - 2 + cursorShakeY, 20);
				}
			}
			if (Item2.storage[i] != null) {
				int x = slotX[0][i - trunkStart] + 10;
				int y = slotY[0][i - trunkStart] + 18;
				Item2.storage[i].paint(x, y, 2000);
				if (Item2.storage[i].stackCount > 1) {
					MathUtil.drawNumber(0, "" + Item2.storage[i].stackCount, x + 3, y - 5, 2000);
				}
			}
		}
		MathUtil.drawNumber(statDelta[0] < 0 ? 2 : statDelta[0] == 0 ? 0 : 1, "" + (player.health + statDelta[0]),
				buttonX[2] + 58, buttonY[2] - 1, 2000);
		MathUtil.drawNumber(statDelta[1] < 0 ? 2 : statDelta[1] == 0 ? 0 : 1, "" + (player.power + statDelta[1]),
				buttonX[3] + 58, buttonY[3] - 1, 2000);
		MathUtil.drawNumber(statDelta[2] < 0 ? 2 : statDelta[2] == 0 ? 0 : 1, "" + (player.bonusDamage + statDelta[2]),
				buttonX[4] + 58, buttonY[4] - 1, 2000);
		MathUtil.drawNumber(statDelta[3] < 0 ? 2 : statDelta[3] == 0 ? 0 : 1, "" + (player.mana + statDelta[3]),
				buttonX[5] + 58, buttonY[5] - 1, 2000);
		MathUtil.drawNumber(statDelta[4] < 0 ? 2 : statDelta[4] == 0 ? 0 : 1, "" + (player.defense + statDelta[4]),
				buttonX[6] + 58, buttonY[6] - 1, 2000);
		MathUtil.drawNumber(statDelta[5] < 0 ? 2 : statDelta[5] == 0 ? 0 : 1, "" + (player.dodge + statDelta[5]),
				buttonX[7] + 58, buttonY[7] - 1, 2000);
		if (pageShiftY != 0) {
			for (int i = 12; i < 18; i += 2) {
				Renderer.drawRegion(210, 25 + i % columns * 19 + originX, 93 + i / columns * 19 + originY, 0, 0, 40, 10, 20);
			}
		}
		for (int i = 0; i < slotX[1].length; i++) {
			if (i < Item2.capacity) {
				if (i % 2 == 0) {
					Renderer.drawImage(210, slotX[1][i], slotY[1][i] + (i / columns == 0 ? 0 : -Math.abs(pageShiftY)), 20);
				}
			} else {
				Renderer.drawImage(209, slotX[1][i], slotY[1][i], 20);
			}
		}
		int bagStart = columns * pageOffset;
		int bagEnd = columns * 2 + columns * pageOffset;
		for (int i = bagStart; i < bagEnd && i < Item2.capacity; i++) {
			if (subMode == 2 && cursorPos == i) {
				selectedItem = Item2.bag[i];
				if (blinkTick % 3 == 0) {
					Renderer.drawImage(211, slotX[1][i - bagStart] - 2 + cursorShakeX, slotY[1][i - bagStart] - 2 + cursorShakeY, 20);
				}
			}
			if (Item2.bag[i] != null) {
				int lift = 0;
				if (selectedItem == Item2.bag[i]) {
					if (selectedItem.type == Item2.CAPACITY && i == 0) {
						Item2.bag[i].setAnimation(Item2.bag[i].iconFrame + 1);
					}
					lift = -1;
				} else if (i == 0) {
					Item2.bag[i].setAnimation(Item2.bag[i].iconFrame);
				}
				Item2.bag[i].paint(slotX[1][i - bagStart] + 10, slotY[1][i - bagStart] + 18 + pageShiftY + lift, 2000);
			}
		}
		if (cursorShakeX != 0) {
			cursorShakeX = 0;
		}
		if (cursorShakeY != 0) {
			cursorShakeY = 0;
		}
		if (pageShiftY != 0) {
			pageShiftY = 0;
		}
		if (trunkPageShiftY != 0) {
			trunkPageShiftY = 0;
		}
		paintItemName(graphics);
		paintSlotMenu(graphics);
	}
	
	/**
	 * Lists the save slots with their labels, framing the one under the cursor, then any popup
	 * menu.
	 */
	private void paintLoad(Graphics graphics) {
		paintBackground(graphics);
		for (int i = 0; i < slotX[0].length; i++) {
			if (cursorPos == i) {
				iniPanel3.paint(graphics, slotX[0][i] - 2, slotY[0][i], 159, 59);
			} else {
				iniPanel2.paint(graphics, slotX[0][i], slotY[0][i], 154, 59);
			}
			MathUtil.drawWrapped(GameWorld.saveSlotLabels[i], slotX[0][i] + 20, slotY[0][i] + 8, 150, 20, 16777215);
		}
		paintSlotMenu(graphics);
	}
	
	private void paintSave(Graphics graphics) {
		paintBackground(graphics);
		iniPanel3.paintStyled(graphics, originX + 10, originY + 28, 157, 170, 3);
		if (subMode != 0 && subMode != 1) {
			if (subMode == 2) {
				MathUtil.drawWrappedText(MenuScreen.helpText, originX + 20, originY + 40, 130, 145, 20, 16777215, true);
			} else if (subMode == 3) {
				paintVolume(originX + 77, originY + 58);
			} else if (subMode == 4) {
				overlayShown = true;
				// The label is drawn twice, one pixel apart, giving a shadow.
				Renderer.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355?", GameCanvas.screenWidth / 2 + 1, originY + 100 + 1, 17, 7874576, 2000);
				Renderer.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355?", GameCanvas.screenWidth / 2, originY + 100, 17, 16777215, 2000);
				Renderer.drawImage(202, originX + 18, originY + 175, 20);
				Renderer.drawImage(203, originX + 140, originY + 175, 20);
			}
		} else {
			for (int i = 0; i < slotX[0].length; i++) {
				if (cursorPos == i) {
					iniPanel3.paintStyled(graphics, slotX[0][i] - 2, slotY[0][i] - 1, 144, 51, 2);
				} else {
					iniPanel2.paint(graphics, slotX[0][i], slotY[0][i], 140, 48);
				}
				MathUtil.drawWrapped(GameWorld.saveSlotLabels[i], slotX[0][i] + 20, slotY[0][i] + 3, 150, 20, 16777215);
			}
		}
		// Tab buttons: the other tabs are drawn first, the active one last and 2 pixels higher, so
		// it lies on top.
		for (int i = 0; i < subMode; i++) {
			Renderer.drawImage(215, buttonX[i], buttonY[i], 20);
			Renderer.drawRegion(221, buttonX[i] + 11, buttonY[i] + 4, 0, 13 * (4 + i), 25, 13, 20);
		}
		for (int i = buttonX.length - 1; i > subMode; i--) {
			Renderer.drawImage(215, buttonX[i], buttonY[i], 20);
			Renderer.drawRegion(221, buttonX[i] + 11, buttonY[i] + 4, 0, 13 * (4 + i), 25, 13, 20);
		}
		Renderer.drawImage(214, buttonX[subMode], buttonY[subMode] - 2, 20);
		Renderer.drawRegion(221, buttonX[subMode] + 11, buttonY[subMode] + 3, 0, 13 * (4 + subMode), 25, 13, 20);
		paintSlotMenu(graphics);
		GameCanvas.drawDialog(graphics);
	}
	
	/**
	 * Draws the volume gauge at (x, y): a top piece, three 12-pixel and one 23-pixel body piece, a
	 * three-digit number and a fill 69 pixels tall at volume 100. Example: volume 50 gives a
	 * 34-pixel fill whose top is at y + 43, and the number 050.
	 */
	public static void paintVolume(int x, int y) {
		Renderer.drawRegion(217, x, y, 0, 0, 23, 28, 20);
		int segments = 4;
		for (int i = 0; i < segments; i++) {
			int segmentHeight = 12;
			if (i == segments - 1) {
				segmentHeight = 23;
			}
			Renderer.drawRegion(217, x, y + 28 + 12 * i, 0, 16, 23, segmentHeight, 20);
		}
		Renderer.drawImage(218, x - 8, y + 98, 20);
		String prefix = GameCanvas.musicVolume == 100 ? "" : GameCanvas.musicVolume >= 10 ? "0" : "00";
		MathUtil.drawNumber(0, prefix + GameCanvas.musicVolume, x + 1, y + 102, Renderer.digitWidth, Renderer.digitHeight, 2000);
		if (GameCanvas.musicVolume > 0) {
			int level = GameCanvas.musicVolume * 69 / 100;
			int levelTop = y + 77 - level;
			Renderer.drawLine(x + 4, levelTop - 1, x + 4 + 15, levelTop - 1, 20, 8923168, 2000);
			Renderer.fillRect((byte) 1, x + 4, levelTop, 14, level, true, 20, 16771766, 2000);
			Renderer.fillRect((byte) 1, x + 4, levelTop, 14, level, false, 20, 16559711, 2000);
		}
	}
	
	/**
	 * Draws the items page: player figure, six stat lines with the statDelta preview, the
	 * equipment, skill and last top slot, and three bag rows. It also sets selectedItem: the
	 * equipped item for slots 0 and 1, null for the other top slots, and the bag item under the
	 * highlight.
	 */
	private void paintItems(Graphics graphics) {
		paintBackground(graphics);
		iniPanel2.paint(graphics, originX + 10, originY + 76, 157, 122);
		iniPanel3.paint(graphics, originX + 18, originY + 127, 142, 67);
		ownerSprite.setAction(0);
		ownerWeaponSprite.setAction(0);
		ownerSprite.update();
		ownerWeaponSprite.update();
		ownerSprite.paint(originX + 55, originY + 63, 2000, null);
		ownerWeaponSprite.paint(originX + 55, originY + 63, 2000, null);
		Renderer.drawImage(180, originX + 146, originY + 127, 20);
		// With capacity 18 there are 3 pages, a thumb of 11500 / 3 / 500 = 7 pixels, and a cursor
		// in row 1 puts it 48 / 3 = 16 pixels down.
		int pages = Item2.capacity / columns;
		int thumb = 11500 / pages / 500;
		int thumbY = 48 * (cursorPos / columns) / pages;
		Renderer.drawRegion(179, originX + 149, originY + thumbY + 137, 0, 0, 6, thumb, 20);
		Renderer.drawRegion(179, originX + 149, originY + thumbY + 137 + thumb, 0, 24 - thumb, 6, thumb, 20);
		for (int i = 0; i < buttonX.length; i++) {
			if (useColorTheme) {
				Renderer.fillRect((byte) 1, buttonX[i], buttonY[i], 65, 10, true, 20, 7811629, 2000);
			} else {
				Renderer.drawImage(206, buttonX[i], buttonY[i], 20);
			}
			Renderer.drawRegion(220, buttonX[i] + 3, buttonY[i] - 5, 0, 13 * i, 25, 13, 20);
		}
		// slotX[0] holds the two equipment slots, the two skill slots and, last, one more slot
		// drawn with the wqjf sprite.
		for (int i = 0; i < slotX[0].length; i++) {
			if (i < 2) {
				// equipment slots
				if (subMode == 0 && cursorPos == i || equipTargetSlot == i) {
					selectedItem = Item2.equipped[i];
					equipAnim.setAction(1);
					equipAnim.update();
					equipAnim.paint(slotX[0][i] + 16, slotY[0][i] + 33, 2000, null);
				} else {
					equipSprite.setAction(0);
					equipSprite.paint(slotX[0][i] + 16, slotY[0][i] + 33, 2000, null);
				}
				if (Item2.equipped[i] != null) {
					Item2.equipped[i].paint(slotX[0][i] + 15, slotY[0][i] + 24, 2000);
				}
			} else if (i != slotX[0].length - 1) {
				// skill slots
				if (subMode == 0 && cursorPos == i) {
					skillAnim.setAction(1);
					skillAnim.update();
					skillAnim.paint(slotX[0][i] + 12, slotY[0][i] + 32, 2000, null);
					selectedItem = null;
					// The skill's hint text is set only while hint is null; moving on the top area
					// clears hint so it is looked up again.
					if (hint == null && player.skillIds[i - 2] != 0) {
						hint = SkillData.getInfo(player.skillIds[i - 2])[7];
					}
				} else {
					skillSprite.setAction(0);
					skillSprite.paint(slotX[0][i] + 12, slotY[0][i] + 32, 2000, null);
				}
				if (player.skillIds[i - 2] != 0) {
					SkillData.iconSprite.setAction(player.skillIcons[i - 2]);
					SkillData.iconSprite.paint(slotX[0][i] + 12, slotY[0][i] + 26, 2000, null);
				}
			} else {
				if (subMode == 0 && cursorPos == i) {
					wqjfSprite.setAction(1);
					if (hint == null) {
						hint = "\u8d2d\u4e70\u795e\u5175\u5229\u5668";
					}
					selectedItem = null;
				} else {
					wqjfSprite.setAction(1);
				}
				wqjfSprite.update();
				wqjfSprite.paint(slotX[0][i] + 12, slotY[0][i] + 35, 2000, null);
			}
		}
		if (pageShiftY != 0) {
			int first = 18;
			if (equipTargetSlot == -1) {
				for (int i = first; i < first + columns; i += 2) {
					Renderer.drawRegion(210, 25 + i % columns * 19 + originX, 121 + i / columns * 19 + originY, 0, 0, 40, 10, 20);
				}
			} else {
				for (int i = first; i < first + columns; i++) {
					Renderer.drawRegion(209, 25 + i % columns * 19 + originX, 121 + i / columns * 19 + originY, 0, 0, 20, 10, 20);
				}
			}
		}
		int start = columns * pageOffset;
		int end = columns * visibleRows + columns * pageOffset;
		for (int i = start; i < end; i++) {
			// slots that cannot take part in the current move are drawn locked
			boolean locked = false;
			boolean drawPair = true;
			if (i >= Item2.capacity) {
				locked = true;
			} else if (equipTargetSlot != -1) {
				if (Item2.bag[i] != null) {
					if (Item2.bag[i].type != requiredType) {
						locked = true;
					}
				} else {
					locked = true;
				}
				// When slot i is locked, the pair background is skipped if slot i + 1 is locked
				// too; the locked slots then show only the 209 image.
				if (locked && (i - start) % 2 == 0 && i < Item2.capacity - 1) {
					if (Item2.bag[i + 1] != null) {
						if (Item2.bag[i + 1].type != requiredType) {
							drawPair = false;
						}
					} else {
						drawPair = false;
					}
				}
			}
			if (drawPair && (i - start) % 2 == 0) {
				Renderer.drawImage(210, slotX[1][i - start], slotY[1][i - start] + ((i - start) / columns == 0 ? 0 : -Math.abs(pageShiftY)), 20);
			}
			if (locked) {
				Renderer.drawImage(209, slotX[1][i - start], slotY[1][i - start] + ((i - start) / columns == 0 ? 0 : -Math.abs(pageShiftY)), 20);
			}
		}
		int last = Math.min(Item2.capacity, columns * visibleRows + columns * pageOffset);
		for (int i = columns * pageOffset; i < last; i++) {
			byte page = pageOffset;
			// Highlights the cursor slot in the bag area, or the picked-up slot while a swap is
			// pending (blinking every second frame), and the slot in equipSourceSlot. The preview
			// follows the highlighted item.
			if (subMode == 2 && equipTargetSlot == -1 && (pendingSlot == -1 ? cursorPos : pendingSlot) == i || equipSourceSlot == i) {
				selectedItem = Item2.bag[i];
				if (pendingSlot == -1) {
					if (blinkTick % 3 == 0) {
						Renderer.drawImage(211, slotX[1][i - columns * page] - 2 + cursorShakeX, slotY[1][i - columns * page] - 2 + cursorShakeY, 20);
					}
				} else if (blinkTick % 2 == 0) {
					Renderer.drawImage(211, slotX[1][i - columns * page] - 2, slotY[1][i - columns * page] - 2, 20);
				}
				applyItemDelta(selectedItem);
			}
			// While a swap or equip choice is pending, the moving cursor also blinks at half rate;
			// during an equip choice the preview follows items of requiredType.
			if ((pendingSlot != -1 || equipTargetSlot != -1) && cursorPos == i) {
				if (equipTargetSlot != -1) {
					selectedItem = Item2.bag[i];
					if (selectedItem != null && selectedItem.type == requiredType) {
						applyItemDelta(selectedItem);
					}
				}
				if (blinkTick % 2 == 0) {
					Renderer.drawImage(211, slotX[1][i - columns * page] - 2 + cursorShakeX, slotY[1][i - columns * page] - 2 + cursorShakeY, 20);
				}
			}
			if (Item2.bag[i] != null) {
				int lift = 0;
				if (selectedItem == Item2.bag[i]) {
					if (selectedItem.type == Item2.CAPACITY && i == 0) {
						Item2.bag[i].setAnimation(Item2.bag[i].iconFrame + 1);
					}
					lift = -1;
				} else if (i == 0) {
					Item2.bag[i].setAnimation(Item2.bag[i].iconFrame);
				}
				int x = slotX[1][i - columns * page] + 10;
				int y = slotY[1][i - columns * page] + 18 + pageShiftY + lift;
				Item2.bag[i].paint(x, y, 2000);
				if (Item2.bag[i].stackCount > 1) {
					MathUtil.drawNumber(0, "" + Item2.bag[i].stackCount, x + 3, y - 5, 2000);
				}
			}
		}
		if (cursorShakeX != 0) {
			cursorShakeX = 0;
		}
		if (cursorShakeY != 0) {
			cursorShakeY = 0;
		}
		if (pageShiftY != 0) {
			pageShiftY = 0;
		}
		MathUtil.drawNumber(statDelta[0] < 0 ? 2 : statDelta[0] == 0 ? 0 : 1, "" + (player.health + statDelta[0]),
				buttonX[0] + 58, buttonY[0] - 1, 2000);
		MathUtil.drawNumber(statDelta[1] < 0 ? 2 : statDelta[1] == 0 ? 0 : 1, "" + (player.power + statDelta[1]),
				buttonX[1] + 58, buttonY[1] - 1, 2000);
		MathUtil.drawNumber(statDelta[2] < 0 ? 2 : statDelta[2] == 0 ? 0 : 1, "" + (player.bonusDamage + statDelta[2]),
				buttonX[2] + 58, buttonY[2] - 1, 2000);
		MathUtil.drawNumber(statDelta[3] < 0 ? 2 : statDelta[3] == 0 ? 0 : 1, "" + (player.mana + statDelta[3]),
				buttonX[3] + 58, buttonY[3] - 1, 2000);
		MathUtil.drawNumber(statDelta[4] < 0 ? 2 : statDelta[4] == 0 ? 0 : 1, "" + (player.defense + statDelta[4]),
				buttonX[4] + 58, buttonY[4] - 1, 2000);
		MathUtil.drawNumber(statDelta[5] < 0 ? 2 : statDelta[5] == 0 ? 0 : 1, "" + (player.dodge + statDelta[5]),
				buttonX[5] + 58, buttonY[5] - 1, 2000);
		paintItemName(graphics);
		paintSlotMenu(graphics);
		paintItemInfo(graphics);
		paintEquipInfo(graphics);
		// The slot-info panel draws four regions of image 223 15 pixels apart, with a marker on
		// the row in noteSelect.
		if (slotInfoOpen) {
			slotFrame.paint(graphics, panelRect[0] - panelRect[2] / 2, panelRect[1], panelRect[2], panelRect[3]);
			Renderer.fillRect((byte) 1, panelRect[0] - 5, panelRect[1] + 5 + 15 * noteSelect, 10, 12, true, 20, 13545078, 2000);
			for (int i = 0; i < 4; i++) {
				Renderer.drawRegion(223, panelRect[0] - 4, panelRect[1] + 6 + 15 * i, i * 8, 0, 8, 10, 20);
			}
		}
	}
	
	/**
	 * Draws the attribute page: level, experience, needed experience, the points left as
	 * attrPoints + pendingAttr, the four stats plus their pending deltas, and the arrows on the
	 * selected row.
	 */
	private void paintAttr(Graphics graphics) {
		paintBackground(graphics);
		iniPanel4.paint(graphics, originX + 10, originY + 14, 157, 84);
		iniPanel2.paint(graphics, originX + 10, originY + 100, 157, 100);
		ownerSprite.setAction(0);
		ownerWeaponSprite.setAction(0);
		ownerSprite.update();
		ownerWeaponSprite.update();
		ownerSprite.paint(originX + 45, originY + 80, 2000, null);
		ownerWeaponSprite.paint(originX + 45, originY + 80, 2000, null);
		// buttonX entries 1 to 3 are header lines, 4 the points line, 5 to 8 the stat lines, and 9
		// to 12 the arrow boxes of stat rows i - 9; entry 0 is not drawn here.
		for (int i = 1; i < buttonX.length; i++) {
			if (i < 4) {
				if (useColorTheme) {
					Renderer.fillRect((byte) 1, buttonX[i], buttonY[i], 80, 10, true, 20, 10251844, 2000);
				} else {
					Renderer.drawImage(208, buttonX[i], buttonY[i], 20);
				}
				Renderer.drawRegion(221, buttonX[i] + 5, buttonY[i] - 6, 0, 13 * (i - 1), 37, 13, 20, 0, 2000);
			} else if (i > 4 && i < 9) {
				if (useColorTheme) {
					Renderer.fillRect((byte) 1, buttonX[i], buttonY[i], 83, 10, true, 20, 7811629, 2000);
				} else {
					Renderer.drawImage(207, buttonX[i], buttonY[i], 20);
				}
				Renderer.drawRegion(220, buttonX[i] + 14, buttonY[i] - 4, 0, 13 * (i + 1), 25, 13, 20, 0, 2000);
			} else if (i == 4) {
				if (useColorTheme) {
					Renderer.fillRect((byte) 1, buttonX[i], buttonY[i], 110, 10, true, 20, 7811629, 2000);
				} else {
					Renderer.drawImage(207, buttonX[i], buttonY[i], 20);
				}
				Renderer.drawRegion(221, buttonX[i] + 14, buttonY[i] - 4, 0, 13 * (i - 1), 37, 13, 20, 0, 2000);
			} else {
				Renderer.drawImage(178, buttonX[i], buttonY[i], 20);
				// Arrows and hint appear only while points are left and the cursor is on the rows;
				// an arrow image is left out while attrChanged marks its key as acting.
				if (player.attrPoints > 0 && subMode != 0 && i - 9 == cursorPos) {
					switch (cursorPos) {
					case 0:
						hint = "\u589e\u52a0\u751f\u547d\uff0c\u70b9\u51fb\u786e\u5b9a\u4fee\u6539\u5c5e\u6027";
						break;
					case 1:
						hint = "\u589e\u52a0\u9b54\u6cd5\uff0c\u70b9\u51fb\u786e\u5b9a\u4fee\u6539\u5c5e\u6027";
						break;
					case 2:
						hint = "\u589e\u52a0\u653b\u51fb\u529b\uff0c\u70b9\u51fb\u786e\u5b9a\u4fee\u6539\u5c5e\u6027";
						break;
					case 3:
						hint = "\u589e\u52a0\u547d\u4e2d\u548c\u95ea\u907f\uff0c\u70b9\u51fb\u786e\u5b9a\u4fee\u6539\u5c5e\u6027";
						break;
					default:
						break;
					}
					if (!attrChanged[0]) {
						Renderer.drawImage(181, buttonX[i] + 7, buttonY[i] + 3, 20);
					}
					if (!attrChanged[1]) {
						Renderer.drawImage(182, buttonX[i] + 31, buttonY[i] + 3, 20);
					}
				}
			}
		}
		MathUtil.drawNumber(0, "" + player.level, buttonX[1] + 75, buttonY[1] - 3, 2000);
		MathUtil.drawNumber(0, "" + player.exp, buttonX[2] + 75, buttonY[2] - 3, 2000);
		MathUtil.drawNumber(0, "" + player.getExpNeeded(), buttonX[3] + 75, buttonY[3] - 3, 2000);
		MathUtil.drawNumber(0, "" + (player.attrPoints + pendingAttr), buttonX[4] + 97, buttonY[4], 2000);
		// On the level-up button the hint is set to the button's text on every frame.
		if (subMode == 0) {
			sxjfSprite.setAction(1);
			hint = "\u70b9\u51fb\u786e\u5b9a\u63d0\u5347\u7b49\u7ea7";
		} else {
			sxjfSprite.setAction(1);
		}
		sxjfSprite.update();
		sxjfSprite.paint(originX + 146, originY + 124, 2000, null);
		MathUtil.drawNumber(statDelta[0] == 0 ? 0 : 1, "" + (player.stamina + statDelta[0]), buttonX[5] + 70, buttonY[5],
				2000);
		MathUtil.drawNumber(statDelta[1] == 0 ? 0 : 1, "" + (player.energy + statDelta[1]), buttonX[6] + 70, buttonY[6],
				2000);
		MathUtil.drawNumber(statDelta[2] == 0 ? 0 : 1, "" + (player.strength + statDelta[2]), buttonX[7] + 70,
				buttonY[7], 2000);
		MathUtil.drawNumber(statDelta[3] == 0 ? 0 : 1, "" + (player.agility + statDelta[3]), buttonX[8] + 70,
				buttonY[8], 2000);
		paintItemName(graphics);
		GameCanvas.drawDialog(graphics);
	}
	
	/**
	 * Draws the popup menu in panelRect: each option value selects a 13-pixel row of image 222,
	 * entries are 20 pixels apart, and image 216 marks noteSelect.
	 */
	public static void paintSlotMenu(Graphics graphics) {
		if (slotMenuOpen) {
			slotFrame.paint(graphics, panelRect[0] - panelRect[2] / 2, panelRect[1], panelRect[2], panelRect[3]);
			Renderer.drawImage(216, panelRect[0] - 23, panelRect[1] + 4 + 20 * noteSelect, 20);
			for (int i = 0; i < slotMenuOptions.length; i++) {
				Renderer.drawRegion(222, panelRect[0] - 19, panelRect[1] + 6 + 20 * i, 0, slotMenuOptions[i] * 13, 37, 13, 20);
			}
		}
	}
	
	public static void paintBackground(Graphics graphics) {
		paintPanel(graphics, originY, height);
	}
	
	/**
	 * Draws a background panel of the menu width from top down panelHeight pixels, either as the
	 * drawn frame or as tiles of image 193 inside the frame from the file, with image 213 at the
	 * top center.
	 */
	public static void paintPanel(Graphics graphics, int top, int panelHeight) {
		if (useColorTheme) {
			iniPanel1.paint(graphics, originX, top, width, panelHeight);
		} else {
			// tile the background image, clipping the last row and column
			int tileWidth = Renderer.imageWidth(193);
			int tileHeight = Renderer.imageHeight(193);
			// Tiles start 3 pixels in, and the last column and row are clipped to what is left.
			// Example: width 170 and tile width 40 give 5 columns drawn 40, 40, 40, 40 and 1
			// pixels wide, 161 pixels in all.
			int remainingWidth = width - 9;
			int tileColumns = width / tileWidth + 1;
			int tileRows = panelHeight / tileHeight + 1;
			for (int col = 0; col < tileColumns; col++) {
				int remainingHeight = panelHeight - 10;
				for (int row = 0; row < tileRows; row++) {
					Renderer.drawRegion(193, originX + 3 + col * tileWidth, top + 5 + row * tileHeight, 0, 0, remainingWidth > tileWidth ? tileWidth : remainingWidth, remainingHeight > tileHeight ? tileHeight : remainingHeight, 20);
					remainingHeight -= tileHeight;
				}
				remainingWidth -= tileWidth;
			}
			if (iniPanel1 == null) {
				iniPanel1 = new Frame();
				iniPanel1.load("/ui/k1.ini");
			}
			iniPanel1.paint(graphics, originX - 13, top - 2, width + 26, panelHeight + 4);
			Renderer.drawImage(213, GameCanvas.screenWidth / 2, top + 3, 33);
		}
	}
	
	/**
	 * Sets up the items page: sorts the bag, starts the cursor on bag slot 0 with three visible
	 * rows, places the five top slots, 18 bag slots and six stat lines, and loads the slot sprites
	 * and copies of the player's sprites.
	 */
	public void initItemsLayout() {
		mode = 2;
		cursorPos = 0;
		subMode = 2;
		pageOffset = 0;
		Item2.sortBag();
		visibleRows = 3;
		statDelta = new short[7];
		slotX = new short[2][];
		slotY = new short[2][];
		slotX[0] = new short[]{10, 85, 88, 128, 128};
		slotY[0] = new short[]{24, 7, 43, 43, 7};
		for (int i = 0; i < slotX[0].length; i++) {
			slotX[0][i] += originX;
			slotY[0][i] += originY;
		}
		slotX[1] = new short[visibleRows * 6];
		slotY[1] = new short[visibleRows * 6];
		for (int i = 0; i < slotX[1].length; i++) {
			slotX[1][i] = (short) (25 + i % columns * 19 + originX);
			slotY[1][i] = (short) (131 + i / columns * 19 + originY);
		}
		buttonX = new short[6];
		buttonY = new short[6];
		for (int i = 0; i < buttonX.length; i++) {
			// i / 3 picks the column (x 23 or 95) and i % 3 the row (y 84, 99 or 114).
			buttonX[i] = (short) (originX + 23 + i / 3 * 72);
			buttonY[i] = (short) (originY + 84 + i % 3 * 15);
		}
		equipSprite = Renderer.loadSprite("/ui/zbk.sprite", "/ui/zbk.png");
		skillSprite = Renderer.loadSprite("/ui/jnk.sprite", "/ui/jnk.png");
		wqjfSprite = Renderer.loadSprite("/ui/wqjf.sprite", "/ui/wqjf.png");
		equipAnim = Renderer.copySprite(equipSprite);
		skillAnim = Renderer.copySprite(skillSprite);
		ownerSprite = Renderer.copySprite(player.sprite);
		ownerWeaponSprite = Renderer.copySprite(player.weaponSprite);
	}
	
	/**
	 * Sets up the attribute page with the cursor on the first stat row, no pending points, a
	 * four-entry statDelta and 13 label positions.
	 */
	public void initAttrLayout() {
		selectedItem = null;
		mode = 3;
		pendingAttr = 0;
		cursorPos = 0;
		subMode = 1;
		statDelta = new short[4];
		attrChanged = new boolean[2];
		buttonX = new short[]{14, 75, 75, 75, 19, 19, 19, 19, 19, 107, 107, 107, 107};
		buttonY = new short[]{16, 31, 53, 74, 112, 132, 148, 163, 178, 131, 146, 161, 176};
		for (int i = 0; i < buttonX.length; i++) {
			buttonX[i] += originX;
			buttonY[i] += originY;
		}
		ownerSprite = Renderer.copySprite(player.sprite);
		ownerWeaponSprite = Renderer.copySprite(player.weaponSprite);
	}
	
	/**
	 * Shows the note list; returnState 9 makes the soft key inside a note come back to this list.
	 */
	public void enterNoteListMode() {
		mode = 9;
		noteSelect = 0;
		listIndex = 0;
		noteState = -1;
		returnState = mode;
	}
	
	/**
	 * Builds the task list from GameWorld.tasks, skipping tasks with an empty title, and shows it;
	 * with no tasks the text page opens at once. returnMode -1 closes the menu on back unless the
	 * caller sets a mode afterwards, as the items page does.
	 */
	public void enterTaskMode() {
		mode = 10;
		returnMode = -1;
		currentTask = null;
		listIndex = 0;
		subMode = 0;
		noteTitles.removeAllElements();
		taskList.removeAllElements();
		int size = GameWorld.tasks.size();
		for (int i = 0; i < size; i++) {
			Task task = (Task) GameWorld.tasks.elementAt(i);
			if (!task.title.equals("")) {
				noteTitles.addElement(task.title);
				taskList.addElement(task);
			}
		}
		if (noteTitles.size() <= 0) {
			taskText = "\u6ca1\u6709\u4efb\u52a1";
			subMode = 1;
		}
	}
	
	/**
	 * The text page shows the task's target line when it has one, then the task text wrapped into
	 * the space left above originY + 190; subMode 2 draws only the background.
	 */
	private void paintTasks(Graphics graphics) {
		paintBackground(graphics);
		if (subMode == 0) {
			paintNoteList(graphics, originY);
		} else if (subMode == 1) {
			iniPanel2.paint(graphics, originX + 15, originY + 18, 146, 170);
			int x = originX + 21;
			int y = originY + 21;
			int lineHeight = GameCanvas.fontHeight + 5;
			if (currentTask != null && !currentTask.target.equals("")) {
				Renderer.drawString("\u4efb\u52a1\u4ea4\u63a5\u4eba:", x, y, 20, 16776960, 2000);
				int giverY = y + lineHeight;
				Renderer.drawString(currentTask.target, x, giverY, 20, 16777215, 2000);
				y = giverY + (GameCanvas.fontHeight + 15);
			}
			Renderer.drawString("\u4efb\u52a1\u8be6\u60c5", x, y, 20, 16776960, 2000);
			MathUtil.drawWrappedText(taskText, x, y + lineHeight, width - 40, originY + 190 - y - lineHeight, 20, 16777215, true);
		} else if (subMode == 2) {}
	}
	
	/**
	 * Nothing is drawn while a tip or cue is up, and repaint stays set then.
	 */
	private void paintNotes(Graphics graphics) {
		if (!popupVisible && !GameCanvas.cueVisible) {
			// grow the panel when the list does not fit
			int listHeight = (GameCanvas.fontHeight + 6) * noteTitles.size() + 20;
			// Example: font height 12 and 12 titles need 18 * 12 + 20 = 236 pixels; with height
			// 200 the panel starts 18 pixels above originY and is 236 tall.
			int top = originY;
			int panelHeight = height;
			if (listHeight > height) {
				top = originY - (listHeight - height) / 2;
				panelHeight = listHeight;
			}
			paintPanel(graphics, top, panelHeight);
			if (noteState == -1) {
				paintNoteList(graphics, top);
			} else {
				overlayShown = true;
				int y = 18;
				int textHeight = 165;
				// With more than one option, each option takes a row of fontHeight + 10 and the
				// text box below shrinks by the same amount; the text shown is
				// noteInfo[noteSelect].
				if (noteOptions != null && noteOptions.length > 1) {
					for (int i = 0; i < noteOptions.length; i++) {
						int lift = 0;
						if (noteSelect == i) {
							lift = -1;
							iniPanel3.paint(graphics, originX + 15 - 2, originY + y - 1, 150, GameCanvas.fontHeight + 4);
						} else {
							iniPanel2.paint(graphics, originX + 15, originY + y, 146, GameCanvas.fontHeight + 4);
						}
						Renderer.drawString(noteOptions[i], originX + width / 2, originY + y + 2 + lift, 17, 16777215, 2000);
						y += GameCanvas.fontHeight + 10;
						textHeight -= GameCanvas.fontHeight + 10;
					}
				}
				iniPanel2.paint(graphics, originX + 15, originY + y, 146, textHeight);
				MathUtil.drawWrappedText(noteInfo[noteSelect], originX + 21, originY + y + 6, width - 40, textHeight - 12, 20, 16777215, false);
				// The two soft-key labels are drawn with a one-pixel shadow.
				Renderer.drawString("\u70b9\u64ad", originX + 5, originY + height - 5 + 1, 36, 0, 2000);
				Renderer.drawString("\u70b9\u64ad", originX + 5, originY + height - 5, 36, 16711680, 2000);
				Renderer.drawString("\u8fd4\u56de", originX + width - 5 + 1, originY + height - 5 + 1, 40, 0, 2000);
				Renderer.drawString("\u8fd4\u56de", originX + width - 5, originY + height - 5, 40, 16777215, 2000);
			}
			return;
		}
		repaint = true;
	}
	
	/**
	 * Rows are fontHeight + 6 apart from top + 14, and the row at listIndex gets the wider frame;
	 * on the task page the first title uses another colour.
	 */
	private void paintNoteList(Graphics graphics, int top) {
		int size = noteTitles.size();
		for (int i = 0; i < size; i++) {
			int x = originX + 11;
			int y = 14 + i * (GameCanvas.fontHeight + 6) + top;
			if (listIndex == i) {
				iniPanel3.paint(graphics, x - 2, y, 159, GameCanvas.fontHeight + 5);
			} else {
				iniPanel2.paint(graphics, x, y, 154, GameCanvas.fontHeight + 4);
			}
			String title = (String) noteTitles.elementAt(i);
			int color = 16777215;
			if (mode == 10 && i == 0) {
				color = 16773632;
			}
			Renderer.drawString(title, GameCanvas.screenWidth / 2, y + 2, 17, color, 2000);
		}
	}
	
	/**
	 * Loads the script on first use and calls the given label; after clear drops it, the next call
	 * loads it again.
	 */
	public static void sendToScript(String label) {
		if (smsScript == null) {
			smsScript = Renderer.loadScript("/gamess/sms.s", engine);
		}
		smsScript.call(label);
	}
	
	/**
	 * Sets up the save and settings page on the given tab: three save slots 51 pixels apart and
	 * five tab buttons in a row; returnMode -1 closes the menu on back unless the caller changes
	 * it.
	 */
	public void enterSelectMode(int tab) {
		mode = 5;
		cursorPos = 0;
		subMode = (byte) tab;
		returnMode = -1;
		slotX = new short[1][];
		slotY = new short[1][];
		slotX[0] = new short[3];
		slotY[0] = new short[3];
		for (int i = 0; i < slotX[0].length; i++) {
			slotX[0][i] = (short) (originX + 19);
			slotY[0][i] = (short) (38 + i * 51 + originY);
		}
		buttonX = new short[]{13, 39, 63, 88, 113};
		buttonY = new short[]{12, 12, 12, 12, 12};
		for (int i = 0; i < buttonX.length; i++) {
			buttonX[i] += originX;
			buttonY[i] += originY;
		}
		Renderer.loadImageFile("/ui/xzb1.png");
		Renderer.loadImageFile("/ui/xzb2.png");
		Renderer.loadImageFile("/ui/zi2.png");
		Renderer.loadImageFile("/ui/ylk.png");
		Renderer.loadImageFile("/ui/ylsz.png");
	}
	
	/** Opens the shop with goods of the given category whose level lies in the range */
	public void openShop(int category, int minLevel, int maxLevel) {
		cursorPos = 0;
		upperCursorPos = 0;
		this.subMode = 2;
		pageOffset = 0;
		visibleRows = 2;
		quantity = 1;
		Vector ids = new Vector();
		int weaponCount = 0;
		// Categories 0, 1 and 2 read ids from one table each and keep rows whose level (column 2)
		// lies in the range; category 5 takes weapon rows, then recovery rows, and remembers where
		// the second part starts. Other categories give an empty shop.
		switch (category) {
		case 0:
			{
				if (Item2.weaponDb == null) {
					Item2.weaponDb = MathUtil.loadTable("/gamedb/weapon.db");
				}
				String[] idColumn = MathUtil.getColumn(Item2.weaponDb, 0);
				String[] levelColumn = MathUtil.getColumn(Item2.weaponDb, 2);
				for (int i = 0; i < idColumn.length; i++) {
					int level = Integer.parseInt(levelColumn[i]);
					if (level >= minLevel && level <= maxLevel) {
						ids.addElement(idColumn[i]);
					}
				}
				break;
			}
		case 1:
			{
				if (Item2.recoveryDb == null) {
					Item2.recoveryDb = MathUtil.loadTable("/gamedb/recovery.db");
				}
				String[] idColumn = MathUtil.getColumn(Item2.recoveryDb, 0);
				String[] levelColumn = MathUtil.getColumn(Item2.recoveryDb, 2);
				for (int i = 0; i < idColumn.length; i++) {
					int level = Integer.parseInt(levelColumn[i]);
					if (level >= minLevel && level <= maxLevel) {
						ids.addElement(idColumn[i]);
					}
				}
				break;
			}
		case 2:
			{
				if (Item2.physicTable == null) {
					Item2.physicTable = MathUtil.loadTable("/gamedb/physic.db");
				}
				String[] idColumn = MathUtil.getColumn(Item2.physicTable, 0);
				String[] levelColumn = MathUtil.getColumn(Item2.physicTable, 2);
				for (int i = 0; i < idColumn.length; i++) {
					int level = Integer.parseInt(levelColumn[i]);
					if (level >= minLevel && level <= maxLevel) {
						ids.addElement(idColumn[i]);
					}
				}
				break;
			}
		case 5:
			{
				// weapons followed by armour
				if (Item2.weaponDb == null) {
					Item2.weaponDb = MathUtil.loadTable("/gamedb/weapon.db");
				}
				String[] idColumn = MathUtil.getColumn(Item2.weaponDb, 0);
				String[] levelColumn = MathUtil.getColumn(Item2.weaponDb, 2);
				for (int i = 0; i < idColumn.length; i++) {
					int level = Integer.parseInt(levelColumn[i]);
					if (level >= minLevel && level <= maxLevel) {
						ids.addElement(idColumn[i]);
					}
				}
				weaponCount = ids.size();
				if (Item2.recoveryDb == null) {
					Item2.recoveryDb = MathUtil.loadTable("/gamedb/recovery.db");
				}
				String[] armourIds = MathUtil.getColumn(Item2.recoveryDb, 0);
				String[] armourLevels = MathUtil.getColumn(Item2.recoveryDb, 2);
				for (int i = 0; i < armourIds.length; i++) {
					int level = Integer.parseInt(armourLevels[i]);
					if (level >= minLevel && level <= maxLevel) {
						ids.addElement(armourIds[i]);
					}
				}
				break;
			}
		default:
			break;
		}
		int itemType = category;
		slots = new Item2[14];
		// At most 14 goods fit the two rows of 7; for category 5 the item type follows the
		// position, otherwise it is the category number.
		for (int i = 0; i < 14 && i < ids.size(); i++) {
			if (category == 5) {
				if (i < weaponCount) {
					itemType = Item2.WEAPON;
				} else {
					itemType = Item2.MAGIC;
				}
			}
			int grade = 0;
			// For a minLevel of 10 to 19, weapons are created with grade 3 and MAGIC items with
			// grade 1; weapons whose value lies in 10 to 19 are then raised to level 5.
			if ((itemType == Item2.WEAPON || itemType == Item2.MAGIC) && minLevel / 10 == 1) {
				if (itemType == Item2.WEAPON) {
					grade = 3;
				} else if (itemType == Item2.MAGIC) {
					grade = 1;
				}
			}
			slots[i] = Item2.create(itemType, Integer.parseInt((String) ids.elementAt(i)), grade);
			if (slots[i].type == Item2.WEAPON && slots[i].value / 10 == 1) {
				Item2.advanceLevelTo(slots[i], 5);
			}
		}
		statDelta = new short[7];
		mode = 6;
		slotX = new short[2][];
		slotY = new short[2][];
		slotX[0] = new short[14];
		slotY[0] = new short[14];
		slotX[1] = new short[12];
		slotY[1] = new short[12];
		for (int i = 0; i < slotX[0].length; i++) {
			slotX[0][i] = (short) (21 + i % 7 * 19 + originX);
			slotY[0][i] = (short) (22 + i / 7 * 19 + originY);
		}
		for (int i = 0; i < slotX[1].length; i++) {
			slotX[1][i] = (short) (25 + i % 6 * 19 + originX);
			slotY[1][i] = (short) (103 + i / 6 * 19 + originY);
		}
		buttonX = new short[]{7, 14, 96, 7, 19, 19, 19, 93, 93, 93};
		buttonY = new short[]{6, 71, 71, 87, 153, 169, 185, 153, 169, 185};
		for (int i = 0; i < buttonX.length; i++) {
			buttonX[i] += originX;
			buttonY[i] += originY;
		}
		Renderer.loadImage(220);
		Renderer.loadImage(179);
		Renderer.loadImage(180);
		Renderer.loadImage(204);
		Renderer.loadImage(210);
		Renderer.loadImage(211);
	}
	
	/** Opens the popup menu with the given options, or closes it when options is null */
	public static void openSlotMenu(int[] options, int action) {
		animating = false;
		if (options != null) {
			if (slotFrame == null) {
				slotFrame = new Frame();
				slotFrame.load("/ui/k5.ini");
				slotFrame.fill = 2;
			}
			Renderer.loadImage(222);
			Renderer.loadImage(216);
			slotAction = (short) action;
			noteSelect = 0;
			slotMenuOpen = true;
			slotMenuOptions = options;
			// The panel is centered on the menu, 52 wide and 20 pixels per option plus 8 tall, and
			// noteSelect starts on the first entry. Example: five options give 108 pixels and a
			// top 54 above the vertical center.
			panelRect[0] = (short) (originX + width / 2);
			panelRect[2] = 52;
			panelRect[3] = (short) (20 * slotMenuOptions.length + 8);
			panelRect[1] = (short) (originY + height / 2 - panelRect[3] / 2);
		} else {
			slotMenuOpen = false;
		}
	}
	
	public void showSlotInfo(int kind, int index) {
		slotInfoOpen = true;
		shortcutKind = (byte) kind;
		shortcutIndex = (byte) index;
		slotAction = 100;
		noteSelect = 0;
		// Four entries, so cycleSlotMenu wraps noteSelect over 0 to 3 while the panel is open.
		// slotAction 100 routes the confirm to GameWorld.setSlot.
		slotMenuOptions = new int[4];
		Renderer.loadImage(223);
		// slotFrame is built from iniPanel3 only if it does not exist yet; the panel is 20 wide
		// and 68 tall, centered like the popup menu.
		if (slotFrame == null) {
			slotFrame = new Frame(iniPanel3);
			slotFrame.fill = 2;
		}
		panelRect[0] = (short) (originX + width / 2);
		panelRect[2] = 20;
		panelRect[3] = 68;
		panelRect[1] = (short) (originY + height / 2 - panelRect[3] / 2);
	}
	
	/**
	 * The frame is loaded on first use; the tip stays up until the 393280 keys in handleMenuKeys
	 * hide it.
	 */
	public static void showTip(String text) {
		popupText = text;
		if (popupFrame == null) {
			popupFrame = new Frame();
			popupFrame.load("/ui/k5.ini");
		}
		popupVisible = true;
	}
	
	/**
	 * Script command entry: each command name reads its arguments from the script in a fixed order
	 * or pushes a result back; unknown names do nothing.
	 */
	public void execute(Collider script, String command) {
		if (command.equals("setNoteOption")) {
			// setNoteOption reads a count and then that many pairs of id and title; ids fill
			// noteOrder in read order, parallel to noteTitles.
			int count = script.readInt();
			noteOrder = new byte[count];
			noteTitles.removeAllElements();
			for (int i = count - 1; i >= 0; i--) {
				noteOrder[count - i - 1] = (byte) script.readInt();
				noteTitles.addElement(script.readString());
			}
			mode = 9;
		} else if (command.equals("initNote")) {
			// initNote opens the menu straight into a note: it pushes this view, locks input,
			// reads return state and note index, and pauses the script until handleSoftKey resumes
			// it.
			reset();
			GameCanvas.pushView(this);
			GameCanvas.lockInput();
			returnState = (byte) script.readInt();
			listIndex = (byte) script.readInt();
			openNote(listIndex, returnState);
			noteCallback = script;
			script.setRunning(false);
		} else if (command.equals("getSelect")) {
			script.pushInt(noteIndex);
		} else if (command.equals("getNoteState")) {
			script.pushInt(noteState);
		} else if (command.equals("getNoteSelect")) {
			script.pushInt(noteSelect);
		} else if (command.equals("setNoteInfo")) {
			// An empty option string gives no option list. The money value is kept as digits: 7
			// gives {7}, and 25 gives {2, 5, 0} because the array has money / 10 + 1 entries.
			String info = script.readString();
			String options = script.readString();
			if (options.equals("")) {
				noteOptions = null;
			} else {
				noteOptions = MathUtil.split(options, '|');
			}
			noteInfo = MathUtil.split(info, '|');
			int money = script.readInt();
			noteMoney = new byte[money / 10 + 1];
			if (noteMoney.length == 1) {
				noteMoney[0] = (byte) (money % 10);
			} else {
				noteMoney[0] = (byte) (money / 10);
				noteMoney[1] = (byte) (money % 10);
			}
			noteState = (byte) script.readInt();
			mode = 9;
		} else if (command.equals("updateInfo")) {
			String info = script.readString();
			String options = script.readString();
			if (options.equals("")) {
				noteOptions = null;
			} else {
				noteOptions = MathUtil.split(options, '|');
			}
			noteInfo = MathUtil.split(info, '|');
		} else if (command.equals("setCue")) {
			// setCue with false pauses the script and keeps it in cueSms, so it resumes when the
			// tip is dismissed; with true the script keeps running. A finished send also hides the
			// sending tip.
			boolean resume = script.readBoolean();
			if (resume) {
				cueSms = null;
			} else {
				cueSms = script;
				script.setRunning(resume);
			}
			if (smsResult != -1) {
				popupVisible = false;
			}
			GameCanvas.showCue(script.readString(), 1000, 200);
		} else if (command.equals("sendSms")) {
			// sendSms pauses the script, reads the body and then the address, and starts the
			// sending thread; update resumes the script with the result.
			script.setRunning(false);
			smsScript = script;
			smsBody = script.readString();
			smsAddress = script.readString();
			startSms();
			showTip("\u53d1\u9001\u4e2d...");
		} else if (command.equals("return")) {
			handleSoftKey();
		} else if (command.equals("setRevival")) {
			// setRevival with true brings the player back to life with cooldown 20.
			revived = script.readBoolean();
			if (revived) {
				player.setAlive(true);
				player.cooldown = 20;
			}
		} else if (command.equals("getIsBuyNote")) {
			script.writeBoolean(buyPending);
		} else if (command.equals("addBuyEquip")) {
			// addBuyEquip puts the bought item in the bag or, when it does not fit, drops it next
			// to the player.
			if (buyItem != null && !Item2.addToBag(buyItem)) {
				placeItem(buyItem);
			}
		} else if (command.equals("getBuyEquipName")) {
			if (buyItem != null) {
				script.push(buyItem.name);
			}
		} else if (command.equals("setReturnState")) {
			returnState = (byte) script.readInt();
		} else if (command.equals("getReturnState")) {
			script.pushInt(returnState);
		} else if (command.equals("getNoteMoney")) {
			// getNoteMoney pushes the digit at noteSelect.
			script.pushInt(noteMoney[noteSelect]);
		} else if (command.equals("returnSend")) {
			returnSent = true;
		}
	}
	
	/**
	 * Records where to return and which note to open, selects the first option and runs the
	 * script's main label; getSelect and getReturnState hand these values to the script.
	 */
	public static void openNote(int index, int state) {
		returnState = (byte) state;
		noteIndex = (byte) index;
		noteSelect = 0;
		sendToScript("main");
	}
	
	/**
	 * Marks the result as pending and starts run on a new thread; smsSending is set by that thread
	 * itself.
	 */
	public void startSms() {
		smsResult = -1;
		smsThread = new Thread(this);
		smsThread.start();
	}
	
	public void run() {
		smsSending = true;
		MessageConnection connection = null;
		try {
			String address;
			if (this.smsAddress.startsWith("sms://")) {
				address = this.smsAddress;
			} else {
				address = "sms://" + this.smsAddress;
			}
			connection = (MessageConnection) Connector.open(address);
			TextMessage message = (TextMessage) connection.newMessage("text");
			if (connection.newMessage("text") == null || !(connection instanceof MessageConnection)) {
				smsResult = 0;
				connection.close();
				return;
			}
			message.setAddress(address);
			message.setPayloadText(smsBody);
			connection.send(message);
		} catch (IOException e) {
			smsResult = 0;
			if (connection != null) {
				try { connection.close(); } catch (IOException e2) { }
			}
			return;
		} catch (Throwable e) {
			smsResult = 0;
			if (connection != null) {
				try { connection.close(); } catch (IOException e2) { }
			}
			return;
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
				smsResult = 0;
				return;
			}
			smsResult = 1;
			return;
		}
		smsResult = 0;
	}
	
	/** Shows the requirements an item failed */
	public void showEquipInfo(Item2 item) {
		if (item == null) {
			return;
		}
		equipInfoShown = true;
		if (infoLines == null) {
			infoLines = new Vector();
		}
		if (popupFrame == null) {
			popupFrame = new Frame();
			popupFrame.load("/ui/k3.ini");
		}
		infoLines.removeAllElements();
		infoLines.addElement("\u65e0\u6cd5\u88c5\u5907");
		// reqType picks the requirement lines that follow the heading; 5 adds two lines with the
		// same requirement value, whose labels depend on whether the item is MAGIC. Other reqType
		// values show only the heading.
		switch (item.reqType) {
		case 1:
			infoLines.addElement("\u529b\u91cf\u9700\u6c42\uff1a" + item.requirement);
			break;
		case 2:
			infoLines.addElement("\u654f\u6377\u9700\u6c42\uff1a" + item.requirement);
			break;
		case 3:
			infoLines.addElement("\u4f53\u529b\u9700\u6c42\uff1a" + item.requirement);
			break;
		case 4:
			infoLines.addElement("\u7cbe\u529b\u9700\u6c42\uff1a" + item.requirement);
			break;
		case 5:
			if (item.type == Item2.MAGIC) {
				infoLines.addElement("\u7cbe\u529b\u9700\u6c42\uff1a" + item.requirement);
				infoLines.addElement("\u654f\u6377\u9700\u6c42\uff1a" + item.requirement);
				break;
			}
			infoLines.addElement("\u529b\u91cf\u9700\u6c42\uff1a" + item.requirement);
			infoLines.addElement("\u4f53\u529b\u9700\u6c42\uff1a" + item.requirement);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Draws a box (fontHeight + 1) * lines + 12 pixels tall a little above the middle of the menu
	 * area, with one centered text per line.
	 */
	public void paintEquipInfo(Graphics graphics) {
		if (equipInfoShown) {
			int size = infoLines.size();
			int top = originY + height / 2 - GameCanvas.fontHeight * size - 15;
			popupFrame.paint(graphics, originX, top, width, (GameCanvas.fontHeight + 1) * size + 12);
			for (int i = 0; i < size; i++) {
				Renderer.drawString((String) infoLines.elementAt(i), GameCanvas.screenWidth / 2, top + 4 + (GameCanvas.fontHeight + 1) * i, 17, 16777215, 2000);
			}
		}
	}
	
	/**
	 * Both info popups share infoLines; hiding either drops it and the next show creates it again.
	 */
	public void hideEquipInfo() {
		infoLines = null;
		equipInfoShown = false;
	}
	
	/** Shows the stats and requirements of an item; each requirement line is preceded by a met flag */
	public void showItemInfo(Item2 infoItem) {
		if (infoItem == null) {
			return;
		}
		itemInfoShown = true;
		this.infoItem = infoItem;
		if (infoLines == null) {
			infoLines = new Vector();
		}
		if (popupFrame == null) {
			popupFrame = new Frame();
			popupFrame.load("/ui/k5.ini");
		}
		infoLines.removeAllElements();
		// Header lines: four for weapons (level, levelValues[0], magicAttack, critBonus), two for
		// other items (defenseBonus, dodge); paintItemInfo assumes 2 for MAGIC and 4 otherwise.
		// Weapons also record an icon frame per unlocked skill.
		if (infoItem.type == Item2.WEAPON) {
			infoLines.addElement("\u7b49\u7ea7\uff1a" + infoItem.level);
			infoLines.addElement("\u653b\u51fb\u529b\uff1a" + infoItem.levelValues[0]);
			infoLines.addElement("\u9b54\u6cd5\u653b\u51fb\u529b\uff1a" + infoItem.magicAttack);
			infoLines.addElement("\u66b4\u51fb\uff1a" + infoItem.critBonus);
			for (int i = 0; i < infoItem.unlockedSkills.length; i++) {
				if (infoItem.unlockedSkills[i] != 0) {
					String[] info = SkillData.getInfo(infoItem.unlockedSkills[i]);
					socketFrames[i] = (byte) Integer.parseInt(info[12]);
				}
			}
		} else {
			infoLines.addElement("\u9632\u5fa1\u529b\uff1a" + infoItem.defenseBonus);
			infoLines.addElement("\u95ea\u907f\uff1a" + infoItem.dodge);
		}
		// Each requirement line is preceded by an Integer flag from addRequirementFlag, 1 when the
		// player's stat reaches the requirement; without a requirement type a flag 1 and a fixed
		// line are added.
		switch (infoItem.reqType) {
		case 1:
			addRequirementFlag(player.strength);
			infoLines.addElement("\u529b\u91cf\u9700\u6c42\uff1a" + infoItem.requirement);
			break;
		case 2:
			addRequirementFlag(player.agility);
			infoLines.addElement("\u654f\u6377\u9700\u6c42\uff1a" + infoItem.requirement);
			break;
		case 3:
			addRequirementFlag(player.stamina);
			infoLines.addElement("\u4f53\u529b\u9700\u6c42\uff1a" + infoItem.requirement);
			break;
		case 4:
			addRequirementFlag(player.energy);
			infoLines.addElement("\u7cbe\u529b\u9700\u6c42\uff1a" + infoItem.requirement);
			break;
		case 5:
			if (infoItem.type == Item2.MAGIC) {
				addRequirementFlag(player.energy);
				infoLines.addElement("\u7cbe\u529b\u9700\u6c42\uff1a" + infoItem.requirement);
				addRequirementFlag(player.agility);
				infoLines.addElement("\u654f\u6377\u9700\u6c42\uff1a" + infoItem.requirement);
				break;
			}
			addRequirementFlag(player.strength);
			infoLines.addElement("\u529b\u91cf\u9700\u6c42\uff1a" + infoItem.requirement);
			addRequirementFlag(player.stamina);
			infoLines.addElement("\u4f53\u529b\u9700\u6c42\uff1a" + infoItem.requirement);
			break;
		default:
			infoLines.addElement(new Integer(1));
			infoLines.addElement("\u9700\u6c42\uff1a\u65e0");
			break;
		}
	}
	
	/**
	 * Appends 1 when value is at least infoItem.requirement, else 0; infoItem must be set first,
	 * as showItemInfo does.
	 */
	private void addRequirementFlag(short value) {
		if (value >= infoItem.requirement) {
			infoLines.addElement(new Integer(1));
		} else {
			infoLines.addElement(new Integer(0));
		}
	}
	
	public void hideItemInfo() {
		infoLines = null;
		itemInfoShown = false;
		infoItem = null;
	}
	
	/**
	 * Draws the info popup: for non-MAGIC items a bar, the experience numbers and the two skill
	 * sockets; then the item and its lines, where the lines after the header come as flag and text
	 * pairs.
	 */
	public void paintItemInfo(Graphics graphics) {
		if (itemInfoShown) {
			popupFrame.paint(graphics, originX + 5, originY + 12, width - 10, height - 24);
			int x = originX + 25;
			int y = originY + 36;
			int headerLines = 4;
			if (infoItem.type == Item2.MAGIC) {
				x = GameCanvas.screenWidth / 2;
				headerLines = 2;
			} else {
				Renderer.drawRoundRect(0, originX + 45, originY + 26, width - 70, 4, 6, 6, false, 20, 795706, 2000);
				Renderer.drawRoundRect(0, originX + 45, originY + 26, width - 70, 4, 6, 6, true, 20, 13037303, 2000);
				// Shows expTable[0] over the entry for the next level, with the index capped at 5.
				MathUtil.drawNumber(0, "" + infoItem.expTable[0] + "/"
						+ infoItem.expTable[Math.min(infoItem.level + 1, 5)], originX + width - 35, originY + 22, 2000);
				skillSprite.setAction(0);
				skillSprite.paint(originX + 50, originY + 66, 2000, null);
				skillSprite.paint(originX + 50 + 80, originY + 66, 2000, null);
				for (int i = 0; i < infoItem.unlockedSkills.length; i++) {
					if (infoItem.unlockedSkills[i] != 0) {
						SkillData.iconSprite.setAction(socketFrames[i]);
						SkillData.iconSprite.paint(originX + 50 + 80 * i, originY + 60, 2000, null);
					}
				}
			}
			infoItem.paint(x, y, 2000);
			int size = infoLines.size();
			for (int i = 0; i < size; i++) {
				int color = 16777215;
				if (i >= headerLines && i != size - 1 && i % 2 == 0) {
					// a met flag precedes each requirement line; unmet ones are drawn red
					try {
						if (((Integer) infoLines.elementAt(i)).intValue() == 0) {
							color = 16711680;
						}
					} catch (Exception e) {
						System.out.println("equip  " + infoLines.elementAt(i));
					}
					i++;
				}
				Renderer.drawString((String) infoLines.elementAt(i), GameCanvas.screenWidth / 2,
						originY + 72 + (GameCanvas.fontHeight + 1) * (i >= headerLines ? (i - headerLines) / 2 + headerLines : i), 17, color, 2000);
			}
		}
	}
}
