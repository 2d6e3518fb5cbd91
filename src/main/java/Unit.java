import javax.microedition.lcdui.*;

public abstract class Unit extends Sprite
{
    public int active;
    public int visible;
    public int frozen;
    public int waitingInput;
    public boolean hasDrop;
    public int speed;
    public int hp;
    public int team;
    public int action;
    public int[][] stats;
    public int[][] statusTable;
    public FrameSprite effectSprite;
    public Unit() { }
    public Unit(Image image, byte[][] frames, byte[][][] subFrames, byte[][] frameData, short[][] frameTable) { }
    public void draw(Graphics g) { }
    public void onTick(int delta) { }
    public void refreshStatus() { }
    public void resetView() { }
    public void drawOverlay(Graphics g) { }
    public void addEffect(int type, int value, int duration) { }
    public int computeValue(byte stat, int raw) { return 0; }
    public int getValue(int a, int b) { return 0; }
    public int calcDamage(byte stat) { return 0; }
    public void applyDamage(int delta) { }
    public boolean isTargetable() { return false; }
    public void revive() { }
    public void setHp(int hp) { }
    public abstract void takeMedicine();
    public abstract void startAnimation();
    public abstract int getSkillDamage(int action);
    public static int statusOf(int direction) { return 0; }
    public static boolean isAllied(int teamA, int teamB) { return false; }
    public static int facingFor(int angle) { return 0; }
}
