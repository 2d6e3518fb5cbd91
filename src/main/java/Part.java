import javax.microedition.lcdui.*;

public class Part
{
    public void draw(Graphics g, int frame, int x, int y) { }
}
