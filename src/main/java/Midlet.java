import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet
{
    public static Midlet midlet;

    private Thread loop;

    public Midlet()
    {
        midlet = this;
    }

    protected final void startApp()
    {
        MainGameCanvas game = MainGameCanvas.getInstance();
        Display.getDisplay(this).setCurrent(game);
        if (loop == null)
        {
            loop = new Thread(game);
            loop.start();
        }
    }

    protected final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
