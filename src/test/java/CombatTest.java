/*
 * JUnit checks of fighting on map 1, run against the shared running game through GameHarness key
 * presses and tick waits. enterField starts the world, makes a game if none is loaded and travels
 * to map 1. faceBeast then picks a beast and places the hero beside it. Each test sets the
 * fighters' numbers, drives keys and compares the result with the same formula the game uses.
 * fallToABeast leaves the hero dying for the two defeat paths. Tests change shared static game
 * state, so values such as ShopMenu.states[0] are put back in finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.PayCanvas;

/** Fights on map 1: the hero's attack, a beast's death and its experience, the hero's death. */
public class CombatTest
{
    /** Starts the world if it is not running and travels to map 1, whose beasts stand far from (40, 200). */
    private static void enterField() throws InterruptedException
    {
        // The world starts only once per JVM, and a new game is made only when no scene exists, so
        // tests reuse whatever map and hero state the previous test left.
        GameHarness.start();
        if (Game.scene == null)
            GameHarness.newGame();
        GameData.targetMap = 1;
        GameData.targetX = 40;
        GameData.targetY = 200;
        // Switching mode 0 after setting the target fields starts the trip; the wait then needs
        // both the map id and the end of loading before units can be read.
        BattleScene.getInstance().switchMode(0);
        GameHarness.waitUntil(new GameHarness.Condition()
        {
            public boolean holds() { return GameData.currentMap == 1 && !BattleScene.getInstance().isLoading(); }
        }, 10000);
    }

    /** The first beast of the map (it carries a drop), with the hero placed at its left facing it. */
    private static Unit faceBeast()
    {
        Unit beast = null;
        // Scanning from the top index down and overwriting keeps the lowest-index matching beast;
        // faceBeast throws a NullPointerException if the map holds none.
        for (int i = BattleScene.unitCount - 1; i >= 0; i--)
        {
            if (BattleScene.units[i].team == 2 && BattleScene.units[i].hasDrop)
                beast = BattleScene.units[i];
        }
        Game.player.setPosition(beast.worldX - 24, beast.worldY);
        Game.player.direction = 3;
        return beast;
    }

    @Test
    public void anAttackThatReachesABeastTakesTheFormulasDamage() throws Exception
    {
        enterField();
        Unit beast = faceBeast();
        beast.stats[1][3] = 1000;
        beast.hp = beast.calcDamage((byte) 3);
        int atk = Game.player.calcDamage((byte) 5);
        // Integer division happens before the *100, so with atk 20 and calcDamage(7) returning 5
        // the damage is 20*20/25 = 16, then 16*100/100 = 16.
        int damage = atk * atk / (atk + beast.calcDamage((byte) 7)) * 100 / 100;
        int before = beast.hp;
        GameHarness.press(GameHarness.KEY_FIRE);
        GameHarness.ticks(12);
        assertEquals(before - damage, beast.hp);
        // The beast got 1000 in stats[1][3] and its hp was reset from calcDamage(3), so one hit
        // must leave it standing.
        assertFalse(beast.finished);
    }

    @Test
    public void key1UsesTheShortcutSkillSpendingItsManaForItsDamage() throws Exception
    {
        enterField();
        Unit beast = faceBeast();
        beast.stats[1][3] = 1000;
        beast.hp = beast.calcDamage((byte) 3);
        Game.mana = Game.maxMana();
        int atk = Game.player.calcDamage((byte) 5);
        // Same formula scaled by the skill's percentage: a base of 16 with skillPower[0][1] at 150
        // gives 16*150/100 = 24.
        int damage = atk * atk / (atk + beast.calcDamage((byte) 7)) * GameData.skillPower[0][1] / 100;
        int before = beast.hp;
        GameHarness.press('1');
        GameHarness.ticks(12);
        assertEquals(before - damage, beast.hp);
        // Mana starts full, so it must drop by exactly skillPower[0][0].
        assertEquals(Game.maxMana() - GameData.skillPower[0][0], Game.mana);

        // an item on the bar shows on the HUD only while the bag holds one
        Game.shortcuts[1] = new short[] {3, 0};
        // The rarity colour of item 3/0 with alpha masked off, compared against the HUD pixel.
        int rarity = ColorTable.rarityColors[ItemTable.items[3][0][3]] & 0xFFFFFF;
        // Removing up to 9999 empties the bag of that item, so the cell must not show its colour.
        Game.getInstance().removeItem(3, 0, 9999);
        assertTrue(hudCell(1) != rarity);
        Game.getInstance().addItem(ItemTable.create(3, 0, 1));
        assertEquals(rarity, hudCell(1));
    }

    /** The colour the world's HUD paints at the top left of shortcut cell i. */
    private static int hudCell(int i)
    {
        // Paints one frame into an off-screen 176x208 image and reads a single pixel at x = 41 +
        // 26*i, y = 183; cell 1 is read at x 67.
        Image screen = Image.createImage(176, 208);
        MainGameCanvas.getInstance().paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 41 + i * 26, 183, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void key0TransformsUntilTheGaugeRunsOut() throws Exception
    {
        enterField();
        // Setting stateQueue[1] to 1 precedes the '0' press; the test expects it to produce player
        // state 1.
        Game.stateQueue[1] = 1;
        Game.hp = Game.maxHp;
        int atk = Game.player.calcDamage((byte) 5);
        GameHarness.press('0');
        assertEquals(1, Game.player.state);
        assertTrue(Game.inBattle);
        assertTrue(Game.player.calcDamage((byte) 5) > atk);
        // With hp at 1 the wait ends when inBattle clears; state and attack must then match the
        // values taken before the press.
        Game.hp = 1;
        GameHarness.waitUntil(new GameHarness.Condition()
        {
            public boolean holds() { return !Game.inBattle; }
        }, 5000);
        assertEquals(0, Game.player.state);
        assertEquals(atk, Game.player.calcDamage((byte) 5));
    }

    @Test
    public void killingABeastGivesExperienceALevelAndItsDrop() throws Exception
    {
        enterField();
        Game.level = 1;
        Game.addLevels(0);
        // Gold is one short of the next level. Killing adds exp = calcDamage(3)*100, and the
        // level-up takes expToNext back, leaving exp - 1. For example, with expToNext 50 and exp
        // 300: 49 + 300 - 50 = 299.
        Game.gold = Game.expToNext() - 1;
        Unit beast = faceBeast();
        beast.hp = 1;
        int exp = beast.calcDamage((byte) 3) * 100;
        int materials = materials();
        GameHarness.press(GameHarness.KEY_FIRE);
        GameHarness.ticks(4);
        assertTrue(beast.finished);
        assertFalse(beast.isTargetable());
        assertEquals(2, Game.level);
        assertEquals(exp - 1, Game.gold);
        assertTrue(BattleScene.dialogOpen);
        assertEquals(materials + 1, materials());
        // Closes the drop dialog so later tests start with none open.
        GameHarness.press(GameHarness.KEY_FIRE);
    }

    /**
     * Sums the counts (column 2) of every slot in bag 1 whose kind (column 0) is 2.
     */
    private static int materials()
    {
        int n = 0;
        for (int i = 0; i < Game.inventory[1].length; i++)
        {
            if (Game.inventory[1][i][0] == 2)
                n += Game.inventory[1][i][2];
        }
        return n;
    }

    /** Leaves the hero with 1 HP next to a beast until its strike kills him. */
    private static void fallToABeast(final int stage) throws InterruptedException
    {
        enterField();
        faceBeast();
        Game.player.hp = 1;
        GameHarness.waitUntil(new GameHarness.Condition()
        {
            // Stage 4 is the plain defeat and stage 3 the paid revive; the wait fails after ten
            // seconds if the beast never reaches that stage.
            public boolean holds() { return BattleScene.stateId == stage; }
        }, 10000);
        assertEquals(0, Game.player.hp);
        assertTrue(BattleScene.dialogOpen);
    }

    @Test
    public void theHeroAtNoHpFailsAndReturnsToTheTitle() throws Exception
    {
        fallToABeast(4);
        GameHarness.press(GameHarness.KEY_FIRE);
        GameHarness.ticks(4);
        assertTrue(Game.getInstance().gameOver);
        assertNull(Game.scene);
    }

    @Test
    public void theFullVersionOffersTheMedicineAndThePaidReviveRestoresTheHero() throws Exception
    {
        // A negative states[0] takes the full-version path at defeat. The finally resets it to 0
        // so later tests see the default.
        ShopMenu.states[0] = -100;
        try
        {
            fallToABeast(3);
            GameHarness.press(GameHarness.KEY_FIRE);
            GameHarness.ticks(4);
            assertTrue(Game.getInstance().gameOver);
            PayCanvas.setAnswer(1);
            MainGameCanvas.getInstance().payCanvas.answer();
            GameHarness.waitUntil(new GameHarness.Condition()
            {
                public boolean holds() { return BattleScene.stateId == 0 && !BattleScene.getInstance().isLoading(); }
            }, 10000);
            assertFalse(Game.getInstance().gameOver);
            // After the paid revive, hp is back at calcDamage(3) and status entry 0 is active.
            assertEquals(Game.player.calcDamage((byte) 3), Game.player.hp);
            assertTrue(Game.player.statusTable[0][0] > 0);
        }
        finally
        {
            ShopMenu.states[0] = 0;
        }
    }
}
