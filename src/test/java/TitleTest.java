import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStoreFullException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;

/** The first scene, the title, the save-slot screen, save and continue. */
public class TitleTest
{
    private static final int FIRE = GameHarness.KEY_FIRE;

    private static void waitForTheWorld() throws InterruptedException
    {
        GameHarness.waitUntil(new GameHarness.Condition()
        {
            public boolean holds() { return Game.scene != null && Game.player != null && !BattleScene.getInstance().isLoading(); }
        }, 10000);
    }

    @Test
    public void aNewGameSavedIsRestoredByContinueAfterAFreshStart() throws Exception
    {
        GameHarness.start();
        MainGameCanvas.getInstance().setNextScene(Options.getInstance());
        GameHarness.ticks(2);
        GameHarness.press(FIRE);          // sound on
        GameHarness.press(FIRE);          // title: new game
        GameHarness.press(FIRE);          // slot 1, empty
        GameHarness.press(FIRE);          // intro page: beginners see the controls first
        assertNull(Game.scene);
        GameHarness.press(FIRE);          // leaving the help starts the game
        waitForTheWorld();
        assertEquals(1, Game.level);

        Game.money = 4321;
        Game.gold = 777;
        Game.addLevels(4);
        GameData.variables[7] = 9;
        GameData.flags[3] = true;
        Game.getInstance().addItem(ItemTable.create(3, 2, 4));
        Game.player.worldX = 123;
        Game.player.worldY = 150;
        assertTrue(GameData.getInstance().save("dpcq2_1"));

        // quit to the title and start afresh: the summaries come from RMS
        Game.getInstance().resetGame();
        MainGameCanvas.getInstance().setNextScene(ProfileData.getInstance());
        GameData.saveInfo = null;
        GameData.load();
        assertArrayEquals(new int[] {1, 0, 5}, GameData.saveInfo[0]);
        GameHarness.ticks(2);
        GameHarness.press(GameHarness.KEY_DOWN);   // continue
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);                   // slot 1, used: the popup
        GameHarness.press(FIRE);                   // continue this game
        waitForTheWorld();
        assertEquals(4321, Game.money);
        assertEquals(777, Game.gold);
        assertEquals(5, Game.level);
        assertEquals(9, GameData.variables[7]);
        assertTrue(GameData.flags[3]);
        assertEquals(4, Game.countItem(3, 2));
        assertEquals(0, GameData.currentMap);
        assertEquals(123, Game.player.worldX);
        assertEquals(150, Game.player.worldY);
    }

    @Test
    public void aSaveThatRmsRefusesReturnsFalse() throws Exception
    {
        GameHarness.newGame();
        assertTrue(GameData.getInstance().save("dpcq2_2"));

        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        final RecordStoreManager stores = emulator.getRecordStoreManager();
        final RecordStoreManager full = (RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {RecordStoreManager.class}, new InvocationHandler()
            {
                public Object invoke(Object p, Method m, Object[] a) throws Throwable
                {
                    if (m.getName().equals("openRecordStore"))
                        throw new RecordStoreFullException();
                    return m.invoke(stores, a);
                }
            });
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {MicroEmulator.class}, new InvocationHandler()
            {
                public Object invoke(Object p, Method m, Object[] a) throws Throwable
                {
                    return m.getName().equals("getRecordStoreManager") ? full : m.invoke(emulator, a);
                }
            }));
        try
        {
            assertFalse(GameData.getInstance().save("dpcq2_2"));
        }
        finally
        {
            MIDletBridge.setMicroEmulator(emulator);
        }
    }
}
