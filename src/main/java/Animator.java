/**
 * What a map unit does by itself, chosen by its behaviour id: 0 stands, 1 wanders, 2 follows the hero
 * (companions), 3 goes for the hero when it comes near (enemies). Each decision is a walk (status 1 of the
 * unit) or a pause; when a walk ends the unit asks again (LevelPlayer.tick calls stop()).
 */
public final class Animator
{
    /**
     * The unit this animator moves; its statusTable, direction and frames are read and written
     * here.
     */
    private final Unit owner;
    private final int behaviour;
    private int wait;
    // an enemy rests after each strike
    private boolean struck;

    public Animator(Unit owner, int mapId)
    {
        this.owner = owner;
        this.behaviour = mapId;
    }

    public final void play(byte anim)
    {
        wait = 0;
        owner.setFrame(owner.getSkillDamage(anim));
    }

    /** Decides the next move now. */
    public final void update()
    {
        wait = 0;
        stop();
    }

    /** The last move ended: pause, or choose the next one. A knocked-back unit (status 12) is pushed away first. */
    public final void stop()
    {
        // Row 12 holds a pending push in [0] and its length in ticks in [1]. Clearing [0] makes
        // the push happen once, and the return skips the normal decision.
        if (owner.statusTable[12][0] > 0)
        {
            walk(Unit.statusOf(owner.direction), owner.statusTable[12][1]);
            owner.statusTable[12][0] = 0;
            owner.setFrame(owner.getSkillDamage(1));
            return;
        }
        if (wait > 0)
        {
            wait--;
            return;
        }
        Unit hero = Game.player;
        // With no hero both offsets are 0. A follower then stays put, and an enemy cannot strike
        // because of the hero null check, so it pauses.
        int dx = hero == null ? 0 : hero.worldX - owner.worldX;
        int dy = hero == null ? 0 : hero.worldY - owner.worldY;
        // Manhattan distance, e.g. dx 30, dy -20 gives 50.
        int far = Math.abs(dx) + Math.abs(dy);
        switch (behaviour)
        {
            case 1:
                // Any of the four facings for 8..24 ticks, then 10..40 calls of stop() before the
                // next choice.
                walk(MathUtil.randomInt(0, 3), MathUtil.randomInt(8, 24));
                wait = MathUtil.randomInt(10, 40);
                break;
            case 2:
                if (far > 48)
                    walk(toward(dx, dy), 4);
                break;
            case 3:
                if (struck)
                {
                    struck = false;
                    // After a strike the enemy rests 16 calls of stop() before it may strike
                    // again.
                    wait = 16;
                }
                else if (far <= 24 && hero != null && hero.hp > 0 && placed())
                {
                    strike(toward(dx, dy));
                    // Return so the frame reset below does not replace the attack row.
                    return;
                }
                else if (far < 120 && far > 24)
                    walk(toward(dx, dy), 4);
                else
                    wait = 10;
                break;
            default:
                // Standing units wait 1000 calls of stop() between decisions.
                wait = 1000;
                break;
        }
        // Row 1 while the walk (status 1) still runs, otherwise row 0.
        owner.setFrame(owner.getSkillDamage(owner.statusTable[1][0] > 0 ? 1 : 0));
    }

    /** The enemy's attack: the attack row of its facing, carried by a Skill whose hit box is the frame's attack box. */
    private void strike(int direction)
    {
        owner.direction = direction;
        int row = owner.getSkillDamage(2);
        owner.setFrame(row);
        // The attack lasts as long as its row plays, e.g. 4 frames of duration 3 give 12.
        wait = owner.getFrameCount(row) * owner.frameDuration;
        struck = true;
        Skill s = EffectPlayer.getInstance().obtainSkill();
        s.setup(owner, row, -1, 0, 0, owner.worldX, owner.worldY, wait, 0);
        s.setModes(1, 0, 0, -1, 100);
    }

    /** True once the unit stands among the world's units (a map unit decides once before the map places it). */
    private boolean placed()
    {
        for (int i = 0; i < BattleScene.unitCount; i++)
        {
            if (BattleScene.units[i] == owner)
                return true;
        }
        return false;
    }

    private void walk(int direction, int ticks)
    {
        owner.addEffect(1, direction, ticks);
    }

    private static int toward(int dx, int dy)
    {
        // Ties go horizontal, so dx 5, dy -5 gives 3. Facings are 0 up, 1 down, 2 left, 3 right.
        if (Math.abs(dx) >= Math.abs(dy))
            return dx < 0 ? 2 : 3;
        return dy < 0 ? 0 : 1;
    }
}
