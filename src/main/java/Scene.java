/*
 * Abstract lifecycle that each scene implements: init, update, draw and release.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Scene
{
    public abstract void init();

    public abstract void update();

    public abstract void draw(Graphics g);

    public abstract void release();
}
