import javax.microedition.lcdui.*;

public class Screens
{
    public static Displayable current;
    public static void show(Displayable d) { }
}
