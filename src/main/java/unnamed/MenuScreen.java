/*
 * Runs the title and main menu screen: update reads input flags and moves between numbered pages,
 * and paint draws the current page over a scrolling tiled background. A script loaded from
 * scriptFile drives the menu: runScript calls a label in it, and the script calls back into
 * execute to read or set the cursor, state, menu size, texts and URLs. Page changes go through
 * setState, which starts a horizontal slide that paint advances each frame, and update ignores
 * input until that slide ends. The save-slot page works with GameMenu's slot menu and
 * GameWorld.saveSlotLabels, and reset tears the screen down, notifying the listener and releasing
 * images.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;

public class MenuScreen extends Screen implements Drawable {
  /**
   * Current page, tested in both update and paint: 1 is the title prompt, 2 the main menu, 3 save
   * slots, 4 script text, 5 to 7 the exit and link pages, 8 volume, and 0 after reset.
   */
  private byte state;
  /**
   * Counts title frames: paint raises it and update only leaves the title once it passes 6.
   */
  byte fadeTick = 0;
  /**
   * Number of main menu entries, set by the script through setMenuNum; cursor wraps within 0 to
   * menuCount - 1.
   */
  short menuCount;
  private byte cursor;
  private byte slot;
  private Collider script;
  public static String scriptFile;
  private String text;
  private short offsetX;
  private short offsetY;
  private byte rowParity;
  /**
   * Horizontal slide offset: 0 shows the main menu centred, and -screenWidth has the menu pushed
   * off to the left with the new page in place.
   */
  private short slideX;
  private boolean sliding;
  private boolean slideBackwards;
  /**
   * Page being slid away from or back from, kept so paint draws it during the slide; set to 0 once
   * the slide ends.
   */
  private byte prevState;
  private byte slideSpeed;
  private String moreUrl;
  private String exitUrl;
  private Sprite mainSprite;
  private Frame menuPanel;
  private Frame selectPanel;
  private Frame frame;
  public static short transitionFrames;
  public static short transitionImage;
  public static short transitionX;
  public static short transitionY;
  public static boolean started;
  public static boolean transitioning;
  public static String helpText;

  public MenuScreen(int width, int height) {
    super(width, height);
    // The script is loaded here on first use, so scriptFile must already be set when the screen is
    // built.
    runScript("init");
    started = true;
    // Starting at 5 keeps it under the threshold of 10 in paint, so the title draws from the first
    // frame without counting down.
    transitionY = 5;
  }

  public void loadAssets() {
    cursor = 0;
    // Sets the page directly rather than through setState, so no slide plays when assets load.
    state = 2;
    script = null;
    slideX = 0;
    mainSprite = Renderer.loadSprite("/mainmenu.sprite", "/mainmenu.png");
    menuPanel = new Frame();
    menuPanel.load("/ui/k2.ini");
    selectPanel = new Frame();
    selectPanel.load("/ui/k3.ini");
    selectPanel.fill = 4;
    frame = new Frame();
    frame.load("/ui/k5.ini");
    frame.fill = 3;
    fadeTick = 0;
  }

  public void update() {
    // No input is handled while a page slides, and any flag set meanwhile stays pending until the
    // slide ends.
    if (sliding) {
      return;
    }
    switch (state) {
      case 1:
        // Requires no running transition and fadeTick past 6, so a key press during the opening
        // frames is not taken.
        if (!transitioning && fadeTick > 6 && Flags.testAndClear(131136)) {
          state = 2;
          Renderer.releaseImage(130);
          // Clears every pending flag so the key that left the title is not read again by the main
          // menu on the next update.
          Flags.bits = 0;
        }
        break;
      case 2:
        if (Flags.testAndClear(16896)) {
          // Wraps at both ends: with menuCount 4, moving down from 3 gives 0 and moving up from 0
          // gives 3.
          if (cursor < menuCount - 1) {
            cursor++;
          } else {
            cursor = 0;
          }
          // Plays the animation whose index matches the new entry; paint switches to cursor +
          // menuCount once it finishes.
          mainSprite.setAction(cursor);
          return;
        }
        if (Flags.testAndClear(8200)) {
          if (cursor > 0) {
            cursor--;
          } else {
            cursor = (byte) (menuCount - 1);
          }
          mainSprite.setAction(cursor);
          return;
        }
        if (Flags.testAndClear(393280)) {
          // Only the script decides what the confirmed entry does, reading the cursor back through
          // getSelect.
          runScript("main");
          if (cursor == 0) {
          }
        }
        break;
      case 3:
        // While GameMenu's slot menu is open it takes all input, and the slot cursor does not
        // move.
        if (GameMenu.slotMenuOpen) {
          GameMenu.cycleSlotMenu();
          if (Flags.testAndClear(393280)) {
            if (GameMenu.slotAction == 0) {
              if (GameMenu.noteSelect == 0) {
                // noteSelect 0 loads the highlighted slot and then tears this screen down through
                // reset.
                GameCanvas.mapScene.loadGameSlot(slot);
                reset();
              }
              if (GameMenu.noteSelect == 1) {
                runScript("newGame");
              }
              // Passing null closes the slot menu after either choice.
              GameMenu.openSlotMenu(null, 0);
            }
          } else if (Flags.testAndClear(524288)) {
            GameMenu.openSlotMenu(null, 0);
          }
        } else if (Flags.testAndClear(16896)) {
          // There are three slots, matching the three rows drawn in paint and the indexes of
          // GameWorld.saveSlotLabels. An empty label means the slot starts a new game.
          if (slot < 2) {
            slot++;
          } else {
            slot = 0;
          }
        } else if (Flags.testAndClear(8200)) {
          if (slot > 0) {
            slot--;
          } else {
            slot = 2;
          }
        } else if (Flags.testAndClear(393280)) {
          // A slot with an empty label starts a new game at once; a used slot opens a three-option
          // menu instead.
          if (GameWorld.saveSlotLabels[slot].equals("")) {
            runScript("newGame");
          } else {
            GameMenu.openSlotMenu(new int[] {12, 13, 1}, 0);
          }
        } else if (Flags.testAndClear(524288)) {
          // Backing out slides the main menu back in from the left.
          setState(2, true);
        }
        break;
      case 4:
        if (Flags.testAndClear(524288)) {
          setState(2, true);
        }
        break;
      case 5:
        if (Flags.testAndClear(262144)) {
          setState(2, true);
          return;
        }
        if (Flags.testAndClear(524288)) {
          // Goes on to page 7 with a forward slide; since slideX is already at -screenWidth, paint
          // ends that slide on its first frame.
          setState(7, false);
        }
        break;
      case 6:
        if (Flags.testAndClear(262144)) {
          BeginMidlet.openUrl(moreUrl, true);
          return;
        }
        if (Flags.testAndClear(524288)) {
          setState(2, true);
        }
        break;
      case 7:
        if (Flags.testAndClear(262144)) {
          BeginMidlet.openUrl(exitUrl, true);
          return;
        }
        if (Flags.testAndClear(524288)) {
          BeginMidlet.quit();
        }
        break;

      case 8:
        // Uses isSet rather than testAndClear, so the volume changes on every update while the
        // flag stays set instead of once per press.
        if (Flags.isSet(8200)) {
          GameCanvas.musicVolume += 5;
          // Clamped to 0 to 100: from 98, one step gives 103, which becomes 100.
          if (GameCanvas.musicVolume > 100) {
            GameCanvas.musicVolume = 100;
          }
          GameCanvas.setVolume(GameCanvas.musicVolume);
          return;
        }
        if (Flags.isSet(16896)) {
          GameCanvas.musicVolume -= 5;
          if (GameCanvas.musicVolume < 0) {
            GameCanvas.musicVolume = 0;
          }
          GameCanvas.setVolume(GameCanvas.musicVolume);
          return;
        }
        if (Flags.testAndClear(524288)) {
          setState(2, true);
        }
        break;
    }
  }

  public void runScript(String label) {
    // Loads lazily; reset sets script to null, so the next call reloads the file.
    if (script == null) {
      script = Renderer.loadScript(scriptFile, this);
    }
    script.call(label);
  }

  public void reset() {
    script = null;
    mainSprite = null;
    // Tells the listener this screen has finished before its state is cleared and cached images
    // are released.
    listener.handleScreenEvent(id, 0, 0, "");
    state = 0;
    GameCanvas.clearImageCache();
    Renderer.releaseImage(53);
    Renderer.releaseImage(9);
    Renderer.releaseImage(52);
    Renderer.releaseImage(64);
  }

  public void onHide() {}

  public void beginPaint(Graphics g) {}

  public void startTransition(short image, int startX, int startY) {
    // Ignored while a transition runs, so the first start position and image stay until
    // transitioning is cleared.
    if (!transitioning) {
      transitioning = true;
      transitionX = (short) startX;
      transitionY = (short) startY;
      transitionFrames = 5;
      MenuScreen.transitionImage = image;
    }
  }

  public void paint(Graphics g) {
    if (state == 1) {
      // Only before the first start does the title trigger the centred image 52 transition.
      if (!MenuScreen.started) {
        int animWidth = Renderer.imageWidth(52);
        startTransition(
            (short) 52,
            GameCanvas.screenWidth / 2 - animWidth / 2,
            GameCanvas.screenHeight / 2 - 50);
      } else {
        // Each frame removes 5 from transitionY and skips drawing until it drops below 10.
        if (transitionY >= 10) {
          transitionY -= 5;
          return;
        }
        // The first frame past the countdown ends the transition, clears cached images and sets
        // fadeTick to 1 so this block runs once.
        if (fadeTick == 0) {
          transitioning = false;
          GameCanvas.clearImageCache();
          sliding = false;
          fadeTick = 1;
        }
        int imgWidth = Renderer.imageWidth(130);
        if (!GameCanvas.stepFade(
            g, 130, GameCanvas.screenWidth / 2 - imgWidth / 2, 0, 15, 0)) {
          // Counts up only on frames where stepFade returns false; once it reaches 50 it drops to
          // 10, so it cycles 10 to 50 and never returns to 0.
          fadeTick = (byte) (fadeTick < 50 ? fadeTick + 1 : fadeTick - 40);
        }
        // Blinks the prompt: it is hidden when fadeTick % 10 is 0 or 1, for example on ticks 20
        // and 21, and shown on 22 to 29.
        if (fadeTick > 2 && fadeTick % 10 > 1) {
          int promptY = 10;
          String prompt = "按任意键进入游戏";
          prompt = "按确定键进入游戏";
          // Four copies in colour 0, each shifted one pixel left, up, right or down, form an
          // outline before the white copy is drawn over them.
          Renderer.drawString(
              prompt,
              GameCanvas.screenWidth / 2 - 1,
              GameCanvas.screenHeight - promptY,
              33,
              0,
              2000);
          Renderer.drawString(
              prompt,
              GameCanvas.screenWidth / 2,
              GameCanvas.screenHeight - promptY - 1,
              33,
              0,
              2000);
          Renderer.drawString(
              prompt,
              GameCanvas.screenWidth / 2 + 1,
              GameCanvas.screenHeight - promptY,
              33,
              0,
              2000);
          Renderer.drawString(
              prompt,
              GameCanvas.screenWidth / 2,
              GameCanvas.screenHeight - promptY + 1,
              33,
              0,
              2000);
          Renderer.drawString(
              prompt,
              GameCanvas.screenWidth / 2,
              GameCanvas.screenHeight - promptY,
              33,
              16777215,
              2000);
        }
        Renderer.drawImage(52, GameCanvas.screenWidth / 2, 0, 17);
      }
    } else {
      int tileWidth = Renderer.imageWidth(9);
      int tileHeight = Renderer.imageHeight(9);
      // Extra columns and rows cover the half-tile shift of alternate rows and the drift of the
      // offsets, so no screen edge is left bare.
      int cols = GameCanvas.screenWidth / tileWidth + 3;
      int rows = GameCanvas.screenHeight / tileHeight + 2;
      for (int col = 0; col < cols; col++) {
        for (int row = 0; row < rows; row++) {
          Renderer.drawImage(
              9,
              offsetX + tileWidth * col + (row % 2 == rowParity ? 0 : -tileWidth / 2),
              offsetY + tileHeight * (row - 1),
              20);
        }
      }
      offsetX = (short) (offsetX - tileWidth / 15);
      offsetY = (short) (offsetY + tileHeight / 15);
      // After one full tile of drift the offsets reset and rowParity flips which row parity is
      // shifted, so the pattern continues without a jump. Steps are tile size / 15, so a 30 px
      // tile moves 2 px per frame, and a tile under 15 px gives a step of 0.
      if (offsetY >= tileHeight) {
        rowParity = (byte) (rowParity ^ 1);
        offsetX = 0;
        offsetY = 0;
      }
      if (sliding) {
        // Speed grows by 10 each frame: going forward on a 240 px screen slideX runs -10, -30,
        // -60, -100, -150, -210, -280 and is clamped to -240 on the seventh frame.
        slideX = (short) (slideX + (slideBackwards ? slideSpeed : -slideSpeed));
        slideSpeed = (byte) (slideSpeed + 10);
        if (slideBackwards) {
          if (slideX >= 0) {
            slideX = 0;
            sliding = false;
            prevState = 0;
          }
        } else if (slideX < -GameCanvas.screenWidth) {
          slideX = (short) -GameCanvas.screenWidth;
          sliding = false;
          prevState = 0;
        }
      }
      // The main menu sprite is drawn during any slide, so it moves off left or back in as slideX
      // changes.
      if (state == 2 || sliding) {
        // Once the animation update set has finished, paint switches to animation cursor +
        // menuCount.
        if (mainSprite.isFinished()) {
          // For example, with menuCount 4 and cursor 1, action 1 plays after the move and action 5
          // follows once it finishes.
          mainSprite.setAction(cursor + menuCount);
        }
        if (!sliding) {
          // The sprite animation does not advance while sliding, so only its position changes.
          mainSprite.update();
        }
        mainSprite.paint(GameCanvas.screenWidth / 2 + slideX, GameCanvas.screenHeight / 2, 2000, null);
      }
      if (state == 3 || prevState == 3) {
        // Centres the 176 px wide frame: on a 240 px screen baseX is 32.
        int baseX = (GameCanvas.screenWidth - 176) / 2;
        int baseY = 56;
        int panelX = baseX;
        if (sliding) {
          // Adding slideX + screenWidth places the page one screen to the right at slideX 0 and at
          // its normal position at slideX -screenWidth, so it follows the menu as it leaves.
          panelX += slideX + GameCanvas.screenWidth;
        }
        frame.paint(g, panelX, baseY, 176, 208);
        for (int i = 0; i < 3; i++) {
          int itemX = panelX + 11;
          // Rows are 61 px apart, so with baseY 56 they start at y 70, 131 and 192.
          int itemY = baseY + 14 + i * 61;
          if (slot == i) {
            // The selected row uses the wider panel, shifted 2 px left, with image 39 drawn on
            // both sides of the frame.
            selectPanel.paint(g, itemX - 2, itemY, 159, 59);
            Renderer.drawRegion(39, panelX - 7, itemY + 13, 0, 0, 10, 33, 20, 0, 2000);
            Renderer.drawRegion(
                39, panelX + 173, itemY + 13, 10, 0, 10, 33, 20, 0, 2000);
          } else {
            menuPanel.paint(g, itemX, itemY, 154, 59);
          }
          if (GameWorld.saveSlotLabels[i].equals("")) {
            Renderer.drawString("新游戏", itemX + 73, itemY + 20, 17, 16777215, 2000);
          } else {
            MathUtil.drawWrapped(
                GameWorld.saveSlotLabels[i], itemX + 20, itemY + 8, 150, 20, 16777215);
          }
        }
        // Drawn after the rows so the slot menu, when open, appears above them.
        GameMenu.paintSlotMenu(g);
        Renderer.drawImage(202, 2, GameCanvas.screenHeight - 2, 36);
        Renderer.drawImage(203, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, 40);
      }
      if (state == 4 || prevState == 4) {
        int textX = 20;
        if (sliding) {
          textX += slideX + GameCanvas.screenWidth;
        }
        MathUtil.drawWrappedText(
            text,
            textX,
            30,
            GameCanvas.screenWidth - 40,
            GameCanvas.screenHeight - 60,
            20,
            16777215,
            true);
        drawShadowText(
            "返回",
            GameCanvas.screenWidth - 5 + textX - 20,
            GameCanvas.screenHeight - 5,
            40,
            16777215,
            2000,
            0);
      }
      if (state == 6 || prevState == 6) {
        int offset = 0;
        if (sliding) {
          offset = slideX + GameCanvas.screenWidth;
        }
        MathUtil.drawWrappedText(
            "是否连接网址/n退出游戏",
            GameCanvas.screenWidth / 2 + offset,
            GameCanvas.screenHeight / 2,
            GameCanvas.screenWidth,
            GameCanvas.screenHeight,
            33,
            16777215,
            true);
        drawShadowText(
            "确定", 5 + offset, GameCanvas.screenHeight - 5, 36, 16777215, 2000, 0);
        drawShadowText(
            "返回",
            GameCanvas.screenWidth - 5 + offset,
            GameCanvas.screenHeight - 5,
            40,
            16777215,
            2000,
            0);
      }
      if (state == 8 || prevState == 8) {
        int baseX = (GameCanvas.screenWidth - 176) / 2;
        int baseY = 56;
        int panelX = baseX;
        if (sliding) {
          panelX += slideX + GameCanvas.screenWidth;
        }
        frame.paint(g, panelX, baseY, 176, 208);
        GameMenu.paintVolume(panelX + 77, GameCanvas.screenHeight / 2 - 55);
        drawShadowText(
            "返回",
            GameCanvas.screenWidth - 5 + panelX - baseX,
            GameCanvas.screenHeight - 5,
            40,
            16777215,
            2000,
            0);
      }
      if (state == 5 || prevState == 5) {
        int offset = 0;
        if (sliding) {
          offset = slideX + GameCanvas.screenWidth;
        }
        drawShadowText(
            "确定退出",
            GameCanvas.screenWidth / 2 + offset,
            GameCanvas.screenHeight / 2,
            33,
            16777215,
            2000,
            0);
        drawShadowText(
            "否", 5 + offset, GameCanvas.screenHeight - 5, 36, 16777215, 2000, 0);
        drawShadowText(
            "是",
            GameCanvas.screenWidth - 5 + offset,
            GameCanvas.screenHeight - 5,
            40,
            16777215,
            2000,
            0);
      }
      // Only this page fills the whole screen before drawing, covering the tiled background.
      if (state == 7) {
        int offset = 0;
        if (sliding) {
          offset = slideX + GameCanvas.screenWidth;
        }
        Renderer.fillRect(
            (byte) 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 0, 0, 2000);
        Renderer.drawImage(5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 40, 33);
        MathUtil.drawWrapped(
            "更多精彩游戏/n尽在游戏频道/nwap.games.example",
            GameCanvas.screenWidth / 2 + offset,
            GameCanvas.screenHeight / 2 - GameCanvas.fontHeight * 2,
            GameCanvas.screenWidth,
            17,
            16777215);
        drawShadowText("确认", 5 + offset, GameCanvas.screenHeight - 5, 36, 16777215, 2000, 0);
        drawShadowText(
            "退出",
            GameCanvas.screenWidth - 5 + offset,
            GameCanvas.screenHeight - 5,
            40,
            16777215,
            2000,
            0);
      }
    }
  }

  public void execute(Collider collider, String method) {
    // Script callbacks read their arguments from the collider in order; each branch must read
    // exactly what the script passes for the matching name.
    if (method.equals("setMore")) {
      boolean confirmFirst = collider.readBoolean();
      moreUrl = collider.readString();
      // When the flag is set, page 6 asks before opening the stored URL; otherwise the URL opens
      // at once.
      if (confirmFirst) {
        setState(6, false);
      } else {
        BeginMidlet.openUrl(moreUrl, true);
      }
    } else if (method.equals("getSelect")) {
      collider.pushInt(cursor);
    } else if (method.equals("clearMenu")) {
      reset();
    } else if (method.equals("setState")) {
      setState(collider.readInt(), false);
    } else if (method.equals("getState")) {
      collider.pushInt(state);
    } else if (method.equals("setMenuNum")) {
      // Must run before main menu input, since the cursor wrap in update and the idle animation
      // index in paint both use this count.
      menuCount = (short) collider.readInt();
    } else if (method.equals("setText")) {
      // Switches to page 4 before the text is read; the page is painted with whatever text holds
      // at that moment.
      setState(4, false);
      text = collider.readString();
    } else if (method.equals("isChuMo")) {
      // Always answers false to the script.
      collider.writeBoolean(false);
    } else if (method.equals("setExitUrl")) {
      exitUrl = collider.readString();
    } else if (method.equals("setHelp")) {
      helpText = collider.readString();
    }
  }

  private void setState(int newState, boolean backwards) {
    // prevState keeps the old page so paint draws it during the slide; slideX is not reset, so a
    // forward slide starts from where the previous slide left it.
    prevState = state;
    state = (byte) newState;
    slideBackwards = backwards;
    sliding = true;
    // Every slide starts at speed 10 and speeds up in paint, so short screens take fewer frames.
    slideSpeed = 10;
  }

  // Draws the text once offset by one pixel in the shadow colour, then on top in the main colour.
  private void drawShadowText(String text, int x, int y, int anchor, int color, int layer, int shadowColor) {
    Renderer.drawString(text, x + 1, y, anchor, shadowColor, layer);
    Renderer.drawString(text, x, y, anchor, color, layer);
  }
}
