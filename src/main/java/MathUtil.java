import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.*;

public class MathUtil
{
    public static int angleOf(int dx, int dy) { return 0; }
    public static int sin(int angle) { return 0; }
    public static int cos(int angle) { return 0; }
    public static Image loadImage(String name) { return null; }
    public static int pack(byte hi, byte lo) { return 0; }
    public static int randomInt(int min, int max) { return 0; }
    public static byte[][] readScript(DataInputStream in) { return null; }
    public static String[] readStrings(DataInputStream in) { return null; }
    public static short[][] readTable(DataInputStream in) { return null; }
    public static short toShort(byte b) { return 0; }
    public static int scale(int base, int level) { return 0; }
}
