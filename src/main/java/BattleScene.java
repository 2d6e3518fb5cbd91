import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world: the current map, its sprites and units, the camera, the hero's walk, travel between maps,
 * the HUD, and the in-game menu (GameScreen) over it. Maps are /m/<id>.hy with the ground image /m/<id>.
 */
public final class BattleScene extends Scene
{
    private static BattleScene instance;

    public static int scrollX;
    public static int scrollY;
    public static Sprite[] sprites = new Sprite[64];
    public static int spriteCount;
    public static Unit[] units = new Unit[32];
    public static int unitCount;

    public static boolean dialogOpen;
    public static boolean panelOpen;
    public static boolean overlayOn;
    public static boolean loaded;
    public static int phase;
    public static boolean fastMode;
    public static boolean fadeOnly;
    public static boolean menuOpen;
    public static boolean ended;
    public static boolean shaking;
    public static boolean showBlood;
    public static int stateId;
    public static boolean pendingConfirm;
    public static char[][] tipTexts = {"按0键变身,变身后攻击力大增".toCharArray(), "1,3,7,9键使用快捷栏中的技能和丹药".toCharArray(),
            "炼药可以得到各种丹药".toCharArray(), "记得及时存档".toCharArray()};
    public static int tipIndex;

    public boolean fadeReady;
    public boolean restrictedScene;
    public boolean refreshPending;
    public boolean animating;
    public int animTick;
    public int focusId = -1;
    public int overlayAlpha;
    public int shakeFrames;
    public boolean flagged;
    public int mapWidth;
    public int mapHeight;

    // 0 loading a map, 1 playing, 2 in the menu
    private int mode;
    private int loadStep;
    private Image ground;
    // {x, y, w, h, map, targetX, targetY} of each exit
    private short[][] exits;
    private boolean worldDrawn;

    private BattleScene()
    {
    }

    public static BattleScene getInstance()
    {
        if (instance == null)
        {
            instance = new BattleScene();
        }
        return instance;
    }

    public final void init()
    {
        Game.scene = this;
        GameScreen.getInstance();
        GameData.hudFrames = GameScreen.uiFrames;
        if (Game.player == null)
        {
            BattleUnit hero = new BattleUnit();
            hero.kind = 6;
            hero.team = 1;
            hero.loadFrames("h");
            hero.parts = new FrameSprite[] {FrameSprite.load("/n/hp")};
            hero.onData(null);
            Game.player = hero;
            Game.addLevels(0);
            hero.hp = hero.calcDamage((byte) 3);
            spriteCount = 0;
            addSprite(hero);
        }
        stateId = 0;
        switchMode(0);
    }

    public final void release()
    {
        Game.scene = null;
    }

    public static void requestRedraw()
    {
        GameScreen.needsRedraw = true;
    }

    /** Leaves the menu: 1 back to play, 0 travel to GameData.targetMap. */
    public final void switchMode(int mode)
    {
        this.mode = mode;
        loadStep = 0;
        if (mode == 0)
        {
            tipIndex = MathUtil.randomInt(0, tipTexts.length - 1);
        }
        requestRedraw();
    }

    /** Halts the world before a scripted battle starts: the hero stops where he is. */
    public final void stop()
    {
        MainGameCanvas.keyState = 0;
        Game.player.statusTable[1][0] = 0;
    }

    public final void setStage(int stage)
    {
        stateId = stage;
    }

    /** True while the map is being loaded. */
    public final boolean isLoading()
    {
        return mode == 0;
    }

    private void loadMap(int id)
    {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/m/" + id + ".hy"));
        try
        {
            mapWidth = in.readShort();
            mapHeight = in.readShort();
            int bgm = in.readShort();
            exits = new short[in.readShort()][7];
            for (int i = 0; i < exits.length; i++)
            {
                for (int j = 0; j < 7; j++)
                {
                    exits[i][j] = in.readShort();
                }
            }
            // the hero and his companions go along; the map's own units are replaced
            int kept = 0;
            for (int i = 0; i < spriteCount; i++)
            {
                if (sprites[i] instanceof Unit && ((Unit) sprites[i]).team == 1)
                    sprites[kept++] = sprites[i];
            }
            spriteCount = kept;
            unitCount = 0;
            for (int i = 0; i < spriteCount; i++)
            {
                units[unitCount++] = (Unit) sprites[i];
            }
            Game.player.setPosition(GameData.targetX, GameData.targetY);
            int records = in.readShort();
            for (int i = 0; i < records; i++)
            {
                byte[] data = new byte[in.readByte()];
                in.readFully(data);
                LevelPlayer unit = new LevelPlayer();
                unit.loadLevel(data[1]);
                unit.onData(data);
                unit.setPosition(MathUtil.pack(data[2], data[3]), MathUtil.pack(data[4], data[5]));
                unit.team = data[6];
                unit.direction = data[7];
                unit.hp = unit.calcDamage((byte) 3);
                unit.resetView();
                units[unitCount++] = unit;
            }
            in.close();
            ground = MathUtil.loadImage("/m/" + id);
            GameData.currentMap = id;
            if (bgm >= 0)
                Game.setBgm((short) bgm);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (stateId != 6)
        {
            ScriptRunner.getInstance().loadScript(id);
            ScriptRunner.getInstance().checkTriggers();
        }
        centerOn(Game.player.worldX, Game.player.worldY);
    }

    public final void addSprite(Sprite s)
    {
        sprites[spriteCount++] = s;
    }

    /** Moves a unit by (dx, dy), keeping it on the map. */
    public final void step(Unit unit, int dx, int dy)
    {
        unit.worldX = clamp(unit.worldX + dx, 8, mapWidth - 8);
        unit.worldY = clamp(unit.worldY + dy, 24, mapHeight - 4);
    }

    private static int clamp(int v, int min, int max)
    {
        return v < min ? min : v > max ? max : v;
    }

    public static void centerOn(int x, int y)
    {
        BattleScene scene = getInstance();
        scrollX = clamp(x - 88, 0, scene.mapWidth - 176 > 0 ? scene.mapWidth - 176 : 0);
        scrollY = clamp(y - 104, 0, scene.mapHeight - 208 > 0 ? scene.mapHeight - 208 : 0);
    }

    public static void panTo(int x, int y, boolean immediate)
    {
        if (immediate)
        {
            centerOn(x, y);
            return;
        }
        int tx = x - 88 - scrollX;
        int ty = y - 104 - scrollY;
        centerOn(scrollX + 88 + (tx == 0 ? 0 : tx / 8 == 0 ? tx : tx / 8), scrollY + 104 + (ty == 0 ? 0 : ty / 8 == 0 ? ty : ty / 8));
    }

    public final void update()
    {
        switch (mode)
        {
            case 0:
                loadStep++;
                if (loadStep == 5)
                    loadMap(GameData.targetMap);
                if (loadStep >= 10)
                    mode = 1;
                return;
            case 2:
                GameScreen.getInstance().update();
                return;
        }
        ScriptRunner script = ScriptRunner.getInstance();
        if (dialogOpen)
        {
            if (MainGameCanvas.consumeKey(12304))
                dialogOpen = false;
            return;
        }
        if (stateId == 1)
            stateId = 0;
        if (stateId == 0)
            control();
        if (mode != 1)
            return;
        for (int i = 0; i < spriteCount; i++)
        {
            sprites[i].tick();
            sprites[i].advance();
        }
        script.handleDialogInput();
        script.run();
        if (stateId == 0)
            centerOn(Game.player.worldX, Game.player.worldY);
    }

    /** The player's own control of the hero in play. */
    private void control()
    {
        BattleUnit hero = Game.player;
        if (MainGameCanvas.consumeKey(4096 | 8192))
        {
            mode = 2;
            GameScreen.getInstance().resetCursor();
            GameScreen.getInstance().setState(0);
            return;
        }
        int keys = MainGameCanvas.keyState;
        int dx = (keys & 1) != 0 ? 1 : (keys & 2) != 0 ? -1 : 0;
        int dy = dx != 0 ? 0 : (keys & 4) != 0 ? 1 : (keys & 8) != 0 ? -1 : 0;
        if (dx != 0 || dy != 0)
        {
            hero.direction = dx > 0 ? 3 : dx < 0 ? 2 : dy > 0 ? 1 : 0;
            step(hero, dx * hero.speed, dy * hero.speed);
        }
        hero.setFrame(hero.getSkillDamage(dx != 0 || dy != 0 ? 1 : 0));
        if (MainGameCanvas.consumeKey(16))
        {
            Unit other = unitInFront(hero);
            if (other != null && other.team == 0)
            {
                other.direction = hero.direction ^ 1;
                other.setFrame(other.getSkillDamage(0));
                ScriptRunner.getInstance().onTriggerAt(other.kind, other.dataIndex);
                return;
            }
        }
        for (int i = 0; i < exits.length; i++)
        {
            short[] e = exits[i];
            if (hero.worldX >= e[0] && hero.worldX < e[0] + e[2] && hero.worldY >= e[1] && hero.worldY < e[1] + e[3])
            {
                GameData.targetMap = e[4];
                GameData.targetX = e[5];
                GameData.targetY = e[6];
                switchMode(0);
                return;
            }
        }
    }

    /** The nearest other unit within reach in the direction the unit faces. */
    private static Unit unitInFront(Unit unit)
    {
        int fx = unit.worldX + (unit.direction == 2 ? -20 : unit.direction == 3 ? 20 : 0);
        int fy = unit.worldY + (unit.direction == 0 ? -20 : unit.direction == 1 ? 20 : 0);
        for (int i = 0; i < unitCount; i++)
        {
            Unit u = units[i];
            if (u != unit && u.active != 0 && !u.finished && Math.abs(u.worldX - fx) < 20 && Math.abs(u.worldY - fy) < 20)
                return u;
        }
        return null;
    }

    public final void draw(Graphics g)
    {
        switch (mode)
        {
            case 0:
                GameScreen.drawLoadingBar(g, loadStep);
                return;
            case 2:
                if (!GameScreen.needsRedraw)
                    return;
                drawScene(g);
                GameScreen.getInstance().paint(g);
                if (dialogOpen)
                    Dialog.getInstance().draw(g);
                return;
        }
        drawScene(g);
        ScriptRunner.getInstance().paint(g);
        if (dialogOpen)
            Dialog.getInstance().draw(g);
    }

    private void drawScene(Graphics g)
    {
        worldDrawn = false;
        drawWorld(g);
        // nearer the bottom is drawn later, over what stands behind it
        for (int i = 1; i < spriteCount; i++)
        {
            Sprite s = sprites[i];
            int j = i;
            while (j > 0 && sprites[j - 1].worldY > s.worldY)
            {
                sprites[j] = sprites[j - 1];
                j--;
            }
            sprites[j] = s;
        }
        for (int i = 0; i < spriteCount; i++)
        {
            sprites[i].draw(g);
        }
        drawHud(g);
    }

    /** The ground of the map, once a frame. */
    public final void drawWorld(Graphics g)
    {
        if (worldDrawn)
            return;
        worldDrawn = true;
        g.setColor(0x203020);
        g.fillRect(0, 0, 176, 208);
        if (ground != null)
            g.drawImage(ground, -scrollX, -scrollY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawHud(Graphics g)
    {
        BattleUnit hero = Game.player;
        int max = hero.calcDamage((byte) 3);
        g.setColor(0);
        g.fillRect(2, 2, 62, 12);
        g.setColor(0xD02020);
        g.fillRect(3, 3, max > 0 ? 60 * hero.hp / max : 0, 4);
        g.setColor(0x2050E0);
        g.fillRect(3, 8, Game.maxMana() > 0 ? 60 * (Game.mana - Game.manaUsed()) / Game.maxMana() : 0, 4);
        if (Game.maxHp > 0)
        {
            g.setColor(0xE0C020);
            g.fillRect(3, 13, 60 * Game.hp / Game.maxHp, 2);
        }
        for (int i = 0; i < 4; i++)
        {
            g.setColor(0x404040);
            g.drawRect(56 + i * 17, 190, 15, 15);
            if (Game.shortcuts != null && Game.shortcuts[i][0] != 0)
                GameScreen.drawItemIcon(g, Game.shortcuts[i][0], Game.shortcuts[i][1], 57 + i * 17, 191);
        }
        Draw.drawString(g, "菜单", 2, 206, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF);
    }

    // ---- event scripts: choices, menus, timers, transitions (issue 5/6) ----
    public static void startRegion(int id, byte arg) { }
    public int pollChoice() { return 0; }
    public int handleMenuInput() { return 0; }
    public void openMenu() { }
    public void setBonusTimer(byte id, int time) { }
    public void setFadeMode(byte mode) { }
    public void setTransition(byte mode) { }
    public void setMessage(String title, String[] options) { }

    // ---- combat: floating damage numbers (issue 7) ----
    public static BattleScene.FloatTexts getFloatTexts() { return null; }

    public static class FloatTexts
    {
        public void addFloatText(int style, int color, int value, int x, int y, int vx, int vy) { }
    }
}
