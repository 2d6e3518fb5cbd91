/*
 * Runs the title menu and the pages it opens, keyed by page: update reads keys for the open page
 * and draw renders it, mostly through GameScreen. New game and continue enter the save-slot flow,
 * where mode and selected step through picking and confirming a slot. Then start resets the game,
 * loads the slot when continuing, and switches to BattleScene.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The title scene: new game, continue, help, volume, about and exit. New game and continue go through the
 * save-slot screen (GameScreen.drawSelectScreen) and start the world.
 */
public final class ProfileData extends Scene
{
    private static final String[] ENTRIES = {"开始游戏", "继续游戏", "游戏帮助", "音量设置", "关于游戏", "退出游戏"};
    // the about page
    public static String[] helpLines = {"<关于>", "", "斗破苍穹2", "动作角色扮演", "", "萧炎踏上寻找", "异火的强者之路",
        "", "版本 1.0"};
    // the entries in glyphs; [4] titles the about page
    public static short[][] titleIndices;
    private static ProfileData instance;
    private int cursor;
    // -1 the menu, else the open entry: 0 new game and 1 continue (slot screen), 2 help, 3 volume, 4 about
    private int page;
    // slot screen: mode 0 pick a slot, 1 continue or overwrite a used slot, 2 confirm overwriting, 3 the intro page
    // (0 beginners see the controls first, 1 start at once)
    private int mode;
    // the help page was opened from the intro page: leaving it starts the new game
    private boolean helpFirst;
    private int selected;
    private int offset;

    public static ProfileData getInstance()
    {
        if (instance == null)
        {
            instance = new ProfileData();
            // Glyph indices for the entry names are built once, together with the single instance.
            titleIndices = new short[ENTRIES.length][];
            for (int i = 0; i < ENTRIES.length; i++)
            {
                titleIndices[i] = Draw.toGlyphs(ENTRIES[i]);
            }
        }
        return instance;
    }

    public final void init()
    {
        // Entering the scene shows the menu again; cursor keeps its last position.
        page = -1;
        Flags.set(0);
    }

    public final void update()
    {
        switch (page)
        {
            case -1:
                if (MainGameCanvas.consumeKey(8))
                {
                    // Adding 5 modulo 6 moves back one with wrap-around: from 0 the cursor goes to
                    // 5.
                    cursor = (cursor + 5) % 6;
                }
                else if (MainGameCanvas.consumeKey(4))
                {
                    cursor = (cursor + 1) % 6;
                }
                else if (MainGameCanvas.consumeKey(4112))
                {
                    if (cursor == 5)
                    {
                        MainGameCanvas.getInstance().stop();
                        return;
                    }
                    // The entry index becomes the page; the slot screen starts in mode 0 on the
                    // current save slot.
                    page = cursor;
                    helpFirst = false;
                    mode = 0;
                    selected = GameData.saveSlot;
                    offset = 0;
                }
                return;
            case 2:
            case 4:
                // last is the largest scroll offset: with the 9 about lines it is 4, and with
                // fewer than 5 lines it is negative, so the text cannot scroll.
                int last = (page == 2 ? GameScreen.getInstance().helpText.length : helpLines.length) - 5;
                if (MainGameCanvas.consumeKey(8) && offset > 0)
                {
                    offset--;
                }
                else if (MainGameCanvas.consumeKey(4) && offset < last)
                {
                    offset++;
                }
                break;
            case 3:
                GameScreen.adjustVolume();
                break;
            default:
                updateSlots();
                return;
        }
        // Pages 2 to 4 return to the menu on key 8192; from the intro's help page, key 4112 also
        // leaves and starts a new game.
        if (MainGameCanvas.consumeKey(8192) || helpFirst && MainGameCanvas.consumeKey(4112))
        {
            page = -1;
            if (helpFirst)
            {
                start(false);
            }
        }
    }

    private void start(boolean saved)
    {
        // The game is reset first, so a loaded save is applied over fresh state.
        Game.getInstance().resetGame();
        if (saved)
        {
            GameData.load(GameData.saveSlot);
        }
        MainGameCanvas.getInstance().setNextScene(BattleScene.getInstance());
    }

    private void updateSlots()
    {
        if (MainGameCanvas.consumeKey(8) || MainGameCanvas.consumeKey(4))
        {
            // Either key flips selected between 0 and 1, in every mode.
            selected ^= 1;
            return;
        }
        if (mode == 0)
        {
            if (MainGameCanvas.consumeKey(8192))
            {
                page = -1;
            }
            else if (MainGameCanvas.consumeKey(4112) && (page == 0 || GameData.saveInfo[selected][0] != 0))
            {
                GameData.saveSlot = selected;
                // An empty slot goes to the intro page (3); a used one asks to confirm overwriting
                // (2) for a new game, or to continue or overwrite (1).
                mode = GameData.saveInfo[selected][0] == 0 ? 3 : page == 0 ? 2 : 1;
                selected = 0;
            }
            return;
        }
        if (MainGameCanvas.consumeKey(8192))
        {
            mode = 0;
            selected = GameData.saveSlot;
        }
        else if (MainGameCanvas.consumeKey(4112))
        {
            if (mode == 1 && selected == 1 || mode == 2 && selected == 0)
            {
                // overwrite a used slot: confirm, then the intro page
                mode++;
                selected = 0;
            }
            else if (mode == 2)
            {
                // Declining the overwrite returns to the slot list.
                mode = 0;
                selected = GameData.saveSlot;
            }
            else if (mode == 3 && selected == 0)
            {
                // Choosing the controls first opens the help page; helpFirst makes leaving it
                // start the game.
                page = 2;
                offset = 0;
                helpFirst = true;
            }
            else
            {
                // Reached by continuing a used slot (mode 1, selected 0), which loads it, or by
                // starting at once from the intro (mode 3, selected 1).
                start(mode == 1);
            }
        }
    }

    public final void draw(Graphics g)
    {
        switch (page)
        {
            case -1:
                Draw.fillRect(g, 0, 0, 0, 176, 208);
                Draw.drawString(g, ShopMenu.title, 88, 24, Graphics.TOP | Graphics.HCENTER, 0xFFCC00);
                for (int i = 0; i < ENTRIES.length; i++)
                {
                    Draw.drawString(g, ENTRIES[i], 88, 64 + i * 22, Graphics.TOP | Graphics.HCENTER, i == cursor ? 0xFFFF00 : 0x808080);
                }
                return;
            case 2:
                GameScreen.getInstance().drawHelp(g, offset);
                return;
            case 3:
                GameScreen.getInstance().drawVolume(g);
                return;
            case 4:
                GameScreen.getInstance().drawAbout(g, offset);
                return;
            default:
                GameScreen.getInstance().drawSelectScreen(g, mode, selected);
        }
    }

    public final void release()
    {
    }
}
