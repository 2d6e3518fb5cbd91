import javax.microedition.lcdui.*;

public class Flags
{
    public static int value;
    public static int volume;
    public static int sound;
    public static void clear() { }
    public static void set(int value) { }
    public static void applyVolume(int sound) { }
}
