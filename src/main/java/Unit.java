import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Unit extends Sprite
{
    private static final byte[][] STEPS = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};

    public int active;
    public int visible;
    public int frozen;
    public int waitingInput;
    public boolean hasDrop;
    public int speed = 2;
    public int hp;
    public int team;
    public int action;
    public int[][] stats = new int[2][8];
    // [type] = {remaining ticks, value}: 0 protected, 1 walking (value = direction), 12 knocked back, 13 item cooldown
    public int[][] statusTable = new int[14][2];
    public FrameSprite effectSprite;

    public Unit()
    {
    }

    public Unit(Image image, byte[][] frames, byte[][][] subFrames, byte[][] frameData, short[][] frameTable)
    {
        super(image);
        this.frames = frames;
        this.subFrames = subFrames;
        this.frameData = frameData;
        this.frameTable = frameTable;
    }

    public void draw(Graphics g)
    {
        if (active == 0 || visible == 0 || suppressed || finished || frameData == null)
            return;
        drawFrame(g, rowIndex, frameIndex, worldX, worldY);
    }

    /** Draws frame (row, frame) of the frame table at the world position (x, y). */
    public void drawFrame(Graphics g, int row, int frame, int x, int y)
    {
        byte[][] parts = subFrames[frameData[row][frame]];
        for (int i = 0; i < parts.length; i++)
        {
            byte[] m = frames[parts[i][0]];
            Draw.drawPartFlipped(g, image, (short) (m[0] & 255), (short) (m[1] & 255), (short) (m[2] & 255), (short) (m[3] & 255),
                    parts[i][1], x + parts[i][2] - BattleScene.scrollX, y + parts[i][3] - BattleScene.scrollY);
        }
    }

    public void onTick(int delta)
    {
        hp += delta;
        if (hp > calcDamage((byte) 3))
            hp = calcDamage((byte) 3);
        if (hp < 0)
            hp = 0;
    }

    /** Counts down the status effects; while walking (status 1) the unit steps in that direction. */
    public void refreshStatus()
    {
        for (int i = 0; i < statusTable.length; i++)
        {
            if (statusTable[i][0] > 0)
                statusTable[i][0]--;
        }
        if (statusTable[1][0] > 0)
        {
            direction = statusTable[1][1];
            BattleScene.getInstance().step(this, STEPS[direction][0] * speed, STEPS[direction][1] * speed);
        }
    }

    public void resetView()
    {
        rowIndex = getSkillDamage(0);
        frameIndex = 0;
        frameTimer = 0;
    }

    public void drawOverlay(Graphics g)
    {
    }

    public void addEffect(int type, int value, int duration)
    {
        statusTable[type][0] = duration;
        statusTable[type][1] = value;
    }

    public int computeValue(byte stat, int raw)
    {
        return raw;
    }

    /** Animation row of an action: b facing rows starting at row a (one row when b is 1). */
    public int getValue(int a, int b)
    {
        return b > 1 ? a + direction : a;
    }

    public int calcDamage(byte stat)
    {
        return computeValue(stat, stats[0][stat] + stats[1][stat]);
    }

    public void applyDamage(int delta)
    {
        onTick(delta);
    }

    public boolean isTargetable()
    {
        return active != 0 && visible != 0 && !finished && hp > 0 && statusTable[0][0] <= 0;
    }

    public void revive()
    {
        finished = false;
        active = 1;
        visible = 1;
    }

    public void setHp(int hp)
    {
        this.hp = 0;
        onTick(hp);
    }

    public abstract void takeMedicine();

    public abstract void startAnimation();

    public abstract int getSkillDamage(int action);

    /** The walking direction of a knock-back: away from the way the unit faces. */
    public static int statusOf(int direction)
    {
        return direction ^ 1;
    }

    /** True for a hero-side unit (team 1) and an enemy (team 2): hits go only between them. */
    public static boolean isAllied(int teamA, int teamB)
    {
        return teamA + teamB == 3;
    }

    /** The direction that faces back along a heading (toward where a hit came from). */
    public static int facingFor(int angle)
    {
        int a = (angle % 360 + 360 + 45) % 360;
        return a < 90 ? 2 : a < 180 ? 0 : a < 270 ? 3 : 1;
    }
}
