import javax.microedition.lcdui.Font;

public final class ColorTable
{
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int textOffset;
    public static int fontHeight = font.getHeight();
    public static int charWidth = font.charWidth('\u6c49');
    public static int[] rarityColors;
}
