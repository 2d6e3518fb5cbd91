import javax.microedition.lcdui.*;

public abstract class Sprite
{
    public int kind;
    public int dataIndex;
    public int worldX;
    public int worldY;
    public int angle;
    public int direction;
    public boolean finished;
    public boolean suppressed;
    public Image image;
    public int rowIndex;
    public int frameIndex;
    public int frameTimer;
    public int frameDuration;
    public byte[][] frames;
    public byte[][][] subFrames;
    public byte[][] frameData;
    public short[][] frameTable;
    public Sprite() { }
    public Sprite(Image image) { }
    public void draw(Graphics g) { }
    public void drawFrame(Graphics g, int row, int frame, int x, int y) { }
    public int getFrameCount(int row) { return 0; }
    public short getFrameValue(int row, int frame, int idx) { return 0; }
    public short getCurrentValue(int idx) { return 0; }
    public void moveTo(int dx, int dy) { }
    public void setPosition(int x, int y) { }
    public void setVisible(boolean visible) { }
    public void setFrame(int row) { }
    public void playAnim(int anim, int start) { }
    public void setAngle(int angle) { }
    public void refresh() { }
    public void tick() { }
    public void onData(byte[] data) { }
    public void release() { }
    public void advance() { }
    public void nextFrame() { }
    public static String resolveName(int kind, byte key) { return null; }
    public static int colorOf(byte kind, byte actor) { return 0; }
}
