import javax.microedition.lcdui.*;

public class ProfileData extends Scene
{
    public static String[] helpLines;
    public static short[][] titleIndices;
    public static ProfileData getInstance() { return null; }
    public void init() { }
    public void update() { }
    public void draw(Graphics g) { }
    public void release() { }
}
