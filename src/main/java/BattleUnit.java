/*
 * Drives the battle unit frame by frame: draw paints a shrinking flash strip, the actor and its
 * effect sprite, and during a battle drains Game.hp, switching state at zero hp. tick applies
 * status effects and, every 25th frame, applies weapon-slot damage through Game.adjustHp.
 * switchState picks a state from Game.stateQueue, and recalcStats rebuilds stats[0] and speed from
 * that state's GameData.unitStats row.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleUnit extends CompositeActor
{
    public int state = 0;
    
    public Sprite auraSprite;
    
    public Sprite extraSprite;
    
    /**
     * Draws left for the flash strip. Each draw uses the value and then decrements it, so a start
     * of 6 gives two wide, two medium and two narrow strips.
     */
    public int flashTimer;
    
    private int tickCounter = 0;
    
    private static final int AURA_PERIOD = 5;
    
    private static final int DAMAGE_PER_TICK = 3;
    
    private static final byte SLOT_WEAPON = 0;

    public BattleUnit()
    {
        // 对称的渐变色条数据：颜色、起点、…、宽度、高度
        int[][] gradient = {
                {9988344, 0, 0, 1, 150},
                {12617976, 1, 0, 1, 150},
                {14201080, 2, 0, 1, 150},
                {15784184, 3, 0, 2, 150},
                {16316664, 5, 0, 12, 150},
                {15784184, 17, 0, 2, 150},
                {14201080, 19, 0, 1, 150},
                {12617976, 20, 0, 1, 150},
                {9988344, 21, 0, 1, 150},
        };
        this.active = 1;
    }

    public final void onData(final byte[] data)
    {
        this.visible = 1;
    }
    
    public final void draw(final Graphics g)
    {
        if (flashTimer > 0)
        {
            g.setColor(0x00ffffaa);
            // Directions 0 and 1 draw a vertical strip at the unit's screen x, and 2 and 3 a
            // horizontal one above its screen y. Other directions draw nothing but still use up a
            // flash draw.
            switch (direction)
            {
            case 0:
            case 1:
                // With a screen x of 100 the strip starts at x 89 with width 31, then at 93 with
                // width 17, then at 95 with width 6.
                if (flashTimer > 4)
                    g.fillRect(worldX - BattleScene.scrollX - 16 + 5, 0, 31, 208);
                else if (flashTimer > 2)
                    g.fillRect(worldX - BattleScene.scrollX - 12 + 5, 0, 17, 208);
                else
                    g.fillRect(worldX - BattleScene.scrollX - 10 + 5, 0, 6, 208);
                break;
            case 2:
            case 3:
                if (flashTimer > 4)
                    g.fillRect(0, worldY - BattleScene.scrollY - 31 - 5, 176, 31);
                else if (flashTimer > 2)
                    g.fillRect(0, worldY - BattleScene.scrollY - 24 - 5, 176, 17);
                else
                    g.fillRect(0, worldY - BattleScene.scrollY - 19 - 5, 176, 6);
                break;
            default:
                break;
            }
            flashTimer--;
        }
        super.draw(g);
        // 绘制持续掉血的光环
        if (Game.inBattle)
        {
            if (effectSprite != null)
            {
                effectSprite.draw(g, worldX - BattleScene.scrollX, worldY - BattleScene.scrollY, 0);
            }
            tickCounter++;
            // Every AURA_PERIOD-th draw in battle costs DAMAGE_PER_TICK hp. From 10 hp the drains
            // give 7, 4, 1, then -2, which is clamped to 0 on the twentieth draw.
            if (tickCounter >= AURA_PERIOD)
            {
                tickCounter = 0;
                if (!Game.hpLocked)
                    Game.hp -= DAMAGE_PER_TICK;
                // If Game.stateQueue[1] is -1, switchState leaves the battle running, so this
                // clamp repeats every period.
                if (Game.hp <= 0 && Game.inBattle)
                {
                    Game.hp = 0;
                    switchState();
                }   
            }
        }
        drawOverlay(g);
    }
    
    public final void tick()
    {
        // While status slot 12 is set and slot 2 is not, effect 1 is re-added each tick with slot
        // 12's second value, before refreshStatus runs.
        if (statusTable[12][0] > 0 && statusTable[2][0] == 0)
            addEffect(1, Unit.statusOf(direction), statusTable[12][1]);
        refreshStatus();
        if ((MainGameCanvas.frameCount % 25) == 0)
        {
            if (BattleScene.ended && hp > 0)
            {
                // After the scene ends, a living unit gets onTick(-20) every 25 frames unless
                // status slot 0 is positive.
                if (statusTable[0][0] <= 0)
                    onTick(-20);
            }
            Game.adjustHp(calcDamage(SLOT_WEAPON));
        }
    }
    
    public final int calcDamage(byte x)
    {
        /*第29关时数值固定为99999*/
        if (Game.level == 29)
            return 99999;
        return computeValue(x, stats[0][x] + stats[1][x]);
    }
    
    public final void switchState()
    {
        if (Game.stateQueue[1] == -1)
            return;
        
        // Outside battle the state comes from queue slot 1. In battle it comes from slot 0, and
        // the battle ends only after the stats are rebuilt.
        if (!Game.inBattle)
        {
            state = Game.stateQueue[1];
            recalcStats();
            return;
        }
        
        state = Game.stateQueue[0];
        recalcStats();
        Game.inBattle = false;
    }
    
    public final void recalcStats()
    {
        if (Game.level == 29)
        {
            if (Game.hp > Game.maxHp)
                Game.hp = Game.maxHp;
            stats[0][0] = 99999;
            speed = GameData.unitStats[state][2];
            stats[0][1] = 99999;
            stats[0][2] = 99999;
            stats[0][3] = 99999;
            stats[0][4] = 99999;
            stats[0][5] = 99999;
            stats[0][6] = 99999;
            stats[0][7] = 99999;
        }
        else
        {
            if (Game.hp > Game.maxHp)
                Game.hp = Game.maxHp;
            stats[0][0] = GameData.unitStats[state][1];
            speed = GameData.unitStats[state][2];
            stats[0][1] = GameData.unitStats[state][3];
            stats[0][2] = GameData.unitStats[state][4];
            stats[0][3] = MathUtil.scale(GameData.unitStats[state][5], Game.level);
            stats[0][4] = MathUtil.scale(GameData.unitStats[state][6], Game.level);
            stats[0][5] = MathUtil.scale(GameData.unitStats[state][7], Game.level);
            stats[0][6] = MathUtil.scale(GameData.unitStats[state][8], Game.level);
            stats[0][7] = MathUtil.scale(GameData.unitStats[state][9], Game.level);
            // Stat 6 adds derived bonuses by integer division: a stat 6 of 170 adds (170+30)/100 =
            // 2 to stat 2 and (170+20)/200 = 0 to stat 1.
            stats[0][2] += (stats[0][6] + 30) / 100;
            stats[0][1] += (stats[0][6] + 20) / 200;
            short slot[];
            // A zero first entry means an empty weapon slot. Otherwise item entry 5 counts the
            // bonus pairs, the stat indices sit at 6, 8, ..., and statBonus is asked for 7, 9,
            // ...; a count of 2 touches the stats named at 6 and 8.
            if ((slot = Game.skillSlots[SLOT_WEAPON])[0] != 0)
            {
                for (int i = 0; i < ItemTable.items[slot[0]][slot[1]][5]; i++)
                {
                    stats[0][ItemTable.items[slot[0]][slot[1]][(i << 1) + 6]] += ItemTable.statBonus((i << 1) + 7);
                }
            }   
        }
        onTick(0);
    }
    
    public final void takeMedicine()
    {
        // Until the first shop state is done, the challenge fails and stage 4 is set. After that,
        // outside scene state 3, a prompt opens, a confirmation is marked pending and stage 3 is
        // set with a redraw.
        if (!ShopMenu.isFirstStateDone())
        {
            Dialog.getInstance().show(1, "挑战失败!".toCharArray());
            BattleScene.getInstance().setStage(4);
            return;
        }
        if (BattleScene.stateId != 3)
        {
            Dialog.getInstance().show(3, "吃各种丹药，让你杀敌更加轻松给力".toCharArray());
            BattleScene.pendingConfirm = true;
            BattleScene.getInstance().setStage(3);
            BattleScene.requestRedraw();
        }
    }

    public final void startAnimation()
    {
        Game.getInstance().openDialog();
    }    
    
    public final int getSkillDamage(int radius)
    {
        if (radius < 0)
            return radius;
        // Negative radii are returned unchanged. Otherwise the column pair radius*2 and radius*2+1
        // goes to getValue, so radius 2 reads columns 4 and 5.
        return getValue(GameData.skillTable[state][radius << 1], GameData.skillTable[state][(radius << 1) + 1]);
    }
}
