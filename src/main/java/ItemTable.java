import javax.microedition.lcdui.*;

public class ItemTable
{
    public static short[][][] items;
    public static short[][][] itemTexts;
    public static short[][][] packages;
    public static void load() { }
    public static short[] create(int kind, int index, int count) { return null; }
    public static int statBonus(int offset) { return 0; }
    public static int itemColor(int kind, int index) { return 0; }
    public static int itemIconOf(int kind, int index) { return 0; }
}
