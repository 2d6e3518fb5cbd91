import javax.microedition.lcdui.*;

public class Effects
{
    public static Effects getInstance() { return null; }
    public void stop() { }
}
