import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{
    @Test
    public void theMidletStartsRunsItsLoopAndPaintsTheFirstScene() throws Exception
    {
        GameHarness.start();
        assertNotNull(Midlet.midlet);
        int before = MainGameCanvas.frameCount;
        GameHarness.ticks(10);
        assertTrue(MainGameCanvas.frameCount >= before + 10);

        // the first scene (the sound choice) paints its black page with text on it (a new image is white)
        Image screen = Image.createImage(176, 208);
        MainGameCanvas.getInstance().paint(screen.getGraphics());
        int[] pixels = new int[176 * 208];
        screen.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        int lit = 0;
        for (int i = 0; i < pixels.length; i++)
        {
            if ((pixels[i] & 0xFFFFFF) != 0)
                lit++;
        }
        assertTrue((pixels[0] & 0xFFFFFF) == 0 && lit > 100 && lit < pixels.length / 2);
    }
}
