import javax.microedition.lcdui.Graphics;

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
    public static int[][] saveInfo;
    public static int saveSlot;
    public static void load() { }
    public boolean save(String recordName) { return false; }
    public static void saveShop() { }
    public static void saveRecord() { }

    // ---- tables of the in-game menu pages ----
    public static short[][] fireTexts;
    public static short[][] recipeTexts;
    public static int[] recipeUnlocked;
    public static short[][] roleNames;
    public static short[][][] shopItems;
    public static short[][] skillNames;
    public static short[][] skillDescs;
    public static int[][] skillData;
    public static short[][] taskNames;
    public static short[][] taskDescs;
    public static int[] taskStates;
    public static void loadTables() { }

    // ---- the world: maps, travel, units ----
    public static int currentMap;
    public static int targetMap;
    public static int targetX;
    public static int targetY;
    public static FrameSprite hudFrames;
    public static int[][] unitStats;
    public static int[][] skillTable;
    public static int[][] playerStats;
    public static int[][] playerSkills;
    public static int maxLevel;
    public static int minLevel;

    // ---- event scripts ----
    public static int[] variables;
    public static boolean[] flags;
    public static String[] characterNames;
    public static short[][][] frameData;
    public static short[][] teleportPoints;
    public static boolean[] teleportUnlocked;
    public static int battleFlags;
    public static int battleMode;
    public static int battleX;
    public static int battleY;
    public static GameData.Templates templates;
    public static void loadTemplates() { }

    public static final class Templates
    {
        public short[][] animations;
    }

    // ---- combat ----
    public static Sprite actorSprite;
    public static int[][] effectTable;
    public static int stageCode;
}
