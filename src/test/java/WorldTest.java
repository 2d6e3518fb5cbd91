import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest
{
    @Test
    public void theHeroWalksAndTheCameraFollowsWithinTheMap() throws Exception
    {
        GameHarness.newGame();
        BattleUnit hero = Game.player;
        int x = hero.worldX;
        GameHarness.hold(GameHarness.KEY_RIGHT, 10);
        assertTrue(hero.worldX > x);
        assertEquals(3, hero.direction);
        assertEquals(hero.worldX - 88, BattleScene.scrollX);
        GameHarness.hold(GameHarness.KEY_UP, 80);
        assertEquals(0, BattleScene.scrollY);
        assertTrue(hero.worldY >= 0);
    }

    @Test
    public void walkingThroughTheExitLoadsTheOtherMap() throws Exception
    {
        GameHarness.newGame();
        MainGameCanvas.getInstance().keyPressed(GameHarness.KEY_RIGHT);
        GameHarness.waitUntil(new GameHarness.Condition()
        {
            public boolean holds() { return GameData.currentMap == 1; }
        }, 10000);
        MainGameCanvas.getInstance().keyReleased(GameHarness.KEY_RIGHT);
        GameHarness.ticks(12);
        assertTrue(Game.player.worldX < 88);
        assertEquals(0, BattleScene.scrollX);
    }

    @Test
    public void aMapUnitTakesTheBehaviourItsRecordGives() throws Exception
    {
        GameHarness.newGame();
        LevelPlayer unit = new LevelPlayer();
        unit.loadLevel((short) 3);
        // the elder's type stands (behaviour 0); this record makes him wander (behaviour 1)
        unit.onData(new byte[] {10, 3, 0, 120, 0, 100, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0});
        assertTrue(unit.statusTable[1][0] > 0);
    }
}
