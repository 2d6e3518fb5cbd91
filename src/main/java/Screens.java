import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/** Shows a screen on the MIDlet's display; current is the game's canvas until another is shown. */
public final class Screens
{
    /**
     * Touching Screens for the first time creates the canvas singleton.
     */
    public static Displayable current = MainGameCanvas.getInstance();

    public static void show(Displayable d)
    {
        current = d;
        Display.getDisplay(Midlet.midlet).setCurrent(d);
    }
}
