import javax.microedition.lcdui.Font;

public final class ColorTable
{
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /** Text is drawn with TOP anchors, so no baseline correction is needed. */
    public static int textOffset = 0;
    /**
     * Line height of the shared font, used for the script boxes' rows.
     */
    public static int fontHeight = font.getHeight();
    /**
     * Width of one Chinese character in that font.
     */
    public static int charWidth = font.charWidth('\u6c49');
    /** Icon background per item rarity 0..4 (white, green, blue, purple, orange names). */
    public static int[] rarityColors = {0x4A4A52, 0x2E5A34, 0x2E4A7A, 0x5A3A7A, 0x7A5A22};
}
