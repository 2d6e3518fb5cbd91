import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Unit extends Sprite
{
    /**
     * Indexed by direction (0 up, 1 down, 2 left, 3 right), as a unit step in x and y.
     */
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
            // The & 255 reads the source rectangle unsigned, so sheet coordinates from 128 to 255
            // work.
            Draw.drawPartFlipped(g, image, (short) (m[0] & 255), (short) (m[1] & 255), (short) (m[2] & 255), (short) (m[3] & 255),
                    parts[i][1], x + parts[i][2] - BattleScene.scrollX, y + parts[i][3] - BattleScene.scrollY);
        }
    }

    /** A change of HP by the unit's own course (regeneration, drain); LevelPlayer keeps its HP as it is. */
    public void onTick(int delta)
    {
        applyDamage(delta);
    }

    /** Counts down the status effects; while walking (status 1) the unit steps in that direction. */
    public void refreshStatus()
    {
        // Every status counts down before walking is checked, so a walk of duration 3 takes only 2
        // steps.
        for (int i = 0; i < statusTable.length; i++)
        {
            if (statusTable[i][0] > 0)
                statusTable[i][0]--;
        }
        if (statusTable[1][0] > 0)
        {
            int way = statusTable[1][1];
            // a knocked-back unit keeps facing the hit while it is pushed away
            if (statusTable[12][0] <= 0)
                direction = way;
            BattleScene.getInstance().step(this, STEPS[way][0] * speed, STEPS[way][1] * speed);
        }
    }

    public void resetView()
    {
        // The row of action 0 for the unit's current facing.
        rowIndex = getSkillDamage(0);
        frameIndex = 0;
        frameTimer = 0;
    }

    /** A hurt unit's HP bar over its head. */
    public void drawOverlay(Graphics g)
    {
        // Stat 3 is maximum HP. The bar shows only while HP is above 0 and below the maximum.
        int max = calcDamage((byte) 3);
        if (hp <= 0 || hp >= max || finished)
            return;
        int x = worldX - BattleScene.scrollX - 10;
        int y = worldY - BattleScene.scrollY - 30;
        g.setColor(0);
        g.fillRect(x, y, 20, 3);
        g.setColor(team == 1 ? 0x40E040 : 0xE04040);
        // For example, 30 of 120 HP fills 5 of the 20 pixels.
        g.fillRect(x, y, 20 * hp / max, 3);
    }

    public void addEffect(int type, int value, int duration)
    {
        // A new effect of the same type replaces the old one; it does not stack.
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
        // With a = 8, b = 4 and direction 2, the row is 10.
        return b > 1 ? a + direction : a;
    }

    public int calcDamage(byte stat)
    {
        return computeValue(stat, stats[0][stat] + stats[1][stat]);
    }

    /** Changes HP by delta within 0..max HP; the hit that takes the last HP kills the unit. */
    public void applyDamage(int delta)
    {
        int max = calcDamage((byte) 3);
        int old = hp;
        // For example, with a maximum of 100, 90 HP plus 30 stops at 100.
        hp = hp + delta > max ? max : hp + delta < 0 ? 0 : hp + delta;
        // die runs only when HP drops from above 0 to 0, so further hits at 0 do not repeat it.
        if (old > 0 && hp == 0)
            die();
    }

    /**
     * The hero takes his medicine (the offer or the failure); any other unit is gone. A beast (team 2) gives
     * its experience (double with the paid double experience) and, when it carries one, a material.
     */
    private void die()
    {
        if (kind == 6)
        {
            takeMedicine();
            return;
        }
        finished = true;
        active = 0;
        if (team != 2)
            return;
        BattleScene.FloatTexts texts = BattleScene.getFloatTexts();
        // Experience is 100 times maximum HP, or 200 times when states[1] is negative. A beast
        // with 50 HP gives 5000, or 10000 when doubled.
        int exp = calcDamage((byte) 3) * (ShopMenu.states[1] < 0 ? 200 : 100);
        texts.addText("经验+" + exp, 1, worldX, worldY - 40);
        Game.gold += exp;
        // the rule of ScriptRunner.addExperience: level by level; at level 28 the experience stops at the next level's
        while (Game.gold >= Game.expToNext())
        {
            if (Game.level == 28)
            {
                Game.gold = Game.expToNext();
                break;
            }
            Game.gold -= Game.expToNext();
            Game.addLevels(1);
            texts.addText("升级到" + Game.level + "级!", 3, Game.player.worldX, Game.player.worldY - 40);
        }
        if (hasDrop)
        {
            // Materials 0..5, each equally likely.
            int m = MathUtil.randomInt(0, 5);
            Game.getInstance().addItem(ItemTable.create(2, m, 1));
            Dialog.getInstance().showItemText("获得".toCharArray(), ItemTable.itemTexts[2][m << 1], "x1".toCharArray(), ItemTable.itemIconOf(2, m));
        }
    }

    public boolean isTargetable()
    {
        // A protected unit (status 0) cannot be targeted.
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
        // HP is zeroed first, so the new value is clamped to the maximum. Setting 0 does not call
        // die, because the old HP is already 0.
        this.hp = 0;
        applyDamage(hp);
    }

    public abstract void takeMedicine();

    public abstract void startAnimation();

    public abstract int getSkillDamage(int action);

    /** The walking direction of a knock-back: away from the way the unit faces. */
    public static int statusOf(int direction)
    {
        // Flipping the low bit swaps up with down (0 and 1) and left with right (2 and 3).
        return direction ^ 1;
    }

    /** True for a hero-side unit (team 1) and an enemy (team 2): hits go only between them. */
    public static boolean isAllied(int teamA, int teamB)
    {
        // Only a sum of 3 counts, as with teams 1 and 2; two team-2 units sum to 4.
        return teamA + teamB == 3;
    }

    /** The direction that faces back along a heading (toward where a hit came from). */
    public static int facingFor(int angle)
    {
        int a = (angle % 360 + 360 + 45) % 360;
        // This is the opposite of Sprite.refresh: a heading of 0 (right) gives left (2).
        return a < 90 ? 2 : a < 180 ? 0 : a < 270 ? 3 : 1;
    }
}
