public class ItemTable
{
    /*
     * items[kind][index] = {icon frame in /u/p, level requirement, price, rarity 0..4, -, n,
     * (stat or effect type, value) x n, fire exp per unit, alchemy exp}.
     * Kinds: 1 equipment ([1][0] the upgradable weapon), 2 materials, 3 pills (items[3][r] = pill of recipe r),
     * 4 upgrade stone. Effect types of pills: 8 heal, 20 heal with a cooldown, 21 restore mana, 22 levels,
     * 23 revive (used on death), 25 skill pill (used on the skill page), 28 luck.
     */
    public static short[][][] items = {
        {},
        {
            {0, 1, 800, 2, 0, 4, 4, 10, 6, 10, 5, 30, 7, 20, 100, 0},
            {1, 1, 5000, 4, 0, 4, 4, 40, 6, 40, 5, 120, 7, 80, 300, 0},
            {2, 10, 3000, 3, 0, 4, 4, 25, 6, 25, 5, 80, 7, 50, 200, 0},
            {3, 20, 6000, 4, 0, 4, 4, 50, 6, 50, 5, 160, 7, 100, 400, 0},
        },
        {
            {4, 1, 20, 0, 0, 0, 10, 0},
            {5, 1, 30, 0, 0, 0, 20, 0},
            {6, 1, 50, 1, 0, 0, 30, 0},
            {7, 1, 80, 1, 0, 0, 40, 0},
            {8, 1, 40, 0, 0, 0, 50, 0},
            {9, 1, 100, 1, 0, 0, 120, 0},
            {10, 1, 250, 2, 0, 0, 300, 0},
            {11, 1, 60, 1, 0, 0, 30, 0},
            {12, 1, 400, 3, 0, 0, 500, 0},
            {13, 1, 800, 3, 0, 0, 800, 0},
            {14, 1, 1500, 4, 0, 0, 1200, 0},
            {15, 1, 2000, 4, 0, 0, 2000, 0},
        },
        {
            {33, 1, 5000, 4, 0, 1, 22, 1, 500, 500},
            {34, 1, 5000, 4, 0, 1, 28, 500, 500, 500},
            {35, 1, 30, 0, 0, 1, 8, 100, 20, 10},
            {36, 1, 30, 0, 0, 1, 21, 30, 20, 10},
            {37, 1, 60, 0, 0, 1, 28, 10, 30, 15},
            {38, 1, 100, 1, 0, 1, 21, 60, 40, 20},
            {39, 1, 100, 1, 0, 1, 8, 500, 40, 30},
            {40, 1, 150, 1, 0, 1, 20, 1000, 50, 35},
            {41, 1, 200, 1, 0, 1, 25, 1, 60, 40},
            {42, 1, 300, 2, 0, 1, 21, 100, 80, 40},
            {43, 1, 600, 2, 0, 1, 22, 1, 100, 60},
            {44, 1, 300, 2, 0, 1, 21, 100, 80, 50},
            {45, 1, 300, 2, 0, 1, 8, 2000, 80, 50},
            {46, 1, 600, 2, 0, 1, 28, 50, 100, 60},
            {47, 1, 600, 2, 0, 1, 20, 4000, 120, 80},
            {48, 1, 600, 3, 0, 1, 21, 200, 120, 80},
            {49, 1, 800, 3, 0, 1, 28, 100, 150, 90},
            {50, 1, 800, 3, 0, 1, 8, 5000, 150, 100},
            {51, 1, 1000, 3, 0, 1, 8, 8000, 200, 120},
            {52, 1, 3000, 4, 0, 1, 22, 1, 300, 150},
            {53, 1, 2000, 3, 0, 1, 20, 10000, 300, 150},
            {54, 1, 2000, 4, 0, 1, 28, 200, 300, 150},
            {55, 1, 3000, 4, 0, 1, 23, 1, 400, 200},
            {56, 1, 5000, 4, 0, 1, 22, 2, 500, 250},
        },
        {
            {16, 1, 300, 2, 0, 0, 50, 0},
        },
    };

    // [kind][index * 2] name, [kind][index * 2 + 1] description
    public static short[][][] itemTexts = {
        {},
        texts(new String[] {
            "玄重尺", "萧炎的重尺，可用炎星石强化",
            "弑魂剑", "弑魂套装之剑，杀气逼人",
            "赤炎刀", "以火属性魔核锻造的长刀",
            "紫金枪", "紫金打造，无坚不摧"}),
        texts(new String[] {
            "紫叶兰", "常见的炼药材料",
            "火灵芝", "生于火山口的灵芝",
            "冰灵草", "冰火相融的奇草",
            "血莲子", "血莲的种子，炼制丹药的主材",
            "狼魔核", "一阶魔兽的魔核",
            "蛇魔核", "二阶魔兽的魔核",
            "狮魔核", "三阶魔兽的魔核",
            "蛇涎果", "蛇人族领地的果实",
            "淬体乳", "地心深处的淬体灵乳",
            "狮王晶", "紫晶翼狮王的晶核",
            "菩提子", "菩提古树的果实，极为珍贵",
            "天火晶", "蕴含异火之力的灵晶"}),
        texts(new String[] {
            "九转回魂丹", "帝品丹药，服用后提升一级",
            "天魂融血丹", "帝品丹药，大幅提升机缘值",
            "回血丹", "恢复100点生命",
            "回气丹", "恢复30点斗气",
            "聚运散", "增加10点机缘值",
            "培气丹", "恢复60点斗气",
            "回春丹", "恢复500点生命",
            "凝元丹", "恢复1000点生命，需冷却",
            "焚血散", "用于提升技能等级",
            "化气丹", "恢复100点斗气",
            "紫心破障丹", "服用后提升一级",
            "冰灵丹", "恢复100点斗气",
            "凝血丹", "恢复2000点生命",
            "天运丹", "增加50点机缘值",
            "续命丹", "恢复4000点生命，需冷却",
            "化形丹", "恢复200点斗气",
            "筑基灵液", "增加100点机缘值",
            "复灵丹", "恢复5000点生命",
            "复灵紫丹", "恢复8000点生命",
            "菩提化体丹", "服用后提升一级",
            "血灵丹", "恢复10000点生命，需冷却",
            "元灵丹", "增加200点机缘值",
            "血莲丹", "死亡时原地满状态复活",
            "破宗丹", "服用后提升两级"}),
        texts(new String[] {
            "炎星石", "用于强化玄重尺"}),
    };

    // [p] = {kind, index} items of the paid packages (shop items 5, 8, 9 -> 0, 3, 4)
    public static short[][][] packages;

    private static short[][] texts(String[] strings)
    {
        short[][] t = new short[strings.length][];
        for (int i = 0; i < strings.length; i++)
        {
            t[i] = Draw.toGlyphs(strings[i]);
        }
        return t;
    }

    public static void load()
    {
        packages = new short[][][] {{{1, 1}}, {}, {}, {{1, 2}}, {{1, 3}}};
    }

    public static short[] create(int kind, int index, int count)
    {
        return new short[] {(short) kind, (short) index, (short) count};
    }

    // value at column offset of the equipped weapon; the upgradable weapon gains 10% per enhancement level
    public static int statBonus(int offset)
    {
        short[] w = Game.skillSlots[0];
        if (w[0] == 0)
        {
            return 0;
        }
        int v = items[w[0]][w[1]][offset];
        return w[0] == 1 && w[1] == 0 ? v + v * Game.equipState[0][3] * 10 / 100 : v;
    }

    public static int itemColor(int kind, int index)
    {
        return new int[] {0xFFFFFF, 0x40FF40, 0x40A0FF, 0xD070FF, 0xFFA000}[items[kind][index][3]];
    }

    public static int itemIconOf(int kind, int index)
    {
        return items[kind][index][0];
    }
}
