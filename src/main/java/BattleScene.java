import javax.microedition.lcdui.*;

public class BattleScene
{
    public static int scrollX;
    public static int scrollY;
    public static Sprite[] sprites;
    public static int spriteCount;
    public static Unit[] units;
    public static int unitCount;
    public static boolean dialogOpen;
    public static boolean panelOpen;
    public static boolean overlayOn;
    public static boolean loaded;
    public static int phase;
    public static boolean fastMode;
    public static boolean fadeOnly;
    public static boolean menuOpen;
    public static boolean ended;
    public static boolean shaking;
    public static boolean showBlood;
    public static int stateId;
    public static boolean pendingConfirm;
    public static char[][] tipTexts;
    public static int tipIndex;
    public boolean fadeReady;
    public boolean restrictedScene;
    public boolean refreshPending;
    public boolean animating;
    public int animTick;
    public int focusId;
    public int overlayAlpha;
    public int shakeFrames;
    public static BattleScene getInstance() { return null; }
    public static void requestRedraw() { }
    public static void centerOn(int x, int y) { }
    public static void panTo(int x, int y, boolean immediate) { }
    public static void startRegion(int id, byte arg) { }
    public static BattleScene.FloatTexts getFloatTexts() { return null; }
    public void addSprite(Sprite s) { }
    public void drawWorld(Graphics g) { }
    public int pollChoice() { return 0; }
    public int handleMenuInput() { return 0; }
    public void openMenu() { }
    public void setBonusTimer(byte id, int time) { }
    public void setFadeMode(byte mode) { }
    public void setTransition(byte mode) { }
    public void setMessage(String title, String[] options) { }
    public void setStage(int stage) { }
    public void switchMode(int mode) { }
    public void stop() { }
    public boolean flagged;
    public int mapWidth;
    public int mapHeight;

    public static class FloatTexts
    {
        public void addFloatText(int style, int color, int value, int x, int y, int vx, int vy) { }
    }
}
