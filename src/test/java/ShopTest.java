import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;

import com.PayCanvas;

/** Paid items on the system page through the billing stand-in. */
public class ShopTest
{
    private static final int FIRE = GameHarness.KEY_FIRE, BACK = GameHarness.SOFT_RIGHT;

    /** Enters the world and opens the system page (the hub's 7th entry). */
    private static void openSystemPage() throws InterruptedException
    {
        GameHarness.start();
        if (Game.scene == null)
            GameHarness.newGame();
        GameHarness.press(BACK);
        while (GameScreen.getInstance().cursor != 6)
            GameHarness.press(GameHarness.KEY_DOWN);
        GameHarness.press(FIRE);
        assertEquals(7, GameScreen.getInstance().state);
    }

    @After
    public void closeTheMenu() throws Exception
    {
        // The first BACK leaves the system page and the second leaves the hub.
        GameHarness.press(BACK);
        GameHarness.press(BACK);
    }

    /** Chooses the highlighted paid item and answers on the billing screen as a key there does. */
    static void buy() throws InterruptedException
    {
        final Display display = Display.getDisplay(Midlet.midlet);
        GameHarness.press(FIRE);
        // This waits up to 5 s for the billing canvas to replace the game's.
        GameHarness.waitUntil(new GameHarness.Condition()
        {
            public boolean holds() { return display.getCurrent() instanceof PayCanvas; }
        }, 5000);
        // This answers with whatever setAnswer left. In the unpaid test none is set beforehand,
        // and nothing is granted.
        MainGameCanvas.getInstance().payCanvas.answer();
        GameHarness.ticks(4);
        // Whatever the answer, the game canvas must be current again afterwards.
        assertSame(MainGameCanvas.getInstance(), display.getCurrent());
    }

    @Test
    public void unpaidTheMoneyPackGrantsNothingAndTheListReturns() throws Exception
    {
        openSystemPage();
        int money = Game.money;
        buy();
        assertEquals(money, Game.money);
        assertFalse(ShopMenu.sending);
        assertEquals(7, GameScreen.getInstance().state);
        buy();                                  // the list is back: the same entry opens the billing screen again
        assertEquals(money, Game.money);
    }

    @Test
    public void paidTheMoneyPackAndTheFireAreGrantedAndKept() throws Exception
    {
        openSystemPage();
        int money = Game.money;
        PayCanvas.setAnswer(1);
        buy();
        assertEquals(money + 50000, Game.money);
        GameHarness.press(GameHarness.KEY_DOWN);
        PayCanvas.setAnswer(1);
        buy();                                  // 帝炎
        // A bought 帝炎 leaves states[6] negative and sets reputation to 9999.
        assertTrue(ShopMenu.states[6] < 0);
        assertEquals(9999, Game.reputation);

        // back on the title, as after a fresh start
        MainGameCanvas.getInstance().setNextScene(ProfileData.getInstance());
        GameHarness.ticks(2);
        // The state and money are cleared first, so only the two loads can bring them back.
        ShopMenu.states[6] = 0;
        Game.money = 0;
        GameData.load();
        GameData.load(GameData.saveSlot);
        assertTrue(ShopMenu.states[6] < 0);
        assertEquals(money + 50000, Game.money);
    }
}
