import javax.microedition.lcdui.*;

public class Dialog
{
    public static Dialog getInstance() { return null; }
    public static byte dialogKeyOf(byte kind, byte actor) { return 0; }
    public void show(int style, char[] text) { }
    public void showText(char[] title, char[] text) { }
    public void showTextColor(char[] title, short[] glyphs, int color) { }
    public void showItemText(char[] title, short[] name, char[] count, int icon) { }
    public void showReward(char[] title, char[] label, short[] name, short[] unit, short amount, char[] extra) { }
    public void showDialogText(byte key, char[] text, int color) { }
    public void draw(Graphics g) { }
}
