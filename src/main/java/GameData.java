import javax.microedition.lcdui.*;

public class GameData
{
    public static Sprite actorSprite;
    public static FrameSprite hudFrames;
    public static GameData.Templates templates;
    public static int battleFlags;
    public static int battleMode;
    public static int battleX;
    public static int battleY;
    public static String[] characterNames;
    public static int currentMap;
    public static int targetMap;
    public static int targetX;
    public static int targetY;
    public static int[][] effectTable;
    public static short[][] fireTexts;
    public static boolean[] flags;
    public static short[][][] frameData;
    public static int maxLevel;
    public static int minLevel;
    public static int[][] playerSkills;
    public static int[][] playerStats;
    public static int[][] unitStats;
    public static int[][] skillTable;
    public static int[][] skillData;
    public static int[] recipeUnlocked;
    public static short[][] recipeTexts;
    public static short[][] roleNames;
    public static int[][] saveInfo;
    public static int saveSlot;
    public static short[][][] shopItems;
    public static short[][] skillNames;
    public static short[][] skillDescs;
    public static short[][] taskNames;
    public static short[][] taskDescs;
    public static int[] taskStates;
    public static int stageCode;
    public static short[][] teleportPoints;
    public static boolean[] teleportUnlocked;
    public static int[] variables;
    public static GameData getInstance() { return null; }
    public static void load() { }
    public static void loadTables() { }
    public static void loadTemplates() { }
    public static void saveShop() { }
    public static void saveRecord() { }
    public boolean save(String recordName) { return false; }

    public static class Templates
    {
        public short[][] animations;
    }
}
