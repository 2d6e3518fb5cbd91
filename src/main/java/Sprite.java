import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
    /**
     * With 2, advance moves on a frame every second call.
     */
    public int frameDuration = 2;
    public byte[][] frames;
    public byte[][][] subFrames;
    public byte[][] frameData;
    public short[][] frameTable;

    public Sprite()
    {
    }

    public Sprite(Image image)
    {
        this.image = image;
    }

    public void draw(Graphics g)
    {
    }

    public void drawFrame(Graphics g, int row, int frame, int x, int y)
    {
    }

    public int getFrameCount(int row)
    {
        return frameData[row].length;
    }

    public short getFrameValue(int row, int frame, int idx)
    {
        // frameData maps (row, frame) to a row of frameTable.
        return frameTable[frameData[row][frame]][idx];
    }

    public short getCurrentValue(int idx)
    {
        return frameTable[frameData[rowIndex][frameIndex]][idx];
    }

    /** Moves by (dx, dy): the scripts pass one step of a move each tick. */
    public void moveTo(int dx, int dy)
    {
        worldX += dx;
        worldY += dy;
    }

    public void setPosition(int x, int y)
    {
        worldX = x;
        worldY = y;
    }

    public void setVisible(boolean visible)
    {
        suppressed = !visible;
    }

    /** Selects an animation row; -1 keeps the current one. */
    public void setFrame(int row)
    {
        // Selecting the current row again does not restart it, so calling this every tick still
        // lets the animation play.
        if (row < 0 || row == rowIndex)
            return;
        rowIndex = row;
        frameIndex = 0;
        frameTimer = 0;
    }

    /** Shows step `start` of template animation anim (GameData.templates): an action, facing as the sprite faces. */
    public void playAnim(int anim, int start)
    {
        int action = GameData.templates.animations[anim][start];
        // A Unit turns the action into a row for its facing; other sprites use the action itself
        // as the row.
        setFrame(this instanceof Unit ? ((Unit) this).getSkillDamage(action) : action);
    }

    public void setAngle(int angle)
    {
        this.angle = angle;
    }

    /** Faces the nearest of the four directions (0 up, 1 down, 2 left, 3 right) to the heading. */
    public void refresh()
    {
        // The +360 handles negative angles and the +45 rounds to the nearest quarter. 100 becomes
        // 145, which is down (1), and 270 becomes 315, which is up (0).
        int a = (angle % 360 + 360 + 45) % 360;
        direction = a < 90 ? 3 : a < 180 ? 1 : a < 270 ? 2 : 0;
    }

    public void tick()
    {
    }

    public void onData(byte[] data)
    {
    }

    public void release()
    {
    }

    public void advance()
    {
        frameTimer++;
        if (frameTimer >= frameDuration)
        {
            frameTimer = 0;
            nextFrame();
        }
    }

    public void nextFrame()
    {
        frameIndex++;
        // The row loops back to its first frame.
        if (frameIndex >= getFrameCount(rowIndex))
            frameIndex = 0;
    }

    /** Name of a character: the hero (kind 6) or the unit type (key) of a map unit. */
    public static String resolveName(int kind, byte key)
    {
        if (kind == 6)
            return GameData.characterNames[Game.nameIndex[0]];
        // A key outside the name table gives an empty name.
        return key >= 0 && key < GameData.characterNames.length ? GameData.characterNames[key] : "";
    }

    /** Colour of a speaker's words in a dialogue (on its light box): the hero, narration (kind 0), anyone else. */
    public static int colorOf(byte kind, byte actor)
    {
        return kind == 6 ? 0x1030A0 : kind == 0 ? 0x000000 : 0x803000;
    }
}
