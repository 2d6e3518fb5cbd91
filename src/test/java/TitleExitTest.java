import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TitleExitTest
{
    @Test
    public void exitOnTheTitleEndsTheLoopAndTheMidlet() throws Exception
    {
        GameHarness.start();
        GameHarness.press(GameHarness.KEY_FIRE);      // first scene: sound on
        GameHarness.press(GameHarness.KEY_UP);        // the menu wraps to exit
        MainGameCanvas.getInstance().keyPressed(GameHarness.KEY_FIRE);
        GameHarness.waitUntil(new GameHarness.Condition()
        {
            public boolean holds() { return Midlet.midlet == null; }
        }, 5000);
        assertNull(Midlet.midlet);
    }
}
