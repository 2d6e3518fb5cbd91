import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameData
{
    private static GameData instance;

    public static GameData getInstance()
    {
        if (instance == null)
        {
            instance = new GameData();
        }
        return instance;
    }

    // ---- save slots, save and load, paid-item records (title and save) ----
    // RMS: "dpcq2_1", "dpcq2_2" hold one record each, the slot's game; "dpcq2_s" holds ShopMenu.states
    // [slot] = {used (0 empty), role (roleNames), level}
    public static int[][] saveInfo;
    public static int saveSlot;

    /** At start: the paid-item states and both slots' summaries. */
    public static void load()
    {
        try
        {
            // readFully fills the existing ShopMenu.states array. A missing store throws, and
            // states keeps its values.
            read("dpcq2_s").readFully(ShopMenu.states);
        }
        catch (Exception e)
        {
            // nothing bought yet
        }
        saveInfo = new int[2][];
        for (int slot = 0; slot < 2; slot++)
        {
            try
            {
                // Only the first array of the slot, the summary, is read, so the title shows both
                // slots without loading either game.
                saveInfo[slot] = (int[]) get(read(slotName(slot)));
            }
            catch (Exception e)
            {
                // An unreadable slot gets {0, 0, 0} and shows as empty.
                saveInfo[slot] = new int[3];
            }
        }
    }

    /** Continue: restores what save wrote into the slot; the world then starts on the saved map and place. */
    public static void load(int slot)
    {
        // The 19 parts in the order save writes them. Any read failure returns before a single
        // value is changed, so a game is never half restored.
        Object[] parts = new Object[19];
        try
        {
            DataInputStream in = read(slotName(slot));
            for (int i = 0; i < parts.length; i++)
            {
                parts[i] = get(in);
            }
        }
        catch (Exception e)
        {
            return;
        }
        int[] v = (int[]) parts[1];
        boolean[] b = (boolean[]) parts[2];
        // The level comes from the summary {used, role, level}.
        Game.level = ((int[]) parts[0])[2];
        Game.gold = v[0];
        Game.money = v[1];
        Game.fireOwned = v[2];
        Game.reputation = v[3];
        Game.keys = v[4];
        Game.alchemyExp = v[5];
        targetMap = v[6];
        targetX = v[7];
        targetY = v[8];
        Game.canFly = b[0];
        Game.flagA = b[1];
        Game.flagB = b[2];
        Game.inventory = (short[][][]) parts[3];
        Game.recipes = (short[][]) parts[4];
        Game.fireExp = (int[]) parts[5];
        Game.activeFire = (int[]) parts[6];
        Game.skillLevels = (int[]) parts[7];
        Game.shortcuts = (short[][]) parts[8];
        Game.equipState = (int[][]) parts[9];
        Game.skillSlots = (short[][]) parts[10];
        Game.stateQueue = (int[]) parts[11];
        Game.nameIndex = (int[]) parts[12];
        Game.slots = (byte[][]) parts[13];
        taskStates = (int[]) parts[14];
        variables = (int[]) parts[15];
        flags = (boolean[]) parts[16];
        teleportUnlocked = (boolean[]) parts[17];
        recipeUnlocked = (int[]) parts[18];
        // The previous game's hero is dropped.
        Game.player = null;
        saveSlot = slot;
    }

    /** Writes the player's game into record store recordName; false when RMS refuses. */
    public boolean save(String recordName)
    {
        try
        {
            // The order must match load's parts 0..18. The summary {1, 0, level} marks the slot
            // used with role 0. Game.player must exist, since its position is saved; if it is
            // missing, the exception makes save return false.
            Object[] parts = {new int[] {1, 0, Game.level},
                new int[] {Game.gold, Game.money, Game.fireOwned, Game.reputation, Game.keys, Game.alchemyExp,
                    currentMap, Game.player.worldX, Game.player.worldY},
                new boolean[] {Game.canFly, Game.flagA, Game.flagB}, Game.inventory, Game.recipes, Game.fireExp,
                Game.activeFire, Game.skillLevels, Game.shortcuts, Game.equipState, Game.skillSlots, Game.stateQueue,
                Game.nameIndex, Game.slots, taskStates, variables, flags, teleportUnlocked, recipeUnlocked};
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < parts.length; i++)
            {
                put(out, parts[i]);
            }
            write(recordName, bytes.toByteArray());
            // The summary changes only after the write succeeded. Any name other than slot 2's is
            // counted as slot 0.
            saveInfo[recordName.equals(slotName(1)) ? 1 : 0] = (int[]) parts[0];
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** Keeps the paid-item states across runs. */
    public static void saveShop()
    {
        try
        {
            write("dpcq2_s", ShopMenu.states);
        }
        catch (Exception e)
        {
            // kept for this run only
        }
    }

    /** Keeps what a purchase granted: the running game is written into its slot. */
    public static void saveRecord()
    {
        // Written into the slot of the last load(slot), which is 0 until a slot has been loaded.
        getInstance().save(slotName(saveSlot));
    }

    private static String slotName(int slot)
    {
        return slot == 0 ? "dpcq2_1" : "dpcq2_2";
    }

    private static void write(String name, byte[] data) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try
        {
            // Each store keeps one record: the first write adds record 1 and later writes replace
            // it.
            if (store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }
        }
        finally
        {
            // The store is closed even when the write throws.
            store.closeRecordStore();
        }
    }

    private static DataInputStream read(String name) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try
        {
            // The record's bytes are held in memory, so the store can close before the caller
            // reads the stream.
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    // an array as a type tag (0 null, 1 int[], 2 short[], 3 byte[], 4 boolean[], 5 short[][], 6 short[][][],
    // 7 int[][], 8 byte[][]), a length and its values (rows written the same way)
    private static void put(DataOutputStream out, Object a) throws IOException
    {
        // Null, and any type not listed, get tag 0.
        int tag = a instanceof int[] ? 1 : a instanceof short[] ? 2 : a instanceof byte[] ? 3 : a instanceof boolean[] ? 4
            : a instanceof short[][] ? 5 : a instanceof short[][][] ? 6 : a instanceof int[][] ? 7 : a instanceof byte[][] ? 8 : 0;
        // Tag 0 writes length -1 and no values, and get turns that back into null. For example,
        // short[] {3, 4} takes 1 + 4 + 2 * 4 = 13 bytes.
        int n = tag == 0 ? -1 : tag >= 5 ? ((Object[]) a).length : tag == 1 ? ((int[]) a).length
            : tag == 2 ? ((short[]) a).length : tag == 3 ? ((byte[]) a).length : ((boolean[]) a).length;
        out.writeByte(tag);
        out.writeInt(n);
        for (int k = 0; k < n; k++)
        {
            if (tag >= 5)
            {
                put(out, ((Object[]) a)[k]);
            }
            else
            {
                // Every element takes a 4-byte int whatever the array type; a boolean is written
                // as 1 or 0.
                out.writeInt(tag == 1 ? ((int[]) a)[k] : tag == 2 ? ((short[]) a)[k] : tag == 3 ? ((byte[]) a)[k]
                    : ((boolean[]) a)[k] ? 1 : 0);
            }
        }
    }

    private static Object get(DataInputStream in) throws IOException
    {
        int tag = in.readByte();
        int n = in.readInt();
        Object a = tag == 1 ? new int[n] : tag == 2 ? new short[n] : tag == 3 ? new byte[n] : tag == 4 ? new boolean[n]
            : tag == 5 ? new short[n][] : tag == 6 ? new short[n][][] : tag == 7 ? new int[n][] : tag == 8 ? (Object) new byte[n][] : null;
        for (int k = 0; k < n; k++)
        {
            // Rows are read recursively, so null rows and rows of differing lengths come back as
            // written.
            if (tag >= 5)
            {
                ((Object[]) a)[k] = get(in);
                continue;
            }
            int v = in.readInt();
            if (tag == 1)
            {
                ((int[]) a)[k] = v;
            }
            else if (tag == 2)
            {
                ((short[]) a)[k] = (short) v;
            }
            else if (tag == 3)
            {
                ((byte[]) a)[k] = (byte) v;
            }
            else
            {
                ((boolean[]) a)[k] = v != 0;
            }
        }
        return a;
    }

    // ---- tables of the in-game menu pages ----
    // [3f] name, [3f + 1] description, [3f + 2] rank of the strange fire f
    public static short[][] fireTexts;
    // [3r] name, [3r + 1] description, [3r + 2] text while recipe r is not learned
    public static short[][] recipeTexts;
    // [r] -1 = recipe r not learned (new-game values set by Game.resetGame)
    public static int[] recipeUnlocked;
    // [2 role] title, [2 role + 1] name
    public static short[][] roleNames;
    // [zone][i] = {kind, index}; zone 0 is the portable shop of the bag page
    public static short[][][] shopItems = {
        {{2, 0}, {2, 1}, {2, 2}, {2, 3}, {2, 4}, {2, 5}, {2, 7}, {3, 2}, {3, 3}, {3, 6}, {4, 0}},
        {{2, 0}, {2, 1}, {2, 2}, {2, 3}, {2, 4}, {2, 5}},
        {{3, 2}, {3, 3}, {3, 4}, {3, 6}, {3, 11}, {3, 12}},
        {{4, 0}, {2, 8}, {2, 9}}};
    public static short[][] skillNames;
    public static short[][] skillDescs;
    // [skill][5] = icon frame in /u/p
    public static int[][] skillData = {{0, 0, 0, 0, 0, 57}, {0, 0, 0, 0, 0, 58}, {0, 0, 0, 0, 0, 59},
            {0, 0, 0, 0, 0, 60}, {0, 0, 0, 0, 0, 61}, {0, 0, 0, 0, 0, 62}};
    // [id] main tasks 1..99, side tasks 200..
    public static short[][] taskNames;
    public static short[][] taskDescs;
    // [id] 1..98 active, -1 done (new-game values set by Game.resetGame)
    public static int[] taskStates;

    public static void loadTables()
    {
        // Three texts per fire in fire order, so fire f starts at 3f.
        fireTexts = Draw.toGlyphs(new String[] {
            "青莲地心火", "生于地心的青莲之火，凝火可提升火焰威力", "异火榜第十九",
            "陨落心炎", "藏于塔底的无形之火，能焚烧心神", "异火榜第十四",
            "骨灵冷火", "阴寒至极的冷火，以魂骨为引", "异火榜第十一",
            "三千焱炎火", "火中藏雷的异火，威力惊人", "异火榜第九",
            "帝炎", "万火至尊，无需凝火", "异火之首"});
        recipeTexts = new short[72][];
        for (int r = 0; r < 24; r++)
        {
            // Recipe r's name and description are item texts 2r and 2r + 1 of kind 3, the pill it
            // makes.
            recipeTexts[r * 3] = ItemTable.itemTexts[3][r << 1];
            recipeTexts[r * 3 + 1] = ItemTable.itemTexts[3][(r << 1) + 1];
            // Recipes 0 and 1 show a different locked text from the others.
            recipeTexts[r * 3 + 2] = Draw.toGlyphs(r < 2 ? "开启帝品丹方后可炼制" : "尚未获得此丹方，可在历练中获得");
        }
        roleNames = Draw.toGlyphs(new String[] {"炎帝", "萧炎"});
        skillNames = Draw.toGlyphs(new String[] {"八极崩", "焰分噬浪尺", "佛怒火莲", "三千雷幻身", "紫云翼", "帝炎焚天"});
        skillDescs = Draw.toGlyphs(new String[] {
            "近身猛击，等级越高伤害越大",
            "挥尺斩出火焰巨浪，伤害前方敌人",
            "以异火凝成火莲，爆炸伤害周围敌人",
            "化作雷影瞬移，攻击路径上的敌人",
            "展开紫云翼飞行",
            "以帝炎焚烧一切，需开启帝炎"});
        taskNames = new short[310][];
        taskDescs = new short[310][];
        for (int i = 0; i < 310; i++)
        {
            // Unused ids hold empty texts rather than null, so drawing any id draws nothing
            // instead of failing.
            taskNames[i] = new short[0];
            taskDescs[i] = new short[0];
        }
        String[] tasks = {
            "初入乌坦城", "与家族长老交谈，了解萧家近况",
            "魔兽山脉", "前往魔兽山脉，猎取魔核",
            "迦南学院", "前往迦南学院报到",
            "寻找异火", "探寻天焚炼气塔下的陨落心炎",
            "炼药之道", "炼制一枚回血丹",
            "收集药材", "为药老收集三株紫叶兰草"};
        for (int i = 0; i < tasks.length; i += 2)
        {
            // The first five pairs become main tasks 1..5. The sixth pair, and any pair after it,
            // goes to side task 200.
            int id = i < 10 ? 1 + (i >> 1) : 200;
            taskNames[id] = Draw.toGlyphs(tasks[i]);
            taskDescs[id] = Draw.toGlyphs(tasks[i + 1]);
        }
    }

    // ---- the world: maps, travel, units ----
    public static int currentMap;
    public static int targetMap;
    public static int targetX;
    public static int targetY;
    public static FrameSprite hudFrames;
    // [hero form] = {-, regen, speed, stat 1, stat 2, base of max HP, stat 4, attack, stat 6, defence}
    public static int[][] unitStats = {{0, 1, 3, 10, 10, 120, 20, 16, 10, 8}, {0, 2, 4, 14, 14, 160, 30, 26, 14, 12}};
    // [hero form] = {first row, facing rows} of stand, walk, attack
    public static int[][] skillTable = {{0, 4, 4, 4, 8, 4}, {0, 4, 4, 4, 8, 4}};
    // [unit type] = {resource, behaviour, stat 1, stat 2, base of max HP, stat 4, attack, stat 6, defence};
    // 0..2 the companions 美杜莎, 薰儿, 小医仙, 3 an elder, 4 a magic beast (names in characterNames)
    public static int[][] playerStats = {{3, 2, 10, 10, 100, 20, 14, 10, 8}, {3, 2, 10, 10, 90, 20, 12, 10, 8},
            {3, 2, 10, 10, 80, 20, 10, 10, 8}, {1, 0, 0, 0, 50, 0, 0, 0, 5}, {2, 3, 10, 10, 100, 10, 10, 10, 4}};
    public static int[][] playerSkills = {{0, 4, 4, 4, 8, 4}, {0, 4, 4, 4, 8, 4}, {0, 4, 4, 4, 8, 4}, {0, 4, 4, 4, 8, 4},
            {0, 4, 4, 4, 8, 4}};
    public static int maxLevel = 29;
    public static int minLevel = 1;

    // ---- event scripts ----
    public static int[] variables;
    public static boolean[] flags;
    // unit types 0..4, then the hero (Game.nameIndex[0])
    public static String[] characterNames = {"美杜莎", "薰儿", "小医仙", "村长", "魔兽", "萧炎"};
    // [set][message] = glyph text of a speech-bubble set (SpeechBubble), built by loadTemplates
    public static short[][][] frameData;
    // [set] = the speakers of bubble set `set`, as (kind, data index) pairs (SpeechBubble.load's targets)
    public static int[][] bubbleTargets = {{10, 3, 6, 0}};
    // [n] = {map, x, y} of teleport point n, its rectangle {x, y, w, h} on the world map and its name
    public static short[][] teleportPoints = {{0, 88, 160}, {62, 200, 200}};
    public static short[][] teleportRects = {{60, 80, 40, 30}, {150, 220, 60, 40}};
    public static String[] teleportNames = {"萧家", "乌坦城"};
    public static boolean[] teleportUnlocked = {true, true};
    public static int battleFlags;
    // map of the battle an op 16 set up (-1 none), entered at (battleX, battleY) after the fade
    public static int battleMode = -1;
    public static int battleX;
    public static int battleY;
    public static GameData.Templates templates;

    public static void loadTemplates()
    {
        // Built once; later calls keep the first templates.
        if (templates != null)
        {
            return;
        }
        templates = new Templates();
        // [anim] = the actions a sprite shows (Sprite.playAnim); 8 is the speaker's of op 20
        templates.animations = new short[][] {{0}, {1}, {2}, {0}, {0}, {0}, {0}, {0}, {0}};
        frameData = new short[][][] {Draw.toGlyphs(new String[] {"萧炎来了", "长老好", "好好修炼"})};
    }

    public static final class Templates
    {
        public short[][] animations;
    }

    // ---- combat ----
    // the shared effect sprite of Skill type 6 (none in this game's content)
    public static Sprite actorSprite;
    // [e] = {chance %, duration, n, (status type, value) x n}: 0 a hit's knock-back (12: walk away 3 ticks) with a
    // short protection (0), 1 a heavier one
    public static int[][] effectTable = {{100, 6, 2, 12, 3, 0, 0}, {100, 8, 2, 12, 8, 0, 0}};
    // 88 = the special stage where damage numbers are placed apart (no such stage in this game's content)
    public static int stageCode;
    // [skill of skillData] = {mana, damage % at level 1, more % per level, effect}: the shortcut bar's skills
    public static int[][] skillPower = {{10, 150, 30, 1}, {20, 200, 40, 1}, {30, 250, 50, 1}, {40, 300, 60, 1},
            {0, 0, 0, -1}, {60, 500, 100, 1}};
}
