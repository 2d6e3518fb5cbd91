import javax.microedition.lcdui.*;

public class ColorTable
{
    public static Font font;
    public static int textOffset;
    public static int fontHeight;
    public static int charWidth;
    public static int[] rarityColors;
}
