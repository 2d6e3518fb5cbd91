/*
 * Walks the in-game menu hub by keys, one page per test. Each test opens a page from the world,
 * drives its screens and checks the bag, money or stats. @Before makes the world once per class
 * and empties bag 1. @After backs out of any dialogs and page, then leaves the hub. Items are
 * added through ItemTable.create so counts start from known values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The in-game menu pages, opened from the world with the right soft key and chosen on the hub. */
public class MenuPagesTest
{
    private static final int FIRE = GameHarness.KEY_FIRE, BACK = GameHarness.SOFT_RIGHT;
    /**
     * Static, so only the first test of this class starts a new game; later tests reuse the world
     * and must clean up after themselves.
     */
    private static boolean inWorld;

    @Before
    public void enterTheWorldWithAnEmptyBag() throws Exception
    {
        if (!inWorld)
        {
            inWorld = true;
            GameHarness.newGame();
        }
        // Each pass removes all of the item kind sitting in bag 1's first slot, and the loop stops
        // once that slot's count reads zero.
        while (Game.inventory[1][0][2] > 0)
            Game.getInstance().removeItem(Game.inventory[1][0][0], Game.inventory[1][0][1], 9999);
    }

    /** Backs out of the page (closing dialogs) and leaves the hub. */
    @After
    public void closeTheMenu() throws Exception
    {
        // Up to 20 presses, using FIRE while a dialog is open and the back key otherwise, until
        // the hub reports state 0. The final back press then returns to the world.
        for (int i = 0; i < 20 && GameScreen.getInstance().state != 0; i++)
            press(BattleScene.dialogOpen ? FIRE : BACK);
        press(BACK);
    }

    private static void press(int key) throws InterruptedException
    {
        GameHarness.press(key);
    }

    /** Right soft key opens the hub (its cursor where it was left); page n (1..7) is the n-th entry. */
    private static void openPage(int page) throws InterruptedException
    {
        press(BACK);
        // The hub keeps its cursor from the last visit, so it moves down until the cursor sits at
        // page - 1; the check on state confirms FIRE entered page n.
        while (GameScreen.getInstance().cursor != page - 1)
            press(GameHarness.KEY_DOWN);
        press(FIRE);
        assertEquals(page, GameScreen.getInstance().state);
    }

    @Test
    public void enhancingTheWeaponSpendsLevelPlusOneStones() throws Exception
    {
        Game.getInstance().addItem(ItemTable.create(4, 0, 2));
        int attack = Game.player.calcDamage((byte) 5);
        openPage(1);
        press(FIRE);
        press(FIRE);
        // At level 0 one stone is spent (level + 1), taking the weapon to level 1 and leaving one
        // of the two stones.
        assertEquals(1, Game.equipState[0][3]);
        assertEquals(1, Game.countItem(4, 0));
        assertTrue(Game.player.calcDamage((byte) 5) > attack);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertEquals("level 2 needs two stones", 1, Game.equipState[0][3]);
        assertEquals(1, Game.countItem(4, 0));
    }

    @Test
    public void aCraftedPillLandsInTheBag() throws Exception
    {
        Game.getInstance().addItem(ItemTable.create(2, 0, 40));
        Game.getInstance().addItem(ItemTable.create(2, 1, 20));
        openPage(2);
        press(GameHarness.KEY_DOWN);
        press(GameHarness.KEY_DOWN);
        // recipe 2 (two 2/0 and one 2/1 make two 3/2); the slider decides, so try until it succeeds
        for (int i = 0; i < 20 && Game.countItem(3, 2) == 0; i++)
        {
            if (BattleScene.dialogOpen)
                press(FIRE);
            press(FIRE);
            press(FIRE);
        }
        assertEquals(2, Game.countItem(3, 2));
        // Every attempt, failed or not, spends one 2/1 and two 2/0. If the third try succeeds, 17
        // of 2/1 remain, tries is 3 and 2/0 drops to 34.
        int tries = 20 - Game.countItem(2, 1);
        assertEquals(40 - 2 * tries, Game.countItem(2, 0));
        assertTrue(Game.alchemyExp >= ItemTable.items[3][2][9]);
    }

    @Test
    public void buyingSpendsMoneyAndSellingReturnsIt() throws Exception
    {
        Game.money = 1000;
        int price = ItemTable.items[2][0][2];
        openPage(3);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        press(GameHarness.KEY_RIGHT);
        press(GameHarness.KEY_RIGHT);
        press(FIRE);
        assertEquals(3, Game.countItem(2, 0));
        // Buying costs 1.5 times the listed price, computed left to right: with a price of 20,
        // three cost 3*20*15/10 = 90, leaving 910. Selling three returns 3*20 = 60, giving 970.
        assertEquals(1000 - 3 * price * 15 / 10, Game.money);
        press(FIRE);
        press(BACK);
        press(GameHarness.KEY_RIGHT);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertEquals(0, Game.countItem(2, 0));
        assertEquals(1000 - 3 * price * 15 / 10 + 3 * price, Game.money);
    }

    @Test
    public void condensingMaterialsRaisesTheFire() throws Exception
    {
        Game.getInstance().addItem(ItemTable.create(2, 4, 3));
        int before = Game.fireExp[0];
        openPage(4);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        press(GameHarness.KEY_RIGHT);
        press(FIRE);
        // Two of the three 2/4 materials are condensed, each adding items[2][4][6] to fire 0.
        assertEquals(before + 2 * ItemTable.items[2][4][6], Game.fireExp[0]);
        assertEquals(1, Game.countItem(2, 4));
    }

    @Test
    public void theFireAndSkillListsReachTheirFifthEntries() throws Exception
    {
        // fireOwned is 1 only for the fifth fire's press and is set to -1 just after.
        Game.fireOwned = 1;
        openPage(4);
        for (int i = 0; i < 4; i++)
            press(GameHarness.KEY_RIGHT);
        press(FIRE);
        Game.fireOwned = -1;
        assertTrue("帝炎 needs no condensing: a notice, not the condensing menu", BattleScene.dialogOpen);
        closeTheMenu();
        openPage(5);
        for (int i = 0; i < 4; i++)
            press(GameHarness.KEY_DOWN);
        press(FIRE);
        assertTrue(BattleScene.dialogOpen);
        ShopTest.buy();                         // closing the notice offers 帝炎 on the billing screen
        // Saved and set to -1 so FIRE levels skill 5, then restored right after the press.
        byte state = ShopMenu.states[6];
        ShopMenu.states[6] = -1;                // bought: FIRE levels 帝炎焚天 (skill 5), not the pills' count
        Game.getInstance().addItem(ItemTable.create(3, 8, 5));
        press(FIRE);
        ShopMenu.states[6] = state;
        assertEquals(1, Game.skillLevels[5]);
    }

    @Test
    public void aSkillLevelUpSpendsItsPillAndTheSkillGoesOnTheBar() throws Exception
    {
        Game.getInstance().addItem(ItemTable.create(3, 8, 2));
        int level = Game.skillLevels[0];
        openPage(5);
        press(FIRE);
        assertEquals(level + 1, Game.skillLevels[0]);
        assertEquals(1, Game.countItem(3, 8));
        press(FIRE);
        press(GameHarness.KEY_RIGHT);
        press(FIRE);
        press(GameHarness.KEY_RIGHT);
        press(FIRE);
        // Slot 1 of the bar now holds {8, 0}, and slot 0's first entry reads 0.
        assertEquals(8, Game.shortcuts[1][0]);
        assertEquals(0, Game.shortcuts[1][1]);
        assertEquals(0, Game.shortcuts[0][0]);
    }
}
