import javax.microedition.lcdui.*;

public class Options extends Scene
{
    public static Options getInstance() { return null; }
    public void init() { }
    public void update() { }
    public void draw(Graphics g) { }
    public void release() { }
}
