import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;

/** The first map's script: talking to the elder runs /s/e0.hy through ScriptRunner and the world. */
public class ScriptTest
{
    /** A new game on map 0 with the hero just below the elder (unit type 3 at 120, 100), facing him. */
    static void standBeforeTheElder() throws InterruptedException
    {
        GameHarness.newGame();
        GameHarness.ticks(2);
        // The hero stands 24 below the elder's y of 100, facing up at him.
        Game.player.setPosition(120, 124);
        Game.player.direction = 0;
    }

    /** Closes the dialogs before the choice box, then picks option n with the arrows and FIRE. */
    static void answer(int n) throws InterruptedException
    {
        closeDialogsUntil(new GameHarness.Condition()
        {
            // A non-null option list means the choice box is showing.
            public boolean holds() { return BattleScene.getInstance().choiceOptions != null; }
        });
        for (int i = 0; i < n; i++)
            GameHarness.press(GameHarness.KEY_DOWN);
        GameHarness.press(GameHarness.KEY_FIRE);
    }

    /** Closes the dialogs until the script has ended and the player walks again. */
    static void finish() throws InterruptedException
    {
        closeDialogsUntil(new GameHarness.Condition()
        {
            public boolean holds() { return BattleScene.stateId == 0 && !BattleScene.dialogOpen; }
        });
    }

    private static void closeDialogsUntil(GameHarness.Condition done) throws InterruptedException
    {
        // This has its own 30 s deadline. FIRE is pressed only while a dialog is open, otherwise
        // the loop waits one tick.
        long end = System.currentTimeMillis() + 30000;
        while (!done.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the script did not get there");
            if (BattleScene.dialogOpen)
                GameHarness.press(GameHarness.KEY_FIRE);
            else
                GameHarness.ticks(1);
        }
    }

    @Test
    public void theWillingAnswerEarnsMoneyAndTheNextTalkOffersTheServices() throws Exception
    {
        standBeforeTheElder();
        GameHarness.press(GameHarness.KEY_FIRE);
        assertEquals(6, BattleScene.stateId);
        answer(0);
        finish();
        assertEquals(1500, Game.money);
        assertEquals(2, Game.level);
        assertEquals(1, GameData.variables[1]);
        GameHarness.press(GameHarness.KEY_FIRE);
        // Option 7 is the eighth entry. It changes no money, is stored in variable 3, and the
        // choice box closes.
        answer(7);
        finish();
        assertEquals("要做什么？", BattleScene.getInstance().choiceTitle);
        assertEquals(1500, Game.money);
        assertEquals(7, GameData.variables[3]);
        assertNull(BattleScene.getInstance().choiceOptions);
    }

    @Test
    public void theUnwillingAnswerEarnsAPillAndIsRemembered() throws Exception
    {
        standBeforeTheElder();
        GameHarness.press(GameHarness.KEY_FIRE);
        answer(1);
        finish();
        assertEquals(1000, Game.money);
        assertEquals(1, Game.countItem(3, 2));
        assertEquals(2, GameData.variables[1]);
        GameHarness.press(GameHarness.KEY_FIRE);
        answer(7);
        finish();
        assertEquals(1, Game.countItem(3, 2));
        assertEquals("要做什么？", BattleScene.getInstance().choiceTitle);
    }

    @Test
    public void aBlockReplaysAMoveToASpotBesideAnotherUnit() throws Exception
    {
        standBeforeTheElder();
        // talking to the elder runs a block (op 9) holding one move of kind 5: the elder walks in 10 steps
        // to 40 left of and 24 above the hero (unit kind 6)
        Field script = ScriptRunner.class.getDeclaredField("script");
        // script is private, so it is set by reflection before FIRE starts the talk that runs it.
        script.setAccessible(true);
        script.set(ScriptRunner.getInstance(), new byte[][] {{18, 10, 3, 0}, {9, 0},
                {2, 5, 10, 3, 0, 6, 0, 0, 0, 10, -1, 1, -1, -40, -1, -24}, {9, 1}, {12}});
        GameHarness.press(GameHarness.KEY_FIRE);
        finish();
        // Index 1 is checked to be the elder by its dataIndex of 3.
        Unit elder = BattleScene.units[1];
        assertEquals(3, elder.dataIndex);
        assertEquals(Game.player.worldX - 40, elder.worldX);
        assertEquals(Game.player.worldY - 24, elder.worldY);
    }
}
