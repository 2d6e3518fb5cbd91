/**
 * What a map unit does by itself, chosen by its behaviour id: 0 stands, 1 wanders, 2 follows the hero
 * (companions), 3 goes for the hero when it comes near (enemies). Each decision is a walk (status 1 of the
 * unit) or a pause; when a walk ends the unit asks again (LevelPlayer.tick calls stop()).
 */
public final class Animator
{
    private final Unit owner;
    private final int behaviour;
    private int wait;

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

    /** The last move ended: pause, or choose the next one. */
    public final void stop()
    {
        if (wait > 0)
        {
            wait--;
            return;
        }
        Unit hero = Game.player;
        int dx = hero == null ? 0 : hero.worldX - owner.worldX;
        int dy = hero == null ? 0 : hero.worldY - owner.worldY;
        int far = Math.abs(dx) + Math.abs(dy);
        switch (behaviour)
        {
            case 1:
                walk(MathUtil.randomInt(0, 3), MathUtil.randomInt(8, 24));
                wait = MathUtil.randomInt(10, 40);
                break;
            case 2:
                if (far > 48)
                    walk(toward(dx, dy), 4);
                break;
            case 3:
                if (far < 120 && far > 24)
                    walk(toward(dx, dy), 4);
                else
                    wait = 10;
                break;
            default:
                wait = 1000;
                break;
        }
        owner.setFrame(owner.getSkillDamage(owner.statusTable[1][0] > 0 ? 1 : 0));
    }

    private void walk(int direction, int ticks)
    {
        owner.addEffect(1, direction, ticks);
    }

    private static int toward(int dx, int dy)
    {
        if (Math.abs(dx) >= Math.abs(dy))
            return dx < 0 ? 2 : 3;
        return dy < 0 ? 0 : 1;
    }
}
