public final class Game
{
    private static Game instance;

    public static BattleUnit player;
    public static BattleScene scene;
    public static int[] activeFire;
    public static boolean busy;
    public static boolean canFly;
    public static int difficulty;
    public static int[][] equipState;
    public static int[] fireExp;
    public static int fireOwned;
    public static boolean flagA;
    public static boolean flagB;
    public static int gold;
    public static int hp;
    public static boolean hpLocked;
    public static boolean inBattle;
    public static short[][][] inventory;
    public static int keys;
    public static int level;
    public static int mana;
    public static int maxHp;
    public static int money;
    public static int[] nameIndex;
    public static int payChannel;
    public static short[][] recipes;
    public static int reputation;
    public static int score;
    public static short[][] shortcuts;
    public static int[] skillLevels;
    public static short[][] skillSlots;
    public static byte[][] slots;
    public static int[] stateQueue;
    public static int[] tempFlags;
    public static boolean waitFlag;
    public boolean gameOver;
    public boolean halted;
    public boolean paused;
    public static int alchemyExp;
    // alchemy experience needed for alchemy levels 2..9
    private static final int[] ALCHEMY_EXP = {100, 300, 600, 1000, 1500, 2100, 2800, 3600};

    public static Game getInstance()
    {
        if (instance == null)
        {
            instance = new Game();
        }
        return instance;
    }

    public static void addAlchemyExp(int exp)
    {
        alchemyExp += exp;
    }

    // 1..9 (the role page shows the rank frameIndices[1][24 + level])
    public static int alchemyLevel()
    {
        int lvl = 1;
        // The lvl < 9 test keeps the index within 0..7. For example, 650 exp passes 100, 300 and
        // 600, giving level 4.
        while (lvl < 9 && alchemyExp >= ALCHEMY_EXP[lvl - 1])
        {
            lvl++;
        }
        return lvl;
    }

    // n levels up (at most to 28; 29 is only set by scripts), 0 re-applies the level; the hero's stats follow
    public static void addLevels(int n)
    {
        if (n > 0)
        {
            // Level 27 plus 5 gives 28. Level 29 stays 29, because max(29, 28) caps it there.
            level = Math.min(level + n, Math.max(level, 28));
        }
        if (player != null)
        {
            player.recalcStats();
        }
    }

    public static void addLuck(int n)
    {
        // Only the upper bound is applied; a negative n can take reputation below 0.
        reputation = Math.min(reputation + n, 9999);
    }

    public static void addMoney(int n)
    {
        money += n;
    }

    // periodic regeneration of the hero's HP (BattleUnit.tick passes its stat 0); out of the transformation the
    // transformation gauge (hp of maxHp) fills again
    public static void adjustHp(int delta)
    {
        if (player != null && player.hp > 0)
        {
            // A dead hero (hp 0) is not healed. calcDamage((byte) 3) is the full-HP cap here and
            // in useItem.
            player.hp = Math.min(player.hp + delta, player.calcDamage((byte) 3));
        }
        if (!inBattle)
        {
            // The gauge grows by a fixed 5 per call, whatever delta is.
            hp = Math.min(hp + 5, maxHp);
        }
    }

    public static int countItem(int kind, int index)
    {
        int n = 0;
        // Counts bag 1 only, summing every stack of the item.
        for (int i = 0; i < inventory[1].length; i++)
        {
            if (inventory[1][i][0] == kind && inventory[1][i][1] == index)
            {
                n += inventory[1][i][2];
            }
        }
        return n;
    }

    // experience (gold) needed for the next level
    public static int expToNext()
    {
        // Level 3 needs 30000.
        return 10000 * level;
    }

    // mana above the current maximum (after a level change) is not usable
    public static int manaUsed()
    {
        // For example, mana 150 at level 1 (max 100) gives 50.
        return mana > maxMana() ? mana - maxMana() : 0;
    }

    public static int maxMana()
    {
        // Level 1 gives 100 and level 10 gives 280.
        return 100 + 20 * (level - 1);
    }

    public static void pause() { }
    // plays track id in a loop (a map's or a script's music)
    public static void setBgm(short id)
    {
        Flags.set(id);
    }

    // re-enter map id where the hero stands (after a paid revive)
    public static void setScene(byte id)
    {
        GameData.targetMap = id;
        // The hero must exist; its position is read here.
        GameData.targetX = player.worldX;
        GameData.targetY = player.worldY;
        BattleScene.getInstance().switchMode(0);
    }

    // put (kind, index) on quick slot n; it leaves any other slot it was on
    public static void setShortcut(int slot, int kind, int index)
    {
        // Other slots holding the item are cleared first, so it shows on one slot only; the target
        // slot is overwritten below.
        for (int i = 0; i < shortcuts.length; i++)
        {
            if (shortcuts[i][0] == kind && shortcuts[i][1] == index)
            {
                shortcuts[i][0] = 0;
                shortcuts[i][1] = 0;
            }
        }
        shortcuts[slot][0] = (short) kind;
        shortcuts[slot][1] = (short) index;
    }

    public static void setTimer(int ms) { }
    // script op 5/2 kind 8: companion type (0 美杜莎, 1 薰儿, 2 小医仙) joins the hero (on 1), who takes it along, or leaves
    public static void showCharacter(byte on, byte kind, byte type)
    {
        // the party slots {type, level} keep who travels with the hero, in saves too
        int free = -1;
        // Scanning from the end leaves free at the lowest empty slot. The type's own slot is
        // emptied first, so a type is never listed twice.
        for (int i = slots.length - 1; i >= 0; i--)
        {
            if (slots[i][0] == type)
                slots[i][0] = -1;
            if (slots[i][0] == -1)
                free = i;
        }
        if (on == 1)
        {
            slots[free][0] = type;
            slots[free][1] = (byte) level;
            // If the companion is already present on the map, only its party slot is recorded and
            // no second unit is made.
            for (int i = 0; i < BattleScene.spriteCount; i++)
            {
                if (BattleScene.sprites[i].kind == 10 && BattleScene.sprites[i].dataIndex == type && ((Unit) BattleScene.sprites[i]).team == 1)
                    return;
            }
            LevelPlayer companion = new LevelPlayer();
            companion.loadLevel(type);
            companion.team = 1;
            // The companion joins at full HP.
            companion.hp = companion.calcDamage((byte) 3);
            BattleScene.units[BattleScene.unitCount++] = companion;
            return;
        }
        for (int i = 0; i < BattleScene.unitCount; i++)
        {
            if (BattleScene.units[i].kind == 10 && BattleScene.units[i].dataIndex == type && BattleScene.units[i].team == 1)
            {
                // A leaving companion stays in units but becomes inactive and neutral.
                BattleScene.units[i].active = 0;
                BattleScene.units[i].team = 0;
            }
        }
    }
    public static void spawnEffect(int effectIndex, int damagePercent, int spawnArg) { }
    // script op 3/6: the units of (kind, group; -1 all) join team `team` (2 = fight the hero), taking behaviour
    // ids[0] when given (3 = go for the hero)
    public static void startBattleWith(byte kind, byte group, byte team, int[] ids)
    {
        for (int i = 0; i < BattleScene.unitCount; i++)
        {
            Unit u = BattleScene.units[i];
            // Group -1 matches every data index of the kind.
            if (u.kind == kind && (group == -1 || u.dataIndex == group))
            {
                u.team = team;
                // With no ids only the team changes.
                if (ids.length > 0 && u instanceof LevelPlayer)
                {
                    ((LevelPlayer) u).changeMap(ids[0]);
                }
            }
        }
    }

    // stacks {kind, index, count} into the bag (bag 1); the bag keeps its items first and its empty slots last
    public void addItem(short[] entry)
    {
        short[][] bag = inventory[1];
        for (int i = 0; i < bag.length; i++)
        {
            // Empty slots are kept last, so an existing stack is always found before an empty
            // slot. With no match and no empty slot the entry is not added.
            if (bag[i][2] == 0 || bag[i][0] == entry[0] && bag[i][1] == entry[1])
            {
                bag[i][0] = entry[0];
                bag[i][1] = entry[1];
                bag[i][2] += entry[2];
                break;
            }
        }
        // skillLevels[4] mirrors the count of item (3, 8) after every bag change.
        skillLevels[4] = countItem(3, 8);
    }

    // an item given by a script: equipment is put on at once
    public void applyItems(short[] entry)
    {
        if (entry[0] == 1)
        {
            // Takes one of the equipment out of the bag before putting it on.
            removeItem(1, entry[1], 1);
            equip(entry);
        }
    }

    // equipment goes to the weapon slot, anything else to the bag
    public void equip(short[] entry)
    {
        if (entry[0] != 1)
        {
            addItem(entry);
            return;
        }
        skillSlots[0][0] = entry[0];
        skillSlots[0][1] = entry[1];
        if (player != null)
        {
            player.recalcStats();
        }
    }

    public boolean hasItem(int kind, int index, int count)
    {
        return countItem(kind, index) >= count;
    }

    // emptied slots move to the end of the bag
    public void removeItem(int kind, int index, int count)
    {
        short[][] bag = inventory[1];
        for (int i = 0; i < bag.length && count > 0; i++)
        {
            if (bag[i][2] > 0 && bag[i][0] == kind && bag[i][1] == index)
            {
                // Takes what this stack holds and carries the rest of count on to later stacks.
                int n = Math.min(count, bag[i][2]);
                bag[i][2] -= n;
                count -= n;
                if (bag[i][2] == 0)
                {
                    short[] empty = bag[i];
                    empty[0] = 0;
                    empty[1] = 0;
                    // The later slots shift left and the emptied row moves to the end, keeping
                    // empties last. i-- re-examines the row that moved into i.
                    System.arraycopy(bag, i + 1, bag, i, bag.length - i - 1);
                    bag[bag.length - 1] = empty;
                    i--;
                }
            }
        }
        skillLevels[4] = countItem(3, 8);
    }

    // uses one (kind, index) from the bag and applies its effects (ItemTable effect types)
    public void useItem(int kind, int index)
    {
        removeItem(kind, index, 1);
        short[] item = ItemTable.items[kind][index];
        // item[5] is the effect count. Effect i is (type, value) at 6 + 2i and 7 + 2i; i = 1 reads
        // 8 and 9.
        for (int i = 0; i < item[5]; i++)
        {
            int v = item[7 + (i << 1)];
            switch (item[6 + (i << 1)])
            {
                case 20:
                    player.addEffect(13, 0, 250);
                    // fall through: the cooldown pills heal too
                case 8:
                    player.hp = Math.min(player.hp + v, player.calcDamage((byte) 3));
                    break;
                case 21:
                    mana = Math.min(mana + v, maxMana());
                    break;
                case 22:
                    addLevels(v);
                    break;
                case 28:
                    addLuck(v);
                    break;
                default:
                    break;
            }
        }
    }

    // script op 5/1: adds a 16-bit value to script variable (hi, lo)
    public void modifyVariable(byte hi, byte lo, int value)
    {
        // pack(hi, lo) must land within the 2048 variables.
        GameData.variables[MathUtil.pack(hi, lo)] += value;
    }

    // script op 15: runs the script's handler of item id, as using the item does
    public void onItemUsed(byte id)
    {
        ScriptRunner.getInstance().onItemUsed(id);
    }
    public void openDialog() { }

    // every player value to its new-game state; the world starts on map 0
    public void resetGame()
    {
        player = null;
        level = 1;
        gold = 0;
        money = 1000;
        reputation = 0;
        score = 0;
        keys = 0;
        difficulty = 0;
        // Set after level = 1, so maxMana() gives 100.
        mana = maxMana();
        maxHp = 100;
        // Set after maxHp, so hp starts full at 100.
        hp = maxHp;
        hpLocked = false;
        inBattle = false;
        busy = false;
        canFly = false;
        flagA = false;
        flagB = false;
        waitFlag = false;
        gameOver = false;
        halted = false;
        paused = false;
        alchemyExp = 0;
        // Two bags of 40 rows, each {kind, index, count}.
        inventory = new short[2][40][3];
        // [r] = {yield (-1 none), m, (material index, count) x m}; the pill made is items[3][r]
        recipes = new short[][] {{1, 2, 10, 1, 11, 1}, {1, 2, 9, 1, 11, 1}, {2, 2, 0, 2, 1, 1}, {2, 2, 0, 1, 4, 1},
                {1, 2, 1, 2, 4, 1}, {-1, 0}, {2, 2, 2, 1, 3, 1}, {1, 2, 3, 1, 5, 1}, {1, 2, 3, 2, 5, 1}, {-1, 0},
                {1, 2, 6, 1, 7, 2}, {2, 2, 2, 2, 5, 1}, {2, 2, 3, 1, 6, 1}, {-1, 0}, {1, 2, 6, 1, 8, 1},
                {1, 2, 7, 2, 8, 1}, {1, 2, 8, 1, 9, 1}, {-1, 0}, {1, 2, 6, 2, 9, 1}, {1, 2, 9, 1, 10, 1},
                {1, 2, 3, 3, 9, 1}, {-1, 0}, {1, 2, 3, 5, 10, 1}, {1, 3, 9, 1, 10, 1, 11, 1}};
        fireExp = new int[5];
        fireOwned = -1;
        activeFire = new int[] {0, -1};
        skillLevels = new int[] {1, 0, 0, 0, 0, 0};
        shortcuts = new short[][] {{8, 0}, {0, 0}, {0, 0}, {0, 0}};
        equipState = new int[4][4];
        skillSlots = new short[][] {{1, 0}, {0, 0}, {0, 0}, {0, 0}};
        stateQueue = new int[] {0, 1};
        slots = new byte[][] {{-1, 0}, {-1, 0}, {-1, 0}};
        nameIndex = new int[] {5, 0};
        tempFlags = new int[4];
        GameData.variables = new int[2048];
        GameData.flags = new boolean[256];
        GameData.recipeUnlocked = new int[24];
        for (int r = 0; r < 24; r++)
        {
            // Only recipes 2, 3 and 8 are known at the start.
            GameData.recipeUnlocked[r] = r == 2 || r == 3 || r == 8 ? 0 : -1;
        }
        GameData.taskStates = new int[310];
        // Main task 1 starts active.
        GameData.taskStates[1] = 1;
        GameData.targetMap = 0;
        GameData.targetX = 88;
        GameData.targetY = 160;
    }

    // script op 4/1: travel to map zone where the hero stands; the script waits until the map is loaded
    public void startZoneLoad(byte zone)
    {
        // waitFlag is set before travel, so the script holds until updateZoneLoad sees the map
        // loaded.
        waitFlag = true;
        setScene(zone);
    }

    public void updateZoneLoad()
    {
        // The script resumes exactly once, on the first call after loading ends.
        if (!BattleScene.getInstance().isLoading())
        {
            waitFlag = false;
            ScriptRunner.getInstance().advance();
        }
    }
}
