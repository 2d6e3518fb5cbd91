import javax.microedition.lcdui.Graphics;

/**
 * The message box over the running scene. Every show* keeps its content and opens it (BattleScene.dialogOpen);
 * the scene draws it while open and closes it on the keys 12304.
 */
public final class Dialog
{
    private static Dialog instance;
    private int style;
    /** Box place: 0 bottom (hero), 1 top (others), 2 centre. */
    private byte key;
    private char[] title;
    private char[] text;
    /** A glyph line after the text (item, skill or recipe name) with its icon frame in /u/p (or -1) and tail. */
    private short[] name;
    private int icon;
    private char[] tail;
    private char[] extra;
    private int color;

    public static Dialog getInstance()
    {
        if (instance == null)
            instance = new Dialog();
        return instance;
    }

    /** The hero (kind 6) speaks from the bottom, narration (kind 0) in the centre, everyone else from the top. */
    public static byte dialogKeyOf(byte kind, byte actor)
    {
        return (byte) (kind == 6 ? 0 : kind == 0 ? 2 : 1);
    }

    private void open(int style, int key, char[] title, char[] text, short[] name, int icon, char[] tail, char[] extra, int color)
    {
        this.style = style;
        this.key = (byte) key;
        this.title = title;
        this.text = text;
        this.name = name;
        this.icon = icon;
        this.tail = tail;
        this.extra = extra;
        this.color = color;
        // Only one box exists; each open replaces its whole content.
        BattleScene.dialogOpen = true;
        BattleScene.requestRedraw();
    }

    /** Style 1 failure, 3 the medicine offer (with soft keys), 5 a notice. */
    public void show(int style, char[] text)
    {
        // Style 1 gets the failure title; every other style gets the notice title.
        open(style, 2, (style == 1 ? "\u5931\u8d25" : "\u63d0\u793a").toCharArray(), text, null, -1, null, null, 0xFFFFFF);
    }

    public void showText(char[] title, char[] text)
    {
        open(0, 2, title, text, null, -1, null, null, 0xFFFFFF);
    }

    public void showTextColor(char[] title, short[] glyphs, int color)
    {
        open(0, 2, title, null, glyphs, -1, null, null, color);
    }

    public void showItemText(char[] title, short[] name, char[] count, int icon)
    {
        open(0, 2, title, null, name, icon, count, null, 0xFFFFFF);
    }

    /** Title, then label, name, unit and amount on one line, then the extra line. */
    public void showReward(char[] title, char[] label, short[] name, short[] unit, short amount, char[] extra)
    {
        short[] head = Draw.toGlyphs(new String(label));
        // Label, name and unit are joined into one glyph line. The amount is drawn after it as the
        // tail.
        short[] line = new short[head.length + name.length + unit.length];
        System.arraycopy(head, 0, line, 0, head.length);
        System.arraycopy(name, 0, line, head.length, name.length);
        System.arraycopy(unit, 0, line, head.length + name.length, unit.length);
        open(0, 2, title, null, line, -1, String.valueOf(amount).toCharArray(), extra, 0xFFF2A8);
    }

    public void showDialogText(byte key, char[] text, int color)
    {
        open(0, key, null, text, null, -1, null, null, color);
    }

    private static int advance(char c)
    {
        // Characters from U+2E80 are counted as 12 px, so a 168 px line holds 14. Others use the
        // font's width.
        return c < 0x2E80 ? ColorTable.font.charWidth(c) : 12;
    }

    /**
     * Lays t out in lines of 168 px (14 Chinese characters) from y, drawing it when g is not null (a single line
     * centred when centre is set); returns the number of lines.
     */
    private static int lines(Graphics g, char[] t, int color, int y, boolean centre)
    {
        if (t == null)
            return 0;
        int x = 4, n = 1;
        for (int i = 0; i < t.length; i++)
            x += advance(t[i]);
        // Centred only when the whole text fits one line, e.g. 5 wide characters end at 64, giving
        // x 58.
        x = centre && x <= 172 ? 88 - (x - 4) / 2 : 4;
        if (g != null)
        {
            g.setColor(color);
            g.setFont(ColorTable.font);
        }
        for (int i = 0; i < t.length; i++)
        {
            // Wraps before a character that would pass x 172. Lines are 16 px apart.
            if (x + advance(t[i]) > 172)
            {
                x = 4;
                n++;
            }
            if (g != null)
                g.drawChar(t[i], x, y + (n - 1) * 16, Graphics.TOP | Graphics.LEFT);
            x += advance(t[i]);
        }
        return n;
    }

    public final void draw(Graphics g)
    {
        boolean speech = title == null;
        // Measuring with a null Graphics uses the same layout as drawing. The height adds 12
        // padding, 18 for a title, 16 per line, and 26 or 16 for a name line with or without an
        // icon.
        int h = 12 + (speech ? 0 : 18) + (lines(null, text, 0, 0, false) + lines(null, extra, 0, 0, false)) * 16
                + (name == null ? 0 : icon >= 0 ? 26 : 16);
        // Bottom boxes end at y 206, top ones start at 2, and key 2 centres on 104.
        int y = key == 0 ? 206 - h : key == 1 ? 2 : 104 - h / 2;
        g.setColor(speech ? 0xE8E0C8 : 0x22242C);
        g.fillRect(2, y, 172, h);
        Draw.drawBorder(g, 2, y, 172, h);
        y += 6;
        if (!speech)
        {
            g.setColor(style == 1 ? 0xFF5050 : 0xFFD24A);
            g.drawChars(title, 0, title.length, 88, y, Graphics.TOP | Graphics.HCENTER);
            y += 18;
        }
        // Speech text is left-aligned in the dialog colour; titled boxes centre their text in
        // white.
        y += lines(g, text, speech ? color : 0xFFFFFF, y, !speech) * 16;
        if (name != null)
        {
            int tw = tail == null ? 0 : ColorTable.font.charsWidth(tail, 0, tail.length) + 2;
            // Name glyphs are 12 px each and the icon takes 30 px; the whole group is centred on
            // 88.
            int x = 88 - (name.length * 12 + tw + (icon >= 0 ? 30 : 0)) / 2;
            if (icon >= 0)
            {
                GameScreen.getInstance();
                GameScreen.sprite.drawParts(g, icon, x + 26, y + 24);
                x += 30;
                // Moves the name down beside the icon.
                y += 5;
            }
            g.setColor(color);
            Draw.drawText(g, name, -1, x, y, 0);
            if (tail != null)
                g.drawChars(tail, 0, tail.length, x + name.length * 12 + 2, y, Graphics.TOP | Graphics.LEFT);
            y += icon >= 0 ? 21 : 16;
        }
        lines(g, extra, 0xFFFFFF, y, true);
        if (style == 3)
            Draw.drawSoftKeys(g);
    }
}
