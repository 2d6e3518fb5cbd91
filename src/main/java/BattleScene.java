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
    /**
     * Map units loaded by loadMap are put here only, not in sprites.
     */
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
        stateId = 0;
        switchMode(0);
        Game.scene = this;
        GameScreen.getInstance();
        GameData.hudFrames = GameScreen.uiFrames;
        // The hero is built only once and is kept across later init calls.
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
            // A full bar: the same value drawHud uses as the maximum.
            hero.hp = hero.calcDamage((byte) 3);
            // The hero becomes the first sprite.
            spriteCount = 0;
            addSprite(hero);
            for (int i = 0; i < Game.slots.length; i++)
            {
                if (Game.slots[i][0] != -1)
                    Game.showCharacter((byte) 1, (byte) 10, Game.slots[i][0]);
            }
        }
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
            // Each exit is 7 shorts, in the order given on the exits field.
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
            // Compacting in place is sound because kept never passes i. Only team 1 units survive
            // the map change.
            for (int i = 0; i < spriteCount; i++)
            {
                if (sprites[i] instanceof Unit && ((Unit) sprites[i]).team == 1)
                    sprites[kept++] = sprites[i];
            }
            spriteCount = kept;
            // units is rebuilt, so the hero and companions come first and the map's units after
            // them.
            unitCount = 0;
            for (int i = 0; i < spriteCount; i++)
            {
                units[unitCount++] = (Unit) sprites[i];
            }
            for (int i = 0; i < unitCount; i++)
            {
                // Companions are placed 20 px below the hero's arrival point.
                units[i].setPosition(GameData.targetX, GameData.targetY + (units[i] == Game.player ? 0 : 20));
            }
            int records = in.readShort();
            for (int i = 0; i < records; i++)
            {
                // Each record is a length byte and then that many bytes. Byte 1 is the level, 2-3
                // and 4-5 the position, 6 the team, 7 the facing.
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
            // A negative id keeps the music that is playing.
            if (bgm >= 0)
                Game.setBgm((short) bgm);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Script loading and triggers still run after a read failure. Stage 6 skips them.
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
        // Units are kept 8 px from the side edges, 24 px below the top and 4 px above the bottom.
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
        // The screen is 176x208, so 88 and 104 centre the point. Maps smaller than the screen pin
        // the scroll to 0. Example: map width 400, x 380 gives 292, clamped to 224.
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
        // Each call covers an eighth of the remaining distance, and the whole of it once under 8
        // px. Example: 40 px moves 5, then 35 moves 4.
        centerOn(scrollX + 88 + (tx == 0 ? 0 : tx / 8 == 0 ? tx : tx / 8), scrollY + 104 + (ty == 0 ? 0 : ty / 8 == 0 ? ty : ty / 8));
    }

    public final void update()
    {
        switch (mode)
        {
            case 0:
                // The map is read on the fifth update, and play starts on the tenth; the bar shows
                // loadStep meanwhile.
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
        // the script's shop, teleport list and paid-item panel close their own dialogs
        if (dialogOpen && !overlayOn && !loaded && !panelOpen)
        {
            // A plain dialog stops the world until this key is taken.
            if (MainGameCanvas.consumeKey(12304))
                dialogOpen = false;
            return;
        }
        // Stage 1 lasts one tick and then returns control.
        if (stateId == 1)
            stateId = 0;
        if (stateId == 0)
            control();
        // control() may open the menu or take an exit; the rest of this tick is then skipped.
        if (mode != 1)
            return;
        for (int i = 0; i < spriteCount; i++)
        {
            sprites[i].tick();
            sprites[i].advance();
        }
        script.handleDialogInput();
        script.run();
        updateScripts();
        updateCombat();
        // In other stages the camera is left to scripts (focusId, panTo).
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
        if (combatKeys(hero))
            return;
        int keys = MainGameCanvas.keyState;
        int dx = (keys & 1) != 0 ? 1 : (keys & 2) != 0 ? -1 : 0;
        // Horizontal keys win, so the hero moves on one axis a tick.
        int dy = dx != 0 ? 0 : (keys & 4) != 0 ? 1 : (keys & 8) != 0 ? -1 : 0;
        if (dx != 0 || dy != 0)
        {
            hero.direction = dx > 0 ? 3 : dx < 0 ? 2 : dy > 0 ? 1 : 0;
            step(hero, dx * hero.speed, dy * hero.speed);
        }
        // Row 1 while moving, row 0 standing.
        hero.setFrame(hero.getSkillDamage(dx != 0 || dy != 0 ? 1 : 0));
        if (MainGameCanvas.consumeKey(16))
        {
            Unit other = unitInFront(hero);
            // Only team 0 units are talked to. Otherwise, or with nobody in front, FIRE attacks.
            if (other != null && other.team == 0)
            {
                // XOR 1 turns 0<->1 and 2<->3, so the unit faces the hero.
                other.direction = hero.direction ^ 1;
                other.setFrame(other.getSkillDamage(0));
                ScriptRunner.getInstance().onTriggerAt(other.kind, other.dataIndex);
                return;
            }
            attack(hero, -1);
        }
        // Exits are checked after the step. The first rectangle holding the hero wins; right and
        // bottom edges are outside.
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
        // The probe point is 20 px ahead. Units within 19 px of it on both axes count, and the
        // first in units order is returned.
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
                // In the menu the screen is repainted only when a redraw was requested.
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
        drawScripts(g);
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
        drawCombat(g);
        drawHud(g);
    }

    /** The ground of the map, once a frame. */
    public final void drawWorld(Graphics g)
    {
        // Reset at the start of each drawScene, so the ground is painted only once even if called
        // again during the frame.
        if (worldDrawn)
            return;
        worldDrawn = true;
        g.setColor(0x203020);
        // Fills areas the ground image does not cover.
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
        // Bar width 60*hp/max, e.g. hp 30 of 120 gives 15 px. A zero max draws nothing.
        g.fillRect(3, 3, max > 0 ? 60 * hero.hp / max : 0, 4);
        g.setColor(0x2050E0);
        // Available mana is mana minus what is in use.
        g.fillRect(3, 8, Game.maxMana() > 0 ? 60 * (Game.mana - Game.manaUsed()) / Game.maxMana() : 0, 4);
        if (Game.maxHp > 0)
        {
            g.setColor(0xE0C020);
            g.fillRect(3, 13, 60 * Game.hp / Game.maxHp, 2);
        }
        // the shortcut bar of keys 1, 3, 7, 9 (an icon fills the 24 px cell left of and above its point)
        for (int i = 0; i < 4; i++)
        {
            g.setColor(0x404040);
            g.drawRect(39 + i * 26, 181, 25, 25);
            // an item only while the bag holds one, as on the menu's bar
            if (Game.shortcuts != null && (Game.shortcuts[i][0] == 8 || Game.countItem(Game.shortcuts[i][0], Game.shortcuts[i][1]) > 0))
                GameScreen.drawItemIcon(g, Game.shortcuts[i][0], Game.shortcuts[i][1], 66 + i * 26, 208);
        }
        Draw.drawString(g, "菜单", 2, 206, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF);
    }

    // ---- event scripts: choices, menus, timers, transitions ----
    // the choice box of op 8/0 (closed while choiceOptions is null) and its cursor
    String choiceTitle;
    String[] choiceOptions;
    private int choice;
    // the pick-one-of-five menu of op 8/7 (-1 closed)
    private int menuChoice = -1;
    // the clock of op 6/2 (-1 none) and its ticks
    private int bonusId = -1;
    private int bonusTicks;

    /** Op 8/8: speech-bubble set id (GameData.frameData) over its speakers, text style arg (0 white, 1 black). */
    public static void startRegion(int id, byte arg)
    {
        GameData.loadTemplates();
        SpeechBubble bubble = new SpeechBubble();
        bubble.dataIndex = id;
        bubble.load(-1, arg, GameData.bubbleTargets[id]);
        getInstance().addSprite(bubble);
    }

    /** The option chosen in the choice box (up/down, then FIRE), or -1 while it is open. */
    public int pollChoice()
    {
        int n = choiceOptions.length;
        if (MainGameCanvas.consumeKey(8))
            choice = (choice + n - 1) % n;
        if (MainGameCanvas.consumeKey(4))
            choice = (choice + 1) % n;
        if (!MainGameCanvas.consumeKey(16))
            return -1;
        // Nulling the options closes the box. Call this only while it is open.
        choiceOptions = null;
        return choice;
    }

    /** The box (0..4) chosen in the menu (left/right, then FIRE), or -1 while it is open. */
    public int handleMenuInput()
    {
        if (MainGameCanvas.consumeKey(2))
            menuChoice = (menuChoice + 4) % 5;
        if (MainGameCanvas.consumeKey(1))
            menuChoice = (menuChoice + 1) % 5;
        if (!MainGameCanvas.consumeKey(16))
            return -1;
        int chosen = menuChoice;
        menuChoice = -1;
        return chosen;
    }

    public void openMenu()
    {
        menuChoice = 0;
    }

    public void setBonusTimer(byte id, int time)
    {
        bonusId = id;
        // A negative time starts the clock at 0. It then counts up and is shown as bonusTicks/25,
        // e.g. 130 shows 5.
        bonusTicks = time < 0 ? 0 : time;
    }

    /** Mode 1: the map's units stay drawn while a script holds the scene (LevelPlayer.draw). */
    public void setFadeMode(byte mode)
    {
        fadeReady = mode != 0;
    }

    /** A transition (1 open, -1 close to black) that the script does not wait for. */
    public void setTransition(byte mode)
    {
        MainGameCanvas.getInstance().startTransition(mode);
    }

    public void setMessage(String title, String[] options)
    {
        choiceTitle = title;
        choiceOptions = options;
        choice = 0;
    }

    /** Each tick after the script: the clock, shake, the camera on the focused sprite, the battle after op 16's fade. */
    private void updateScripts()
    {
        if (bonusId >= 0)
            bonusTicks++;
        if (shakeFrames > 0 || shaking)
        {
            if (shakeFrames > 0)
                shakeFrames--;
            // The frame count's low bits give +4, 0, -4, 0, so the shake nets to zero every four
            // frames.
            int beat = MainGameCanvas.frameCount & 3;
            scrollY += beat == 0 ? 4 : beat == 2 ? -4 : 0;
        }
        for (int i = 0; focusId >= 0 && i < spriteCount; i++)
        {
            // focusId packs the kind in the high 16 bits and dataIndex in the low 16, e.g. kind 2,
            // index 5 is 0x20005.
            if (sprites[i].kind == focusId >> 16 && sprites[i].dataIndex == (focusId & 0xFFFF))
                centerOn(sprites[i].worldX, sprites[i].worldY);
        }
        // The travel to battle waits until the transition ends. battleMode -1 means none pending.
        if (GameData.battleMode >= 0 && !MainGameCanvas.getInstance().transitionActive)
        {
            GameData.targetMap = GameData.battleMode;
            GameData.targetX = GameData.battleX;
            GameData.targetY = GameData.battleY;
            GameData.battleMode = -1;
            switchMode(0);
        }
    }

    /** What scripts show over the world: overlay colour, clock, countdown, shop, teleport list, story text, choices. */
    private void drawScripts(Graphics g)
    {
        // the overlay colour over every other line, the world showing through
        g.setColor(overlayAlpha);
        // overlayAlpha is used directly as the colour.
        for (int y = 0; showBlood && y < 208; y += 2)
            g.fillRect(0, y, 176, 1);
        if (bonusId >= 0)
            Draw.drawString(g, String.valueOf(bonusTicks / 25), 172, 2, Graphics.TOP | Graphics.RIGHT, 0xFFFFFF);
        GameScreen screen = GameScreen.getInstance();
        if (fadeOnly)
            screen.drawHits(g);
        if (overlayOn)
            screen.drawFrame(g);
        if (loaded)
            screen.drawSelection(g);
        if (GameScreen.loading)
            screen.drawStage(g);
        if (choiceOptions != null)
            drawBox(g, choiceTitle, choiceOptions, choice);
        if (menuChoice >= 0)
            drawBox(g, "", new String[] {"1", "2", "3", "4", "5"}, menuChoice);
    }

    private static void drawBox(Graphics g, String title, String[] options, int cursor)
    {
        int h = ColorTable.fontHeight + 2;
        // The title row and the options are centred on y 104.
        int top = 104 - (options.length + 1) * h / 2;
        g.setColor(0x202840);
        g.fillRect(28, top - 4, 120, (options.length + 1) * h + 8);
        g.setColor(0xC0A060);
        g.drawRect(28, top - 4, 119, (options.length + 1) * h + 7);
        Draw.drawString(g, title, 88, top, Graphics.TOP | Graphics.HCENTER, 0xFFD040);
        for (int i = 0; i < options.length; i++)
        {
            if (i == cursor)
            {
                g.setColor(0x5060A0);
                g.fillRect(32, top + (i + 1) * h, 112, h);
            }
            Draw.drawString(g, options[i], 88, top + (i + 1) * h, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        }
    }

    // ---- combat: attacks, skills, the shortcut bar, transformation, floating texts, the hero's death ----
    private static final FloatTexts floatTexts = new FloatTexts();
    // the heading of a hit in each facing (0 up, 1 down, 2 left, 3 right)
    private static final int[] HEADINGS = {270, 90, 180, 0};

    public static BattleScene.FloatTexts getFloatTexts()
    {
        return floatTexts;
    }

    /**
     * The hero's attack in his facing (skill -1), or skill `skill` of GameData.skillData at its level: the attack
     * row, and a Skill on its frames whose hit box is the frame's attack box. Status 3 holds him while it plays.
     */
    private static void attack(BattleUnit hero, int skill)
    {
        int row = hero.getSkillDamage(2);
        int ticks = hero.getFrameCount(row) * hero.frameDuration;
        hero.setFrame(row);
        // Status 3 lasts as long as the attack row and blocks combatKeys and walking meanwhile.
        hero.addEffect(3, 0, ticks);
        Skill s = EffectPlayer.getInstance().obtainSkill();
        s.setup(hero, row, -1, 0, HEADINGS[hero.direction], hero.worldX, hero.worldY, ticks, 0);
        int[] power = skill < 0 ? new int[] {0, 100, 0, 0} : GameData.skillPower[skill];
        // power is {mana cost, base, per level, fourth mode}. Strength is base + per
        // level*(level-1), e.g. 100, 20 at level 3 gives 140. A plain attack is 100.
        s.setModes(1, 0, 0, power[3], power[1] + power[2] * (skill < 0 ? 0 : Game.skillLevels[skill] - 1));
    }

    /** Keys of the fight before the walk: busy while attacking; 1/3/7/9 the shortcut bar, 0 the transformation. */
    private static boolean combatKeys(BattleUnit hero)
    {
        if (hero.statusTable[3][0] > 0)
            return true;
        for (int i = 0; i < 4; i++)
        {
            // Keys 32, 64, 128, 256 are shortcut slots 0..3.
            if (MainGameCanvas.consumeKey(32 << i))
            {
                useShortcut(hero, Game.shortcuts[i][0], Game.shortcuts[i][1]);
                return true;
            }
        }
        // Key 512 transforms only with Game.hp above 0. Turning back is always allowed.
        if (MainGameCanvas.consumeKey(512) && (Game.inBattle || Game.hp > 0))
        {
            boolean was = Game.inBattle;
            hero.switchState();
            // BattleUnit.switchState leaves the flag to the caller when it transforms
            Game.inBattle = !was && hero.state != Game.stateQueue[0];
            return true;
        }
        return false;
    }

    /** A shortcut: a skill (kind 8) spends its mana, anything else is an item used from the bag. */
    private static void useShortcut(BattleUnit hero, int kind, int index)
    {
        if (kind == 8)
        {
            int[] power = GameData.skillPower[index];
            // An unlearned or powerless skill does nothing and costs no mana.
            if (Game.skillLevels[index] <= 0 || power[1] == 0)
                return;
            if (Game.mana - Game.manaUsed() < power[0])
            {
                floatTexts.addText("斗气不足", 2, hero.worldX, hero.worldY - 40);
                return;
            }
            Game.mana -= power[0];
            attack(hero, index);
        }
        else if (kind != 0 && Game.getInstance().hasItem(kind, index, 1))
        {
            short use = ItemTable.items[kind][index][6];
            // Use 8 is refused at full health, use 20 while status 13 runs. Refused items are not
            // spent.
            if (use == 8 && hero.hp >= hero.calcDamage((byte) 3))
                floatTexts.addText("生命值已满！", 2, hero.worldX, hero.worldY - 40);
            else if (use == 20 && hero.statusTable[13][0] > 0)
                floatTexts.addText("冷却中！", 2, hero.worldX, hero.worldY - 40);
            else
                Game.getInstance().useItem(kind, index);
        }
    }

    /**
     * Each tick: the live skills and floating texts; after the hero's death, stage 3 offers the paid revive once
     * the medicine dialog is closed (failure when it is not bought), stage 4 goes back to the title.
     */
    private void updateCombat()
    {
        EffectPlayer.getInstance().update();
        floatTexts.tick();
        // a death's dialog opens during the hits: the stages go on once it is closed
        if (dialogOpen)
            return;
        if (stateId == 3)
        {
            if (pendingConfirm)
            {
                // gameOver is set before the revive shop opens. If it is still set when the shop
                // closes, the run ends, otherwise play resumes.
                pendingConfirm = false;
                Game.getInstance().gameOver = true;
                ShopMenu.getInstance().start(ShopMenu.reviveItems, 2);
            }
            else if (!ShopMenu.getInstance().update())
            {
                if (Game.getInstance().gameOver)
                {
                    Dialog.getInstance().show(1, "挑战失败!".toCharArray());
                    stateId = 4;
                }
                else
                {
                    stateId = 0;
                }
            }
        }
        else if (stateId == 4)
        {
            Game.getInstance().gameOver = true;
            MainGameCanvas.getInstance().setNextScene(ProfileData.getInstance());
        }
    }

    private static void drawCombat(Graphics g)
    {
        EffectPlayer.getInstance().draw(g);
        for (int i = 0; i < unitCount; i++)
        {
            // Only active team 2 units get the overlay.
            if (units[i].team == 2 && units[i].active != 0)
                units[i].drawOverlay(g);
        }
        floatTexts.draw(g);
    }

    /** Numbers and words that rise from where they appear and fade after about 20 ticks. */
    public static class FloatTexts
    {
        private static final int[] COLORS = {0xFFFFFF, 0x40FF40, 0xFF4040, 0xFFE040};
        private static final int LIFE = 20;
        private final String[] texts = new String[16];
        // [i] = {x, y, vx, vy, colour index, ticks left}, in world coordinates
        private final int[][] state = new int[16][6];

        /** A damage number (style 8) in colour index color at (x, y), first moving by (vx, vy) a tick. */
        public void addFloatText(int style, int color, int value, int x, int y, int vx, int vy)
        {
            add(String.valueOf(value), color, x, y, vx, vy);
        }

        public void addText(String text, int color, int x, int y)
        {
            add(text, color, x, y, 0, -2);
        }

        private void add(String text, int color, int x, int y, int vx, int vy)
        {
            int k = 0;
            // Takes the slot with the fewest ticks left: a free slot first, else the oldest text.
            // Ties go to the lowest index.
            for (int i = 1; i < texts.length; i++)
            {
                if (state[i][5] < state[k][5])
                    k = i;
            }
            texts[k] = text;
            int[] t = state[k];
            t[0] = x;
            t[1] = y;
            t[2] = vx;
            t[3] = vy;
            t[4] = color;
            t[5] = LIFE;
        }

        /** The first push dies away; then the text rises a pixel a tick. */
        void tick()
        {
            for (int i = 0; i < texts.length; i++)
            {
                int[] t = state[i];
                if (t[5] <= 0)
                    continue;
                t[5]--;
                t[0] += t[2];
                // One extra pixel up each tick, and the push halves toward zero. vy -2 moves -3,
                // then -2, then -1 a tick.
                t[1] += t[3] - 1;
                t[2] /= 2;
                t[3] /= 2;
            }
        }

        void draw(Graphics g)
        {
            g.setFont(ColorTable.font);
            for (int i = 0; i < texts.length; i++)
            {
                int[] t = state[i];
                if (t[5] <= 0)
                    continue;
                // The mask keeps any colour index inside the four colours.
                int c = COLORS[t[4] & 3];
                // the last ticks darken toward black
                int f = t[5] < 8 ? t[5] : 8;
                g.setColor(((c >> 16 & 255) * f / 8) << 16 | ((c >> 8 & 255) * f / 8) << 8 | (c & 255) * f / 8);
                // World to screen: positions are kept in world coordinates.
                g.drawString(texts[i], t[0] - scrollX, t[1] - scrollY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }
}
