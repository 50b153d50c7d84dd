/*
 * Runs named commands sent by a script (the Collider argument) against static game-world state:
 * camera, player, enemy and NPC lists, tasks, timers, save slots and a fire sequence.
 * handleCommand matches the command string, takes its arguments through readInt, readString and
 * readBoolean, and answers through push or pushInt. Arguments are consumed in the order the code
 * reads them, which is often not the order the values are used. Some commands pause the script
 * with setRunning(false) and keep it in bossScript, becomeScript or activePanel so other code can
 * resume it. Tile numbers become pixels by multiplying by 16.
 */
package unnamed;
import java.util.Vector;

public class GameWorld extends Screen implements Updatable, ScriptHandler {
    public static Camera camera;
    public static byte cameraSpeed = 10;
    public static Collider activeScreen;
    public static Entity[] actors;
    public static Monster player;
    /**
     * Holds Item objects; the NPC commands look entries up here by id and cast them to Item.
     */
    public static Vector npcList = new Vector<>();
    private static Vector pendingUnits = new Vector<>();
    /**
     * Holds Monster objects, searched by id and filtered by enemyType in clearEnemy and
     * setMachinery.
     */
    public static Vector enemies = new Vector<>();
    /**
     * Emptied together with enemies when clearEnemy removes type 2.
     */
    private static Vector specialEnemies = new Vector<>();
    private static Vector pendingEffects = new Vector<>();
    public static Vector dropList = new Vector<>();
    public static byte mapId;
    private static Collider activeGroup;
    private static Collider cachedInput;
    public static Collider activePanel;
    public static Collider bossScript;
    public static boolean mapChanged;
    public static boolean canAttack = true;
    public static boolean hasKey;
    public static boolean enabled;
    private static byte subState;
    /**
     * cameraX, cameraY, cameraLeft and cameraTop are written by setNowCamera, setOldCamera and
     * setCamera, and partly by backMap.
     */
    static short cameraTop;
    static short cameraLeft;
    static short cameraY;
    static short cameraX;
    public static boolean demoMode;
    public static boolean visible = true;
    public static boolean inputEnabled = true;
    static Vector eventQueue;
    public static Vector pendingMessages = new Vector<>();
    public static short npcId;
    public static boolean dirty;
    public static boolean backToTown = false;
    /**
     * The back* fields form a snapshot that the getBack* commands report and that backMap
     * restores.
     */
    public static String backMapName;
    public static String backMap;
    public static String backMapKey;
    public static short backPlayerX;
    public static short backPlayerY;
    public static short backCameraTop;
    public static short backCameraLeft;
    public static short backCameraY;
    public static short backCameraX;
    public static byte backPlayerDir;
    public static boolean eventActive;
    boolean busy;
    /**
     * tasks holds Task objects; finishedTasks holds Integer task ids marked by setOnlyMission and
     * checked by getMissionLabel and setMissionNpc.
     */
    public static Vector tasks = new Vector<>();
    public static Vector finishedTasks = new Vector<>();
    public static boolean allowNpcActions = true;
    /**
     * Countdown state that setWantTime sets, with elapsedTime reset on every call.
     */
    public static short elapsedTime;
    public static short wantTime;
    public static boolean timerActive;
    public static boolean hasTempSave;
    /**
     * Slot number used by saveTemp and delectTemp for the temporary save.
     */
    public static byte tempSlot = 3;
    private Vector localEffects = new Vector<>();
    /**
     * fireData, baseDamage and fireLevel are filled by addFire, which also resets fireIndex to 0
     * and fireTimer to 10.
     */
    public static byte[] fireData;
    public static int fireTimer;
    public static byte fireIndex;
    public static short fireLevel = 0;
    public static byte baseDamage = 0;
    public static boolean bossFlag;
    public static boolean aiEnabled = true;
    public static byte bossAiLevel;
    public short stepSize = 10;
    public static boolean drawSun;
    /**
     * setBossAiLevel clears this reference whenever it changes bossAiLevel.
     */
    static Monster bossEnemy;
    public static byte killCount;
    /**
     * The hint fields are set by setHintSite with pixel coordinates and a timer of 20.
     */
    public short hintX;
    public short hintY;
    public short hintTimer;
    public boolean showHint;
    private short tickCount;
    /**
     * beginBecome sets this flag and keeps its paused script in becomeScript.
     */
    private boolean becomeActive;
    Collider becomeScript;
    /**
     * Pushed by getBuyGame and persisted through saveBackgroundRecord and loadBackgroundRecord.
     */
    static byte buyGame = 0;

    /**
     * Compares the command with each known name in turn; a name matching nothing goes to
     * handleExtraCommand, so a name handled here always takes priority over the same name there.
     */
    public void handleCommand(Collider script, String command) {
        if (command.equals("getBuyGame")) {
            script.pushInt(buyGame);
            System.out.println("buyGame = " + buyGame);
        } else if (command.equals("setBuyGame")) {
            // The new value is written to the background record right away, so it stays even if no
            // other save follows.
            buyGame = (byte) script.readInt();
            saveBackgroundRecord();
            System.out.println("buyGame = " + buyGame);
        } else if (command.equals("loadBuyGame")) {
            loadBackgroundRecord();
            System.out.println("buyGame = " + buyGame);
        } else if (command.equals("addArrow")) {
            // The first value read is passed unchanged, the second becomes (n+1)*16 and the third
            // n*16+8; for example 5, 2, 3 gives spawnSpecialObject(5, 48, 56).
            int hint_x = script.readInt();
            int hint_type = script.readInt();
            int hint_y = script.readInt();
            spawnSpecialObject(hint_x, (hint_type + 1) * 16, hint_y * 16 + 8);
        } else if (command.equals("addArrowXY")) {
            // Java evaluates arguments left to right, so the three ints reach spawnSpecialObject
            // in read order and unscaled.
            spawnSpecialObject(script.readInt(), script.readInt(), script.readInt());
        } else if (command.equals("setNowCamera")) {
            // cameraX and cameraY include the GameScene offset, while cameraLeft and cameraTop
            // hold the bare camera position.
            cameraX = (short) (camera.getX() + GameScene.offsetX);
            cameraY = (short) (camera.getY() + GameScene.offsetY);
            cameraLeft = (short) camera.getX();
            cameraTop = (short) camera.getY();
        } else if (command.equals("setOldCamera")) {
            // Goes back to the camera's base position with zero left and top values.
            cameraX = camera.baseX;
            cameraY = camera.baseY;
            cameraLeft = 0;
            cameraTop = 0;
        } else if (command.equals("addNpcSprite")) {
            String npcPic = script.readString();
            String npcAnime = script.readString();
            int index = script.readInt();
            // Loads the sprite with the animation name first and the picture name second, the
            // reverse of the read order.
            Item item = (Item) findUnitById(index, npcList);
            item.sprite = SpriteLoader.load(npcAnime, npcPic);
        } else if (command.equals("drawSun")) {
            drawSun = true;
        } else if (command.equals("bossCartoon")) {
            // Reads the animation state, then the enemy id; if no enemy has that id, nothing
            // changes and the script keeps running.
            int cartoon = script.readInt();
            int enemyId = script.readInt();
            Monster enemy = (Monster) findUnitById(enemyId, enemies);
            if (enemy != null) {
                enemy.state = (byte) cartoon;
                enemy.phase = 0;
                // The script is paused and kept in bossScript, and NPC actions and AI are switched
                // back on so the boss animation can play.
                bossScript = script;
                script.setRunning(false);
                allowNpcActions = true;
                aiEnabled = true;
            }
        } else if (command.equals("getKillEnemy")) {
            script.pushInt(killCount);
        } else if (command.equals("getPlayerLevel")) {
            script.pushInt(player.level);
        } else if (command.equals("setPlayerLevel")) {
            int level = script.readInt();
            player.setLevel(level);
        } else if (command.equals("setDesignation")) {
            // accepted but has no effect
            ;
        } else if (command.equals("setIsBackTown")) {
            backToTown = script.readBoolean();
        } else if (command.equals("getBackTown")) {
            script.push(backToTown);
        } else if (command.equals("getBackMap")) {
            script.push(backMap);
        } else if (command.equals("getBackMapName")) {
            script.push(backMapName);
        } else if (command.equals("getBackMapKsox")) {
            script.push(backMapKey);
        } else if (command.equals("getBackPlayerX")) {
            script.pushInt(backPlayerX);
        } else if (command.equals("getBackPlayerY")) {
            script.pushInt(backPlayerY);
        } else if (command.equals("getBackPlayerDir")) {
            script.pushInt(backPlayerDir);
        } else if (command.equals("backMap")) {
            cameraTop = backCameraTop;
            cameraLeft = backCameraLeft;
            cameraY = backCameraY;
            cameraY = backCameraX;
            // The player's position and direction come from the back* snapshot; mapChanged and
            // setMode(1) make the map reload, the camera recentres on the hero, and backToTown is
            // cleared.
            player.setPosition(backPlayerX, backPlayerY);
            player.direction = backPlayerDir;
            mapChanged = true;
            setMode(1);
            centerCameraOnHero();
            backToTown = false;
        } else if (command.equals("saveEvent")) {
            // Moves the player for the moment to the given tile, y read first as (n+1)*16 and x as
            // n*16+8, saves, then puts the real position back; tile y 4 and x 2 save as 80 and 40.
            short sx = player.x;
            short sy = player.y;
            player.y = (short) ((script.readInt() + 1) * 16);
            player.x = (short) (script.readInt() * 16 + 8);
            saveGameState();
            player.x = sx;
            player.y = sy;
        } else if (command.equals("removeEvent")) {
            eventActive = false;
            // Clears the flag and drops the stored "event" record from RmsStream.
            RmsStream.evict("event");
        } else if (command.equals("loadEvent")) {
            loadGameState();
        } else if (command.equals("clearEnemy")) {
            int enemyType = script.readInt();
            // Walks the list from the end so removing an element does not shift indexes not yet
            // visited.
            for (int i = enemies.size() - 1; i >= 0; i--) {
                if (((Monster) enemies.elementAt(i)).enemyType == enemyType) {
                    enemies.removeElementAt(i);
                }
            }
            if (enemyType == 2) {
                specialEnemies.removeAllElements();
            }
            // Marks the world as changed once the enemies are removed.
            dirty = true;
        } else if (command.equals("setWantTime")) {
            int time = script.readInt();
            this.setWantTime(time);
        } else if (command.equals("setBossAiLevel")) {
            bossAiLevel = (byte) script.readInt();
            bossEnemy = null;
        } else if (command.equals("setBossState")) {
            // Reads state, then phase, then the enemy id.
            int state = script.readInt();
            int phase = script.readInt();
            Monster enemy = (Monster) findUnitById(script.readInt(), enemies);
            enemy.phase = (byte) phase;
            enemy.state = (byte) state;
        } else if (command.equals("setRunBoss")) {
            aiEnabled = script.readBoolean();
        } else if (command.equals("playerChange")) {
            // accepted but has no effect
            ;
        } else if (command.equals("beginBecome")) {
            becomeActive = true;
            this.becomeScript = script;
            script.setRunning(false);
        } else if (command.equals("addMission")) {
            // Reads the picture then the animation, but addTask takes them in the other order,
            // with 1 as its second argument.
            String npcPic = script.readString();
            String npcAnime = script.readString();
            int taskId = script.readInt();
            addTask(taskId, 1, npcAnime, npcPic);
        } else if (command.equals("setHintSite")) {
            // The y tile is read before x; both are turned into pixels with +8, so tile 3 becomes
            // 56.
            this.hintY = (short) (script.readInt() * 16 + 8);
            this.hintX = (short) (script.readInt() * 16 + 8);
            this.showHint = true;
            this.hintTimer = 20;
        } else if (command.equals("removeMission")) {
            // Only the first task with a matching id is removed; its NPC loses its script when
            // npcId is non-zero, and the return leaves handleCommand at once.
            int taskId = script.readInt();
            int size = tasks.size();
            for (int i = 0; i < size; i++) {
                Task task = (Task) tasks.elementAt(i);
                if (task.id == taskId) {
                    if (task.npcId != 0) {
                        Item item = (Item) findUnitById(task.npcId, npcList);
                        if (item != null) {
                            item.setScript(null);
                        }
                    }
                    tasks.removeElementAt(i);
                    return;
                }
            }
        } else if (command.equals("missionIsOver")) {
            int taskId = script.readInt();
            // Pushes the boolean result of isTaskComplete for the id read.
            script.push(isTaskComplete(taskId));
        } else if (command.equals("setMissionFinish")) {
            // The flag is read before the task id; a task no longer in the list only logs a
            // message.
            boolean state = script.readBoolean();
            int taskId = script.readInt();
            Task task = findTask(taskId);
            if (task != null) {
                task.finished = state;
            } else {
                System.out.println("任务已删除  " + taskId);
            }
        } else if (command.equals("setMissionLabel")) {
            // Reads the label text, the label id, then the task id; setting a label also marks the
            // task unfinished.
            String label = script.readString();
            int labelId = script.readInt();
            int taskId = script.readInt();
            Task task = findTask(taskId);
            if (task != null) {
                task.label = (byte) labelId;
                task.finished = false;
                // Splitting on '|' gives one part: content only; two: content and note; three:
                // title, target, content; four or more: title, target, content, note, with extra
                // parts ignored. A target of "无" is stored as an empty string, so "A|无|B" gives
                // title A, empty target, content B.
                String[] categories = MathUtil.split(label, '|');
                if (categories.length == 1) {
                    task.content = label;
                } else if (categories.length == 2) {
                    task.content = categories[0];
                    task.note = categories[1];
                } else if (categories.length == 3) {
                    task.title = categories[0];
                    if (categories[1].equals("无")) {
                        task.target = "";
                    } else {
                        task.target = categories[1];
                    }
                    task.content = categories[2];
                } else {
                    task.title = categories[0];
                    if (categories[1].equals("无")) {
                        task.target = "";
                    } else {
                        task.target = categories[1];
                    }
                    task.content = categories[2];
                    task.note = categories[3];
                }

                // Clears old enemy and prop records before the new content is parsed, so targets
                // from an earlier label do not carry over.
                task.stepCount = 0;
                task.recordCount = 0;
                task.enemyGroups = (byte[][]) null;
                task.enemyCounts = null;
                task.enemyKills = null;
                task.propIds = null;
                task.propCounts = null;
                task.propOwned = null;
                String content = task.content;
                int length = content.length();

                // Markers in the text: '#' enemy kill record, '@' prop step, '*' kill all living enemies
                for (int i = 0; i < length - 4; i++) {
                    if (content.charAt(i) == '#') {
                        // For '#', one digit gives the count N, N two-digit enemy types follow,
                        // one character is skipped, then comes a two-digit kill count; "#20305x12"
                        // records types 3 and 5 with 12 kills.
                        int count = Integer.parseInt(content.substring(i + 1, i + 2));
                        byte[] enemyTypes = new byte[count];
                        for (int n = 0; n < count; n++) {
                            enemyTypes[n] = (byte) Integer.parseInt(content.substring(i + 2 + n * 2, i + 4 + n * 2));
                        }
                        this.addTaskRecord(task, enemyTypes,
                                Integer.parseInt(content.substring(i + 3 + count * 2, i + 5 + count * 2)));
                        i += 5 + count * 2;
                    } else if (content.charAt(i) == '@') {
                        // For '@', two digits give the prop id, one character is skipped, then two
                        // digits give the count; "@07x03" adds prop 7 with count 3.
                        this.appendTaskStep(task, Integer.parseInt(content.substring(i + 1, i + 3)),
                                Integer.parseInt(content.substring(i + 4, i + 6)));
                        i += 6;
                    } else if (content.charAt(i) == '*') {
                        // For '*', the target is the number of enemies alive at this moment,
                        // recorded under enemy type 0.
                        int liveEnemies = this.countLiveEnemies();
                        this.addTaskRecord(task, new byte[]{0}, liveEnemies);
                        i += 6;
                    }
                }
            } else {
                System.out.println("任务已删除  " + taskId);
            }
        } else if (command.equals("getMissionLabel")) {
            int taskId = script.readInt();
            Task task = findTask(taskId);
            // Pushes the label of an active task, -1 if the id is in finishedTasks, and 0 if the
            // id is found in neither.
            if (task != null) {
                script.pushInt(task.label);
            } else {
                int size = finishedTasks.size();
                for (int i = 0; i < size; i++) {
                    if (((Integer) finishedTasks.elementAt(i)).intValue() == taskId) {
                        System.out.println("已完成任务     " + taskId);
                        script.pushInt(-1);
                        return;
                    }
                }

                System.out.println("没有任务     " + taskId);
                script.pushInt(0);
            }
        } else if (command.equals("setOnlyMission")) {
            // Adds the id without checking whether it is already there.
            finishedTasks.addElement(new Integer(script.readInt()));
        } else if (command.equals("addMissionEnemy")) {
            // Reads the kill count, the enemy type, then the task id, and adds a single-type kill
            // record.
            int count = script.readInt();
            int enemyType = script.readInt();
            Task task = findTask(script.readInt());
            if (task != null) {
                this.addTaskRecord(task, new byte[]{(byte) enemyType}, count);
            }
        } else if (command.equals("addMissionProp")) {
            // Reads the count, the prop id, then the task id.
            int count = script.readInt();
            int propId = script.readInt();
            Task task = findTask(script.readInt());
            if (task != null) {
                this.appendTaskStep(task, propId, count);
            }
        } else if (command.equals("setMissionNpc")) {
            // For an existing task, the old NPC's script is cleared before the new npc id is
            // stored.
            int npc = script.readInt();
            int taskId = script.readInt();
            Task task = findTask(taskId);
            if (task != null) {
                Item item = (Item) findUnitById(task.npcId, npcList);
                if (item != null) {
                    item.setScript(null);
                }
                task.npcId = (byte) npc;
            } else {
                // A task id already in finishedTasks is never created again; otherwise a new Task
                // with label 0 is added, with both ids narrowed to byte.
                int size = finishedTasks.size();
                for (int i = 0; i < size; i++) {
                    if (((Integer) finishedTasks.elementAt(i)).intValue() == taskId) {
                        return;
                    }
                }

                Task newTask = new Task();
                newTask.id = (byte) taskId;
                newTask.npcId = (byte) npc;
                newTask.label = 0;
                tasks.addElement(newTask);
            }
        } else if (command.equals("setMissionScript")) {
            String taskScript = script.readString();
            Task task = findTask(script.readInt());
            if (task != null) {
                task.script = taskScript;
            }
        } else if (command.equals("addPlayerAttribute")) {
            // Adds to the player's unspent attribute points; the read value is narrowed to short
            // first.
            player.attributePoints += (short) script.readInt();
        } else if (command.equals("addFire")) {
            String fireText = script.readString();
            baseDamage = (byte) script.readInt();
            fireLevel = (short) script.readInt();
            // Every two characters of the text make one entry of fireData, so a ten-character text
            // gives five entries.
            int length = fireText.length();
            fireData = new byte[length / 2];

            // two digits per entry, "+" picks a random value
            for (int i = 0; i < length; i += 2) {
                if (fireText.substring(i, i + 1).equals("+")) {
                    // The value is random(2,4)*10 + random(1,5); results 3 and 2 give 32.
                    fireData[i / 2] = (byte) (MathUtil.random(2, 4) * 10 + MathUtil.random(1, 5));
                } else {
                    fireData[i / 2] = (byte) Integer.parseInt(fireText.substring(i, i + 2));
                }
            }

            // Resetting index and timer starts the new fire sequence from its first entry.
            fireIndex = 0;
            fireTimer = 10;
        } else if (command.equals("setIsSave")) {
            GameMenu.enabled = script.readBoolean();
        } else if (command.equals("getIsSave")) {
            script.push(GameMenu.enabled);
        } else if (command.equals("saveTemp")) {
            // Works like saveEvent, but writes to slot tempSlot and then sets hasTempSave.
            short sx = player.x;
            short sy = player.y;
            player.y = (short) ((script.readInt() + 1) * 16);
            player.x = (short) (script.readInt() * 16 + 8);
            saveGameSlot(tempSlot);
            player.x = sx;
            player.y = sy;
            hasTempSave = true;
        } else if (command.equals("delectTemp")) {
            deleteGameSlot(tempSlot);
            hasTempSave = false;
        } else if (command.equals("setCamera")) {
            // Reads x, y, left, top in tiles and stores each as pixels; tile 5 becomes 80.
            cameraX = (short) (script.readInt() * 16);
            cameraY = (short) (script.readInt() * 16);
            cameraLeft = (short) (script.readInt() * 16);
            cameraTop = (short) (script.readInt() * 16);
        } else if (command.equals("setCanAttack")) {
            canAttack = script.readBoolean();
        } else if (command.equals("setMachinery")) {
            // The three cartoon values are read in reverse, third first, then the machine id.
            int third = script.readInt();
            int second = script.readInt();
            int first = script.readInt();
            int machineId = script.readInt();
            Monster machine = null;

            // Searches from the end, so if several enemies share the id the last one in the list
            // is used.
            for (int d = enemies.size() - 1; d >= 0; --d) {
                Monster candidate = (Monster) enemies.elementAt(d);
                if (candidate.id == machineId) {
                    machine = candidate;
                    break;
                }
            }

            // If no enemy has the id, a message names it and the command ends without changing
            // anything.
            if (machine == null) {
                GameScene.showMessage("setEnemyCartoon wrong:" + machineId);
                return;
            }

            machine.setCartoon(first, second, third);
        } else if (command.equals("searchWay")) {
            // The two targets are passed to moveTo in the reverse of their read order; the script
            // waits in activePanel while the player walks at speed 40.
            int targetA = script.readInt();
            int targetB = script.readInt();
            player.autoMoving = true;
            player.moveTo(targetB, targetA);
            player.setMoveSpeed(40);
            script.setRunning(false);
            activePanel = script;
        } else if (command.equals("setNpcLayout")) {
            int layout = script.readInt();
            Item item = (Item) findUnitById(script.readInt(), npcList);
            if (item != null) {
                // hasLayout is set together with layout, so the layout value is marked as in use.
                item.hasLayout = true;
                item.layout = (short) layout;
            }
        } else if (command.equals("setNpcCollision")) {
            int collisionWidth = script.readInt();
            int collisionHeight = script.readInt();
            Item item = (Item) findUnitById(script.readInt(), npcList);
            if (item != null) {
                // Width is read before height; both are narrowed to short.
                item.collisionHeight = (short) collisionHeight;
                item.collisionWidth = (short) collisionWidth;
            }
        } else if (command.equals("setMultiple")) {
            // Sets the multiplier shared by all Monster instances.
            Monster.expMultiplier = (byte) script.readInt();
        } else if (command.equals("isDemo")) {
            demoMode = script.readBoolean();
        } else {
            this.handleExtraCommand(script, command);
        }
    }

    /**
     * Counts non-null, living enemies whose enemyType is not 4, walking from the end; the '*' task
     * marker uses it.
     */
    private int countLiveEnemies() {
        int count = 0;

        for (int i = enemies.size() - 1; i >= 0; --i) {
            Monster enemy = (Monster) enemies.elementAt(i);
            if (enemy != null && enemy.alive && enemy.enemyType != 4) {
                ++count;
            }
        }

        return count;
    }

    // A time of 0 switches the countdown off
    private void setWantTime(int time) {
        if (time == 0) {
            wantTime = 0;
            timerActive = false;
            elapsedTime = 0;
        } else {
            // Every call resets elapsedTime to 0, so giving a new time restarts the countdown from
            // zero.
            wantTime = (short) time;
            timerActive = true;
            elapsedTime = 0;
        }
    }

}
