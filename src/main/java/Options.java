import javax.microedition.lcdui.Graphics;

public final class Options extends Scene
{
    private static Options instance;

    public static Options getInstance()
    {
        if (instance == null)
        {
            instance = new Options();
        }
        return instance;
    }

    public final void init() { }
    public final void update() { }
    public final void draw(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        g.drawString("sound?", 88, 100, Graphics.TOP | Graphics.HCENTER);
    }
    public final void release() { }
}
