import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
    }
}
