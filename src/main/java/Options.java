/*
 * Asks whether sound should be on, preselecting Settings.option, and on confirm sets Flags.sound
 * and moves to the ProfileData title scene.
 */
import javax.microedition.lcdui.Graphics;

/** The first scene: sound on or off (default from /config.hy), then the title. */
public final class Options extends Scene
{
    private static Options instance;
    // 0 sound on, 1 off
    private int choice;

    public static Options getInstance()
    {
        if (instance == null)
        {
            instance = new Options();
        }
        return instance;
    }

    public final void init()
    {
        choice = Settings.option;
    }

    public final void update()
    {
        // Either key 8 or key 4 flips choice with XOR, so it stays 0 or 1.
        if (MainGameCanvas.consumeKey(8) || MainGameCanvas.consumeKey(4))
        {
            choice ^= 1;
        }
        else if (MainGameCanvas.consumeKey(4112))
        {
            // Choice 0 (on) gives Flags.sound 1, choice 1 (off) gives 0.
            Flags.sound = choice == 0 ? 1 : 0;
            MainGameCanvas.getInstance().setNextScene(ProfileData.getInstance());
        }
    }

    public final void draw(Graphics g)
    {
        Draw.fillRect(g, 0, 0, 0, 176, 208);
        Draw.drawString(g, "是否开启声音?", 88, 70, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        for (int i = 0; i < 2; i++)
        {
            // The selected entry is yellow and the other grey; entries sit 25 pixels apart,
            // starting at y 100.
            Draw.drawString(g, i == 0 ? "开启" : "关闭", 88, 100 + i * 25, Graphics.TOP | Graphics.HCENTER, choice == i ? 0xFFFF00 : 0x808080);
        }
        Draw.drawString(g, "确定", 2, 202 - ColorTable.fontHeight, Graphics.TOP | Graphics.LEFT, 0x00FF00);
    }

    public final void release()
    {
    }
}
