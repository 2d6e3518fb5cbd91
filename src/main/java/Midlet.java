/*
 * Starts the game: the first startApp shows the MainGameCanvas singleton and runs it on its own
 * thread, and pause and resume are passed on to its hide and show notifications.
 */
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
        // loop stays set after the first start, so a resume never starts a second thread.
        if (loop == null)
        {
            Display.getDisplay(this).setCurrent(game);
            loop = new Thread(game);
            loop.start();
        }
        else
        {
            // resumed: setting the current canvas again would queue a hideNotify after its showNotify
            game.showNotify();
        }
    }

    protected final void pauseApp()
    {
        MainGameCanvas.getInstance().hideNotify();
    }

    public final void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
