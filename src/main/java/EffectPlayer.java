import javax.microedition.lcdui.Graphics;

/**
 * The pool of Skill objects that carry every hit and effect in the world. A skill is live from its setup
 * until reset() (its owner is null while free); the world ticks and draws the live ones each frame.
 */
public final class EffectPlayer
{
    private static EffectPlayer instance;

    /**
     * A fixed pool of 24; no Skill is allocated during play.
     */
    private final Skill[] pool = new Skill[24];
    private int next;

    private EffectPlayer()
    {
        for (int i = 0; i < pool.length; i++)
        {
            pool[i] = new Skill();
        }
    }

    public static EffectPlayer getInstance()
    {
        if (instance == null)
        {
            instance = new EffectPlayer();
        }
        return instance;
    }

    /** A free skill for the caller to set up; when all are live the oldest handed out is reused. */
    public final Skill obtainSkill()
    {
        // The search starts at next, so skills are handed out in turn around the pool.
        for (int i = 0; i < pool.length; i++)
        {
            Skill s = pool[(next + i) % pool.length];
            if (s.owner == null)
            {
                next = (next + i + 1) % pool.length;
                return s;
            }
        }
        // Every skill is live. The one at next is ended and reset before it is handed out.
        Skill s = pool[next];
        next = (next + 1) % pool.length;
        s.reset();
        return s;
    }

    /** One tick of every live skill: it moves, animates and hits until update() ends it or its owner is gone. */
    public final void update()
    {
        for (int i = 0; i < pool.length; i++)
        {
            Skill s = pool[i];
            if (s.owner == null)
                continue;
            // A skill whose owner left the world ends before it can move or hit.
            if (!inWorld(s.owner))
            {
                s.reset();
                continue;
            }
            s.move();
            s.advanceFrame();
            // update() returning false ends the skill, and its slot is free the next time one is
            // obtained.
            if (!s.update())
                s.reset();
        }
    }

    /** True while the owner is a living unit of the current map (a dead one's or a left map's skills end). */
    private static boolean inWorld(Sprite owner)
    {
        for (int i = 0; i < BattleScene.unitCount; i++)
        {
            // The owner is in the world only if it is listed and not finished. An unlisted owner
            // counts as gone.
            if (BattleScene.units[i] == owner)
                return !BattleScene.units[i].finished;
        }
        return false;
    }

    public final void draw(Graphics g)
    {
        for (int i = 0; i < pool.length; i++)
        {
            if (pool[i].owner != null)
                pool[i].draw(g);
        }
    }
}
