/*
 * Runs each service the first map's elder offers once he has been helped. A test stands the hero
 * before him, marks the help variable, talks and picks one option through ScriptTest. It then
 * checks the screen that opens: story text, teleport list, shop, countdown, speech bubbles, a
 * companion or a battle set-up. find locates sprites the script spawned by class and data index.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The screens the first map's script opens, each asked of the elder after helping him. */
public class ScriptScreensTest
{
    private static void askTheElderFor(int service) throws InterruptedException
    {
        ScriptTest.standBeforeTheElder();
        // ScriptTest shows variables[1] at 1 after the willing answer, so the talk goes straight
        // to the services choice.
        GameData.variables[1] = 1;
        GameHarness.press(GameHarness.KEY_FIRE);
        ScriptTest.answer(service);
    }

    private static void waitFor(GameHarness.Condition c) throws InterruptedException
    {
        // A longer timeout than GameHarness's defaults, for map loads and scripted animations.
        GameHarness.waitUntil(c, 30000);
    }

    /**
     * Linear scan of the scene's sprites; returns the first of that class with that data index, or
     * null.
     */
    private static Sprite find(Class type, int dataIndex)
    {
        for (int i = 0; i < BattleScene.spriteCount; i++)
        {
            if (type.isInstance(BattleScene.sprites[i]) && BattleScene.sprites[i].dataIndex == dataIndex)
                return BattleScene.sprites[i];
        }
        return null;
    }

    @Test
    public void theStoryTextPlaysToItsEnd() throws Exception
    {
        askTheElderFor(0);
        assertTrue(GameScreen.loading);
        waitFor(new GameHarness.Condition() { public boolean holds() { return !GameScreen.loading; } });
        ScriptTest.finish();
    }

    @Test
    public void theTeleportListTakesTheHeroToTheChosenPoint() throws Exception
    {
        askTheElderFor(1);
        // The teleport list opens with the scene loaded; one step down and FIRE choose the second
        // point, which leads to map 62 at (200, 200).
        assertTrue(BattleScene.loaded);
        GameHarness.press(GameHarness.KEY_DOWN);
        GameHarness.press(GameHarness.KEY_FIRE);
        waitFor(new GameHarness.Condition()
        {
            public boolean holds() { return GameData.currentMap == 62 && !BattleScene.getInstance().isLoading(); }
        });
        assertEquals(200, Game.player.worldX);
        assertEquals(200, Game.player.worldY);
    }

    @Test
    public void withItsOwnPointLockedTheTeleportListHoldsTheOthers() throws Exception
    {
        // Locking point 0 is undone in finally right after the list opens, so later tests see
        // every point unlocked.
        GameData.teleportUnlocked[0] = false;
        try
        {
            askTheElderFor(1);
        }
        finally
        {
            GameData.teleportUnlocked[0] = true;
        }
        assertTrue(BattleScene.loaded);
        // With point 0 locked it is left out, so the first entry now leads to map 62.
        GameHarness.press(GameHarness.KEY_FIRE);
        waitFor(new GameHarness.Condition()
        {
            public boolean holds() { return GameData.currentMap == 62 && !BattleScene.getInstance().isLoading(); }
        });
    }

    @Test
    public void buyingInTheScriptShopTakesItsPriceAndGivesTheItem() throws Exception
    {
        askTheElderFor(2);
        assertTrue(BattleScene.overlayOn);
        for (int i = 0; i < 4; i++)
            GameHarness.press(GameHarness.KEY_FIRE);
        // The price 30 is charged at 1.5 times, 30*15/10 = 45, so 955 of the 1000 remain.
        assertEquals(1000 - 30 * 15 / 10, Game.money);
        assertEquals(1, Game.countItem(3, 2));
        GameHarness.press(GameHarness.KEY_FIRE);
        while (BattleScene.overlayOn)
            GameHarness.press(GameHarness.SOFT_RIGHT);
        ScriptTest.finish();
    }

    @Test
    public void theCountdownRunsOutAndTheScriptGoesOn() throws Exception
    {
        askTheElderFor(5);
        // fadeOnly holds while the countdown runs and must be clear by the time the script's next
        // dialog opens.
        assertTrue(BattleScene.fadeOnly);
        waitFor(new GameHarness.Condition() { public boolean holds() { return BattleScene.dialogOpen; } });
        assertFalse(BattleScene.fadeOnly);
        ScriptTest.finish();
    }

    @Test
    public void speechBubblesShowOverTheSpeakersAndEnd() throws Exception
    {
        askTheElderFor(3);
        ScriptTest.finish();
        final Sprite bubble = find(SpeechBubble.class, 0);
        // The bubble must still be showing once the script ends, then finish on its own.
        assertFalse(bubble.finished);
        waitFor(new GameHarness.Condition() { public boolean holds() { return bubble.finished; } });
    }

    @Test
    public void aCompanionJoinsAndTravelsWithTheHero() throws Exception
    {
        askTheElderFor(4);
        ScriptTest.finish();
        Unit companion = (Unit) find(LevelPlayer.class, 1);
        assertEquals(1, companion.team);
        // The key stays held until the hero walks off into map 62. The companion must be the same
        // object after the load, not a new one.
        MainGameCanvas.getInstance().keyPressed(GameHarness.KEY_DOWN);
        waitFor(new GameHarness.Condition() { public boolean holds() { return GameData.currentMap == 62; } });
        MainGameCanvas.getInstance().keyReleased(GameHarness.KEY_DOWN);
        waitFor(new GameHarness.Condition() { public boolean holds() { return !BattleScene.getInstance().isLoading(); } });
        assertTrue(find(LevelPlayer.class, 1) == companion);
        // the party is saved with the game: continuing it brings the companion back
        assertTrue(GameData.getInstance().save("dpcq2_1"));
        Game.getInstance().resetGame();
        GameData.load(0);
        MainGameCanvas.getInstance().setNextScene(BattleScene.getInstance());
        waitFor(new GameHarness.Condition()
        {
            public boolean holds() { return Game.player != null && !BattleScene.getInstance().isLoading(); }
        });
        assertEquals(1, ((Unit) find(LevelPlayer.class, 1)).team);
    }

    @Test
    public void theBattleSetUpFadesAndEntersTheBattleMap() throws Exception
    {
        askTheElderFor(6);
        ScriptTest.finish();
        waitFor(new GameHarness.Condition()
        {
            public boolean holds() { return GameData.currentMap == 1 && !BattleScene.getInstance().isLoading(); }
        });
        // The battle set-up places the hero at (200, 208) on map 1.
        assertEquals(200, Game.player.worldX);
        assertEquals(208, Game.player.worldY);
    }
}
