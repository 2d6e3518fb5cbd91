import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers. Glyph text is a short[] of indices into the glyph table: glyph i is the i-th character
 * of the one writeUTF string in /s/g.hy (written by tools/ResGen.java from tools/glyphs.txt, newlines dropped),
 * drawn with ColorTable.font one character per 12 px cell.
 */
public final class Draw
{
    /** Glyph colours for styles 0 normal, 1 title, 2 selected tab, 3 highlight, 4 unselected tab, 5, 6 role page. */
    private static final int[] STYLES = {0xA8A8A8, 0xFFD24A, 0xFEE8B4, 0xFFF2A8, 0x9E7847, 0xFFFFFF, 0xBDBDCE};
    /** Sprite transforms for FrameSprite flags: bit0 mirrors x, bit1 mirrors y, 4..7 the same then turned 90 degrees. */
    private static final int[] TRANSFORMS = {0, 2, 1, 3, 5, 7, 4, 6};
    /**
     * Index with drawSymbol's symbol 0..3; each entry is one character.
     */
    private static final String SYMBOLS = "+-/\u00d7";
    /**
     * Numbers use this system font, not the glyph table, so any value can be drawn without glyphs
     * for digits.
     */
    private static final Font DIGITS = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static String glyphs;
    private static boolean clipOn;
    private static int clipX, clipY, clipW, clipH;

    private static String glyphs()
    {
        // The table is read once, on first use. A read failure leaves it empty, and toGlyphs then
        // builds it from the texts it is given.
        if (glyphs == null)
        {
            try
            {
                DataInputStream in = new DataInputStream(Draw.class.getResourceAsStream("/s/g.hy"));
                glyphs = in.readUTF();
                in.close();
            }
            catch (IOException e)
            {
                glyphs = "";
            }
        }
        return glyphs;
    }

    /** The glyph indices of s; a character not in the table is appended to it. */
    public static short[] toGlyphs(String s)
    {
        short[] r = new short[s.length()];
        for (int i = 0; i < r.length; i++)
        {
            // glyphs() must run before the field is used on the next lines, because it is what
            // loads the field.
            int k = glyphs().indexOf(s.charAt(i));
            if (k < 0)
            {
                k = glyphs.length();
                glyphs += s.charAt(i);
            }
            // The cast holds only while the table stays under 32768 characters.
            r[i] = (short) k;
        }
        return r;
    }

    /** A table of glyph texts, one row a String. */
    public static short[][] toGlyphs(String[] strings)
    {
        short[][] t = new short[strings.length][];
        for (int i = 0; i < strings.length; i++)
        {
            t[i] = toGlyphs(strings[i]);
        }
        return t;
    }

    public static void drawChar(Graphics g, short glyph, int style, int x, int y)
    {
        // A negative style keeps the colour already set on g.
        if (style >= 0)
            g.setColor(STYLES[style]);
        g.setFont(ColorTable.font);
        // The 12 px cell is centred on x + 6, y + 6. With fontHeight 16 the text top lands at y -
        // 2.
        g.drawChar(glyphs().charAt(glyph), x + 6, y + 6 - (ColorTable.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    /** Anchor 0: x, y top left; 1: left, centred on y; 2 and 3: centred on x, y. */
    public static void drawText(Graphics g, short[] glyphs, int style, int x, int y, int anchor)
    {
        // Shifts left by half the text width: 5 glyphs move x by 30 px.
        if (anchor >= 2)
            x -= glyphs.length * 6;
        // Half a cell (6 px) up, so y is the text's vertical centre.
        if (anchor != 0)
            y -= 6;
        for (int i = 0; i < glyphs.length; i++)
            drawChar(g, glyphs[i], style, x + i * 12, y);
    }

    /** String s with MIDP anchor bits (1 hcentre, 2 vcentre, 8 right, 32 bottom) at x, y. */
    private static void drawDigits(Graphics g, String s, int x, int y, int style, int anchor)
    {
        int w = DIGITS.stringWidth(s);
        // Width 20 with the hcentre bit gives x - 10; right (8) takes precedence over hcentre (1),
        // and bottom (32) over vcentre (2).
        x -= (anchor & 8) != 0 ? w : (anchor & 1) != 0 ? w >> 1 : 0;
        y -= (anchor & 32) != 0 ? DIGITS.getHeight() : (anchor & 2) != 0 ? DIGITS.getHeight() >> 1 : 0;
        // Style 7 leaves the caller's colour in place.
        if (style != 7)
            g.setColor(style == 1 ? 0xFFE9A0 : 0xFFFFFF);
        g.setFont(DIGITS);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        // Puts the glyph font back on g after drawing digits.
        g.setFont(ColorTable.font);
    }

    /** Style 7 keeps the current colour, 1 is gold, the others white; MIDP anchor bits. */
    public static void drawNumber(Graphics g, int value, int x, int y, int style, int anchor)
    {
        drawDigits(g, String.valueOf(value), x, y, style, anchor);
    }

    public static void drawFraction(Graphics g, int value, int max, int x, int y)
    {
        // For example "30/100", centred on x with its top at y.
        drawDigits(g, value + "/" + max, x, y, 0, Graphics.HCENTER);
    }

    /** Symbol 0 '+', 1 '-', 2 '/', 3 the times sign. */
    public static void drawSymbol(Graphics g, int symbol, int x, int y, int style, int anchor)
    {
        // A symbol outside 0..3 throws from substring.
        drawDigits(g, SYMBOLS.substring(symbol, symbol + 1), x, y, style, anchor);
    }

    /** A triangle of the current colour with its tip at x, y: dir 0 points left, 1 right. */
    public static void drawArrow(Graphics g, int x, int y, int size, int dir)
    {
        // The base stands size px behind the tip and spans 2 * size px in height.
        int back = dir == 0 ? x + size : x - size;
        g.fillTriangle(x, y, back, y - size, back, y + size);
    }

    public static void drawBorder(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(0x8A7448);
        // drawRect covers w + 1 pixels, so w - 1 makes the frame exactly w wide. The inner frame
        // sits 1 px inside it.
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0x22242C);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    public static void drawSlotBox(Graphics g, int x, int y, int w, int h, boolean highlight)
    {
        g.setColor(highlight ? 0x4A3A28 : 0x2E2E38);
        g.fillRect(x, y, w, h);
        g.setColor(highlight ? 0xC8A060 : 0x55556A);
        g.drawRect(x, y, w - 1, h - 1);
    }

    public static void drawSoftKeys(Graphics g)
    {
        // Both labels are bottom-aligned on y 202, one at the left edge and one right-aligned at x
        // 174.
        drawString(g, "\u786e\u5b9a", 2, 202 - ColorTable.fontHeight, Graphics.TOP | Graphics.LEFT, 0x00FF00);
        drawString(g, "\u8fd4\u56de", 174, 202 - ColorTable.fontHeight, Graphics.TOP | Graphics.RIGHT, 0x00FF00);
    }

    public static void drawString(Graphics g, String s, int x, int y, int anchor, int color)
    {
        g.setColor(color);
        g.setFont(ColorTable.font);
        g.drawString(s, x, y, anchor);
    }

    public static void drawImage(Graphics g, Image img, int transform, int x, int y, int anchor)
    {
        // A null image draws nothing.
        if (img != null)
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** The image region (sx, sy, w, h) turned by FrameSprite flags, its top left corner at x, y. */
    public static void drawPartFlipped(Graphics g, Image img, short sx, short sy, short w, short h, int transform, int x, int y)
    {
        if (img == null)
            return;
        // clipRect only narrows the current clip, so the clip is saved here and restored
        // afterwards. Drawing after this call is never left clipped.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        if (clipOn)
            g.clipRect(clipX, clipY, clipW, clipH);
        // Masking with 7 keeps the flags within TRANSFORMS.
        g.drawRegion(img, sx, sy, w, h, TRANSFORMS[transform & 7], x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /** While on, image parts are clipped to the rectangle of setClip. */
    public static void enableClip(boolean on)
    {
        clipOn = on;
    }

    public static void setClip(int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    public static void fillRect(Graphics g, int color, int x, int y, int w, int h)
    {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }
}
