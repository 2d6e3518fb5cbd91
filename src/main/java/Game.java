public final class Game
{
    private static Game instance;

    public static BattleUnit player;
    public static BattleScene scene;
    public static int[] activeFire;
    public static boolean busy;
    public static boolean canFly;
    public static int difficulty;
    public static int[][] equipState;
    public static int[] fireExp;
    public static int fireOwned;
    public static boolean flagA;
    public static boolean flagB;
    public static int gold;
    public static int hp;
    public static boolean hpLocked;
    public static boolean inBattle;
    public static short[][][] inventory;
    public static int keys;
    public static int level;
    public static int mana;
    public static int maxHp;
    public static int money;
    public static int[] nameIndex;
    public static int payChannel;
    public static short[][] recipes;
    public static int reputation;
    public static int score;
    public static short[][] shortcuts;
    public static int[] skillLevels;
    public static short[][] skillSlots;
    public static byte[][] slots;
    public static int[] stateQueue;
    public static int[] tempFlags;
    public static boolean waitFlag;
    public boolean gameOver;
    public boolean halted;
    public boolean paused;
    public static Game getInstance()
    {
        if (instance == null)
        {
            instance = new Game();
        }
        return instance;
    }
    public static void addAlchemyExp(int exp) { }
    public static void addLevels(int n) { }
    public static void addLuck(int n) { }
    public static void addMoney(int n) { }
    public static void adjustHp(int delta) { }
    public static int alchemyLevel() { return 0; }
    public static int countItem(int kind, int index) { return 0; }
    public static int expToNext() { return 0; }
    public static int manaUsed() { return 0; }
    public static int maxMana() { return 0; }
    public static void pause() { }
    public static void setBgm(short id) { }
    public static void setScene(byte id) { }
    public static void setShortcut(int slot, int kind, int index) { }
    public static void setTimer(int ms) { }
    public static void showCharacter(byte a, byte b, byte c) { }
    public static void spawnEffect(int a, int b, int c) { }
    public static void startBattleWith(byte a, byte b, byte c, int[] ids) { }
    public void addItem(short[] entry) { }
    public void applyItems(short[] entry) { }
    public void equip(short[] entry) { }
    public boolean hasItem(int kind, int index, int count) { return false; }
    public void removeItem(int kind, int index, int count) { }
    public void useItem(int kind, int index) { }
    public void modifyVariable(byte a, byte b, int value) { }
    public void onItemUsed(byte id) { }
    public void openDialog() { }
    public void resetGame() { }
    public void startZoneLoad(byte zone) { }
    public void updateZoneLoad() { }
}
