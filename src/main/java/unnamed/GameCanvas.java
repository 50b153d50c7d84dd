/*
 * Runs the game's frame loop and owns the screen stack, the overlays and the script commands that
 * drive them. A background thread calls run(), which starts any queued MIDI track, calls
 * updateFrame() and repaint(), then sleeps to hold each frame near frameTime milliseconds. Panels
 * live in the views Vector with index 0 on top: updateFrame gives keys only to index 0, and paint
 * draws from the end down to index 0. Paint then layers the cue box, confirm dialog, subtitles,
 * fade, spoke burst, select box and effect over them. Script commands that must wait for the
 * player pause their script and park it in a callback field; handleScreenEvent or the per-frame
 * code resumes it when that screen finishes, while lockInput and resumeInput save and restore
 * GameWorld.controlEnabled around the wait.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One instance is built and stored in instance. It is registered as "main" with ResourcePool,
 * passed as listener to every scene and used as the command handler of the startup script, so
 * nearly all state here is static and reached without a reference.
 */
public class GameCanvas extends Canvas implements InputListener, Runnable, Drawable{

    /**
     * Screen ids that handleScreenEvent compares against; scenes report them back after setId.
     */
    private final int logoScreenId = 1001;
    private final int logoExitScreenId = 1002;
    private final int menuScreenId = 1101;
    private final int mapScreenId = 1201;
    private final int dialogScreenId = 1301;
    private final int effectScreenId = 1501;
    private final int bigMapScreenId = 1560;
    private final int noteScreenId = 1701;

    /**
     * 每帧的目标时长（毫秒）。改大这个值，游戏速度会变慢；改小这个值，游戏速度会变快。
     */
    public static short frameTime = 80;
    /**
     * Time spent by the last update and repaint, measured in run() and compared with frameTime.
     */
    private static long lastFrameCost;
    /**
     * Sleep for the current frame: frameTime minus the frame's cost minus 2 ms, clamped at zero.
     */
    private static long sleepTime;
    /**
     * 定义游戏屏幕中的字体。
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * 字体的高度。只读常量。
     */
    public static final byte fontHeight = (byte)font.getHeight();
    /**
     * 字库中某一个汉字的宽度。
     */
    public static final byte charWidth = (byte)font.stringWidth("宽");
    /**
     * Static, so startThread creates the loop thread at most once for the whole process.
     */
    private static Thread thread;
    /**
     * 屏幕宽度。只读值。
     */
    public static short screenWidth;
    /**
     * 屏幕高度。只读值。
     */
    public static short screenHeight;
    /**
     * Set during construction, before the startup script runs, and returned by getInstance.
     */
    private static GameCanvas instance;
    /**
     * Stack of Screen panels; index 0 is the top one, the only one that gets keys and the last
     * one painted.
     */
    private static Vector views;
    /**
     * Created lazily by openLogo and released on the logo-exit event, so the logo script commands
     * need a prior "toLogo".
     */
    private static LogoScene logoScene;
    private static MenuScreen menuScene;
    /**
     * Shared box for both spoken lines and option lists. It is not pushed into views here; instead
     * it is drawn and ticked separately while DialogScene.visible is true.
     */
    private static DialogScene dialogScene;
    /**
     * Created on first openEffect and dropped in paint once it reports done and released.
     */
    private static EffectPlayer effectScene;
    private static MapScreen bigMapScene;
    public static GameWorld mapScene;
    public static GameMenu noteScene;
    /**
     * Registry every scene is registered in by name; updateScripts calls its updateAll() at the start of
     * each updateFrame.
     */
    private static ResourcePool sceneManager;
    /**
     * 等待对话或选择框结束的剧本。
     */
    public static Collider dialogCallback;
    /**
     * Script paused by "toEffect"; paint resumes and clears it when the effect finishes, and an
     * effect-screen event resumes it too.
     */
    private static Collider effectCallback;
    /**
     * Script paused by the logo commands. The logo-screen event resumes it without clearing it,
     * and the logo-exit event resumes and clears it.
     */
    private static Collider logoCallback;
    /**
     * Scripts paused by "toBuyMenu" and "toDepotMenu", resumed when the note screen reports event
     * 6 or 8 respectively.
     */
    public static Collider buyMenuCallback;
    public static Collider depotMenuCallback;
    private static ScriptManager tempScene;
    private static BoxTable eventScene;
    /**
     * 剧本中选择框选中的选项。
     */
    public static short selectedOption;
    public static boolean bannerEnabled = true;
    public static int frameCounter = 0;
    /** Where the game view starts on the screen; it fills the screen from the top left corner. */
    public static int offsetX, offsetY;
    /**
     * Wrapped lines written by logMessage.
     */
    public static Vector messageLog = new Vector();
    /**
     * Original ARGB pixels of the image being faded in; filled once by loadImageCache and kept
     * until clearImageCache.
     */
    static int pixels[];
    /**
     * Working copy that stepFade draws; it starts with every alpha at zero and is raised toward
     * pixels on each call.
     */
    static int fadePixels[];
    /**
     * Enables drawSpokeBurst, which clears it once burstRadius leaves the range -400..400.
     */
    public static boolean burstActive = false;
    /**
     * Spoke radius in pixels, counted down each frame by drawSpokeBurst and reset to 300 by
     * startSpokeBurst.
     */
    static int burstRadius = 300;
    /**
     * Centre of the spoke burst.
     */
    static short burstX;
    static short burstY;
    /**
     * True while a scrolling subtitle or illustrated sequence is shown; drawSubtitle does nothing
     * otherwise.
     */
    private static boolean subtitleActive;
    /**
     * When false, the key tested with Flags.isSet(2) ends the sequence and a skip hint is
     * drawn; "setOver" sets it true so its sequence cannot be cut short.
     */
    private static boolean skipAllowed;
    /**
     * Script paused by "setStart", "subtitles" or "setOver"; resumed once the sequence ends.
     */
    private static Collider subtitleScript;
    /**
     * Picture sprite shown above the text; its action number decides when the sequence is over.
     */
    private static Sprite subtitleSprite;
    /**
     * Lines of the current text as split by layoutSubtitle.
     */
    private static Vector subtitleLines;
    /**
     * All texts of the sequence; subtitleIndex selects the one being scrolled.
     */
    private static String[] subtitleTexts;
    /**
     * Y of the first line; drops by 2 px each frame, so the text scrolls up.
     */
    private short subtitleY;
    /**
     * Passed with subtitleLimitY to the clipped-text queue as the clip bounds of the scrolling
     * text.
     */
    private short subtitleClipHeight;
    /**
     * Set only by "subtitles": the sequence ends as soon as its one text has scrolled away.
     */
    private static boolean subtitleNoWait;
    /**
     * Y that the text scrolls toward. When the block's bottom passes it, the next step starts;
     * -1000 parks it so that check cannot fire again until layoutSubtitle sets a new value.
     */
    private short subtitleLimitY;
    /**
     * Index in subtitleTexts of the current text.
     */
    private byte subtitleIndex;
    /**
     * Sprite action at which the sequence ends instead of moving on.
     */
    private byte subtitleEndAction;
    /**
     * Created only by run(), on the loop thread; playMusic and stopMusic close it and null it.
     */
    private static Player player;
    /**
     * Resource path that run() opens for the next player; kept after stopping, so setVolume can
     * restart the same track.
     */
    public static String musicPath = "";
    /**
     * Set by playMusic and setVolume; cleared by run() after a successful start and by stopMusic.
     */
    private static boolean musicPending = false;
    /**
     * Last level set. run() won't create a player while it is 0, and stopMusic(true) zeroes it.
     */
    public static byte musicVolume;
    private static VolumeControl volumeControl;
    /**
     * Passed to setLoopCount; every playMusic call here passes -1.
     */
    private static byte musicLoopCount;
    /**
     * Value of GameWorld.controlEnabled saved by lockInput and put back by resumeInput.
     */
    public static boolean savedInputState;
    /**
     * Actor focused by the current say box, with sayActorId 0 meaning the hero; cleared when the
     * box closes with event 1.
     */
    public static boolean hasSayActor;
    public static short sayActorId;
    /**
     * Bag, equipment, depot, hero flags and money fields held aside by "saveProp" and put back by
     * "revertProp"; the arrays are kept by reference.
     */
    Item2[] savedBag;
    Item2[] savedEquip;
    Item2[] savedDepot;
    byte[] savedSkillIds;
    int savedMoney;
    int savedPartialTrunkGold;
    int savedMinMoney;
    int savedTrunkGold;
    /**
     * Script paused by a waiting "toCue"; resumed by advanceCue(false) when the cue is
     * advanced.
     */
    public static Collider cueCallback;
    /**
     * Frame style loaded from /ui/k5.ini. Cue drawing falls back to a plain box when it is null,
     * and queueCue and showDialog reload it.
     */
    public static Frame uiFrame;
    /**
     * Cue queue stored as pairs: the even index holds the text, and the next odd index holds its
     * box height in pixels as a decimal string.
     */
    public static Vector cueLines = new Vector();
    /**
     * Pair index of the cue shown now, so its text is at cueIndex*2 and its height at
     * cueIndex*2+1.
     */
    public static byte cueIndex;
    /**
     * True while cue pairs remain; drawCue draws them and updateFrame times them only then.
     */
    public static boolean cueVisible;
    /**
     * Width of both the cue box and the confirm dialog; text inside both is wrapped at 170.
     */
    private static short dialogWidth = 176;
    static short dialogX = 0;
    static short dialogY = 0;
    int cueColor = 0xffffff;
    /**
     * Time of the last cue advance or of showCue; both cue delays count from it.
     */
    static long lastTickTime;
    /**
     * Milliseconds after which a cue advances by itself; 0 turns automatic advance off.
     */
    static int cueAutoDelay;
    /**
     * Milliseconds that must pass before a key may advance a cue. While paused, updateFrame
     * instead counts it down once per frame before any key can unpause.
     */
    static int cueKeyDelay;
    /**
     * State of the confirm dialog drawn by drawDialog: shown flag, text, and text height in pixels
     * from countLines.
     */
    public static boolean dialogShown;
    /**
     * True between lockInput and resumeInput; makes both calls idempotent.
     */
    public static boolean inputLocked = false;
    static String dialogText;
    static short dialogHeight;

    /**
     * Builds everything before the startup script runs, because its commands immediately push
     * views and use the scenes. The order is key config, then scenes registered by name, then
     * views and instance, then frame style, then "/gamess/begin.s" run from "main" with this as
     * handler. Screen size is fixed at 240x320 here rather than read from the canvas.
     */
    public GameCanvas(){
        setFullScreenMode(true);
        screenWidth = 240;
        screenHeight = 320;
        loadConfig();
        sceneManager = ResourcePool.getInstance();
        sceneManager.register(this, "main");
        tempScene = new ScriptManager();
        sceneManager.register(tempScene, "temp");
        mapScene = new GameWorld(screenWidth,screenWidth);
        sceneManager.register(mapScene, "map");
        mapScene.setId(mapScreenId);
        mapScene.setListener(this);
        eventScene = new BoxTable();
        sceneManager.register(eventScene, "event");
        bigMapScene =  new MapScreen(screenWidth,screenHeight);
        bigMapScene.setId(bigMapScreenId);
        bigMapScene.setListener(this);
        sceneManager.register(bigMapScene, "bm");
        noteScene = new GameMenu(screenWidth, screenHeight, this);
        // The note screen is laid out in a 176x208 area.
        noteScene.setBounds(176, 208);
        noteScene.setId(noteScreenId);
        noteScene.setListener(this);
        sceneManager.register(noteScene, "note");
        dialogScene = new DialogScene(screenWidth,screenHeight);
        dialogScene.setId(dialogScreenId);
        dialogScene.setListener(this);
        // Must exist before the script runs, since the logo and menu commands push into it.
        views = new Vector();
        instance = this;
        initUiConfig();
        Renderer.loadScript("/gamess/begin.s", this).call("main"); //第一个参数是剧本路径。
        // Stored GameWorld data is loaded after the script's first pass.
        GameWorld.loadFromStore();
    }

    /**
     * The value under key "0" gives the array length, with 20 used when it is missing or 0. Every
     * key "0".."length-1" is then copied, so slot 0 holds that length; the key loops stop at index
     * 1 and never match it. For example "0=20" yields 20 slots with codes in 1..19. isSay, isDead
     * and isMinus default to 1, which means enabled.
     */
    public void loadConfig(){ //加载游戏按键配置等数据，Flags.keyCodes 保存游戏按键的键值。
        Config configReader = Renderer.loadConfig("/config.ini");
        int length = configReader.getInt("0",20);
        if(length == 0){
            length = 20;
        }
        Flags.keyCodes = new int[length];
        for(int j = length - 1; j > -1; j--){
            Flags.keyCodes[j] = configReader.getInt("" + j,0);
        }
        MathUtil.sayEnabled = configReader.getInt("isSay",1) == 1;
        MathUtil.deathEnabled = configReader.getInt("isDead",1) == 1;
        MathUtil.costEnabled = configReader.getInt("isMinus",1) == 1;
        MathUtil.configLoaded = true;
    }

    /**
     * Fills MathUtil.numberFontIds in three runs: slots 0..2 get 199..201, slots 3 up to the
     * second-last get 41 upward, and the last gets 17. A 10-slot table becomes
     * 199,200,201,41,42,43,44,45,46,17.
     */
    private void initUiConfig(){ //加载界面框配置并填充 MathUtil.numberFontIds
        uiFrame = new Frame();
        uiFrame.load("/ui/k5.ini");
        for (int j = 0; j < 3; j++) {
            MathUtil.numberFontIds[j] = 199 + j;
        }
        for (int j = 3; j < MathUtil.numberFontIds.length -1; j++) {
            MathUtil.numberFontIds[j] = 41 + (j - 3);
        }
        MathUtil.numberFontIds[MathUtil.numberFontIds.length -1] = 17;
    }

    public static void updateScripts() {
        sceneManager.updateAll();
    }

    public static GameCanvas getInstance(){
        return instance;
    }

    /**
     * Call once after construction to begin the loop; later calls do nothing while the thread
     * reference is set.
     */
    public void startThread(){
        if (thread == null){
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Wraps txt with the screen font into messageLog, appending to what is already there.
     */
    public static void logMessage(String txt){
        MathUtil.wrapText(txt,font,screenWidth,screenWidth,messageLog);
    }

    /**
     * Order sets the layering. It clears to black and draws views from last to first so index 0
     * lands on top. Next come the cue box, confirm dialog and subtitles, and then the queue built
     * by the Renderer draw calls is flushed. The fade, spoke burst, select box and effect are
     * drawn last.
     */
    protected void paint(Graphics g) {
        g.setColor(0x0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        for(int i = views.size() - 1; i >= 0; i--) {
            Screen screen = (Screen)views.elementAt(i);
            if (screen.shown) {
                screen.draw(g);
            }
        }
        drawCue(g);
        drawDialog(g);
        drawSubtitle(g);
        Renderer.renderQueue(g);
        // While the menu fades, the whole screen is blackened and the image gains one alpha step
        // of 5 per frame. started is set once stepFade reports that no pixel changed.
        if(MenuScreen.transitioning) {
            g.setColor(0x0);
            g.fillRect(0, 0,screenWidth,screenHeight);
            if (!stepFade(g, MenuScreen.transitionImage, MenuScreen.transitionX, MenuScreen.transitionY,5,0)) {
                MenuScreen.started = true;
            }
        }
        drawSpokeBurst(g, burstX, burstY);
        if(DialogScene.visible){
            dialogScene.draw(g);
        }
        // The effect advances only here, inside paint, and only while the map is in mode 1 and the
        // big map hasn't suspended it, so its speed follows the repaint rate.
        if(effectScene!=null && !EffectPlayer.suspended && mapScene.phase==1) {
            effectScene.step();
            effectScene.paint(g);
            // When done, the waiting script restarts and input returns. The player object is kept
            // for reuse unless it has released itself.
            if(EffectPlayer.done){
                if(effectCallback!=null) {
                    effectCallback.setRunning(true);
                    effectCallback = null;
                    resumeInput();
                }
                if(effectScene.released) {
                    effectScene=null;
                }
            }
        }
    }

    /**
     * Must run before fading a different image, because loadImageCache does nothing while pixels
     * is still set.
     */
    public static void clearImageCache(){
        pixels = null;
        fadePixels = null;
    }

    /**
     * Does nothing if a cache exists. Otherwise it reads the image's ARGB into pixels and builds
     * fadePixels as a copy with alpha stripped by the 0xFFFFFF mask, so the first draw is invisible.
     */
    public static void loadImageCache(int imageId){
        if(pixels==null){
            Image image = Renderer.loadImage(imageId);
            int w = image.getWidth();
            int h = image.getHeight();
            pixels = new int[w * h];
            image.getRGB(pixels, 0, w, 0, 0, w, h );
            fadePixels = new int[pixels.length];
            System.arraycopy(pixels, 0, fadePixels, 0, pixels.length);
            for(int j=0; j<pixels.length;j++){
                fadePixels[j]&=16777215;
            }
        }
    }

    /**
     * 逐步提高缓存像素的透明度，直到达到原图的透明度，实现图片渐显。
     * @param g 图形对象
     * @param image 图片id
     * @param x 绘制的x坐标
     * @param y 绘制的y坐标
     * @param alphaValue 每次增加的透明度
     * @param zoomValue 从扫描行宽度中减去的值
     * @return 本次是否仍有像素发生改变
     */
    public static boolean stepFade(Graphics g,int image,int x,int y, int alphaValue,int zoomValue){
        // Each call lifts the alpha of every pixel still below its target by alphaValue, then
        // draws fadePixels with alpha blending. With alphaValue 5 and opaque targets, alpha goes 0,
        // 5, 10 ... 255, reaching it on the 51st call, and the call after that returns false.
        if(pixels==null){
            loadImageCache(image);
        }
        boolean changed = false;
        int width = Renderer.imageWidth(image);
        int height = Renderer.imageHeight(image);
        for(int i=0; i<pixels.length;i++){
            // The unsigned shift takes the top byte as an alpha in 0..255.
            long alpha = (fadePixels[i] & 0xFF000000)>>>24;
            long targetAlpha;
            targetAlpha = (pixels[i] & 0xFF000000) >>>24;
            if(alpha<targetAlpha){
                // The raised alpha goes back into the top byte; the RGB bits are kept.
                fadePixels[i] = (int) (alpha+alphaValue)<<24 |( fadePixels[i]&0xffffff);
                changed = true;
            }
        }
        if(fadePixels!=null) {
            // scanlength is width minus zoomValue; with zoomValue 0 each source row is read
            // exactly once.
            g.drawRGB(fadePixels, 0, width - zoomValue, x, y, width, height,true);
        }
        return changed;
    }

    /**
     * Runs every frame while a sequence is active. It scrolls the text up, decides whether the
     * current text is finished, and queues the darkened backdrop, the picture box and the text on
     * layers 2000 and 2001.
     */
    private void drawSubtitle(Graphics g){
        if(subtitleActive){
            boolean finished = false;
            if(!skipAllowed && Flags.isSet(2)){
                finished = true;
            }
            subtitleY-=2;
            // The block's bottom is subtitleY plus fontHeight times the line count; once it is
            // above subtitleLimitY + fontHeight, the text has scrolled out. A "subtitles" text
            // then ends at once. An illustrated one ends if the sprite sits on subtitleEndAction,
            // otherwise it moves on.
            if(subtitleY +fontHeight*subtitleLines.size() <subtitleLimitY+fontHeight){
                if(subtitleNoWait){
                    finished = true;
                }else if(subtitleSprite.getAction() == subtitleEndAction){
                    finished = true;
                }else{
                    // Parking the limit at -1000 keeps this branch from firing again while the
                    // picture animates; the next layoutSubtitle resets it.
                    subtitleLimitY = -1000;
                    subtitleIndex++;
                    // Moving to index 1 lays out its text at once. Later indices first step the
                    // sprite one action and lay out their text only when that animation ends below.
                    if(subtitleIndex != 1){
                        subtitleSprite.setAction(subtitleSprite.getAction() +1);
                    }else{
                        layoutSubtitle(subtitleIndex, subtitleTexts[subtitleIndex]);
                    }
                }
            }
            // On finishing, the waiting script resumes, the sprite is dropped, asset 164 is
            // unloaded and the lines are emptied. Drawing is then skipped for this frame.
            if(finished){
                if(subtitleScript!=null) {
                    subtitleScript.setRunning(true);
                    subtitleScript = null;
                }
                subtitleActive = false;
                subtitleNoWait = false;
                subtitleSprite=null;
                Renderer.releaseImage(164);
                subtitleLines.removeAllElements();
                return;
            }
            Renderer.fillRect((byte) 1, 0, 0, screenWidth, screenHeight, true, 20, 0, 2000);
            if(subtitleIndex>0 && subtitleSprite!=null){
                int width = 160;
                int height = 95;
                int border = 15;
                Renderer.fillRect((byte) 1, screenWidth/2, screenHeight/2-height, width, height, true, 17, 0xd5bc5e, 2001);
                subtitleSprite.update();
                subtitleSprite.paint(screenWidth/2, screenHeight/2 +border, 2001,null);
                // When the sprite sits on an odd action and has played through, it steps to the
                // next action and the current index's text is laid out, restarting the scroll from
                // the bottom.
                if(subtitleSprite.getAction()%2==1 && subtitleSprite.isFinished()){
                    subtitleSprite.setAction(subtitleSprite.getAction() +1);
                    layoutSubtitle(subtitleIndex, subtitleTexts[subtitleIndex]);
                }
            }
            // Lines at or above three line steps below subtitleLimitY darken by 0x111111 for every
            // 3 px, capped at 15 steps, which is black. With fontHeight 12 and limit 20, fadeLimitY is
            // 59, so a line at y 50 is 3 steps in and drawn as 0xCCCCCC.
            int fadeLimitY = subtitleLimitY +(fontHeight+1)* 3;
            for(int k=subtitleLines.size()-1; k>=0; k--){
                String line = (String)subtitleLines.elementAt(k);
                int lineY = subtitleY +(fontHeight+1)*k;
                int color;
                if(lineY<=fadeLimitY){
                    color = 0xffffff - 0x111111 * Math.min((fadeLimitY - lineY)/3, 15);
                }else{
                    color = 0xffffff;
                }
                Renderer.drawClippedString(line, screenWidth/2, lineY, 0, subtitleLimitY, screenWidth, subtitleClipHeight, 17,color,2001);
            }
            // The hint appears only while the skip key is honoured.
            if(!skipAllowed){
                Renderer.drawString("0键跳过", screenWidth-2, screenHeight-2, 40, 0xffffff, 2001);
            }

        }
    }

    /**
     * Draws the current cue. Frame height is the pair's stored height plus 10, or a one-line black
     * box when no frame style is loaded; the text is wrapped at 170 px and centred on the screen.
     */
    private void drawCue(Graphics g){
        if(cueVisible){
            if(cueLines.size()<=0){
                return;
            }
            if(uiFrame!=null){
                int allHeight = Integer.parseInt((String)cueLines.elementAt(cueIndex*2 +1));
                uiFrame.paint(g,dialogX,dialogY, dialogWidth, allHeight+10);
            }else {
                g.setColor(0);
                g.fillRect(dialogX, dialogY, dialogWidth, fontHeight + 10);
            }
            MathUtil.drawWrapped((String)cueLines.elementAt(cueIndex*2), screenWidth/2, dialogY +5, 170, 17, cueColor);
        }
    }

    /**
     * Starts the spoke burst centred on (x, y) with radius 300; it is drawn from the next
     * paint on.
     */
    public static void startSpokeBurst(int x,int y){
        burstActive = true;
        burstRadius = 300;
        burstX = (short)x;
        burstY = (short)y;
    }

    /**
     * Each frame the radius shrinks by 30. While it is in 150..170 it shrinks by 5 instead and
     * frame time rises to 200 ms, a brief slowdown; outside that window frame time returns to 80.
     * From 300 the radius runs 270, 240, 210, 180, 150, 145, 115 and on into negatives, which flip
     * the spokes, and the burst ends once it passes -400.
     */
    private void drawSpokeBurst(Graphics g, int centerX, int centerY){
        if(!burstActive || Math.abs(burstRadius)>400){
            burstActive = false;
            return;
        }
        if(burstRadius>=150 && burstRadius<=170){
            frameTime = 200;
            burstRadius-=5;
        }else{
            frameTime = 80;
            burstRadius-=30;
        }
        // Spokes sit at 30° steps, with 0° and 180° skipped, leaving ten.
        for(int i=0; i<12; i++){
            if (i == 0 || i == 6) {
                continue;
            }
            int degrees = i * 30;
            // The angle goes to MathUtil as 1000*degrees/360 (30° gives 83), and the result is
            // scaled by burstRadius/1000.
            int dx = MathUtil.cos(1000 * degrees / 360) * burstRadius / 1000;
            int dy = MathUtil.sin(1000 * degrees / 360) * burstRadius / 1000;
            // Spokes whose x or y extent is under 5 px are not drawn.
            if (Math.abs(dx) >= 5 && Math.abs(dy) >= 5) {
                g.setColor(0xffcccc);
                // Each spoke runs from half radius to full radius as three pink and two white
                // lines with small end offsets, giving a thick stroke.
                g.drawLine(centerX + dx / 2, centerY + dy / 2, dx + centerX, dy + centerY);
                g.drawLine(centerX + dx / 2, centerY + dy / 2, dx + centerX + 2, dy + centerY + 3);
                g.drawLine(centerX + dx / 2, centerY + dy / 2, dx + centerX + 1, dy + centerY + 3);
                g.setColor(0xffffff);
                g.drawLine(centerX + dx / 2, centerY + dy / 2, dx + centerX +1, dy + centerY + 1);
                g.drawLine(centerX + dx / 2, centerY + dy / 2, dx + centerX +2, dy + centerY + 2);
            }
        }
    }

    /**
     * Index 0, used by "subtitles", scrolls in the lower screen with its limit at 20; other
     * indices scroll in the lower half under the picture. On a 320 px screen both start at y 300;
     * index 0 gets top 280, while the others get limit 190 and top 110. The text is split to
     * screen width into a new Vector.
     */
    private void layoutSubtitle(int index, String txt){
        if(index==0){
            subtitleLimitY = 20;
            subtitleY = (short)(screenHeight-20);
            subtitleClipHeight = (short)(screenHeight-40);
        }else{
            subtitleLimitY = (short)(screenHeight/2+30);
            subtitleY = (short)(screenHeight-20);
            subtitleClipHeight = (short)(screenHeight/2-50);
        }
        subtitleLines = new Vector();
        MathUtil.wrapText(txt, font, screenWidth, screenWidth, subtitleLines);
    }

    /**
     * Closes any current player at once but only records the path and loop count; the run loop
     * opens the new track on its next frame if musicVolume is non-zero. A null or empty path is
     * ignored and the old track keeps playing.
     */
    public static void playMusic(String path,int loop) {
        if(path==null || path.equals("")){
            return;
        }
        if(player!=null){
            try {
                if(player.getState()==Player.STARTED) player.stop();
                if(player.getState()==Player.PREFETCHED) player.deallocate();
                player.close();
                player = null;
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
        musicPath=path;
        musicLoopCount = (byte)loop;
        musicPending = true;
    }

    /**
     * Restarts a player stopped by stopMusic(false); errors are ignored.
     */
    public static void resumeMusic() {
        try {
            if (player!=null)
            {
                player.start();
            }
        } catch(Exception e){
        }
    }

    /**
     * @param level 0-100之间的音量大小，为0时停止音乐。
     */
    public static void setVolume(int level) {
        // When no volume control exists yet, a non-zero level only flags the track so that run()
        // opens it at that level.
        if(level!=0){
            musicVolume=(byte)level;
            if(volumeControl!=null) {
                volumeControl.setLevel(level);
            }else{
                musicPending=true;
            }
        }else{
            stopMusic(true);
        }
    }

    /**
     * 停止音乐播放的方法，参数为true时为直接释放播放器，停止后无法由resumeMusic重启，且必须调用playMusic才能再开始播放音乐；
     * 参数为false时只调用播放器的stop方法，停止后可以用resumeMusic让音乐继续播放。
     */
    public static void stopMusic(boolean allStop) {
        // Always drops a queued start. After a full stop musicVolume is 0, so playMusic alone
        // won't sound again until setVolume gives a non-zero level.
        try {
            if (player != null) {
                if (allStop) {
                    if (player.getState() == Player.STARTED) player.stop();
                    if (player.getState() == Player.PREFETCHED) player.deallocate();
                    player.close();
                    player = null;
                    volumeControl = null;
                    musicVolume = 0;
                } else {
                    player.stop();
                }
            }
        } catch (Exception e) {
        }
        musicPending = false;
    }

    /**
     * Never leaves the loop; the process ends through BeginMidlet.quit.
     * That holds on a phone; an emulator keeps the process, so the loop returns after an exit
     * request has ended the MIDlet.
     */
    public void run() {
        while (true) {
            long startTime = System.currentTimeMillis();
            try {
                // A failed open leaves musicPending set, so the open is tried again on the next
                // frame.
                if(musicPending && musicVolume!=0){
                    // the player of a failed open is closed before the next one is made
                    if(player!=null) player.close();
                    player = Manager.createPlayer(getClass().getResourceAsStream(musicPath),"audio/midi");
                    if(player.getState()==Player.UNREALIZED) player.realize();
                    if(player.getState()==Player.REALIZED) player.prefetch();
                    player.setLoopCount(musicLoopCount);
                    player.start();
                    volumeControl = (VolumeControl)player.getControl("VolumeControl");
                    volumeControl.setLevel(musicVolume);
                    musicPending = false;
                }
            } catch (MediaException ex) {
            } catch (IOException ex) {
            }
            updateFrame();
            repaint();
            lastFrameCost = System.currentTimeMillis() - startTime;
            if (lastFrameCost < frameTime) {
                try {
                    // With frameTime 80 and a 30 ms frame, the sleep is 48 ms; frames slower than
                    // frameTime get no sleep.
                    sleepTime = frameTime - lastFrameCost - 2;
                    if(sleepTime<0){
                        sleepTime=0;
                    }
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (lastFrameCost > frameTime) {
            }
            // When tickEnabled is set, BeginMidlet.tick runs once per frame and the exit request
            // is checked after it; otherwise only the exit request is checked.
            if(BeginMidlet.tickEnabled){
                if(BeginMidlet.exitRequested) {
                    yieldThread();
                }
                BeginMidlet.getInstance().tick();
                if(BeginMidlet.exitRequested) {
                    stopMusic(true);
                    BeginMidlet.getInstance().quit();
                    return;
                }
            }else{
                if(BeginMidlet.exitRequested) {
                    stopMusic(true);
                    yieldThread();
                    BeginMidlet.getInstance().quit();
                    return;
                }
            }
        }
    }
    /**
     * Ignored while GameMenu.itemsEnabled is false. Bit 0 of Flags.bits is cleared on any
     * press and set on any release. The code is looked up from the last slot down to slot 1 and
     * sets bit index%20, so slot 5 sets bit 5 and a slot 23 would set bit 3.
     */
    public void keyPressed(int keyCode){
        if(GameMenu.itemsEnabled==false){
            return;
        }
        logMessage("key  "+keyCode);
        Flags.bits &= ~1;
        for(int index=Flags.keyCodes.length - 1; index>0; index--){
            if(Flags.keyCodes[index]==keyCode){
                Flags.bits |= (1 << (index%20));
                break;
            }
        }
    }

    /**
     * Not gated by GameMenu.itemsEnabled, so a key released while input is off still clears its bit.
     */
    public void keyReleased(int keyCode){
        Flags.bits |= 1;
        for(int index=Flags.keyCodes.length - 1; index>0; index--){
            if(Flags.keyCodes[index]==keyCode){
                Flags.bits &= ~(1 << (index%20));
                break;
            }
        }
    }

    /**
     * Two 20x20 touch zones sit in the bottom corners and are tested against a 2x2 box at the
     * touch point. The left zone acts as keyPressed(49) and the right as keyPressed(51), the MIDP
     * KEY_NUM1 and KEY_NUM3 codes; only the press is simulated.
     */
    public void pointerPressed(int x,int y){
        int w = 20;
        int h = 20;
        int touchSize = 2;
        int zoneX = 0;
        int zoneY = screenHeight - h;
        if(MathUtil.intersects(x,y,touchSize,touchSize,zoneX,zoneY,w,h)){
            keyPressed(KEY_NUM1);
            return;
        }
        zoneX = screenWidth - w;
        if(MathUtil.intersects(x,y,touchSize,touchSize,zoneX,zoneY,w,h)){
            keyPressed(KEY_NUM3);
        }
    }

    /**
     * While paused, cueKeyDelay counts frames down; once it is below 0, any key unpauses, resumes
     * music, advances the pause cue away and clears key state. Otherwise the scene registry is
     * cleared, views update only while no effect is running, and the cue and select box are
     * ticked.
     */
    public void updateFrame(){
        if(BeginMidlet.paused){
            cueKeyDelay--;
            if(cueKeyDelay<0){
                if(Flags.anyKeyPressed()){
                    BeginMidlet.paused = false;
                    resumeMusic();
                    advanceCue(false);
                    Flags.bits = 0;
                }
            }
            return;
        }
        updateScripts();
        if(EffectPlayer.done) {
            for (int i = views.size() - 1; i >= 0; i--) {
                Screen screen = (Screen) views.elementAt(i);
                if (screen.updating) {
                    screen.update();
                }
                // All active views get update, but only the top view gets handleKeys, and only if
                // it accepts keys and no select box is open.
                if (i == 0 && screen.receivesKeys && !DialogScene.visible) {
                    screen.handleKeys();
                }
            }
        }
        if(cueVisible){
            tickCue(false);
        }
        if(DialogScene.visible){
            dialogScene.updateState();
            dialogScene.update();
        }
    }

    /**
     * Advances the cue queue: automatically every cueAutoDelay ms, or when a key in the mask 131136
     * is down and cueKeyDelay ms have passed. Each advance resets the timer.
     */
    public static void tickCue(boolean fromNoteScreen){
        if(cueAutoDelay!=0 && System.currentTimeMillis()-lastTickTime>=cueAutoDelay){
            lastTickTime=System.currentTimeMillis();
            advanceCue(fromNoteScreen);
        }
        if(System.currentTimeMillis()-lastTickTime>=cueKeyDelay && Flags.isSet(131136)){
            lastTickTime=System.currentTimeMillis();
            advanceCue(fromNoteScreen);
        }
    }

    public static void removeView(Screen screen){
        views.removeElement(screen);
    }

    /**
     * Moves the screen to index 0, removing any earlier entry first so no screen appears twice.
     */
    public static void pushView(Screen screen){
        if(views.contains(screen)){
            views.removeElement(screen);
        }
        views.insertElementAt(screen, 0);
    }

    public static boolean hasView(Screen screen){
        return views.contains(screen);
    }

    public void onShow(){
    }

    /**
     * Returns early if a popup is open or the game is already paused. Otherwise it forgets
     * cueCallback and the queued cues, queues a single pause cue with no auto advance and a
     * 5-frame key delay, and stops music without closing the player so resumeMusic can continue
     * it.
     */
    public void onHide(){
        if(GameMenu.smsThread!=null || BeginMidlet.paused){
            return;
        }
        BeginMidlet.paused = true;
        cueCallback = null;
        cueIndex = 0;
        cueLines.removeAllElements();
        Flags.bits = 0;
        showCue("暂停", 0, 5);
        stopMusic(false);
    }
    /**
     * 手动转交线程。
     */
    public void yieldThread(){
        Thread.yield();
    }

    public void showNotify() {
        onShow();
    }

    public void hideNotify() {
        onHide();
    }

    /**
     * Starts effect index, passing 8000 to start, and locks input; paint resumes effectCallback
     * and unlocks input when it is done.
     */
    public void openEffect(int index){
        if(effectScene==null){
            effectScene = new EffectPlayer();
        }
        effectScene.start(index, 8000);
        lockInput();
    }

    /**
     * Replaces the map view with the big map and suspends the effect so paint stops stepping it;
     * the big-map screen event only removes the big map view again.
     */
    public void openBigMap(){
        if(bigMapScene==null){
            bigMapScene = new MapScreen(screenWidth,screenHeight);
            bigMapScene.setId(bigMapScreenId);
            bigMapScene.setListener(this);
            sceneManager.register(bigMapScene, "bm");
        }
        removeView(mapScene);
        bigMapScene.open();
        EffectPlayer.suspended = true;
        pushView(bigMapScene);
    }

    /**
     * Resets the note screen into mode 1, locks input and shows it on top.
     */
    public static void openNoteMenu(){
        noteScene.reset();
        GameMenu.mode = 1;
        lockInput();
        pushView(noteScene);
    }

    /**
     * Opens the note screen as a shop built from the three values, locks input and shows it on
     * top; closing it with event 6 resumes buyMenuCallback.
     */
    public static void openShopMenu(int category,int minLevel,int maxLevel){
        noteScene.reset();
        noteScene.openShop(category, minLevel, maxLevel);
        lockInput();
        pushView(noteScene);
    }

    /**
     * Replaces the stack, dropping every screen.
     */
    public static void clearViews(){
        views = new Vector();
    }

    /**
     * Options are comma-separated. Each row is the widest option plus 16 px wide and at least 20
     * px high, and the list is centred; three 20 px rows on a 320 px screen start at y 130.
     */
    public void showSelect(String txt){
        DialogScene.loadOptionAssets();
        String[] options = MathUtil.split(txt,',');
        int w = MathUtil.maxWidth(options);
        dialogScene.setOptionSize(w+16, Math.max(20, fontHeight+2));
        dialogScene.setOptionOrigin((screenWidth- dialogScene.optionWidth)/2, (screenHeight- dialogScene.optionRowHeight*options.length)/2);
        dialogScene.setOptions(options);
        DialogScene.padding = 8;
        DialogScene.state = 2;
    }

    /**
     * A focusId of -1 means no actor focus. The box is three lines plus 16 px high, 4 px in from
     * the sides, and sits above the bottom or 5 px from the top; with lineHeight 16 it is 64 px
     * high at y 251. Map movement halts and input stays locked until the dialog screen event.
     */
    public void openSayScene(String txt,int focusId,int lookMode,boolean topPosition){
        if(focusId != -1){
            hasSayActor = true;
            sayActorId = (short)focusId;
            mapScene.setActorLook(sayActorId, lookMode);
        }else{
            hasSayActor = false;
        }
        dialogScene.loadBackground();
        if(DialogScene.cursor==null){
            DialogScene.cursor = Renderer.loadSprite("/ui/next.sprite", "/ui/next.png");
        }
        int x =4;
        int y = screenHeight-DialogScene.lineHeight*3-5-16;
        if(topPosition){
            y=5;
        }
        int w = screenWidth-8;
        int h = DialogScene.lineHeight*3+16;
        dialogScene.setBounds(x, y, w, h, 3);
        dialogScene.setText(txt);
        DialogScene.padding = 8;
        DialogScene.state = 1;
        GameWorld.stopPlayerWalking();
        lockInput();
    }

    /**
     * Creates the logo scene on first use and pushes it on top.
     */
    public void openLogo(){
        if(logoScene==null){
            logoScene = new LogoScene(screenWidth,screenWidth);
            logoScene.setId(logoScreenId);
            logoScene.setListener(this);
        }
        pushView(logoScene);
    }

    /**
     * Pushes the map, resets the camera speed to 10 and restores the normal 80 ms frame time.
     */
    public static void openMap(){
        GameWorld.cameraSpeed = 10;
        pushView(mapScene);
        GameCanvas.frameTime = 80;
    }

    /**
     * Clears the stack so the menu is the only view, starts the menu track looping and resets the
     * menu. "toMenu" nulls menuScene first, so it is rebuilt there.
     */
    public void openMenu(){
        if(menuScene==null){
            menuScene = new MenuScreen(screenWidth,screenWidth);
            menuScene.setId(menuScreenId);
            menuScene.setListener(this);
            sceneManager.register(menuScene, "menu");
        }
        playMusic("/music/menu.mid",-1);
        menuScene.loadAssets();
        clearViews();
        pushView(menuScene);
    }

    /**
     * Callback for scenes finishing. Each id resumes the script waiting on that screen and removes
     * or closes its view.
     */
    public void handleScreenEvent(int screenId,int eventId,int selectedIndex,String text){
        if(screenId == logoScreenId){
            if(logoCallback!=null) {
                logoCallback.setRunning(true);
            }
        }else if(screenId == logoExitScreenId){
            if(logoCallback!=null) {
                logoCallback.setRunning(true);
                logoCallback = null;
            }
            removeView(logoScene);
            logoScene.release();
            logoScene = null;
            Renderer.clearCache();
        }else if(screenId == menuScreenId){
            noteScene.loadSprites();
            if(eventId==0){
                removeView(menuScene);
            }
        }else if(screenId == dialogScreenId){
            if(dialogCallback!=null) {
                dialogCallback.setRunning(true);
            }
            // Event 1 closes a say box and releases the actor focus set by openSayScene. Any other
            // event is a choice, and selectedIndex becomes the option returned by "getSelect".
            if(eventId==1){
                if(hasSayActor) {
                    if(sayActorId==0){
                        GameWorld.player.setLook(null);
                    }else{
                        Item actor = (Item)GameWorld.getById(sayActorId,GameWorld.npcList);
                        if(actor!=null){
                            actor.setLook(null);
                        }
                    }
                    hasSayActor=false;
                }
            }else{
                selectedOption = (short)selectedIndex;
            }
            resumeInput();
            DialogScene.reset();
        }else if(screenId == effectScreenId){
            if(effectCallback!=null) {
                effectCallback.setRunning(true);
            }
        }else if(screenId == bigMapScreenId){
            removeView(bigMapScene);
        }else if(screenId == noteScreenId){
            removeView(noteScene);
            noteScene.clear();
            // Event 1 returns to the main menu, while 6 and 8 resume the buy and depot scripts;
            // input is restored on every close.
            if(eventId==1){
                openMenu();
            }else if(eventId==6) {
                if(buyMenuCallback!=null) {
                    buyMenuCallback.setRunning(true);
                    buyMenuCallback = null;
                }
            }else if(eventId ==8){
                if(depotMenuCallback!=null) {
                    depotMenuCallback.setRunning(true);
                    depotMenuCallback = null;
                }
            }
            resumeInput();
        }
    }

    /**
     * Resets world and item state for a new game. The four GameWorld flags are set false and then
     * true, so all of them end up true.
     */
    public void initGameData(){
        GameWorld.resetState();
        GameWorld.loadFromStore();
        Item2.initBag();
        mapScene.initHero();
        GameWorld.tasks.removeAllElements();
        GameWorld.finishedTasks.removeAllElements();
        BoxTable.reset();
        GameWorld.skillTutorialShown = false;
        GameWorld.hasWon = false;
        GameWorld.enabled = false;
        GameWorld.manaTipShown = false;

        GameWorld.skillTutorialShown = true;
        GameWorld.hasWon = true;
        GameWorld.enabled = true;
        GameWorld.manaTipShown = true;
    }

    /**
     * Dispatches a script call by name. Arguments are read with readInt, readString and readBoolean
     * in the order the script supplies them, and results go back with pushInt or writeBoolean.
     * Commands that wait for the player pause the script and store it in the matching callback
     * field.
     */
    public void execute(Collider script,String methodName){
        if(methodName.equals("say")){
            if (!MathUtil.sayEnabled) {
                return;
            }
            dialogCallback = script;
            dialogCallback.setRunning(false);
            // The look mode is read first, then the actor id, then the text.
            int lookMode = script.readInt();
            int actorId = script.readInt();
            openSayScene(script.readString(),actorId,lookMode,false);
        }else if(methodName.equals("sayUp")){
            if (!MathUtil.sayEnabled) {
                return;
            }
            dialogCallback = script;
            dialogCallback.setRunning(false);
            int lookMode = script.readInt();
            int actorId = script.readInt();
            openSayScene(script.readString(),actorId,lookMode,true);
        }else if(methodName.equals("return")){
            if(mapScene!=null) {
                mapScene.enterMapState();
            }
        }else if(methodName.equals("showMap")){
            openMap();
        }else if(methodName.equals("toSelect")){
            dialogCallback = script;
            dialogCallback.setRunning(false);
            showSelect(script.readString());
            lockInput();
        }else if(methodName.equals("toSelectSay")){
            dialogCallback = script;
            dialogCallback.setRunning(false);
            String options = script.readString();
            String sayText = script.readString();
            showSelect(options);
            openSayScene(sayText, -1, 0, false);
            // Mode 3 shows the say text together with the option list.
            DialogScene.state = 3;
        }else if(methodName.equals("getSelect")){
            script.pushInt(selectedOption);
        }else if(methodName.equals("toEffect")){
            effectCallback = script;
            effectCallback.setRunning(false);
            openEffect(script.readInt());
        }else if(methodName.equals("clearScript")){
            ResourcePool.keepOnly(script);
        }else if(methodName.equals("initGame")){
            initGameData();
        }else if(methodName.equals("toBigMap")){
            // MapScreen.callback holds the paused script.
            script.setRunning(false);
            MapScreen.callback = script;
            openBigMap();
        }else if(methodName.equals("addSpriteLogo")){
            // The logo commands use logoScene, which exists only after "toLogo"; the image path is
            // read before the sprite path.
            logoScene.setId(script.readInt());
            String imagePath = script.readString();
            String spritePath = script.readString();
            logoScene.addSprite(Renderer.loadSprite(spritePath, imagePath), screenWidth/2, screenHeight/2+25);
            script.setRunning(false);
            logoCallback = script;
        }else if (methodName.equals("addImageLogo")) {
            logoScene.setId(script.readInt());
            int anchor = script.readInt();
            String imagePath = script.readString();
            logoScene.addImage(Renderer.loadImageFile(imagePath), screenWidth/2, screenHeight/2, anchor);
            script.setRunning(false);
            logoCallback = script;
        }else if(methodName.equals("addMusicLogo")){
            logoScene.setId(script.readInt());
            logoScene.addSoundQuestion();
            script.setRunning(false);
            logoCallback = script;
        }else if(methodName.equals("setLogoBgColor")){
            // Components come off the script as blue, green, red.
            int b = script.readInt();
            int g = script.readInt();
            int r = script.readInt();
            logoScene.setBackground(r,g,b);
        }else if(methodName.equals("addG")){
            logoScene.setId(logoScreenId);
            logoScene.addGameLogo();
            script.setRunning(false);
            logoCallback = script;
        }else if(methodName.equals("toLogo")){
            logoCallback = script;
            openLogo();
        }else if(methodName.equals("toMenu")){
            menuScene = null;
            MenuScreen.scriptFile = script.readString();
            openMenu();
        }else if(methodName.equals("loadMusic")){
            playMusic(script.readString(),-1);
        }else if(methodName.equals("gameExit")){
            BeginMidlet.exitGame();
        }
        else if(methodName.equals("toCue")){
            // autoDelay becomes cueAutoDelay and keyDelay becomes cueKeyDelay in showCue. Unless noWait is
            // set, the script waits for the cue to be advanced.
            boolean noWait = script.readBoolean();
            int keyDelay = script.readInt();
            int autoDelay = script.readInt();
            String text = script.readString();
            showCue(text, autoDelay, keyDelay);
            if(!noWait){
                script.setRunning(false);
                cueCallback = script;
            }
        }else if(methodName.equals("gainProp")){
            int count = script.readInt();
            int grade = script.readInt();
            int itemId = script.readInt();
            int itemType = script.readInt();
            // Tries count times to put the same item in the bag. Failures go to the overflow list,
            // and the number that fit is pushed back.
            Item2 item = Item2.create(itemType,itemId,grade);
            int sum = 0;
            for(int i=0; i<count; i++){
                if(Item2.addToBag(item)){
                    GameWorld.updateItemGoals(item,true);
                    sum++;
                }else{
                    GameMenu.placeItem(item);
                }
            }
            script.pushInt(sum);
        }else if(methodName.equals("removeProp")){
            int count = script.readInt();
            int itemId = script.readInt();
            int itemType = script.readInt();
            for(int i=0; i<count; i++){
                Item2.removeItem(itemType,itemId);
            }
        }else if(methodName.equals("addEquip")){
            int targetLevel = script.readInt();
            int grade = script.readInt();
            int itemId = script.readInt();
            int itemType = script.readInt();
            Item2 item = Item2.create(itemType,itemId,grade);
            Item2.advanceLevelTo(item,targetLevel);
            if(!Item2.addCopyToBag(item)){
                GameMenu.placeItem(item);
            }
        }else if(methodName.equals("addMoney")){
            Item2.addGold(script.readInt());
        }else if(methodName.equals("minusMoney")){
            // Negated and passed to Item2.addGold.
            Item2.addGold(-script.readInt());
        }else if(methodName.equals("getMoney")){
            script.pushInt(Item2.goldInBag);
        }else if(methodName.equals("bagIsFull")){
            script.writeBoolean(Item2.isBagFull());
        }else if(methodName.equals("getPropSurplus")){
            script.pushInt(Item2.countEmptySlots());
        }else if(methodName.equals("getPropNum")){
            int itemId = script.readInt();
            script.pushInt(Item2.countItems(script.readInt(),itemId));
        }else if(methodName.equals("randomNum")){
            // max is read before min.
            int max = script.readInt();
            int min = script.readInt();
            script.pushInt(MathUtil.randomRange(min,max));
        }else if(methodName.equals("toBuyMenu")){
            boolean noWait = script.readBoolean();
            int maxLevel = script.readInt();
            int minLevel = script.readInt();
            int category = script.readInt();
            // The three values are passed in reverse order: category, minLevel, maxLevel.
            openShopMenu(category, minLevel, maxLevel);
            if(noWait){
                buyMenuCallback = null;
            }else{
                buyMenuCallback = script;
                script.setRunning(false);
            }
        }else if(methodName.equals("toDepotMenu")){
            boolean noWait = script.readBoolean();
            noteScene.reset();
            noteScene.initTrunkLayout();
            pushView(noteScene);
            if(!noWait){
                depotMenuCallback = script;
                script.setRunning(false);
            }else{
                depotMenuCallback = null;
                GameMenu.depotNoWait = true;
            }
        }else if(methodName.equals("toNoteMenu")){
            openNoteScreen();
        }else if(methodName.equals("addDepot")){
            int grade = script.readInt();
            int itemId = script.readInt();
            int itemType = script.readInt();
            Item2 depotItem = Item2.create(itemType,itemId,grade);
            Item2.addToTrunk(depotItem);
        }else if(methodName.equals("isHaveEquip")){
            // itemId is matched against the item's code and itemType against its kind.
            int itemId = script.readInt();
            int itemType = script.readInt();
            for(int i=0; i<Item2.equipped.length;i++){
                if(Item2.equipped[i]!=null && Item2.equipped[i].type == itemType && Item2.equipped[i].id==itemId){
                    script.writeBoolean(true);
                    return;
                }
            }
            script.writeBoolean(false);
        }else if(methodName.equals("saveProp")){
            // Swaps in empty containers (18 bag, 2 equipment, 18 depot, 2 flags) and zeroed money
            // while keeping the old ones. "revertProp" puts them back and expects a prior
            // "saveProp".
            Item2.ignoreEffects = true;
            savedBag = Item2.bag;
            savedEquip = Item2.equipped;
            savedDepot = Item2.storage;
            savedSkillIds = GameWorld.player.skillIds;
            savedMoney = Item2.goldInBag;
            savedMinMoney = Item2.partialBagGold;
            savedTrunkGold = Item2.goldInTrunk;
            savedPartialTrunkGold = Item2.partialTrunkGold;
            Item2.bag = new Item2[18];
            Item2.equipped = new Item2[2];
            Item2.storage = new  Item2[18];
            GameWorld.player.skillIds = new byte[2];
            Item2.goldInBag = 0;
            Item2.partialBagGold = 0;
            Item2.goldInTrunk = 0;
            Item2.partialTrunkGold = 0;
        }else if(methodName.equals("revertProp")){
            Item2.ignoreEffects = false;
            Item2.bag = savedBag;
            Item2.equipped = savedEquip;
            Item2.storage = savedDepot;
            GameWorld.player.skillIds = savedSkillIds;
            Item2.goldInBag = savedMoney;
            Item2.partialBagGold = savedMinMoney;
            Item2.goldInTrunk = savedTrunkGold;
            Item2.partialTrunkGold = savedPartialTrunkGold;
            savedBag = null;
            savedEquip = null;
            savedDepot = null;
            savedSkillIds = null;
        }else if(methodName.equals("clearProp")){
            // Empties the containers at their current sizes.
            Item2.storage = new Item2[Item2.trunkCapacity];
            Item2.bag = new Item2[Item2.capacity];
            Item2.equipped = new Item2[2];
            Item2.goldInBag = 0;
            Item2.goldInTrunk = 0;
            Item2.partialBagGold = 0;
            Item2.partialTrunkGold = 0;
        }else if(methodName.equals("enlargeProp")){
            Item2.enlargeBag(script.readInt());
            GameWorld.saveToStore();
        }else if(methodName.equals("addGameNum")){
            int add = script.readInt();
            // Item2.gameSlots counts in sixes: adding 1 raises it by 6, and "getGameNum" returns
            // gameSlots/6, just as "gridNum" returns Item2.capacity/6.
            Item2.gameSlots+=add*6;
            Item2.enlargeBag(add);
            GameWorld.saveToStore();
        }else if(methodName.equals("setMoneyLimit")){
            Item2.goldStackLimit = script.readInt();
            // Bag slots of kind 4 are cleared, then the old money total is re-added from zero
            // through Item2.addGold under the new limit.
            for(int i=0; i<Item2.capacity; i++){
                if (Item2.bag[i] != null &&Item2.bag[i].type==Item2.MONEY) {
                    Item2.bag[i] = null;
                }
            }
            int resetMoney = Item2.goldInBag;
            Item2.goldInBag = 0;
            Item2.partialBagGold = 0;
            Item2.addGold(resetMoney);
            GameWorld.saveToStore();
        }else if(methodName.equals("getMoneyLimit")){
            script.pushInt(Item2.goldStackLimit);
        }else if(methodName.equals("setStart")){
            int count = script.readInt();
            subtitleTexts = new String[count];
            // Texts are read in reverse, so the first one read fills the last slot.
            for(int i=count-1; i>=0; i--){
                subtitleTexts[i] = script.readString();
            }
            String imagePath = script.readString();
            subtitleSprite = Renderer.loadSprite(script.readString(),imagePath);
            // This sequence ends when the sprite reaches action 4. Text 1 scrolls first, and the
            // skip key is honoured.
            subtitleEndAction = 4;
            subtitleIndex = 1;
            layoutSubtitle(subtitleIndex,subtitleTexts[subtitleIndex]);
            subtitleActive = true;
            skipAllowed = false;
            subtitleScript = script;
            subtitleScript.setRunning(false);
        }else if(methodName.equals("subtitles")){
            subtitleTexts = new String[1];
            subtitleTexts[0] = script.readString();
            subtitleIndex = 0;
            layoutSubtitle(0, subtitleTexts[0]);
            subtitleActive = true;
            skipAllowed = false;
            subtitleNoWait = true;
            subtitleScript = script;
            subtitleScript.setRunning(false);
        }else if(methodName.equals("setOver")){
            int count = script.readInt();
            subtitleTexts = new String[count];
            for(int i=count-1; i>=0; i--){
                subtitleTexts[i] = script.readString();
            }
            String imagePath = script.readString();
            subtitleSprite = Renderer.loadSprite(script.readString(),imagePath);
            // This sequence starts at sprite action 6, ends on the last action and cannot be
            // skipped.
            subtitleSprite.setAction(6);
            subtitleEndAction = (byte)(subtitleSprite.getActionCount()-1);
            skipAllowed = true;
            subtitleIndex = 1;
            layoutSubtitle(subtitleIndex,subtitleTexts[subtitleIndex]);
            subtitleActive = true;
            subtitleScript = script;
            subtitleScript.setRunning(false);
        }else if(methodName.equals("gridNum")){
            script.pushInt(Item2.capacity/6);
        }else if(methodName.equals("getGameNum")){
            script.pushInt(Item2.gameSlots/6);
        }else if(methodName.equals("setMoneyMultiple")){
            Item2.moneyMultiple = (byte)script.readInt();
            GameWorld.saveToStore();
        }else if(methodName.equals("setExpMultiple")){
            Item2.expMultiple = (byte)script.readInt();
            GameWorld.saveToStore();
        }
        else if(methodName.equals("getMoneyMultiple")){
            script.pushInt(Item2.moneyMultiple);
        }else if(methodName.equals("getExpMultiple")){
            script.pushInt(Item2.expMultiple);
        }else if(methodName.equals("setDropMultiple")){
            Item2.dropMultiple = (byte)script.readInt();
            GameWorld.saveToStore();
        }else if(methodName.equals("getDropMultiple")){
            script.pushInt(Item2.dropMultiple);
        }else if(methodName.equals("getMoneyMax")){
            script.pushInt(Item2.maxGold);
        }else if(methodName.equals("getEquipMax")){
            script.writeBoolean(Item2.equipMax);
        }else if(methodName.equals("setEquipMax")){
            Item2.equipMax = script.readBoolean();
            GameWorld.saveToStore();
        }else if(methodName.equals("getMinMoney")){
            script.pushInt(Item2.partialBagGold);
        }
        else if(methodName.equals("getRevert")){
            script.writeBoolean(Item2.autoRestore);
        }
        else if(methodName.equals("setRevert")){
            Item2.autoRestore = script.readBoolean();
            GameWorld.saveToStore();
        }
        else if(methodName.equals("getNum")){
            // Always answers 99999.
            script.pushInt(99999);
        }
    }

    /**
     * Does nothing if the note screen is already on the stack.
     */
    public static void openNoteScreen(){
        if(!views.contains(noteScene)) {
            noteScene.reset();
            noteScene.enterNoteListMode();
            pushView(noteScene);
            lockInput();
        }
    }

    /**
     * A message equal to the last queued text is dropped, so repeated calls don't stack copies.
     * Otherwise it is queued, the cue becomes visible and both delays restart from now.
     */
    public static void showCue(String message,int autoDelay,int keyDelay){
        if(cueLines.size()>1 && ((String)cueLines.elementAt(cueLines.size()-2)).equals(message)){
            return;
        }
        cueVisible = true;
        queueCue(message);
        lastTickTime=System.currentTimeMillis();
        GameCanvas.cueAutoDelay = autoDelay;
        GameCanvas.cueKeyDelay = keyDelay;
    }

    /**
     * Advances to the next cue pair and clears the queue after the last one. With fromNoteScreen the note
     * screen's waiting script resumes; otherwise cueCallback does.
     */
    public static void advanceCue(boolean fromNoteScreen){
        cueIndex++;
        if(cueIndex >= cueLines.size()/2){
            cueVisible = false;
            cueIndex = 0;
            cueLines.removeAllElements();
        }
        if(fromNoteScreen){
            GameMenu.popupVisible = false;
            if(noteScene.cueSms!=null) {
                noteScene.cueSms.setRunning(true);
                noteScene.cueSms = null;
            }
            System.out.println("AAAAAAAAAAAAAAAA");
        }else{
            if(cueCallback!=null) {
                cueCallback.setRunning(true);
                cueCallback = null;
                System.out.println("CCCCCCCCCCCCCCCCCCC");
            }
            System.out.println("BBBBBBBBBBBBBBBBBB");
        }
    }

    /**
     * Centres the box (x 32, y 136 on 240x320) and stores the text with an estimated height:
     * character count times charWidth, divided by 170 and rounded up, times fontHeight+1. Twenty
     * characters of width 12 give 240 px, so 2 lines, and with fontHeight 12 a height of 26.
     */
    public static void queueCue(String txt){
        dialogY = (short) (screenHeight/2-24);
        dialogX = (short) ((screenWidth-dialogWidth)/2);
        if(uiFrame==null){
            uiFrame = new Frame();
            uiFrame.load("/ui/k5.ini");
        }
        cueLines.addElement(txt);
        int textWidth = charWidth * txt.length();
        cueLines.addElement(""+((textWidth/170+(textWidth%170==0?0:1)) * (fontHeight+1)));
    }

    /**
     * 统计文本所占行数。
     * @param text 文本内容
     * @param maxWidth 一行的最大宽度
     * @return 多少个文本行
     */
    public static int countLines(String text,int maxWidth){
        // "/n" and "/m" start a new row, and a row also breaks when the running width reaches
        // maxWidth; the final character adds the last row. An empty string returns 0, and "ab" on
        // a wide line returns 1.
        int len = text.length();
        int rowWidth = 0;
        int rows = 0;
        for(int i=0; i<len; i++){
            if(i<len-2){
                if(text.substring(i, i+2).equals("/n")){
                    i+=2;
                    if(i<len-3){
                        rowWidth = font.stringWidth(text.substring(i+2,i+3));
                    }
                    rows++;
                }
                if(i<len-2 && text.substring(i, i+2).equals("/m")){
                    i+=2;
                    if(i<len-3){
                        rowWidth = font.stringWidth(text.substring(i+2,i+3));
                    }
                    rows++;
                }
            }
            if(i<len-1){
                rowWidth+=font.stringWidth(text.substring(i, i+1));
            }
            if(rowWidth>=maxWidth){
                if(i<len-1){
                    rowWidth = font.stringWidth(text.substring(i, i+1));
                }
                rows++;
            }
            if(i==len-1){
                rows++;
                break;
            }
        }
        return rows;
    }

    /**
     * Only the first of nested calls saves controlEnabled, so a single resumeInput restores the
     * value from before the first lock, however many locks were taken.
     */
    public static void lockInput(){
        if(!inputLocked){
            savedInputState = GameWorld.controlEnabled;
            GameWorld.controlEnabled = false;
            inputLocked = true;
        }
    }

    public static void resumeInput(){
        if(inputLocked){
            GameWorld.controlEnabled = savedInputState;
            inputLocked = false;
        }
    }

    /**
     * Opens the confirm dialog, centred like the cue box, with its height from countLines at 170
     * px, and locks input.
     */
    public static void showDialog(String text){
        dialogY = (short) (screenHeight/2-24);
        dialogX = (short) ((screenWidth-dialogWidth)/2);
        if(uiFrame==null){
            uiFrame = new Frame();
            uiFrame.load("/ui/k5.ini");
        }
        dialogText = text;
        dialogHeight = (short)(countLines(text,170) * (fontHeight+1));
        dialogShown = true;
        lockInput();
    }

    /**
     * Input is restored only when restoreInput is true; otherwise it stays locked.
     */
    public static void hideDialog(boolean restoreInput){
        dialogShown = false;
        dialogText = null;
        if(restoreInput){
            resumeInput();
        }
    }

    /**
     * Frame height is text height plus 10, plus a button row of fontHeight + 4. The two labels are
     * queued at the bottom-left and bottom-right corners on layer 2000.
     */
    public static void drawDialog(Graphics g){
        if(!dialogShown){
            return;
        }
        int allContentHeight = dialogHeight+10;
        int buttonHeight = fontHeight +4;
        int allHeight = allContentHeight+buttonHeight;
        if(uiFrame != null) {
            uiFrame.paint(g,dialogX, dialogY, dialogWidth, allHeight);
        }
        MathUtil.drawWrapped(dialogText, screenWidth/2, dialogY+5, 170, 17, 0xffffff);
        Renderer.drawString("确定", dialogX+5, dialogY+allHeight-3, 36, 0xffffff, 2000);
        Renderer.drawString("取消", dialogX+dialogWidth-5, dialogY+allHeight-3, 40, 0xffffff, 2000);
    }
}
