import javax.microedition.lcdui.*;

public class Settings
{
    public static void setOption(int option) { }
}
