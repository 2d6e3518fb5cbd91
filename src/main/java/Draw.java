import javax.microedition.lcdui.*;

public class Draw
{
    public static void drawArrow(Graphics g, int x, int y, int size, int dir) { }
    public static void drawBorder(Graphics g, int x, int y, int w, int h) { }
    public static void drawChar(Graphics g, short glyph, int style, int x, int y) { }
    public static void drawFraction(Graphics g, int value, int max, int x, int y) { }
    public static void drawImage(Graphics g, Image img, int transform, int x, int y, int anchor) { }
    public static void drawNumber(Graphics g, int value, int x, int y, int style, int anchor) { }
    public static void drawPartFlipped(Graphics g, Image img, short sx, short sy, short w, short h, int transform, int x, int y) { }
    public static void drawSlotBox(Graphics g, int x, int y, int w, int h, boolean highlight) { }
    public static void drawSoftKeys(Graphics g) { }
    public static void drawString(Graphics g, String s, int x, int y, int anchor, int color) { }
    public static void drawSymbol(Graphics g, int symbol, int x, int y, int style, int anchor) { }
    public static void drawText(Graphics g, short[] glyphs, int style, int x, int y, int anchor) { }
    public static void enableClip(boolean on) { }
    public static void setClip(int x, int y, int w, int h) { }
    public static void fillRect(Graphics g, int color, int x, int y, int w, int h) { }
    public static short[] toGlyphs(String s) { return new short[s.length()]; }
}
