import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Pause and resume, and the title's volume page. */
public class SoundTest
{
    @Test
    public void pausedByTheHostTheLoopWaitsAndAfterTheRestartAKeyResumesIt() throws Exception
    {
        GameHarness.start();
        MIDletAccess host = MIDletBridge.getMIDletAccess(Midlet.midlet);
        host.pauseApp();
        Thread.sleep(300);
        int frame = MainGameCanvas.frameCount;
        Thread.sleep(300);
        assertEquals(frame, MainGameCanvas.frameCount);
        host.startApp();
        Thread.sleep(300);
        assertEquals("started again, the pause screen waits for a key", frame, MainGameCanvas.frameCount);
        GameHarness.press('0');
        assertTrue(MainGameCanvas.frameCount > frame);
    }

    @Test
    public void theVolumeKeysMoveTheVolumeBetweenZeroAndEight() throws Exception
    {
        GameHarness.start();
        MainGameCanvas.getInstance().setNextScene(Options.getInstance());
        GameHarness.ticks(2);
        GameHarness.press(GameHarness.KEY_FIRE);      // sound on
        for (int i = 0; i < 3; i++)
            GameHarness.press(GameHarness.KEY_DOWN);
        GameHarness.press(GameHarness.KEY_FIRE);      // volume
        for (int i = 0; i < 10; i++)
            GameHarness.press(GameHarness.KEY_RIGHT);
        assertEquals(8, Flags.volume);
        for (int i = 0; i < 10; i++)
            GameHarness.press(GameHarness.KEY_LEFT);
        assertEquals(0, Flags.volume);
        GameHarness.press(GameHarness.KEY_RIGHT);
        assertEquals(1, Flags.volume);
    }
}
