import javax.microedition.lcdui.*;

public class Animator
{
    public Animator(Unit owner, int mapId) { }
    public void play(byte anim) { }
    public void update() { }
    public void stop() { }
}
