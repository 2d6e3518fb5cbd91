/*
 * Runs the in-game menu pages as a two-level state machine. update() reads keys through
 * MainGameCanvas.consumeKey and moves state (the page) and subState (the step within it); paint()
 * draws the same page only while the shared static needsRedraw flag is set, then clears it. The
 * pages are a seven-entry main menu, equipment upgrade and return to town, alchemy with a timing
 * slider, flame feeding, skills and shortcuts, a task list and a system menu. Separate entry
 * points run a zone shop (startRegion, updateInput, drawFrame), a teleport list, a story-text
 * stage and a countdown. Every page shares the cursor fields slot, row, col, scrollOffset and
 * listSize, which setState clears, so pages are switched through setState rather than by writing
 * state.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor is private and getInstance caches the object in the static instance field, so
 * callers share one screen object.
 */
public final class GameScreen {
    private static GameScreen instance;
    /**
     * Page number 0 to 7, read by update and paint; setState stores it through a byte cast and
     * clears the cursor fields, while resetCursor and resetAll set it to 0.
     */
    public int state;
    /**
     * Step within the current page; its meaning differs per page and per entry point, for example
     * 0 tab bar, 1 grid, 2 option popup in the item pages.
     */
    private int subState;
    /**
     * Static, so the table read from the resource outlives the instance; loadData reads it only
     * while it is still null.
     */
    private static short[][] dataTable;
    /**
     * Main-menu highlight, 0 to 6. It is kept apart from slot, so setState does not clear it and
     * the main menu still shows the entry that opened the page.
     */
    public int cursor;
    /**
     * Shared selection index whose range depends on the page: 0 to 1 on page 1, 0 to 3 in the
     * alchemy list, 0 to 2 in the flame, skill and task rows, 0 to 7 in the system menu, the tab
     * (0 shop, 1 inventory) in the item grids, and the list position in the teleport list.
     */
    private int slot;
    /**
     * Grid cursor for the five-column item pages: the selected entry is (row + scrollOffset) * 5 +
     * col, with row 0 to 2 on screen and col 0 to 4. Other pages reuse row for a two-way toggle or
     * a help scroll position.
     */
    private int row;
    private int col;
    /**
     * Index into menuOptions that picks which option list the popup shows; it is set to 1 + slot
     * on entering the popup, then narrowed by the item's type.
     */
    private int menuMode;
    /**
     * Highlighted row of the popup; it wraps within menuOptions[menuMode].
     */
    private int optionIndex;
    /**
     * Quantity in the buy, sell and flame-feeding dialogs; each change to it also rewrites cost.
     */
    private int amount;
    /**
     * Total price or experience for amount units, recomputed from the item table whenever amount
     * moves.
     */
    private int cost;
    /**
     * Work deferred until the open dialog is dismissed with key mask 12304: 1 opens a ShopMenu
     * panel, 2 returns from the amount dialog to the grid.
     */
    private int pendingAction;
    /**
     * Shortcut slot 0 to 3 in the shortcut picker; the timed sequence in updateInput reuses it as
     * the position in pattern.
     */
    private int tab;
    /**
     * cursorX and cursorY hold the kind and index of the item under the grid cursor, refreshed
     * while painting. The teleport list reuses them as the map scroll, so the chosen rectangle
     * lands on the crosshair.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Reused by several pages, always filled by the page that reads it: an inventory row {kind,
     * index, count} in the item pages, skill ids in page 5, task ids in page 6 and teleport
     * indices in the teleport list.
     */
    private short[] selectedEntry;
    /**
     * Glyph indices for drawSelectScreen mode 3; the first row is laid out twelve per line and the
     * other two rows are drawn as centred text.
     */
    private short[][] iconRows = {{246, 247, 248, 249, 22, 250, 251, 120, 158, 253, 254, 252, 241, 25, 26, 255, 112},
            {260, 261, 262, 247, 257, 263, 264, 264, 250, 251}, {21, 256, 247, 257, 234, 110, 258, 138, 139, 259}};
    /**
     * Glyph sequences grouped by page. frameIndices[group][i] goes to Draw.drawText as one label,
     * and some groups are indexed by computed values, such as the level tier in page 1 or the
     * header label in page 2.
     */
    public static final short[][][] frameIndices;
    /**
     * sprite and uiFrames are loaded by getInstance from the /u resources before anything is
     * painted.
     */
    public static FrameSprite sprite;
    public static FrameSprite frameSet;
    public static FrameSprite uiFrames;
    public static FrameSprite fontFrames;
    /**
     * Static dirty flag: a held key, a page switch or an animated step sets it, and paint clears
     * it after drawing, so a tick with no change draws nothing.
     */
    public static boolean needsRedraw;
    /**
     * Number of entries in the list the page shows. For inventory grids it is the index of the
     * last non-empty slot plus one, so empty slots before that slot still occupy cells.
     */
    private int listSize = 0;
    /**
     * First row (grid pages) or first entry (list pages) on screen; the on-screen cursor is added
     * to it to reach the data index.
     */
    private int scrollOffset = 0;
    /**
     * Extra shift of the three-wide flame window in page 4, 0 to 2, so extraSteps + slot selects
     * one of five flames.
     */
    private int extraSteps = 0;
    // map coordinates used when returning to town, grouped by region
    private int[][] returnPoints = {{292, 289}, {190, 220}, {192, 129}, {162, 72}, {81, 201}, {226, 108}, {261, 176},
            {109, 87}, {123, 188}};
    /**
     * Each row is an option list for one menuMode. Each value is both a label index in
     * frameIndices[8] and the action the popup switch runs: 0 picks a shortcut, 2 sells, 7 buys,
     * 11 closes the popup, 16 uses the item. Value 17 has no case in either popup switch.
     */
    private static final byte[][] menuOptions;
    /**
     * Slider marker x position in the alchemy timing game; update and drawRefineSlider keep it
     * between 28 and 148.
     */
    private int sliderPos = 23;
    /**
     * Pixels moved per tick; rerolled every fifth tick.
     */
    private int sliderSpeed = 4;
    /**
     * Tick count behind the speed reroll every 5 ticks and the forced direction flip every 20.
     */
    private int sliderTicks;
    /**
     * true moves the marker toward 148, false toward 28.
     */
    private boolean sliderDir = true;
    /**
     * Slide-in offset of the highlighted main-menu entry. It grows by 11 per update while below
     * 46, giving 0, 11, 22, 33, 44 and then 55, where it stops.
     */
    private int slideOffset;
    /**
     * Help lines shown five at a time by drawHelp. The help scroll in page 7 stops at
     * helpText.length - 5, so the last window ends on the last line.
     */
    public final String[] helpText = {"<\u64cd\u4f5c", "\u8bf4\u660e>", "", "\u65b9\u5411\u952e",
            "\u4e0a\u4e0b\u5de6\u53f3", "\u6570\u5b57\u952e", "2,8,4,6", "\u63a7\u5236\u65b9\u5411", "",
            "\u4e2d\u5fc3\u952e", "\u6570\u5b57\u952e5", "\u653b\u51fb/\u5bf9\u8bdd", "", "\u5feb\u6377\u680f\uff1a",
            "\u6570\u5b57\u952e", "1,3,7,9", "\u4f7f\u7528\u6280\u80fd", "0\u952e\u53d8\u8eab", "",
            "\u5de6\u8f6f\u952e", "\u786e\u5b9a/\u83dc\u5355", "\u53f3\u8f6f\u952e", "\u8fd4\u56de/\u7cfb\u7edf"};
    /**
     * Animation counter for drawCursorFrame styles 0 and 1; it cycles 0 to 6.
     */
    private int borderFrame = 0;
    /**
     * Per-page animation counter: the player frame in page 1, the arrow bob in page 4 and the
     * grids, and the description scroll in page 5. setState resets it.
     */
    private int animFrame = 0;
    /**
     * Width in pixels of the green success zone centred on x = 88; it is chosen per recipe before
     * the slider starts.
     */
    private int barWidth = 20;
    /**
     * Stat ids passed to Game.player.calcDamage for the six boxes in page 1, in display order; box
     * 4 shows reputation instead.
     */
    private int[] statOrder;
    public boolean ready;
    /**
     * Set by the full-screen overlays (help, about, volume, task page); drawSelectFrame clears it
     * and skips its left ornament once.
     */
    private boolean overlayActive;
    /**
     * Colour rows, one per drawColorBox style. For styles 15, 16, 17, 19 and 26 the first entry is
     * another style number that drawColorBox draws again inside the box.
     */
    private static final int[][] palette;
    /**
     * Public and static. loadStage sets it and clearStage clears it.
     */
    public static boolean loading;
    /**
     * Lines of the current stage text, one array of glyph indices per line, or null when the stage
     * has no text.
     */
    private short[][] textPages;
    /**
     * Progress added per update; holding key 16 adds it shifted left by two, that is four times as
     * much.
     */
    private byte step;
    /**
     * Progress needed to finish: five units per glyph across all lines, or 60 for a stage without
     * text.
     */
    private short totalLength;
    private short progress;
    /**
     * Index of the line being revealed, counted across the whole text; five lines fit on one
     * screen.
     */
    private byte pageIndex;
    /**
     * Index of the last glyph shown on the current line; drawStage draws glyphs 0 to lineIndex.
     */
    private byte lineIndex;
    private Image image;
    private boolean showBackdrop;
    /**
     * Region and zone passed to startRegion and startZone; zone selects the row of
     * GameData.shopItems that the zone shop sells.
     */
    private int regionId;
    private int zone;
    /**
     * Ticks since the countdown last advanced; updateHits advances it once this passes 20.
     */
    private int waitTicks;
    /**
     * Fill level, 0 to 2, of each of the five countdown boxes.
     */
    private int[] hitCounts;
    /**
     * Box currently filling; it equals hitCounts.length once the countdown is over.
     */
    private int hitIndex;
    /**
     * Key sequence for step 7 of updateInput, one value 0 to 3 per step, each mapped to one key
     * mask there.
     */
    private byte[] pattern;
    /**
     * Outcome of each step in the sequence: 0 not reached, -1 hit, -2 the step where a wrong key
     * ended the attempt.
     */
    private byte[] hitResults;
    /**
     * Sequence timer. Negative values are a lead-in counted up to 0; after that it counts to 100,
     * where the attempt ends. drawFrame uses it as the bar width in pixels.
     */
    private int hitTimer;
    /**
     * Five rows of four shorts; the constructor marks each row empty by setting its first value to
     * -1.
     */
    private short[][] slotState;

    static {
        // The group number matches how paint and the dialogs index these tables: group 1 for page
        // 1, group 7 for the system menu labels, group 8 for popup option labels, group 12 for
        // alchemy headers.
        frameIndices = new short[][][]{{{99, 100}, {113, 55, 64, 65}, {101, 102}, {110, 111, 99, 100, 112}, {110}, {111},
                {110, 111, 103, 67, 25, 26, 112}, {112, 112, 112}, {226, 23}, {186, 164}, {227, 228}, {229, 61},
                {179, 4}, {8, 9}, {230, 231}, {232, 61}, {186, 233}, {234, 235, 236}, {217, 229, 61, 19, 20}, {19, 20}},
                {{39, 36}, {96, 38}, {54, 55}, {57, 58}, {179, 18}, {59, 60}, {241, 242}, {214, 54}, {179, 185},
                {179, 245}, {179, 240}, {179, 240, 243, 244}, {179, 197}, {179, 184}, {179, 185}, {187, 178},
                {188, 178}, {189, 178}, {190, 178}, {191, 178}, {192, 178}, {193, 178}, {194, 178}, {195, 178},
                {186, 164, 181}, {187, 89}, {188, 89}, {189, 89}, {190, 89}, {191, 89}, {192, 89}, {193, 89}, {194, 89},
                {195, 89}, {219, 40, 39, 36, 220, 221}, {110, 111, 222, 223, 112}, {218}, {14}},
                {{43, 17}, {44, 45}, {46, 47}, {48, 49}, {50, 51}, {52, 47}, {53, 17}, {15, 16}, {54, 55}, {56, 54},
                {57, 58}, {59, 60}, {63, 62}, {61, 62}, {52, 62}, {53, 62}, {15, 16}},
                {{64, 65}, {66, 14}, {67, 68}, {41, 55}, {69, 70}, {64, 65, 71, 58, 30}, {42, 38, 24, 14}, {72, 73},
                {74, 75}, {76, 77, 24, 14}, {66, 14, 37, 38}, {78, 43}, {79}, {80, 81}, {39, 36}, {2, 3}},
                {{66, 14}, {64, 65}, {215, 216, 4, 5, 217, 41}}, {{209, 210, 8, 9}, {211, 210, 8, 9}},
                {{104, 105, 12, 13}, {212, 213}, {12, 13}},
                {{162, 163, 267, 212}, {197, 270}, {197, 89, 196, 271}, {268, 269, 19, 20}, {99, 100}, {64, 65},
                {101, 102}, {103, 67}},
                {{64, 65}, {66, 14}, {67, 68}, {41, 55}, {69, 70}, {64, 65, 71, 58, 30}, {42, 38, 24, 14}, {72, 73},
                {74, 75}, {76, 77, 24, 14}, {66, 14, 37, 38}, {78, 43}, {79}, {80, 81}, {39, 36}, {2, 3}, {96, 38},
                {232, 61}},
                {{114, 115, 25, 26}, {116, 117, 99, 100}, {118, 25, 26}, {116, 117, 99, 100, 112}, {119, 120}},
                {{97, 98, 10, 11}, {99, 100}, {64, 65}, {101, 102}, {103, 67}, {104, 105, 12, 13}, {106, 107, 108, 109},
                {101, 102}, {110, 111, 99, 100, 112}, {110}, {111}, {113, 55, 64, 65}, {110, 111, 103, 67, 25, 26, 112}},
                {{198}, {208}, {199}, {200}, {201}, {202}, {203}, {204}, {205}, {206}, {207}},
                {{197, 89, 196, 164}, {187, 89, 196, 164}, {188, 89, 196, 164}, {189, 89, 196, 164},
                {190, 89, 196, 164}, {191, 89, 196, 164}, {192, 89, 196, 164}, {193, 89, 196, 164}, {194, 89, 196, 164},
                {195, 89, 196, 164}}, {{119, 120}, {265, 14}, {27, 14}, {266, 14}},
                {{238, 239, 72, 73}, {92, 237, 72, 73}, {78, 43}}};
        needsRedraw = true;
        // Row index is menuMode: 0 {use, close}, 1 {buy, close} for shop items, 2 {shortcut, use,
        // sell, close}, 3 {sell, close}, 4 {use, sell, close}, and 5 the two-line confirm popup of
        // page 4.
        menuOptions = new byte[][]{{16, 11}, {7, 11}, {0, 16, 2, 11}, {2, 11}, {16, 2, 11}, {17, 11}};
        // Row index equals the drawColorBox style; rows differ in length because the drawing loops
        // run to each row's own length.
        palette = new int[][]{{6629906, 9000244, 12424296, 14794634, 15914139},
                {2165765, 2889999, 4008735, 4732969, 5127726}, {987146, 1318687, 1783613, 2115154, 2313820},
                {6316906, 9339775, 11246738, 13024168}, {1, 0, 7034414, 0}, {2, 0, 7034414, 0},
                {0, 11510399, 7034414, 0, 2889999, 4008735, 4732969, 5127726}, {14, 16777215, 15914139, 0},
                {8939581, 13742458, 16777215}, {3823706, 6651771, 14931887},
                {6621456, 15642240, 14507264, 11278080, 6621456}, {6621456, 16706433, 16635651, 14507264, 6621456},
                {80480, 8437998, 32989, 89249, 80480}, {3, 0, 7034414, 0},
                {5579535, 7683613, 9129767, 9129767, 9852972}, {20, 0, 7034414, 0}, {20, 0, 7034414, 0},
                {20, 0, 8158332, 0}, {269110, 402499, 602712, 736101, 802924}, {24, 0, 0, 0},
                {13277014, 11224610, 8468579, 4926052, 13277014}, {7680013, 9914628, 12083200, 13859584, 15111170},
                {21, 0, 8158332, 0}, {18, 0, 8158332, 0}, {0, 0, 0, 0, 0}, {24, 0, 8158332, 0}, {25, 0, 8158332, 0}};
        loading = false;
    }

    /**
     * Clears the page and the slot, row and col cursor, but leaves subState, scrollOffset and
     * menuMode as they were; resetAll and setState clear more.
     */
    public final void resetCursor() {
        state = 0;
        slot = 0;
        row = 0;
        col = 0;
    }

    /**
     * Called per tick while a ShopMenu panel is up. When ShopMenu.update returns false, the battle
     * scene is switched back to mode 1; needsRedraw is raised first either way.
     */
    public static void resumeGame() {
        needsRedraw = true;
        if (!ShopMenu.getInstance().update()) {
            BattleScene.getInstance().switchMode(1);
        }
    }

    /**
     * Draws the ShopMenu panel that resumeGame advances.
     */
    public static void drawDialog(Graphics g) {
        ShopMenu.getInstance().render(g);
    }

    /**
     * Save-slot screen: two boxes 65 px apart. Mode 0 highlights the box given by selected; other
     * modes keep the highlight on GameData.saveSlot and draw a popup on top. Mode 1 has two
     * options, mode 2 a question with two answers, mode 3 a glyph page with two lines. In those
     * modes selected is the option index inside the popup.
     */
    public final void drawSelectScreen(Graphics g, int mode, int selected) {
        g.setColor(2237484);
        g.fillRect(0, 0, 176, 208);
        Draw.drawBorder(g, 0, 0, 176, 208);
        drawSelectFrame(g, 13, 208, 150);
        uiFrames.drawParts(g, 24, 88, 40);
        Draw.drawText(g, frameIndices[7][4], 1, 88, 35, 3);
        // One pass per save slot; saveInfo[i][0] == 0 marks an empty slot, which shows a label
        // plus the slot number.
        for (int saveIndex = 0; saveIndex < 2; saveIndex++) {
            g.setColor(2237484);
            g.fillRect(13, 54 + saveIndex * 65, 150, 60);
            Draw.drawBorder(g, 13, 54 + saveIndex * 65, 150, 60);
            if (mode == 0 && saveIndex == selected) {
                drawCursorFrame(g, 0, 151, 61, 12, 53 + saveIndex * 65);
            }
            if (mode != 0) {
                g.setColor(GameData.saveSlot == saveIndex ? 16705972 : 8164493);
            } else {
                g.setColor(selected == saveIndex ? 16705972 : 8164493);
            }
            if (GameData.saveInfo[saveIndex][0] == 0) {
                Draw.drawText(g, frameIndices[9][2], -1, 88, 82 + saveIndex * 65, 2);
                Draw.drawNumber(g, saveIndex + 1, 108, 82 + saveIndex * 65, 1, 6);
            } else {
                Draw.drawText(g, frameIndices[10][1], -1, 18, 67 + saveIndex * 65, 0);
                Draw.drawNumber(g, saveIndex + 1, 43, 69 + saveIndex * 65, 1, 0);
                // Level tier label: level 29 uses entry 12, otherwise 8 + (level - 1) / 9. Level
                // 20 gives 8 + 19 / 9 = 10, and level 28 gives 11.
                Draw.drawText(g, frameIndices[1][8 + (GameData.saveInfo[saveIndex][2] == 29 ? 4 : (GameData.saveInfo[saveIndex][2] - 1) / 9)], 2, 88, 93 + saveIndex * 65, 1);
                // Levels up to 27 also get a sub-rank label 15 + (level - 1) % 9, so level 20
                // gives 15 + 1 = 16.
                if (GameData.saveInfo[saveIndex][2] <= 27) {
                    Draw.drawText(g, frameIndices[1][15 + (GameData.saveInfo[saveIndex][2] - 1) % 9], 2, 76, 93 + saveIndex * 65, 2);
                }
                // Role names are stored in pairs and the odd entry of pair saveInfo[i][1] is
                // drawn; role 2 draws roleNames[5].
                Draw.drawText(g, GameData.roleNames[(GameData.saveInfo[saveIndex][1] << 1) + 1], -1, 63, 67 + saveIndex * 65, 0);
            }
        }
        // Outside mode 0 the cursor stays on the slot in use rather than on selected.
        if (mode != 0) {
            drawCursorFrame(g, 0, 151, 61, 12, 53 + GameData.saveSlot * 65);
        }
        switch (mode) {
            case 1:
                g.setColor(2237484);
                g.fillRect(38, 62, 100, 96);
                Draw.drawBorder(g, 38, 62, 100, 96);
                for (int option = 0; option < 2; option++) {
                    Draw.drawText(g, frameIndices[9][option], selected == option ? 3 : 0, 88, 94 + option * 30, 2);
                }
                drawCursorFrame(g, 2, 60, 14, 58, 86 + selected * 30);
                return;
            case 2:
                g.setColor(2237484);
                g.fillRect(38, 62, 100, 96);
                Draw.drawBorder(g, 38, 62, 100, 96);
                Draw.drawText(g, frameIndices[9][3], 0, 88, 83, 2);
                for (int choice = 0; choice < 2; choice++) {
                    Draw.drawText(g, frameIndices[0][choice + 4], selected == choice ? 3 : 0, 88, 104 + choice * 20, 2);
                }
                drawCursorFrame(g, 2, 26, 14, 75, 96 + selected * 20);
                return;
            case 3:
                g.setColor(2237484);
                g.fillRect(0, 0, 176, 208);
                Draw.drawBorder(g, 0, 0, 176, 208);
                drawSelectFrame(g, 13, 208, 150);
                // Twelve glyphs per line, 13 px apart; glyph 12 starts the second line at x = 11,
                // y = 27.
                for (int charIndex = 0; charIndex < iconRows[0].length; charIndex++) {
                    Draw.drawChar(g, iconRows[0][charIndex], 3, 11 + charIndex % 12 * 13, 14 + charIndex / 12 * 13);
                }
                Draw.drawText(g, iconRows[1], 0, 88, 104, 3);
                Draw.drawText(g, iconRows[2], 0, 88, 144, 3);
                // The cursor sits on one of the two lines, 40 px apart, matching the text at y =
                // 104 and 144.
                drawCursorFrame(g, 2, 124, 17, 26, 89 + selected * 40);
                break;
            default:
                break;
        }
    }

    /**
     * Allocates the per-instance buffers only; resources are loaded by getInstance.
     */
    private GameScreen() {
        statOrder = new int[]{4, 6, 5, 7, 2, 3};
        ready = false;
        overlayActive = false;
        step = 1;
        totalLength = 0;
        progress = 0;
        hitCounts = new int[5];
        pattern = new byte[]{0, 1, 2, 3, 1, 3};
        hitResults = new byte[]{0, 0, 0, 0, 0, 0};
        hitTimer = 0;
        slotState = new short[5][4];
        for (int i = 0; i < slotState.length; i++) {
            slotState[i][0] = -1;
        }
    }

    /**
     * Builds the single instance on first use, in this order: store it, read the static data
     * table, mark a redraw, load the two sprite sheets and the GameData tables, then clear all
     * cursor state. Later calls return the cached object and skip all of this.
     */
    public static GameScreen getInstance() {
        if (instance == null) {
            GameScreen screen = new GameScreen();
            instance = screen;
            screen.loadData();
            needsRedraw = true;
            uiFrames = FrameSprite.load("/u/ut");
            sprite = FrameSprite.load("/u/p");
            GameData.loadTables();
            screen.resetAll();
        }
        return instance;
    }

    /**
     * Reads the table only while dataTable is null. A read error is printed and leaves it null, so
     * a later call reads again.
     */
    private void loadData() {
        if (dataTable != null) {
            return;
        }
        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/s/h.hy"));
        try {
            dataTable = MathUtil.readTable(dataInputStream);
            dataInputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One tick of the menu pages. Most branches return right after acting, so one key is handled
     * per tick, and many sub-states first check BattleScene.dialogOpen, so an open dialog swallows
     * input until key mask 12304 closes it.
     */
    public final void update() {
        // Any held key forces a repaint, even if no branch below acts on it.
        if (MainGameCanvas.keyState != 0) {
            needsRedraw = true;
        }
        switch (state) {
            case 0:
                // The main-menu slide-in advances every tick whether or not a key is pressed.
                if (slideOffset < 46) {
                    slideOffset += 11;
                    needsRedraw = true;
                }
                if (BattleScene.dialogOpen) {
                    if (MainGameCanvas.consumeKey(12304)) {
                        BattleScene.dialogOpen = false;
                        BattleScene.requestRedraw();
                    }
                    return;
                }
                if (MainGameCanvas.consumeKey(1)) {
                    // Key 1 moves from the first column (0 to 3) to the second (4 to 6). The
                    // second column has only three entries, so entry 3 would land on 7 and is
                    // clamped to 6.
                    if (cursor < 4) {
                        cursor += 4;
                        if (cursor > 6) {
                            cursor = 6;
                        }
                        slideOffset = 0;
                        BattleScene.requestRedraw();
                    }
                    return;
                }
                if (MainGameCanvas.consumeKey(2)) {
                    // Key 2 goes back from the second column to the same row of the first.
                    if (cursor >= 4) {
                        cursor -= 4;
                        slideOffset = 0;
                        BattleScene.requestRedraw();
                    }
                    return;
                }
                if (MainGameCanvas.consumeKey(8)) {
                    // Keys 8 and 4 step through the seven entries with wrap-around; slideOffset
                    // restarts so the new entry slides in again.
                    cursor = --cursor < 0 ? 6 : cursor;
                    slideOffset = 0;
                    BattleScene.requestRedraw();
                    return;
                }
                if (MainGameCanvas.consumeKey(4)) {
                    cursor = ++cursor > 6 ? 0 : cursor;
                    slideOffset = 0;
                    BattleScene.requestRedraw();
                    return;
                }
                if (MainGameCanvas.consumeKey(8192)) {
                    // Key mask 8192 leaves the menu by switching the battle scene to mode 1.
                    BattleScene.getInstance().switchMode(1);
                    return;
                }
                if (MainGameCanvas.consumeKey(4112)) {
                    // While BattleScene.menuOpen is set, the pages stay closed and a message is
                    // shown instead.
                    if (BattleScene.menuOpen) {
                        Dialog.getInstance().show(5, "\u6b64\u529f\u80fd\u5c1a\u672a\u5f00\u542f".toCharArray());
                        return;
                    }
                    // Entry k opens page k + 1, because page 0 is the menu itself.
                    setState(cursor + 1);
                }
                return;
            case 1:
                // Page 1: equipment upgrade at slot 0 and return to town at slot 1.
                switch (subState) {
                    case 0:
                        needsRedraw = true;
                        if (BattleScene.dialogOpen) {
                            if (MainGameCanvas.consumeKey(12304)) {
                                BattleScene.dialogOpen = false;
                            }
                            return;
                        }
                        // Key mask 12 is consumed and ignored here, so it cannot reach the checks
                        // further down in this tick.
                        if (MainGameCanvas.consumeKey(12)) {
                            return;
                        }
                        if (MainGameCanvas.consumeKey(8192)) {
                            setState(0);
                            return;
                        }
                        if (MainGameCanvas.consumeKey(4112)) {
                            // Slot 0 stops once the stored equipment value is above 8.
                            if (slot == 0 && Game.equipState[0][3] > 8) {
                                Dialog.getInstance().show(5, "\u5df2\u8fbe\u6700\u9ad8\u7ea7\u522b".toCharArray());
                                return;
                            }
                            // Returning needs level 36 or higher and Game.busy cleared.
                            if (slot == 1 && Game.level < 36) {
                                Dialog.getInstance().show(5, "\u5b9e\u529b\u672a\u8fbe\u5230\u6597\u738b".toCharArray());
                                return;
                            }
                            if (slot == 1 && Game.busy) {
                                Dialog.getInstance().show(5, "\u6b64\u65f6\u4e0d\u80fd\u4f7f\u7528".toCharArray());
                                return;
                            }
                            if (slot == 1) {
                                // pick the return point of the region the target map belongs to
                                if (GameData.targetMap <= 14 || GameData.targetMap == 37) {
                                    // Target coordinates are taken from returnPoints according to
                                    // the region of the current targetMap. A targetMap outside
                                    // every listed range leaves GameData.targetX and targetY as
                                    // they were.
                                    GameData.targetX = returnPoints[0][0];
                                    GameData.targetY = returnPoints[0][1];
                                } else if (GameData.targetMap >= 15 && GameData.targetMap <= 26 || GameData.targetMap >= 48 && GameData.targetMap <= 54) {
                                    GameData.targetX = returnPoints[1][0];
                                    GameData.targetY = returnPoints[1][1];
                                } else if (GameData.targetMap >= 28 && GameData.targetMap <= 36 || GameData.targetMap == 77) {
                                    GameData.targetX = returnPoints[2][0];
                                    GameData.targetY = returnPoints[2][1];
                                } else if (GameData.targetMap >= 40 && GameData.targetMap <= 47) {
                                    GameData.targetX = returnPoints[3][0];
                                    GameData.targetY = returnPoints[3][1];
                                } else if (GameData.targetMap == 55 || GameData.targetMap == 27) {
                                    GameData.targetX = returnPoints[4][0];
                                    GameData.targetY = returnPoints[4][1];
                                } else if (GameData.targetMap == 38 || GameData.targetMap == 39 || GameData.targetMap == 56 || GameData.targetMap == 57) {
                                    GameData.targetX = returnPoints[5][0];
                                    GameData.targetY = returnPoints[5][1];
                                } else if (GameData.targetMap >= 78 && GameData.targetMap <= 82) {
                                    GameData.targetX = returnPoints[6][0];
                                    GameData.targetY = returnPoints[6][1];
                                } else if (GameData.targetMap >= 64 && GameData.targetMap <= 76 || GameData.targetMap == 84) {
                                    GameData.targetX = returnPoints[7][0];
                                    GameData.targetY = returnPoints[7][1];
                                } else if (GameData.targetMap == 83) {
                                    GameData.targetX = returnPoints[8][0];
                                    GameData.targetY = returnPoints[8][1];
                                }
                                // The destination is set to map 62 only after the coordinates,
                                // because the branches above read the old targetMap to choose
                                // them.
                                GameData.targetMap = 62;
                                BattleScene.getInstance().switchMode(0);
                                return;
                            }
                            // Slot 0 moves on to sub-state 1, the upgrade confirmation; the return
                            // path has already left above.
                            subState = slot + 1;
                        }
                        return;
                    case 1:
                        if (BattleScene.dialogOpen) {
                            if (MainGameCanvas.consumeKey(12304)) {
                                BattleScene.dialogOpen = false;
                            }
                            return;
                        }
                        if (MainGameCanvas.consumeKey(8192)) {
                            subState = 0;
                            return;
                        }
                        if (MainGameCanvas.consumeKey(4112)) {
                            // An upgrade from stored value v needs v + 1 of item kind 4, index 0.
                            // At value 3, four are checked and removed, the value becomes 4 and
                            // the player's stats are recomputed.
                            if (Game.getInstance().hasItem(4, 0, Game.equipState[0][3] + 1)) {
                                Game.getInstance().removeItem(4, 0, Game.equipState[0][3] + 1);
                                Game.equipState[0][3]++;
                                Dialog.getInstance().show(5, "\u5f3a\u5316\u6210\u529f".toCharArray());
                                Game.player.recalcStats();
                                subState = 0;
                                return;
                            }
                            Dialog.getInstance().show(5, "\u708e\u661f\u77f3\u4e0d\u8db3".toCharArray());
                        }
                        return;
                    case 2:
                        // Sub-state 2 only waits for key mask 8192.
                        if (MainGameCanvas.consumeKey(8192)) {
                            subState = 0;
                        }
                        return;
                    default:
                        return;
                }
            // Page 2 is alchemy. Sub-state 0 browses the recipe list, 1 runs the timing slider, 2
            // shows a ShopMenu panel.
            case 2:
                needsRedraw = true;
                switch (subState) {
                    case 0:
                        if (BattleScene.dialogOpen) {
                            if (MainGameCanvas.consumeKey(12304)) {
                                BattleScene.dialogOpen = false;
                                // pendingAction 1, set when ShopMenu.states[7] locks the first
                                // recipe, opens the recipe shop panel once the message is closed.
                                switch (pendingAction) {
                                    case 1:
                                        ShopMenu.getInstance().start(ShopMenu.recipeItems, 2);
                                        BattleScene.panelOpen = true;
                                        subState = 2;
                                        pendingAction = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            return;
                        }
                        if (MainGameCanvas.consumeKey(8192)) {
                            setState(0);
                            return;
                        }
                        if (MainGameCanvas.consumeKey(4)) {
                            // Four rows are visible. Key 4 on the last row scrolls by one up to
                            // scrollOffset 15, so the position scrollOffset + slot reaches 18. The
                            // ++ only runs when slot is 3, because of &&, and scrollOffset is
                            // updated before slot because its test reads the old slot.
                            scrollOffset = slot == 3 && ++scrollOffset > 15 ? 15 : scrollOffset;
                            slot = ++slot > 3 ? 3 : slot;
                            return;
                        }
                        if (MainGameCanvas.consumeKey(8)) {
                            // Key 8 on the top row scrolls back, never below 0; again the -- only
                            // runs when slot is 0.
                            scrollOffset = slot == 0 && --scrollOffset < 0 ? 0 : scrollOffset;
                            slot = --slot < 0 ? 0 : slot;
                            return;
                        }
                        // recipe index: every third entry from the fifth on is a header row and is skipped
                        if (MainGameCanvas.consumeKey(4112) && Game.recipes[scrollOffset + slot + row
                                + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)][0] != -1) {
                            // With p = scrollOffset + slot, the recipe index is p + row + (p >= 5
                            // ? (p - 5) / 3 + 1 : 0). So p = 4 gives 4, p = 5 gives 6, p = 7 gives
                            // 8 and p = 8 gives 10, and indices 5 and 9 are never picked.
                            // recipeUnlocked == -1 refuses the recipe.
                            if (GameData.recipeUnlocked[scrollOffset + slot + row
                                    + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)] == -1) {
                                Dialog.getInstance().show(5, "\u672a\u83b7\u5f97\u4e39\u65b9!".toCharArray());
                                return;
                            }
                            // While ShopMenu.states[7] is not negative, position 0 counts as
                            // locked, and the message also queues the recipe shop through
                            // pendingAction 1.
                            if (ShopMenu.states[7] >= 0 && scrollOffset + slot == 0) {
                                Dialog.getInstance().show(5, "\u672a\u83b7\u5f97\u4e39\u65b9!".toCharArray());
                                pendingAction = 1;
                                return;
                            }
                            int recipe = scrollOffset + slot + row + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0);
                            int found = 0;
                            boolean enough = false;
                            // count the materials held in sufficient amounts; any short one fails at once
                            search:
                            {
                                // recipes[r][1] is the number of materials, followed by (id,
                                // amount) pairs from index 2: material m has its id at 2 + 2m and
                                // its amount at 3 + 2m. Only kind 2 inventory rows are matched.
                                for (int n = 0; n < Game.inventory[1].length; n++) {
                                    for (int material = 0; material < Game.recipes[recipe][1]; material++) {
                                        if (2 == Game.inventory[1][n][0] && Game.recipes[recipe][2 + (material << 1)] == Game.inventory[1][n][1]) {
                                            if (Game.inventory[1][n][2] < Game.recipes[recipe][2 + (material << 1) + 1]) {
                                                break search;
                                            }
                                            found++;
                                        }
                                    }
                                    // Stops as soon as every material is matched; if the loop runs
                                    // out, the count is tested once more after it.
                                    if (found == Game.recipes[recipe][1]) {
                                        enough = true;
                                        break search;
                                    }
                                }
                                enough = found == Game.recipes[recipe][1];
                            }
                            if (enough) {
                                // Zone width by list position p: p = 0 or 1 gives 130. Otherwise
                                // tier (p - 2) / 3 is compared with the alchemy level: more than 2
                                // tiers above gives 13, more than 2 below gives 117, and between
                                // them 50 + 15 * (level - tier), i.e. 20 to 80. p = 8 (tier 2) at
                                // level 3 gives 65.
                                if ((scrollOffset + slot) / 2 == 0) {
                                    barWidth = 130;
                                } else if ((scrollOffset + slot - 2) / 3 - Game.alchemyLevel() > 2) {
                                    barWidth = 13;
                                } else if ((scrollOffset + slot - 2) / 3 - Game.alchemyLevel() < -2) {
                                    barWidth = 117;
                                } else {
                                    barWidth = 50 + 15 * (Game.alchemyLevel() - (scrollOffset + slot - 2) / 3);
                                }
                                // Having the materials only opens the slider; nothing is used up
                                // until the slider is confirmed.
                                subState = 1;
                                return;
                            }
                            Dialog.getInstance().show(5,
                                    "\u6750\u6599\u4e0d\u8db3!\u53ef\u5230\u5b9d\u5e93\u91cc\u7684\u968f\u8eab\u5546\u5e97\u8d2d\u4e70\uff01"
                                    .toCharArray());
                        }
                        return;
                    case 1:
                        if (BattleScene.dialogOpen) {
                            if (MainGameCanvas.consumeKey(12304)) {
                                BattleScene.dialogOpen = false;
                                BattleScene.requestRedraw();
                                subState = 0;
                            }
                            return;
                        }
                        // the marker bounces between 28 and 148; confirming inside the green bar succeeds
                        if (sliderPos >= 148 || sliderPos <= 28 || sliderTicks % 20 == 0) {
                            sliderDir = !sliderDir;
                        }
                        sliderTicks++;
                        // Speed is rerolled every fifth tick: from the initial 4 it becomes 5 +
                        // MathUtil.randomInt(0, 20), after that 5 + MathUtil.randomInt(0, 10).
                        if (sliderTicks % 5 == 0) {
                            if (sliderSpeed < 5) {
                                sliderSpeed = 5 + MathUtil.randomInt(0, 20);
                            } else {
                                sliderSpeed = 5 + MathUtil.randomInt(0, 10);
                            }
                        }
                        if (sliderDir) {
                            sliderPos += sliderSpeed;
                        } else {
                            sliderPos -= sliderSpeed;
                        }
                        // Clamping after the move keeps the marker on the 28 to 148 track;
                        // stopping at an end also triggers the flip on the next tick.
                        if (sliderPos >= 148) {
                            sliderPos = 148;
                        }
                        if (sliderPos <= 28) {
                            sliderPos = 28;
                        }
                        if (MainGameCanvas.consumeKey(4112)) {
                            // Output is recipes[index][0] units, doubled while ShopMenu.states[6]
                            // is negative. expGain is the last field of the recipe's kind 3 item
                            // row.
                            short outputCount = (short) (Game.recipes[scrollOffset + slot + row
                                    + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)][0]
                                    * (ShopMenu.states[6] < 0 ? 2 : 1));
                            short expGain = ItemTable.items[3][scrollOffset + slot + row
                                    + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)][ItemTable.items[3][scrollOffset + slot
                                    + row + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)].length - 1];
                            // Every material is removed before the outcome is known, so a failed
                            // attempt uses them up too.
                            for (int i = 0; i < Game.recipes[scrollOffset + slot + row
                                    + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)][1]; i++) {
                                Game.getInstance().removeItem(2,
                                        Game.recipes[scrollOffset + slot + row
                                        + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)][2 + (i << 1)],
                                        Game.recipes[scrollOffset + slot + row
                                        + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)][2 + (i << 1) + 1]);
                            }
                            // Success test: with barWidth 50 the marker must be between 88 - 25 =
                            // 63 and 88 + 25 = 113.
                            if (sliderPos >= 88 - (barWidth >> 1) && sliderPos <= 88 + (barWidth >> 1)) {
                                Game.getInstance().addItem(new short[]{3,
                                        (short) (scrollOffset + slot + row
                                        + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)), outputCount});
                                Game.addAlchemyExp(expGain);
                                Dialog.getInstance().showReward("\u70bc\u5236\u6210\u529f".toCharArray(), "\u83b7\u5f97".toCharArray(),
                                        GameData.recipeTexts[(scrollOffset + slot + row
                                        + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)) * 3], frameIndices[11][0],
                                        outputCount,
                                        ("\u5f97\u5230" + expGain
                                        + "\u70b9\u70bc\u836f\u7ecf\u9a8c").toCharArray());
                            } else {
                                // A miss still grants half the experience, rounded down, so 15
                                // gives 7.
                                Game.addAlchemyExp(expGain / 2);
                                Dialog.getInstance().show(5,
                                        ("\u70bc\u5236\u5931\u8d25!\u5f97\u5230"
                                        + expGain / 2 + "\u70b9\u70bc\u836f\u7ecf\u9a8c")
                                        .toCharArray());
                            }
                            // Game.tempFlags[0] is cleared after any attempt, whether it succeeded
                            // or not.
                            if (Game.tempFlags[0] > 0) {
                                Game.tempFlags[0] = 0;
                            }
                            // The result is saved at once to the file of the active save slot;
                            // subState stays 1 until the dialog is closed, which returns to the
                            // list.
                            GameData.getInstance().save(GameData.saveSlot == 0 ? "dpcq2_1" : "dpcq2_2");
                            return;
                        }
                        if (MainGameCanvas.consumeKey(8192)) {
                            subState = 0;
                        }
                        return;
                    case 2:
                        // Sub-state 2 passes every tick to the recipe shop panel until
                        // ShopMenu.update returns false.
                        if (!ShopMenu.getInstance().update()) {
                            BattleScene.panelOpen = false;
                            BattleScene.requestRedraw();
                            subState = 0;
                        }
                        return;
                    default:
                        return;
                }
            case 3:
                needsRedraw = true;
                // Page 3 is handled in updateMenuState.
                updateMenuState();
                return;
            case 4:
                // Page 4 feeds items to one of five flames. Sub-state 0 picks the flame, 1 asks
                // for confirmation, 2 picks an item from the grid, 3 chooses the amount.
                needsRedraw = true;
                switch (subState) {
                    case 0:
                        if (BattleScene.dialogOpen) {
                            if (MainGameCanvas.consumeKey(12304)) {
                                BattleScene.dialogOpen = false;
                            }
                            return;
                        }
                        if (MainGameCanvas.consumeKey(8192)) {
                            setState(0);
                            return;
                        }
                        if (MainGameCanvas.consumeKey(1)) {
                            // Key 1 on the third box first shifts the window, extraSteps up to 2,
                            // and only then stays put, so slot plus extraSteps reaches flame 4.
                            if (slot == 2 && extraSteps <= 1) {
                                extraSteps++;
                                return;
                            }
                            slot = ++slot > 2 ? 2 : slot;
                            return;
                        }
                        if (MainGameCanvas.consumeKey(2)) {
                            // Key 2 on the first box shifts the window back before the cursor
                            // moves.
                            if (slot == 0 && extraSteps > 0) {
                                extraSteps--;
                                return;
                            }
                            slot = --slot < 0 ? 0 : slot;
                            return;
                        }
                        if (MainGameCanvas.consumeKey(4112)) {
                            // Flame 2 needs Game.fireOwned at 0 or above and flame 3 needs it
                            // above 0. Flame 4 is refused outright, and a flame at 15000
                            // experience counts as full.
                            if (Game.fireOwned < 0 && extraSteps + slot == 2 || Game.fireOwned <= 0 && extraSteps + slot == 3) {
                                Dialog.getInstance().show(5, "\u672a\u83b7\u5f97\uff01".toCharArray());
                                return;
                            }
                            if (extraSteps + slot == 4) {
                                Dialog.getInstance().show(5, "\u8be5\u5f02\u706b\u4e0d\u9700\u51dd\u706b".toCharArray());
                                return;
                            }
                            if (Game.fireExp[extraSteps + slot] >= 15000) {
                                Dialog.getInstance().show(5, "\u5df2\u6ee1\u7ea7\uff01".toCharArray());
                                return;
                            }
                            // menuMode 5 gives the two-line confirm popup that paint draws for
                            // sub-state 1, and row picks between its lines.
                            row = 0;
                            menuMode = 5;
                            subState = 1;
                        }
                        return;
                    case 1:
                        if (BattleScene.dialogOpen) {
                            if (MainGameCanvas.consumeKey(12304)) {
                                BattleScene.dialogOpen = false;
                                row = 0;
                                subState = 0;
                            }
                            return;
                        }
                        if (MainGameCanvas.consumeKey(4112)) {
                            if (row == 0) {
                                // Row 0 accepts: the inventory grid is rebuilt from its first cell
                                // before it opens.
                                resetSelection();
                                subState = 2;
                                return;
                            }
                            row = 0;
                            subState = 0;
                            return;
                        }
                        if (MainGameCanvas.consumeKey(8192)) {
                            subState = 0;
                            return;
                        }
                        // Key mask 12 toggles between the two answers.
                        if (MainGameCanvas.consumeKey(12)) {
                            row = row == 0 ? 1 : 0;
                        }
                        return;
                    case 2:
                        if (BattleScene.dialogOpen) {
                            if (MainGameCanvas.consumeKey(12304)) {
                                BattleScene.dialogOpen = false;
                                subState = 0;
                            }
                            return;
                        }
                        if (MainGameCanvas.consumeKey(8192)) {
                            subState = 1;
                            return;
                        }
                        if (MainGameCanvas.consumeKey(4)) {
                            // The grid has ceil(listSize / 5) data rows. Key 4 on screen row 2
                            // scrolls while scrollOffset < rows - 3; row then advances, capped at
                            // 2 and pulled back if that data row does not exist. listSize 12 gives
                            // 3 rows and no scrolling, 18 gives 4 rows and one scroll step.
                            scrollOffset = row == 2 && scrollOffset < (listSize % 5 == 0 ? listSize / 5 : listSize / 5 + 1) - 3 ? scrollOffset + 1 : scrollOffset;
                            row = ++row > 2 ? 2 : row < (listSize % 5 == 0 ? listSize / 5 : listSize / 5 + 1) ? row : row - 1;
                            // Column clamp: if the cursor lands past the last entry, it moves to
                            // the last one. listSize 12 with row 2 and col 4 gives index 14 > 11,
                            // so col = 12 - 10 - 1 = 1.
                            if ((scrollOffset + row) * 5 + col > listSize - 1) {
                                col = listSize - (scrollOffset + row) * 5 - 1;
                            }
                            return;
                        }
                        if (MainGameCanvas.consumeKey(8)) {
                            // At the top of the grid, key 8 does nothing.
                            if (scrollOffset == 0 && row == 0) {
                                return;
                            }
                            scrollOffset = row == 0 && scrollOffset > 0 ? scrollOffset - 1 : scrollOffset;
                            row = --row < 0 ? 0 : row;
                            if ((scrollOffset + row) * 5 + col > listSize - 1) {
                                col = listSize - (scrollOffset + row) * 5 - 1;
                            }
                            return;
                        }
                        if (MainGameCanvas.consumeKey(1)) {
                            // Columns wrap 0 to 4, and then the same clamp keeps the cursor on an
                            // existing entry.
                            col = ++col > 4 ? 0 : col;
                            if ((scrollOffset + row) * 5 + col > listSize - 1) {
                                col = listSize - (scrollOffset + row) * 5 - 1;
                            }
                            return;
                        }
                        if (MainGameCanvas.consumeKey(2)) {
                            col = --col < 0 ? 4 : col;
                            if ((scrollOffset + row) * 5 + col > listSize - 1) {
                                col = listSize - (scrollOffset + row) * 5 - 1;
                            }
                            return;
                        }
                        if (MainGameCanvas.consumeKey(4112) && listSize > 0) {
                            // The experience per unit is the second-to-last field of the item's
                            // row, and amount starts at 1.
                            selectedEntry = Game.inventory[1][(row + scrollOffset) * 5 + col];
                            amount = 1;
                            cost = amount * ItemTable.items[selectedEntry[0]][selectedEntry[1]][ItemTable.items[selectedEntry[0]][selectedEntry[1]].length - 2];
                            subState = 3;
                        }
                        return;
                    case 3:
                        if (BattleScene.dialogOpen) {
                            if (MainGameCanvas.consumeKey(12304)) {
                                BattleScene.dialogOpen = false;
                                subState = 0;
                            }
                            return;
                        }
                        if (MainGameCanvas.consumeKey(2)) {
                            // Decrementing below 1 wraps to the largest useful amount: the held
                            // count, or fewer if that would overshoot 15000. With experience 14000
                            // and 300 per unit, (15000 - 14000 - 1) / 300 + 1 = 4, so 4 of 10
                            // held. A per-unit value of 0 or less wraps to the held count.
                            cost = ItemTable.items[selectedEntry[0]][selectedEntry[1]][ItemTable.items[selectedEntry[0]][selectedEntry[1]].length - 2];
                            amount = --amount <= 0
                                    ? cost <= 0 ? (int) selectedEntry[2]
                                    : selectedEntry[2] > (15000 - Game.fireExp[extraSteps + slot] - 1) / cost + 1
                                    ? (15000 - Game.fireExp[extraSteps + slot] - 1) / cost + 1 : (int) selectedEntry[2] : amount;
                            cost *= amount;
                            return;
                        }
                        if (MainGameCanvas.consumeKey(1)) {
                            cost = ItemTable.items[selectedEntry[0]][selectedEntry[1]][ItemTable.items[selectedEntry[0]][selectedEntry[1]].length - 2];
                            // Incrementing wraps to 1 once the current amount already reaches
                            // 15000 (at amount 4: 1200 + 14000) or would pass the held count.
                            amount = amount * cost + Game.fireExp[extraSteps + slot] >= 15000 ? 1 : ++amount > selectedEntry[2] ? 1 : amount;
                            cost *= amount;
                            return;
                        }
                        if (MainGameCanvas.consumeKey(4112)) {
                            Dialog.getInstance().show(5, "\u51dd\u706b\u6210\u529f\uff01".toCharArray());
                            // Experience is added and clamped to 15000, the units are removed and
                            // the grid is rebuilt. subState stays 3 until the dialog closes, which
                            // returns to flame selection.
                            Game.fireExp[extraSteps + slot] += cost;
                            if (Game.fireExp[extraSteps + slot] >= 15000) {
                                Game.fireExp[extraSteps + slot] = 15000;
                            }
                            Game.getInstance().removeItem(selectedEntry[0], selectedEntry[1], amount);
                            resetSelection();
                            return;
                        }
                        if (MainGameCanvas.consumeKey(8192)) {
                            subState = 2;
                        }
                        return;
                    default:
                        return;
                }
            case 5:
                needsRedraw = true;
                // Page 5 is skills. The list from resetCountersFor holds five skill ids shown
                // three at a time, and row picks between the two buttons of a skill.
                switch (subState) {
                    case 0:
                        if (BattleScene.dialogOpen) {
                            if (MainGameCanvas.consumeKey(12304)) {
                                BattleScene.dialogOpen = false;
                                if (pendingAction == 1) {
                                    ShopMenu.getInstance().start(ShopMenu.flameItems, 2);
                                    BattleScene.panelOpen = true;
                                    pendingAction = 0;
                                    subState = 3;
                                }
                            }
                            return;
                        }
                        if (MainGameCanvas.consumeKey(8192)) {
                            setState(0);
                            return;
                        }
                        if (MainGameCanvas.consumeKey(4)) {
                            // The window scrolls from the third row until scrollOffset is 2, so
                            // positions 0 to 4 are reachable.
                            scrollOffset = slot == 2 && scrollOffset <= 1 ? scrollOffset + 1 : scrollOffset;
                            slot = ++slot > 2 ? 2 : slot;
                            animFrame = 0;
                            return;
                        }
                        if (MainGameCanvas.consumeKey(8)) {
                            scrollOffset = slot == 0 && scrollOffset > 0 ? scrollOffset - 1 : scrollOffset;
                            slot = --slot < 0 ? 0 : slot;
                            animFrame = 0;
                            return;
                        }
                        // Key mask 3 switches between the two buttons.
                        if (MainGameCanvas.consumeKey(3)) {
                            row = row == 1 ? 0 : 1;
                            return;
                        }
                        if (MainGameCanvas.consumeKey(4112)) {
                            // Position 4 needs ShopMenu.states[6] to be negative; otherwise a
                            // message shows and, once it is closed, pendingAction 1 opens the
                            // flame shop.
                            if (scrollOffset + slot == 4) {
                                if (ShopMenu.states[6] >= 0) {
                                    Dialog.getInstance().show(5,
                                            "\u6b64\u6280\u80fd\u9700\u8981\u5f00\u542f\u5f02\u706b\u5e1d\u708e"
                                            .toCharArray());
                                    pendingAction = 1;
                                    return;
                                }
                            }
                            col = 0;
                            // subState becomes row + 1 before the checks. Row 1 leads to sub-state
                            // 2, shortcut placement, while row 0 is handled at once and set back
                            // to 0 below.
                            subState = row + 1;
                            // Skills stop at level 5.
                            if (row == 0 && Game.skillLevels[selectedEntry[scrollOffset + slot]] >= 5) {
                                Dialog.getInstance().show(5, "\u8be5\u6280\u80fd\u5df2\u6ee1\u7ea7".toCharArray());
                                subState = 0;
                                return;
                            }
                            // Raising a skill needs Game.skillLevels[4] above 0. On success the
                            // skill's level goes up, Game.useItem(3, 8) is called and the player's
                            // stats are recomputed.
                            if (row == 0 && Game.skillLevels[4] > 0) {
                                Game.skillLevels[selectedEntry[scrollOffset + slot]]++;
                                Game.getInstance().useItem(3, 8);
                                Game.player.recalcStats();
                                Dialog.getInstance().show(5, "\u6280\u80fd\u5347\u7ea7\u6210\u529f".toCharArray());
                                subState = 0;
                                return;
                            }
                            if (row == 0 && Game.skillLevels[4] <= 0) {
                                Dialog.getInstance().show(5,
                                        "\u711a\u8840\u6563\u4e0d\u8db3\uff0c\u8bf7\u70bc\u5236\u711a\u8840\u6563"
                                        .toCharArray());
                                subState = 0;
                                return;
                            }
                        }
                        return;
                    case 2:
                        if (BattleScene.dialogOpen) {
                            if (MainGameCanvas.consumeKey(12304)) {
                                BattleScene.dialogOpen = false;
                            }
                            return;
                        }
                        if (MainGameCanvas.consumeKey(8192)) {
                            subState = 0;
                            return;
                        }
                        if (MainGameCanvas.consumeKey(1)) {
                            // Keys 1 and 2 pick one of four shortcut slots with wrap-around.
                            col = ++col > 3 ? 0 : col;
                            return;
                        }
                        if (MainGameCanvas.consumeKey(2)) {
                            col = --col < 0 ? 3 : col;
                            return;
                        }
                        if (MainGameCanvas.consumeKey(4112)) {
                            // Places skill id selectedEntry[position] into the chosen slot as kind
                            // 8, the kind drawItemIcon draws as a skill icon.
                            Game.setShortcut(col, 8, selectedEntry[scrollOffset + slot]);
                            Dialog.getInstance().show(5, "\u8bbe\u7f6e\u6210\u529f\uff01".toCharArray());
                        }
                        return;
                    case 3:
                        if (!ShopMenu.getInstance().update()) {
                            BattleScene.panelOpen = false;
                            subState = 0;
                        }
                        return;
                    default:
                        return;
                }
            case 6:
                // Page 6 is the task list, three lines on screen; key mask 3 switches between the
                // two tabs and rebuilds the list.
                if (MainGameCanvas.consumeKey(8192)) {
                    setState(0);
                    return;
                }
                if (MainGameCanvas.consumeKey(4)) {
                    // Scrolls from the last line while more tasks remain; listSize - 3 is the last
                    // valid scrollOffset.
                    scrollOffset = slot == 2 && scrollOffset < listSize - 3 ? scrollOffset + 1 : scrollOffset;
                    // slot only advances while slot < listSize - 1, and is then capped at 2; with
                    // listSize 2 and slot 1 the test 1 < 1 fails and slot stays 1.
                    slot = slot < listSize - 1 && ++slot > 2 ? 2 : slot;
                    return;
                }
                if (MainGameCanvas.consumeKey(8)) {
                    scrollOffset = slot == 0 && scrollOffset > 0 ? scrollOffset - 1 : scrollOffset;
                    slot = --slot < 0 ? 0 : slot;
                    return;
                }
                if (MainGameCanvas.consumeKey(3)) {
                    row = row == 1 ? 0 : 1;
                    slot = 0;
                    scrollOffset = 0;
                    // Tab 0 lists task ids 1 to 99, tab 1 ids from 200 upward.
                    buildSelectList(row);
                }
                return;
            case 7:
                needsRedraw = true;
                // Page 7 is the system menu: eight entries that wrap around.
                switch (subState) {
                    case 0:
                        if (MainGameCanvas.consumeKey(8192)) {
                            setState(0);
                            return;
                        }
                        if (MainGameCanvas.consumeKey(4)) {
                            slot = ++slot > 7 ? 0 : slot;
                            return;
                        }
                        if (MainGameCanvas.consumeKey(8)) {
                            slot = --slot < 0 ? 7 : slot;
                            return;
                        }
                        if (MainGameCanvas.consumeKey(4112)) {
                            // Entries 0 to 3 start ShopMenu panels, which sub-state 5 runs;
                            // entries 4 to 7 open the save, volume, help and exit sub-states.
                            switch (slot) {
                                case 0:
                                    ShopMenu.getInstance().start(ShopMenu.moneyItems, 2);
                                    subState = 5;
                                    break;
                                case 1:
                                    ShopMenu.getInstance().start(ShopMenu.flameItems, 2);
                                    subState = 5;
                                    break;
                                case 2:
                                    ShopMenu.getInstance().start(ShopMenu.recipeItems, 2);
                                    subState = 5;
                                    break;
                                case 3:
                                    ShopMenu.getInstance().start(ShopMenu.doubleExpItems, 2);
                                    subState = 5;
                                    break;
                                case 4:
                                    subState = 1;
                                    break;
                                case 5:
                                    subState = 2;
                                    break;
                                case 6:
                                    subState = 3;
                                    break;
                                case 7:
                                    subState = 4;
                                    break;
                                default:
                                    break;
                            }
                        }
                        return;
                    case 1:
                        if (BattleScene.dialogOpen) {
                            if (MainGameCanvas.consumeKey(12304)) {
                                BattleScene.dialogOpen = false;
                                row = 0;
                                subState = 0;
                            }
                            return;
                        }
                        if (MainGameCanvas.consumeKey(8)) {
                            row = 0;
                            return;
                        }
                        if (MainGameCanvas.consumeKey(4)) {
                            row = 1;
                            return;
                        }
                        if (MainGameCanvas.consumeKey(4112)) {
                            switch (row) {
                                case 0:
                                    // Saving is refused in a restricted scene unless the current
                                    // map is 41, 86, 87 or 88; the result of save decides which
                                    // message shows.
                                    if (BattleScene.getInstance().restrictedScene && GameData.currentMap != 41 && GameData.currentMap != 86
                                            && GameData.currentMap != 87 && GameData.currentMap != 88) {
                                        Dialog.getInstance().show(5, "\u6b64\u573a\u666f\u4e0d\u5141\u8bb8\u5b58\u6863".toCharArray());
                                        return;
                                    }
                                    if (GameData.getInstance().save(GameData.saveSlot == 0 ? "dpcq2_1" : "dpcq2_2")) {
                                        Dialog.getInstance().show(5, "\u5b58\u6863\u6210\u529f!".toCharArray());
                                        return;
                                    }
                                    Dialog.getInstance().show(5, "\u5b58\u6863\u5931\u8d25!".toCharArray());
                                    return;
                                case 1:
                                    row = 0;
                                    subState = 0;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        if (MainGameCanvas.consumeKey(8192)) {
                            row = 0;
                            subState = 0;
                        }
                        return;
                    case 2:
                        // Volume changes are read every tick while this sub-state is open.
                        adjustVolume();
                        if (MainGameCanvas.consumeKey(8192)) {
                            subState = 0;
                        }
                        return;
                    case 3:
                        if (MainGameCanvas.consumeKey(8)) {
                            row = --row < 0 ? 0 : row;
                            return;
                        }
                        if (MainGameCanvas.consumeKey(4)) {
                            row = ++row >= helpText.length - 5 ? helpText.length - 5 : row;
                            return;
                        }
                        if (MainGameCanvas.consumeKey(8192)) {
                            row = 0;
                            subState = 0;
                        }
                        return;
                    case 4:
                        if (MainGameCanvas.consumeKey(8)) {
                            row = 0;
                            return;
                        }
                        if (MainGameCanvas.consumeKey(4)) {
                            row = 1;
                            return;
                        }
                        if (MainGameCanvas.consumeKey(4112)) {
                            switch (row) {
                                case 0:
                                    // Exit releases the player, queues the profile scene and
                                    // resets the game, in that order.
                                    Game.player.release();
                                    MainGameCanvas.getInstance().setNextScene(ProfileData.getInstance());
                                    Game.getInstance().resetGame();
                                    return;
                                case 1:
                                    row = 0;
                                    subState = 0;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        if (MainGameCanvas.consumeKey(8192)) {
                            row = 0;
                            subState = 0;
                        }
                        return;
                    case 5:
                        needsRedraw = true;
                        // Shop panels opened by entries 0 to 3 run here until ShopMenu.update
                        // returns false.
                        if (!ShopMenu.getInstance().update()) {
                            BattleScene.panelOpen = false;
                            BattleScene.requestRedraw();
                            subState = 0;
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Recomputes listSize for the inventory grid and moves cursor and scroll to the first cell.
     * listSize is one past the last row with a non-zero count, so counts {3, 0, 5, 0} give 3 and
     * empty slot 1 stays in the grid.
     */
    private void resetSelection() {
        listSize = 0;
        for (int i = Game.inventory[1].length - 1; i >= 0; i--) {
            if (Game.inventory[1][i][2] != 0) {
                listSize = i + 1;
                break;
            }
        }
        scrollOffset = 0;
        row = 0;
        col = 0;
        cursorX = 0;
        cursorY = 0;
    }

    /**
     * Same listSize scan as resetSelection, but the cursor is left where it is.
     */
    private void countUnlocked() {
        listSize = 0;
        for (int i = Game.inventory[1].length - 1; i >= 0; i--) {
            if (Game.inventory[1][i][2] != 0) {
                listSize = i + 1;
                return;
            }
        }
    }

    /**
     * Builds the task list for a tab: kind 0 scans ids 1 to 99, kind 1 ids 200 to the end of
     * GameData.taskNames. A task counts when its state is 1 to 98 or -1.
     */
    private void buildSelectList(int kind) {
        listSize = 0;
        for (int task = kind == 0 ? 1 : 200; task < (kind == 0 ? 100 : GameData.taskNames.length); task++) {
            if (GameData.taskStates[task] > 0 && GameData.taskStates[task] < 99 || GameData.taskStates[task] == -1) {
                listSize++;
            }
        }
        // The array is sized by the first pass, then filled in two passes: tasks in states 1 to 98
        // first, then -1 tasks, each group from the highest id down.
        selectedEntry = new short[listSize];
        int count = 0;
        // The bound task > kind * 199 stops kind 0 at 1 and kind 1 at 200, matching the first
        // pass.
        for (int task = kind == 0 ? 99 : GameData.taskNames.length - 1; task > 0 + kind * 199; task--) {
            if (GameData.taskStates[task] > 0 && GameData.taskStates[task] < 99) {
                selectedEntry[count] = (short) task;
                count++;
            }
        }
        for (int task = kind == 0 ? 99 : GameData.taskNames.length - 1; task > 0 + kind * 199; task--) {
            if (GameData.taskStates[task] == -1) {
                selectedEntry[count] = (short) task;
                count++;
            }
        }
    }

    /**
     * Points the grid at the fixed shop list GameData.shopItems[0] and moves the cursor to the
     * first cell.
     */
    private void resetRecipeList() {
        listSize = GameData.shopItems[0].length;
        scrollOffset = 0;
        row = 0;
        col = 0;
        cursorX = 0;
        cursorY = 0;
    }

    /**
     * Page 3 has a shop tab (slot 0, GameData.shopItems[0]) and an inventory tab (slot 1).
     * Sub-states: 0 tab bar, 1 grid, 2 option popup, 3 buy amount, 4 sell amount, 5 ShopMenu
     * panel, 6 shortcut picker.
     */
    private void updateMenuState() {
        switch (subState) {
            case 0:
                if (BattleScene.dialogOpen) {
                    if (MainGameCanvas.consumeKey(12304)) {
                        BattleScene.dialogOpen = false;
                    }
                    return;
                }
                if (MainGameCanvas.consumeKey(8192)) {
                    setState(0);
                    return;
                }
                if (MainGameCanvas.consumeKey(3)) {
                    // Key mask 3 swaps tabs and rebuilds the list for the new tab.
                    slot = slot == 1 ? 0 : 1;
                    if (slot == 0) {
                        resetRecipeList();
                        return;
                    }
                    resetSelection();
                    return;
                }
                // Key mask 4116 enters the grid, but only when the list has entries.
                if (MainGameCanvas.consumeKey(4116) && listSize > 0) {
                    col = 0;
                    subState = 1;
                }
                return;
            case 1:
                if (MainGameCanvas.consumeKey(8192)) {
                    subState = 0;
                    return;
                }
                if (MainGameCanvas.consumeKey(4)) {
                    // Same grid movement and column clamp as the feeding grid of page 4.
                    scrollOffset = row == 2 && scrollOffset < (listSize % 5 == 0 ? listSize / 5 : listSize / 5 + 1) - 3 ? scrollOffset + 1 : scrollOffset;
                    row = ++row > 2 ? 2 : row < (listSize % 5 == 0 ? listSize / 5 : listSize / 5 + 1) ? row : row - 1;
                    if ((scrollOffset + row) * 5 + col > listSize - 1) {
                        col = listSize - (scrollOffset + row) * 5 - 1;
                    }
                    return;
                }
                if (MainGameCanvas.consumeKey(8)) {
                    // Key 8 on the top row returns to the tab bar; the scroll code below still
                    // runs and leaves row at 0.
                    if (scrollOffset == 0 && row == 0) {
                        subState = 0;
                    }
                    scrollOffset = row == 0 && scrollOffset > 0 ? scrollOffset - 1 : scrollOffset;
                    row = --row < 0 ? 0 : row;
                    if ((scrollOffset + row) * 5 + col > listSize - 1) {
                        col = listSize - (scrollOffset + row) * 5 - 1;
                    }
                    return;
                }
                if (MainGameCanvas.consumeKey(1)) {
                    col = ++col > 4 ? 0 : col;
                    if ((scrollOffset + row) * 5 + col > listSize - 1) {
                        col = listSize - (scrollOffset + row) * 5 - 1;
                    }
                    return;
                }
                if (MainGameCanvas.consumeKey(2)) {
                    col = --col < 0 ? 4 : col;
                    if ((scrollOffset + row) * 5 + col > listSize - 1) {
                        col = listSize - (scrollOffset + row) * 5 - 1;
                    }
                    return;
                }
                if (MainGameCanvas.consumeKey(4112)) {
                    // Shop items get menuMode 1. Inventory items not of kind 3 get mode 3. Kind 3
                    // items whose type, field 6, is 23 or 25, or 22 above level 27, or 28 with
                    // reputation of 9999 or more, also get mode 3. Types 8 and 21 get mode 2, and
                    // the rest get mode 4.
                    menuMode = 1 + slot;
                    if (slot == 1) {
                        selectedEntry = Game.inventory[1][(row + scrollOffset) * 5 + col];
                        if (selectedEntry[0] != 3) {
                            menuMode = 3;
                        } else if (ItemTable.items[selectedEntry[0]][selectedEntry[1]][6] == 23 || ItemTable.items[selectedEntry[0]][selectedEntry[1]][6] == 25
                                || ItemTable.items[selectedEntry[0]][selectedEntry[1]][6] == 22 && Game.level > 27
                                || ItemTable.items[selectedEntry[0]][selectedEntry[1]][6] == 28 && Game.reputation >= 9999) {
                            menuMode = 3;
                        } else {
                            menuMode = ItemTable.items[selectedEntry[0]][selectedEntry[1]][6] == 8 || ItemTable.items[selectedEntry[0]][selectedEntry[1]][6] == 21 ? 2 : 4;
                        }
                    }
                    subState = 2;
                }
                return;
            case 2:
                if (BattleScene.dialogOpen) {
                    if (MainGameCanvas.consumeKey(12304)) {
                        BattleScene.dialogOpen = false;
                        if (listSize <= 0) {
                            subState = 0;
                            return;
                        }
                        optionIndex = 0;
                        subState = 1;
                    }
                    return;
                }
                if (MainGameCanvas.consumeKey(8192)) {
                    optionIndex = 0;
                    subState = 1;
                    return;
                }
                if (MainGameCanvas.consumeKey(4)) {
                    // The option cursor wraps in both directions over the current list.
                    optionIndex = ++optionIndex >= menuOptions[menuMode].length ? 0 : optionIndex;
                    return;
                }
                if (MainGameCanvas.consumeKey(8)) {
                    optionIndex = --optionIndex < 0 ? menuOptions[menuMode].length - 1 : optionIndex;
                    return;
                }
                if (MainGameCanvas.consumeKey(4112)) {
                    switch (menuOptions[menuMode][optionIndex]) {
                        case 0:
                            tab = 0;
                            subState = 6;
                            break;
                        case 2:
                            // Selling starts with the whole stack: amount is the held count, and
                            // cost is field 2 of the item row times that count.
                            selectedEntry = Game.inventory[1][(row + scrollOffset) * 5 + col];
                            amount = selectedEntry[2];
                            cost = ItemTable.items[selectedEntry[0]][selectedEntry[1]][2] * amount;
                            subState = 4;
                            break;
                        case 7:
                            amount = 1;
                            // Buying starts at one unit priced at field 2 * 15 / 10, so a base of
                            // 25 costs 37.
                            cost = ItemTable.items[GameData.shopItems[0][(row + scrollOffset) * 5 + col][0]][GameData.shopItems[0][(row + scrollOffset) * 5 + col][1]][2] * 15 / 10;
                            subState = 3;
                            break;
                        case 11:
                            optionIndex = 0;
                            subState = 1;
                            break;
                        case 16:
                            // Type 8 items are refused at full health (hp at calcDamage(3)), and
                            // type 20 items while statusTable[13][0] is positive.
                            if (ItemTable.items[selectedEntry[0]][selectedEntry[1]][6] == 8 && Game.player.hp >= Game.player.calcDamage((byte) 3)) {
                                Dialog.getInstance().show(5, "\u751f\u547d\u503c\u5df2\u6ee1\uff01".toCharArray());
                                return;
                            }
                            if (ItemTable.items[selectedEntry[0]][selectedEntry[1]][6] == 20 && Game.player.statusTable[13][0] > 0) {
                                Dialog.getInstance().show(5, "\u51b7\u5374\u4e2d\uff01".toCharArray());
                                return;
                            }
                            Game.getInstance().useItem(selectedEntry[0], selectedEntry[1]);
                            // After use the list is rescanned. If the cursor now points past the
                            // end, it steps back one cell, moving up a row or scrolling back when
                            // it was in column 0: listSize 6 with the cursor on index 5 (row 1,
                            // col 0) ends at row 0, col 4, index 4.
                            listSize = 0;
                            for (int i = Game.inventory[1].length - 1; i >= 0; i--) {
                                if (Game.inventory[1][i][2] != 0) {
                                    listSize = i + 1;
                                    break;
                                }
                            }
                            if (listSize <= 0) {
                                optionIndex = 0;
                                subState = 0;
                            } else if ((row + scrollOffset) * 5 + col >= listSize) {
                                col--;
                                if (col < 0) {
                                    if (scrollOffset > 0) {
                                        scrollOffset--;
                                    } else {
                                        row--;
                                    }
                                    col = 4;
                                }
                            }
                            Dialog.getInstance().show(5, "\u7269\u54c1\u4f7f\u7528\u6210\u529f\uff01".toCharArray());
                            if (slot == 1) {
                                countUnlocked();
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 3:
                if (BattleScene.dialogOpen) {
                    if (MainGameCanvas.consumeKey(12304)) {
                        BattleScene.dialogOpen = false;
                        // pendingAction 1, too little money, opens the money shop panel and goes
                        // to sub-state 5; 2, a finished purchase, returns to the grid.
                        switch (pendingAction) {
                            case 1:
                                subState = 2;
                                ShopMenu.getInstance().start(ShopMenu.moneyItems, 2);
                                BattleScene.panelOpen = true;
                                pendingAction = 0;
                                subState = 5;
                                return;
                            case 2:
                                optionIndex = 0;
                                subState = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
                if (MainGameCanvas.consumeKey(2)) {
                    // Amount wraps between 1 and 100 in both directions. cost is amount * field 2
                    // * 15 / 10, multiplied before dividing, so 3 units at 25 cost 112 rather than
                    // 3 * 37.
                    amount = --amount <= 0 ? 100 : amount;
                    cost = amount * ItemTable.items[GameData.shopItems[0][(scrollOffset + row) * 5 + col][0]][GameData.shopItems[0][(scrollOffset + row) * 5 + col][1]][2] * 15
                            / 10;
                    return;
                }
                if (MainGameCanvas.consumeKey(1)) {
                    amount = ++amount > 100 ? 1 : amount;
                    cost = amount * ItemTable.items[GameData.shopItems[0][(scrollOffset + row) * 5 + col][0]][GameData.shopItems[0][(scrollOffset + row) * 5 + col][1]][2] * 15
                            / 10;
                    return;
                }
                if (MainGameCanvas.consumeKey(4112)) {
                    // Money is checked against the displayed cost before anything is taken.
                    if (Game.money < cost) {
                        Dialog.getInstance().show(5, "\u91d1\u94b1\u4e0d\u8db3\uff01".toCharArray());
                        pendingAction = 1;
                        return;
                    }
                    Dialog.getInstance().show(5, "\u8d2d\u4e70\u6210\u529f\uff01".toCharArray());
                    Game.addMoney(-cost);
                    Game.getInstance().addItem(ItemTable.create(GameData.shopItems[0][(scrollOffset + row) * 5 + col][0], GameData.shopItems[0][(scrollOffset + row) * 5 + col][1], amount));
                    pendingAction = 2;
                    return;
                }
                if (MainGameCanvas.consumeKey(8192)) {
                    subState = 2;
                }
                return;
            case 4:
                if (BattleScene.dialogOpen) {
                    if (MainGameCanvas.consumeKey(12304)) {
                        BattleScene.dialogOpen = false;
                        // Once the sale message closes, the list is rescanned; an empty inventory
                        // returns to the tab bar.
                        listSize = 0;
                        for (int i = Game.inventory[1].length - 1; i >= 0; i--) {
                            if (Game.inventory[1][i][2] != 0) {
                                listSize = i + 1;
                                break;
                            }
                        }
                        if (listSize <= 0) {
                            optionIndex = 0;
                            subState = 0;
                            return;
                        }
                        optionIndex = 0;
                        subState = 1;
                    }
                    return;
                }
                if (MainGameCanvas.consumeKey(2)) {
                    // The sell amount wraps between 1 and the held count; cost is field 2 * amount
                    // with no markup.
                    amount = --amount <= 0 ? (int) selectedEntry[2] : amount;
                    cost = ItemTable.items[selectedEntry[0]][selectedEntry[1]][2] * amount;
                    return;
                }
                if (MainGameCanvas.consumeKey(1)) {
                    amount = ++amount > selectedEntry[2] ? 1 : amount;
                    cost = ItemTable.items[selectedEntry[0]][selectedEntry[1]][2] * amount;
                    return;
                }
                if (MainGameCanvas.consumeKey(4112)) {
                    // Adds the money, removes the units, then pulls the cursor back as in the use
                    // branch if its cell no longer exists.
                    Game.addMoney(cost);
                    Game.getInstance().removeItem(selectedEntry[0], selectedEntry[1], amount);
                    listSize = 0;
                    for (int i = Game.inventory[1].length - 1; i >= 0; i--) {
                        if (Game.inventory[1][i][2] != 0) {
                            listSize = i + 1;
                            break;
                        }
                    }
                    if (listSize <= 0) {
                        optionIndex = 0;
                        subState = 0;
                    } else if ((row + scrollOffset) * 5 + col >= listSize) {
                        col--;
                        if (col < 0) {
                            if (scrollOffset > 0) {
                                scrollOffset--;
                            } else {
                                row--;
                            }
                            col = 4;
                        }
                    }
                    if (slot == 1) {
                        countUnlocked();
                    }
                    Dialog.getInstance().show(5, "\u51fa\u552e\u6210\u529f\uff01".toCharArray());
                    return;
                }
                if (MainGameCanvas.consumeKey(8192)) {
                    subState = 2;
                    return;
                }
                if (MainGameCanvas.consumeKey(4112)) {
                    optionIndex = 0;
                    subState = 1;
                }
                return;
            case 5:
                // When the panel closes, the option popup comes back.
                if (!ShopMenu.getInstance().update()) {
                    BattleScene.panelOpen = false;
                    BattleScene.requestRedraw();
                    subState = 2;
                }
                return;
            case 6:
                if (BattleScene.dialogOpen) {
                    if (MainGameCanvas.consumeKey(12304)) {
                        BattleScene.dialogOpen = false;
                        tab = 0;
                        subState = 1;
                    }
                    return;
                }
                if (MainGameCanvas.consumeKey(2)) {
                    tab = --tab < 0 ? 3 : tab;
                    return;
                }
                if (MainGameCanvas.consumeKey(1)) {
                    tab = ++tab > 3 ? 0 : tab;
                    return;
                }
                if (MainGameCanvas.consumeKey(4112)) {
                    selectedEntry = Game.inventory[1][(row + scrollOffset) * 5 + col];
                    // Stores the kind and index of the grid item under the cursor in shortcut slot
                    // tab.
                    Game.setShortcut(tab, selectedEntry[0], selectedEntry[1]);
                    Dialog.getInstance().show(5, "\u8bbe\u7f6e\u6210\u529f\uff01".toCharArray());
                    return;
                }
                if (MainGameCanvas.consumeKey(8192)) {
                    tab = 0;
                    subState = 2;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Skill list for page 5: ids 0, 1, 2 and 3 from the loop, which fills only the first four
     * places, then 5 in the fifth.
     */
    private void resetCountersFor() {
        listSize = 5;
        selectedEntry = new short[listSize];
        for (short i = 0; i < selectedEntry.length - 1; i++) {
            selectedEntry[i] = i;
        }
        selectedEntry[4] = 5;
        cursorX = 0;
        cursorY = 0;
    }

    /**
     * Prepares a page's list without switching to it: mode 3 points at the shop list, 5 builds the
     * skill list, 6 the task list; other modes change nothing.
     */
    public final void setMode(int mode) {
        switch (mode) {
            case 2:
                return;
            case 3:
                resetRecipeList();
                break;
            case 5:
                resetCountersFor();
                return;
            case 6:
                buildSelectList(0);
                return;
            default:
                break;
        }
    }

    /**
     * Key 1 raises and key 2 lowers Flags.volume within 0 to 8, applying it again after each step.
     */
    public static void adjustVolume() {
        if (MainGameCanvas.consumeKey(1)) {
            if (Flags.volume < 8) {
                Flags.volume++;
                Flags.applyVolume(Flags.sound);
                return;
            }
        } else if (MainGameCanvas.consumeKey(2) && Flags.volume > 0) {
            Flags.volume--;
            Flags.applyVolume(Flags.sound);
        }
    }

    /**
     * Clears the page, sub-state and cursor fields; scrollOffset, extraSteps and listSize keep
     * their values.
     */
    private void resetAll() {
        state = 0;
        subState = 0;
        slideOffset = 0;
        cursor = 0;
        slot = 0;
        row = 0;
        col = 0;
        menuMode = 0;
        optionIndex = 0;
    }

    /**
     * Page switches go through here: it clears the shared cursor fields, then runs the new page's
     * set-up. Page 0 restarts the slide-in, page 3 selects the shop list, page 4 starts near the
     * active flame, and pages 5 and 6 build their lists.
     */
    public final void setState(int newState) {
        state = (byte) newState;
        animFrame = 0;
        subState = 0;
        slot = 0;
        row = 0;
        col = 0;
        menuMode = 0;
        optionIndex = 0;
        scrollOffset = 0;
        extraSteps = 0;
        switch (newState) {
            case 0:
                BattleScene.requestRedraw();
                slideOffset = 0;
                break;
            case 3:
                resetRecipeList();
                break;
            case 4:
                if (Game.activeFire[1] == 4) {
                    scrollOffset = 1;
                }
                // activeFire[1] is 1-based; a negative value starts on the first box.
                slot = Game.activeFire[1] < 0 ? 0 : Game.activeFire[1] - 1;
                break;
            case 5:
                resetCountersFor();
                break;
            case 6:
                buildSelectList(0);
                break;
            default:
                break;
        }
        needsRedraw = true;
    }

    /**
     * Draws only while needsRedraw is set and clears it at the end, so an update that changes
     * something produces exactly one frame.
     */
    public final void paint(Graphics g) {
        if (!needsRedraw) {
            return;
        }
        switch (state) {
            case 0: {
                int selected = cursor;
                // Seven entries in two columns, four on the left and three on the right, 43 px
                // apart. The selected one gets its highlight part slid in by slideOffset through a
                // clip, then its frame.
                for (int i = 0; i < 7; i++) {
                    if (i == selected) {
                        Draw.enableClip(true);
                        Draw.setClip(23, 0, 176 - (i > 3 ? 46 : 0), 208);
                        // Left-column highlights slide right from x = 2 and right-column ones
                        // slide left from 155; at slideOffset 55 they reach 57 and 100.
                        uiFrames.drawParts(g, i + 9, i > 3 ? 155 - slideOffset : 2 + slideOffset, 61 + 43 * (i % 4));
                        Draw.enableClip(false);
                        uiFrames.drawParts(g, i + 2, i > 3 ? 131 : 2, 61 + 43 * (i % 4));
                    } else {
                        uiFrames.drawParts(g, i + 2, i > 3 ? 133 : 0, 61 + 43 * (i % 4));
                    }
                }
                break;
            }
            case 1: {
                drawBackground(g);
                uiFrames.drawParts(g, 36, 88, 129);
                Draw.drawSlotBox(g, 118, 93, 53, 23, true);
                Draw.drawText(g, frameIndices[1][0], 1, 145, 105, 2);
                // Same tier rule as drawSelectScreen; level 28 moves the label 24 px left, since
                // it has no sub-rank label.
                Draw.drawText(g, frameIndices[1][8 + (Game.level == 29 ? 4 : (Game.level - 1) / 9)], 2, 88 - (Game.level == 28 ? 24 : 0),
                        9, 1);
                if (Game.level <= 27) {
                    Draw.drawText(g, frameIndices[1][15 + (Game.level - 1) % 9], 2, 76, 9, 2);
                }
                Draw.drawText(g, frameIndices[1][24], 2, 100, 34, 2);
                Draw.drawText(g, frameIndices[1][24 + Game.alchemyLevel()], 2, 70, 34, 2);
                drawCursorFrame(g, 1, 53, 23, 118, 93);
                for (int n = 0; n < 2; n++) {
                    for (int column = 0; column < 3; column++) {
                        g.setColor(2237484);
                        g.fillRoundRect(7 + column * 54, 160 + n * 23, 53, 19, 19, 19);
                        g.setColor(12434894);
                        Draw.drawText(g, frameIndices[1][2 + n * 3 + column], -1, 23 + column * 54, 170 + n * 23, 2);
                        // Box 4 (second row, middle) shows reputation; the other boxes show
                        // calcDamage for the matching statOrder id.
                        Draw.drawNumber(g, n * 3 + column == 4 ? Game.reputation : Game.player.calcDamage((byte) statOrder[n * 3 + column]),
                                49 + column * 54, 170 + n * 23, 2, 3);
                    }
                }
                Draw.drawText(g, ItemTable.itemTexts[1][0], 6, 10, 85, 0);
                for (int stat = 0; stat < 4; stat++) {
                    Draw.drawText(g, frameIndices[1][stat + 2], 6, 10 + stat % 2 * 52, 97 + stat / 2 * 12, 0);
                    // Equipment bonuses come from ItemTable.statBonus at fields 7, 9, 11 and 13.
                    Draw.drawNumber(g, ItemTable.statBonus(7 + stat * 2), 35 + stat % 2 * 52, 100 + stat / 2 * 12, 2, 0);
                }
                drawStatBar(g, 0, 116, 24);
                drawStatBar(g, 1, 116, 49);
                if (Game.player != null) {
                    // Action 7 pins the player frame at 0; otherwise the frame advances every
                    // third paint through 0 to 3, as animFrame runs 0 to 9.
                    if (Game.player.action == 7) {
                        animFrame = 0;
                    }
                    Game.player.drawFrame(g, 1, animFrame / 3, 33 + BattleScene.scrollX, 49 + BattleScene.scrollY);
                    animFrame++;
                    if (animFrame > 9) {
                        animFrame = 0;
                    }
                }
                // Sub-state 1 draws the upgrade preview over the page; sub-state 2 draws only an
                // empty panel.
                switch (subState) {
                    case 1:
                        drawPanelBox(g, 8, 24, 160, 160, true);
                        Draw.drawText(g, ItemTable.itemTexts[1][0], 3, 90, 59, 0);
                        Draw.drawSlotBox(g, 53, 33, 38, 38, false);
                        sprite.drawParts(g, 27, 88, 68);
                        sprite.drawParts(g, 32, 100, 90);
                        for (int stat = 0; stat < 4; stat++) {
                            Draw.drawText(g, frameIndices[1][stat + 2], 3, 23 + stat % 2 * 65, 96 + stat / 2 * 15, 0);
                            sprite.drawParts(g, 32, 63 + stat % 2 * 65, 110 + stat / 2 * 15);
                            // Each bonus is field 7 + 2s of the first equipment row, scaled by 10
                            // percent per level: a base of 40 at stored value 2 gives 40 * 3 * 10
                            // / 100 = 12.
                            Draw.drawNumber(g, ItemTable.items[1][0][7 + stat * 2] * (Game.equipState[0][3] + 1) * 10 / 100, 65 + stat % 2 * 65,
                                    99 + stat / 2 * 15, 1, 0);
                        }
                        Draw.drawText(g, frameIndices[1][34], 3, 38, 129, 0);
                        g.setColor(16711680);
                        // The current and next levels are shown one and two above the stored
                        // value.
                        Draw.drawNumber(g, Game.equipState[0][3] + 1, 60, 78, 7, 0);
                        Draw.drawNumber(g, Game.equipState[0][3] + 2, 112, 78, 7, 17);
                        Draw.drawNumber(g, Game.equipState[0][3] + 1, 112, 129, 7, 0);
                        Draw.drawText(g, frameIndices[1][36], 3, 120, 129, 0);
                        Draw.drawText(g, ItemTable.itemTexts[4][0], 3, 30, 141, 0);
                        Draw.drawText(g, frameIndices[1][35], 3, 78, 141, 0);
                        for (int i = 0; i < 2; i++) {
                            Draw.drawText(g, frameIndices[1][37], 3, 72 + i * 48, 78, 0);
                        }
                        break;
                    case 2:
                        drawPanelBox(g, 8, 24, 160, 160, true);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 2: {
                drawBackground(g);
                g.setColor(2237484);
                g.fillRect(0, 6, 176, 147);
                g.fillRect(0, 154, 176, 54);
                // The scrollbar spans 18 steps, the highest value scrollOffset + slot can reach.
                drawScrollbar(g, 147, slot + scrollOffset, 18, 160, 6);
                Draw.drawBorder(g, 0, 6, 176, 147);
                Draw.drawBorder(g, 0, 154, 176, 54);
                // Four visible rows of two boxes: n and column together give on-screen row 2n +
                // column, whose recipe is found through the same skip rule as in update.
                for (int n = 0; n < 2; n++) {
                    g.setColor(8395583);
                    for (int column = 0; column < 2; column++) {
                        g.setColor(8395583);
                        g.drawRect(58, 12 + ((n << 1) + column) * 35, 100, 30);
                        g.setColor(6519725);
                        g.drawRect(63, 14 + ((n << 1) + column) * 35, 25, 25);
                        Draw.drawText(g,
                                GameData.recipeTexts[(scrollOffset + column + (n << 1)
                                + (scrollOffset + column + (n << 1) >= 5 ? (scrollOffset + column + (n << 1) - 5) / 3 + 1 : 0)) * 3],
                                slot == (n << 1) + column ? 3 : 0, 91, 22 + ((n << 1) + column) * 35, 0);
                        if (Game.recipes[scrollOffset + (n << 1) + column
                                + (scrollOffset + column + (n << 1) >= 5 ? (scrollOffset + column + (n << 1) - 5) / 3 + 1 : 0)][0] != -1) {
                            drawItemIcon(g, 3,
                                    scrollOffset + column + (n << 1)
                                    + (scrollOffset + column + (n << 1) >= 5 ? (scrollOffset + column + (n << 1) - 5) / 3 + 1 : 0), 90,
                                    41 + ((n << 1) + column) * 35);
                        }
                        // Header boxes sit at position 0 and at every position p with (p - 2) % 3
                        // == 0, that is 2, 5, 8. Their label is frameIndices[12][p] for p below 2
                        // and (p - 2) / 3 + 4 otherwise, so p = 5 uses label 5.
                        if (scrollOffset + (n << 1) + column == 0 || (scrollOffset + (n << 1) + column - 2) % 3 == 0) {
                            // A header lights up while the cursor is in one of the three rows it
                            // heads, and for position 0 while the cursor is at position 0 or 1.
                            if ((scrollOffset + (n << 1) + column - 2) % 3 == 0 && slot >= (n << 1) + column
                                    && slot < (n << 1) + column + 3
                                    || scrollOffset + (n << 1) + column == 0 && scrollOffset + slot < 2) {
                                g.setColor(16772897);
                            } else {
                                g.setColor(8395583);
                            }
                            g.drawRect(3, 12 + ((n << 1) + column) * 35, 55, 30);
                            Draw.drawText(g,
                                    frameIndices[12][scrollOffset + (n << 1) + column < 2 ? scrollOffset + (n << 1) + column
                                    : (scrollOffset + (n << 1) + column - 2) / 3 + 4], 3, 5, 22 + ((n << 1) + column) * 35, 0);
                        }
                    }
                }
                // The description area shows the recipe's locked text (entry 3i + 2) or its normal
                // text (3i + 1). While ShopMenu.states[7] is not negative, positions 0 and 1 show
                // a fixed label instead.
                if (ShopMenu.states[7] < 0 || scrollOffset + row + slot != 0 && scrollOffset + row + slot != 1) {
                    if (GameData.recipeUnlocked[scrollOffset + slot + row + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)]
                            == -1) {
                        for (int i = 0; i < GameData.recipeTexts[(scrollOffset + row + slot
                                + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)) * 3 + 2].length; i++) {
                            Draw.drawChar(g,
                                    GameData.recipeTexts[(scrollOffset + row + slot
                                    + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)) * 3 + 2][i], 3,
                                    4 + i % 14 * 12, 163 + i / 14 * 12);
                        }
                    } else {
                        for (int i = 0; i < GameData.recipeTexts[(scrollOffset + row + slot
                                + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)) * 3 + 1].length; i++) {
                            Draw.drawChar(g,
                                    GameData.recipeTexts[(scrollOffset + row + slot
                                    + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)) * 3 + 1][i], 3,
                                    4 + i % 14 * 12, 156 + i / 14 * 12);
                        }
                    }
                } else {
                    Draw.drawText(g, frameIndices[0][7], 3, 8, 162, 0);
                }
                // Materials are listed three per line under the description, pushed down 12 px per
                // extra description line, (length - 1) / 14. Materials the player has are drawn in
                // style 3, missing ones in red.
                for (int n = 0; n < Game.recipes[scrollOffset + slot + row
                        + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)][1]; n++) {
                    if ((ShopMenu.states[7] < 0 || scrollOffset + row + slot != 0 && scrollOffset + row + slot != 1)
                            && GameData.recipeUnlocked[scrollOffset + slot + row
                            + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)] != -1 && Game.recipes[scrollOffset
                            + slot + row + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)][0] != -1) {
                        if (Game.getInstance().hasItem(2,
                                Game.recipes[scrollOffset + slot + row
                                + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)][2 + (n << 1)],
                                Game.recipes[scrollOffset + slot + row
                                + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)][3 + (n << 1)])) {
                            Draw.drawText(g,
                                    ItemTable.itemTexts[2][Game.recipes[scrollOffset + slot + row
                                    + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)][2 + (n << 1)] << 1],
                                    3, 4 + n % 3 * 57,
                                    104 + (GameData.recipeTexts[(scrollOffset + row + slot
                                    + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)) * 3 + 1].length
                                    - 1) / 14 * 12 + 52 + 12 + n / 3 * 12, 0);
                            Draw.drawText(g, frameIndices[11][0], 3, 40 + n % 3 * 57,
                                    156 + (GameData.recipeTexts[(scrollOffset + row + slot
                                    + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)) * 3 + 1].length
                                    - 1) / 14 * 12 + 12 + n / 3 * 12, 0);
                            Draw.drawNumber(g,
                                    Game.recipes[scrollOffset + slot + row
                                    + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)][3 + (n << 1)],
                                    47 + n % 3 * 57,
                                    156 + (GameData.recipeTexts[(scrollOffset + row + slot
                                    + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)) * 3 + 1].length
                                    - 1) / 14 * 12 + 12 + n / 3 * 12, 7, 0);
                        } else {
                            g.setColor(16711680);
                            Draw.drawText(g,
                                    ItemTable.itemTexts[2][Game.recipes[scrollOffset + slot + row
                                    + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)][2 + (n << 1)] << 1],
                                    -1, 4 + n % 3 * 57,
                                    104 + (GameData.recipeTexts[(scrollOffset + row + slot
                                    + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)) * 3 + 1].length
                                    - 1) / 14 * 12 + 52 + 12 + n / 3 * 12, 0);
                            Draw.drawText(g, frameIndices[11][0], -1, 40 + n % 3 * 57,
                                    156 + (GameData.recipeTexts[(scrollOffset + row + slot
                                    + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)) * 3 + 1].length
                                    - 1) / 14 * 12 + 12 + n / 3 * 12, 0);
                            Draw.drawNumber(g,
                                    Game.recipes[scrollOffset + slot + row
                                    + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)][3 + (n << 1)],
                                    47 + n % 3 * 57,
                                    156 + (GameData.recipeTexts[(scrollOffset + row + slot
                                    + (scrollOffset + slot >= 5 ? (scrollOffset + slot - 5) / 3 + 1 : 0)) * 3 + 1].length
                                    - 1) / 14 * 12 + 12 + n / 3 * 12, 7, 0);
                        }
                    }
                }
                // Cursor style 0 while browsing, style 2 once the slider is open.
                drawCursorFrame(g, subState == 0 ? 0 : 2, 26, 26, 63 + row * 67, 14 + slot * 35);
                switch (subState) {
                    case 1:
                        drawPanelBox(g, 8, 24, 160, 160, true);
                        g.setColor(11346242);
                        g.fillRect(23, 134, 130, 8);
                        g.setColor(6519725);
                        g.drawRect(23, 134, 130, 8);
                        uiFrames.drawParts(g, 37, 40, 121);
                        g.setColor(65280);
                        // The green zone is barWidth wide and centred on 88; the marker is drawn
                        // at sliderPos.
                        g.fillRect(88 - (barWidth >> 1), 135, barWidth, 7);
                        uiFrames.draw(g, sliderPos, 144, 0);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 3:
                drawItemGrid(g);
                break;
            case 4: {
                drawBackground(g);
                g.setColor(2237484);
                // Three flame boxes starting at flame extraSteps; flame 4 gets no overlay part.
                for (int i = 0; i < 3; i++) {
                    g.fillRoundRect(6 + i * 56, 7, 50, 50, 10, 10);
                    sprite.drawParts(g, i + 28 + extraSteps, 52 + i * 56, 56);
                    if (i + extraSteps != 4) {
                        uiFrames.drawParts(g, 1, 6 + i * 56, 57);
                    }
                }
                g.fillRect(0, 66, 176, 52);
                g.fillRect(0, 124, 176, 85);
                Draw.drawBorder(g, 0, 122, 176, 85);
                drawCursorFrame(g, 2, 47, 47, 7 + slot * 56, 8);
                Draw.drawText(g, GameData.fireTexts[3 * (extraSteps + slot)], 3, 3, 70, 0);
                for (int n = 0; n < GameData.fireTexts[3 * (extraSteps + slot) + 1].length; n++) {
                    Draw.drawChar(g, GameData.fireTexts[3 * (extraSteps + slot) + 1][n], 3, 5 + n % 14 * 12, 127 + n / 14 * 12);
                }
                if (extraSteps < 2) {
                    // The arrows show whether the window can shift further, and they bob 2 px
                    // every third frame.
                    Draw.drawArrow(g, 171 - (animFrame % 3 == 0 ? 2 : 0), 25, 5, 1);
                }
                if (extraSteps > 0) {
                    Draw.drawArrow(g, 5 - (animFrame % 3 == 0 ? 2 : 0), 25, 5, 0);
                }
                g.setColor(5127240);
                g.fillRoundRect(10, 94, 124, 10, 4, 4);
                g.setColor(16733525);
                // The experience bar has two tiers: below 5000 it fills over 5000, above that it
                // shows exp - 5000 over 10000. At 8000 the fill is 124 * 3000 / 10000 = 37 px.
                g.fillRoundRect(10, 94,
                        124 * (Game.fireExp[extraSteps + slot] < 5000 ? Game.fireExp[extraSteps + slot] : Game.fireExp[extraSteps + slot] - 5000)
                        / (Game.fireExp[extraSteps + slot] < 5000 ? 5000 : 10000), 10, 4, 4);
                Draw.drawFraction(g, Game.fireExp[extraSteps + slot] < 5000 ? Game.fireExp[extraSteps + slot] : Game.fireExp[extraSteps + slot] - 5000,
                        Game.fireExp[extraSteps + slot] < 5000 ? 5000 : 10000, 76, 94);
                switch (subState) {
                    case 1:
                        drawPanelBox(g, 58, 104 - menuOptions[menuMode].length * 18 / 2 - 20, 60,
                                menuOptions[menuMode].length * 18 + 34, false);
                        drawCursorFrame(g, 2, 26, 14, 74, 104 - menuOptions[menuMode].length * 18 / 2 - 2 + row * 18);
                        for (int i = 0; i < menuOptions[menuMode].length; i++) {
                            Draw.drawText(g, frameIndices[8][menuOptions[menuMode][i]], row == i ? 3 : 0, 88,
                                    104 - menuOptions[menuMode].length * 18 / 2 + 6 + i * 18, 2);
                        }
                        break;
                    case 2:
                    case 3: {
                        g.setColor(2237484);
                        g.fillRect(0, 28, 176, 98);
                        g.fillRect(0, 128, 176, 70);
                        Draw.drawBorder(g, 0, 28, 176, 98);
                        Draw.drawBorder(g, 0, 128, 176, 70);
                        // The scrollbar count is the index of the last grid row, ceil(listSize /
                        // 5) - 1.
                        drawScrollbar(g, 98, scrollOffset + row, listSize % 5 == 0 ? listSize / 5 - 1 : listSize / 5, 160, 28);
                        g.setColor(2237484);
                        for (int i = 0; i < 3; i++) {
                            for (int n = 0; n < 5; n++) {
                                g.setColor(8395583);
                                g.drawRect(6 + n * 30, 32 + i * 30, 29, 29);
                                Draw.drawSlotBox(g, 7 + n * 30, 33 + i * 30, 28, 28, false);
                            }
                        }
                        // Only cells from the first visible row to three rows later, or to the end
                        // of the list, are drawn.
                        int end = listSize;
                        if ((scrollOffset + 3) * 5 < listSize) {
                            end = (scrollOffset + 3) * 5;
                        }
                        for (int cell = scrollOffset * 5; cell < end; cell++) {
                            drawItemWithCount(g, Game.inventory[1][cell][0], Game.inventory[1][cell][1], Game.inventory[1][cell][2],
                                    35 + cell % 5 * 30, 61 + (cell / 5 - scrollOffset) * 30);
                        }
                        // The cell under the cursor is read even when the list is empty; its name
                        // and value are drawn only while listSize > 0.
                        short[] arrs = Game.inventory[1][(row + scrollOffset) * 5 + col];
                        cursorX = arrs[0];
                        cursorY = arrs[1];
                        if (listSize > 0) {
                            drawItemSprite(g, cursorX, cursorY, 15, 134, 0);
                            Draw.drawText(g, frameIndices[8][8], 3, 88, 134, 0);
                            // Grid value: field 2 * 15 / 10 on the shop tab (slot 0), and field 2
                            // unchanged (* 15 / 15) otherwise.
                            Draw.drawNumber(g, ItemTable.items[cursorX][cursorY][2] * 15 / (slot == 0 ? 10 : 15), 113, 134, 7,
                                    0);
                            drawItemDesc(g, cursorX, cursorY, 4, 149, 14);
                        }
                        drawCursorFrame(g, 2, 27, 27, 7 + col * 30, 33 + row * 30);
                        break;
                    }
                    default:
                        break;
                }
                // The feeding amount dialog; the arrow that raises the amount hides at 100.
                if (subState == 3) {
                    drawCursorFrame(g, 2, 27, 27, 7 + col * 30, 33 + row * 30);
                    drawPanelBox(g, 28, 48, 120, 106, true);
                    Draw.drawText(g, frameIndices[0][15], 0, 88, 68, 2);
                    Draw.drawText(g, frameIndices[8][3], 0, 58, 87, 2);
                    Draw.drawText(g, frameIndices[0][19], 0, 58, 105, 2);
                    Draw.drawNumber(g, amount, 105, 87, 1, 3);
                    Draw.drawNumber(g, cost, 105, 105, 1, 3);
                    if (amount > 1) {
                        Draw.drawArrow(g, 83 + (animFrame % 5 == 0 ? 2 : 0), 82, 5, 0);
                    }
                    if (amount < 100) {
                        Draw.drawArrow(g, 125 - (animFrame % 5 == 0 ? 2 : 0), 82, 5, 1);
                    }
                }
                break;
            }
            case 5: {
                drawBackground(g);
                g.setColor(2237484);
                g.fillRect(0, 4, 176, 138);
                // Three skill rows on screen out of five, with a scrollbar over three scroll
                // steps.
                drawScrollbar(g, 138, slot + scrollOffset, 3, 160, 4);
                Draw.drawBorder(g, 0, 4, 176, 138);
                for (int n = 0; n < 3; n++) {
                    for (int button = 0; button < 2; button++) {
                        Draw.drawSlotBox(g, 58 + button * 52, 10 + n * 47, 40, 21, true);
                        Draw.drawText(g, frameIndices[4][button], row == button && slot == n ? 3 : 0, 78 + button * 52,
                                21 + n * 47, 2);
                    }
                    g.setColor(0);
                    g.fillRect(8, 36 + n * 47, 140, 6);
                    g.setColor(4344419);
                    for (int segment = 0; segment < 5; segment++) {
                        g.fillRect(9 + segment * 28, 37 + n * 47, 26, 4);
                    }
                }
                uiFrames.drawParts(g, 36, 88, 193);
                for (int n = 0; n < 3; n++) {
                    Draw.enableClip(true);
                    // Level bar clip width is 140 * level / 5, so level 3 shows 84 px.
                    Draw.setClip(8, 36 + n * 47, 140 * Game.skillLevels[selectedEntry[scrollOffset + n]] / 5, 6);
                    uiFrames.drawParts(g, 33, 78, 41 + n * 47);
                    Draw.enableClip(false);
                }
                for (int n = 0; n < 3; n++) {
                    // Skill ids 1 and 3 have their names stacked three glyphs per line; the others
                    // are drawn on one line.
                    if (selectedEntry[scrollOffset + n] == 1 || selectedEntry[scrollOffset + n] == 3) {
                        for (int charIndex = 0; charIndex < GameData.skillNames[selectedEntry[scrollOffset + n]].length; charIndex++) {
                            Draw.drawChar(g, GameData.skillNames[selectedEntry[scrollOffset + n]][charIndex], slot == n ? 3 : 0, 14 + charIndex % 3 * 12,
                                    8 + n * 47 + charIndex / 3 * 12);
                        }
                    } else {
                        Draw.drawText(g, GameData.skillNames[selectedEntry[scrollOffset + n]], slot == n ? 3 : 0, 32, 21 + n * 47, 2);
                    }
                }
                // Descriptions longer than three lines of 14 glyphs scroll: animFrame cycles up to
                // 180, and every 30 frames the text moves up 12 px. Short ones use a fixed 60,
                // which puts the first line at 174 - 24 = 150, inside the clip from 149 to 185.
                if (GameData.skillDescs[selectedEntry[scrollOffset + slot]].length > 42) {
                    animFrame = ++animFrame > 180 ? 0 : animFrame;
                } else {
                    animFrame = 60;
                }
                g.setClip(4, 149, 176, 36);
                for (int n = 0; n < GameData.skillDescs[selectedEntry[scrollOffset + slot]].length; n++) {
                    Draw.drawChar(g, GameData.skillDescs[selectedEntry[scrollOffset + slot]][n], 3, 4 + n % 14 * 12,
                            174 + n / 14 * 12 - animFrame / 30 * 12);
                }
                // A clip far larger than the screen restores drawing over the whole screen.
                g.setClip(0, 0, 2000, 2000);
                drawCursorFrame(g, subState == 0 ? 1 : 2, 40, 21, 57 + row * 52, 10 + slot * 47);
                switch (subState) {
                    case 1:
                        drawPanelBox(g, 8, 24, 160, 160, true);
                        break;
                    case 2:
                        drawPanelBox(g, 21, 49, 135, 62, false);
                        drawShortcutBar(g, 92, col);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 6: {
                markOverlay();
                drawBackground(g);
                g.setColor(2237484);
                g.fillRect(0, 28, 176, 98);
                g.fillRect(0, 128, 176, 70);
                for (int n = 0; n < 2; n++) {
                    // The active tab is drawn 8 px wider and shifted 4 px left.
                    Draw.drawBorder(g, 4 + n * 88 + (row == n ? -4 : 0), 7, n == row ? 88 : 80, 23);
                }
                Draw.drawBorder(g, 0, 28, 176, 98);
                Draw.drawBorder(g, 0, 128, 176, 70);
                drawScrollbar(g, 98, scrollOffset + slot, listSize - 1, 160, 28);
                g.setColor(2237484);
                g.fillRect(2 + 88 * row, 9, 84, 23);
                for (int line = 0; line < 3; line++) {
                    g.setColor(8395583);
                    g.drawRect(3, 37 + line * 28, 155, 23);
                }
                for (int tabIndex = 0; tabIndex < 2; tabIndex++) {
                    Draw.drawText(g, frameIndices[5][tabIndex], row == tabIndex ? 2 : 4, 45 + tabIndex * 88 - (row == tabIndex ? 0 : 2),
                            19 + (row == tabIndex ? 0 : 1), 2);
                }
                g.setColor(16777215);
                for (int line = 0; line < 3; line++) {
                    // Tasks in state -1 are grey; lines past the end of the list show a
                    // placeholder label.
                    if (line + scrollOffset < listSize) {
                        if (GameData.taskStates[selectedEntry[line + scrollOffset]] == -1) {
                            g.setColor(6519725);
                        } else {
                            g.setColor(16777215);
                        }
                        Draw.drawText(g, GameData.taskNames[selectedEntry[line + scrollOffset]], -1, 72, 48 + line * 28, 2);
                    } else {
                        g.setColor(6519725);
                        Draw.drawText(g, frameIndices[3][12], -1, 72, 48 + line * 28, 2);
                    }
                }
                g.setColor(16777215);
                if (slot + scrollOffset < listSize) {
                    for (int charIndex = 0; charIndex < GameData.taskDescs[selectedEntry[slot + scrollOffset]].length; charIndex++) {
                        Draw.drawChar(g, GameData.taskDescs[selectedEntry[slot + scrollOffset]][charIndex], -1, 4 + charIndex % 14 * 12, 134 + charIndex / 14 * 12);
                    }
                } else {
                    g.setColor(6519725);
                    Draw.drawText(g, frameIndices[3][12], -1, 4, 134, 0);
                }
                drawCursorFrame(g, 2, 155, 23, 3, 37 + slot * 28);
                drawCursorFrame(g, 2, 83, 17, 2 + row * 88, 9);
                break;
            }
            case 7: {
                drawBackground(g);
                for (int n = 0; n < 8; n++) {
                    // Eight buttons 26 px apart; the selected one uses a different part.
                    uiFrames.drawParts(g, n == slot ? 23 : 24, 88, 24 + n * 26);
                }
                drawCursorFrame(g, 2, 74, 18, 51, 3 + slot * 26);
                for (int line = 0; line < 8; line++) {
                    Draw.drawText(g, frameIndices[7][line], slot == line ? 2 : 4, 88, 13 + line * 26, 2);
                }
                switch (subState) {
                    case 1: {
                        int selected = row;
                        drawPanelBox(g, 26, 62, 124, 96, false);
                        Draw.drawText(g, frameIndices[0][3], 0, 88, 83, 2);
                        for (int choice = 0; choice < 2; choice++) {
                            g.setColor(selected == choice ? 16705972 : 10385735);
                            Draw.drawText(g, frameIndices[0][choice + 4], -1, 88, 108 + choice * 14, 2);
                        }
                        drawCursorFrame(g, 2, 26, 14, 75, 100 + row * 14);
                        break;
                    }
                    case 2:
                        drawVolume(g);
                        break;
                    case 3:
                        drawHelp(g, row);
                        break;
                    case 4: {
                        int selected = row;
                        drawPanelBox(g, 26, 62, 124, 96, false);
                        Draw.drawText(g, frameIndices[0][6], 0, 88, 83, 2);
                        for (int choice = 0; choice < 2; choice++) {
                            g.setColor(selected == choice ? 16705972 : 10385735);
                            Draw.drawText(g, frameIndices[0][choice + 4], -1, 88, 108 + choice * 14, 2);
                        }
                        drawCursorFrame(g, 2, 26, 14, 75, 100 + row * 14);
                        break;
                    }
                    case 5:
                        ShopMenu.getInstance().render(g);
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        needsRedraw = false;
    }

    public final void drawHelp(Graphics g, int offset) {
        overlayActive = true;
        drawPanelBox(g, 0, 0, 176, 208, true);
        g.setColor(3026497);
        g.fillRect(5, 36, 150, 140);
        Draw.drawBorder(g, 5, 36, 166, 140);
        drawScrollbar(g, 140, offset, helpText.length - 5, 155, 36);
        Draw.drawText(g, frameIndices[0][2], 1, 75, 15, 0);
        g.setColor(5206952);
        for (int n = 0; n < 5; n++) {
            if (n + offset < helpText.length) {
                g.drawString(helpText[n + offset], 88, 52 + n * 25, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Same layout as drawHelp, filled from ProfileData.helpLines with its own title.
     */
    public final void drawAbout(Graphics g, int offset) {
        overlayActive = true;
        drawPanelBox(g, 0, 0, 176, 208, true);
        g.setColor(3026497);
        g.fillRect(5, 36, 150, 140);
        Draw.drawBorder(g, 5, 36, 166, 140);
        drawScrollbar(g, 140, offset, ProfileData.helpLines.length - 5, 155, 36);
        Draw.drawText(g, ProfileData.titleIndices[4], 1, 75, 15, 0);
        g.setColor(5206952);
        for (int n = 0; n < 5; n++) {
            if (n + offset < ProfileData.helpLines.length) {
                g.drawString(ProfileData.helpLines[n + offset], 88, 52 + n * 25, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws page 3's grid: tab bar, fifteen cells, details of the item under the cursor and the
     * money line, then the overlay for the current sub-state.
     */
    private void drawItemGrid(Graphics g) {
        drawBackground(g);
        g.setColor(2237484);
        g.fillRect(0, 28, 176, 98);
        g.fillRect(0, 128, 176, 70);
        for (int n = 0; n < 2; n++) {
            Draw.drawBorder(g, 4 + n * 88 + (slot == n ? -4 : 0), 7, n == slot ? 88 : 80, 23);
        }
        Draw.drawBorder(g, 0, 28, 176, 98);
        Draw.drawBorder(g, 0, 128, 176, 70);
        drawScrollbar(g, 98, scrollOffset + row, listSize % 5 == 0 ? listSize / 5 - 1 : listSize / 5, 160, 28);
        g.setColor(2237484);
        g.fillRect(2 + 88 * slot, 9, 84, 21);
        for (int tabIndex = 0; tabIndex < 2; tabIndex++) {
            Draw.drawText(g, frameIndices[6][tabIndex], slot == tabIndex ? 2 : 4, 45 + tabIndex * 88 - (slot == tabIndex ? 0 : 2), 19 + (slot == tabIndex ? 0 : 1), 2);
        }
        for (int gridRow = 0; gridRow < 3; gridRow++) {
            for (int gridCol = 0; gridCol < 5; gridCol++) {
                g.setColor(8395583);
                g.drawRect(6 + gridCol * 30, 32 + gridRow * 30, 29, 29);
                Draw.drawSlotBox(g, 7 + gridCol * 30, 33 + gridRow * 30, 28, 28, false);
            }
        }
        int end = listSize;
        if ((scrollOffset + 3) * 5 < listSize) {
            end = (scrollOffset + 3) * 5;
        }
        // The shop tab shows icons from GameData.shopItems[0] without counts; the inventory tab
        // shows counts.
        if (slot == 0) {
            for (int cell = scrollOffset * 5; cell < end; cell++) {
                drawItemIcon(g, GameData.shopItems[0][cell][0], GameData.shopItems[0][cell][1], 35 + cell % 5 * 30, 61 + (cell / 5 - scrollOffset) * 30);
            }
            cursorX = GameData.shopItems[0][(row + scrollOffset) * 5 + col][0];
            cursorY = GameData.shopItems[0][(row + scrollOffset) * 5 + col][1];
        } else {
            for (int cell = scrollOffset * 5; cell < end; cell++) {
                drawItemWithCount(g, Game.inventory[1][cell][0], Game.inventory[1][cell][1], Game.inventory[1][cell][2], 35 + cell % 5 * 30, 61 + (cell / 5 - scrollOffset) * 30);
            }
            short[] arrs = Game.inventory[1][(row + scrollOffset) * 5 + col];
            cursorX = arrs[0];
            cursorY = arrs[1];
        }
        if (listSize > 0) {
            drawItemSprite(g, cursorX, cursorY, 15, 134, 0);
            Draw.drawText(g, frameIndices[8][8], 3, 88, 134, 0);
            // Shop items show field 2 * 15 / 10, the buy price updateMenuState charges per unit;
            // inventory items show field 2, the sell price.
            Draw.drawNumber(g, ItemTable.items[cursorX][cursorY][2] * 15 / (slot == 0 ? 10 : 15), 113, 134, 7, 0);
            drawItemDesc(g, cursorX, cursorY, 4, 149, 14);
        }
        drawMoney(g, 257);
        // animFrame cycles 0 to 5; the arrows shift on frames where it is a multiple of 5.
        animFrame++;
        if (animFrame > 5) {
            animFrame = 0;
        }
        switch (subState) {
            case 0:
                drawCursorFrame(g, 2, 83, 17, 2 + slot * 88, 9);
                return;
            case 1:
                drawCursorFrame(g, 1, 28, 28, 7 + col * 30, 32 + row * 30);
                return;
            case 2:
                drawCursorFrame(g, 2, 27, 27, 7 + col * 30, 33 + row * 30);
                // The popup grows 18 px per option and stays centred on y = 104.
                drawPanelBox(g, 58, 104 - menuOptions[menuMode].length * 18 / 2 - 20, 60, menuOptions[menuMode].length * 18 + 34, false);
                drawCursorFrame(g, 2, 26, 14, 74, 104 - menuOptions[menuMode].length * 18 / 2 - 2 + optionIndex * 18);
                for (int option = 0; option < menuOptions[menuMode].length; option++) {
                    Draw.drawText(g, frameIndices[8][menuOptions[menuMode][option]], optionIndex == option ? 3 : 0, 88,
                            104 - menuOptions[menuMode].length * 18 / 2 + 6 + option * 18, 2);
                }
                return;
            case 3:
                drawCursorFrame(g, 2, 27, 27, 7 + col * 30, 33 + row * 30);
                drawPanelBox(g, 28, 48, 120, 106, true);
                Draw.drawText(g, frameIndices[8][7], 0, 88, 68, 2);
                Draw.drawText(g, frameIndices[8][3], 0, 58, 87, 2);
                Draw.drawText(g, frameIndices[8][4], 0, 58, 105, 2);
                Draw.drawNumber(g, amount, 105, 87, 1, 3);
                Draw.drawNumber(g, cost, 105, 105, 1, 3);
                if (amount > 1) {
                    Draw.drawArrow(g, 83 + (animFrame % 5 == 0 ? 2 : 0), 82, 5, 0);
                }
                if (amount < 100) {
                    Draw.drawArrow(g, 125 - (animFrame % 5 == 0 ? 2 : 0), 82, 5, 1);
                }
                return;
            case 4:
                drawCursorFrame(g, 2, 27, 27, 7 + col * 30, 33 + row * 30);
                drawPanelBox(g, 28, 48, 120, 106, true);
                Draw.drawText(g, frameIndices[8][2], 0, 88, 68, 2);
                Draw.drawText(g, frameIndices[8][3], 0, 58, 87, 2);
                Draw.drawText(g, frameIndices[8][4], 0, 58, 105, 2);
                Draw.drawNumber(g, amount, 105, 87, 1, 3);
                Draw.drawNumber(g, cost, 105, 105, 1, 3);
                if (amount > 1) {
                    Draw.drawArrow(g, 83 + (animFrame % 5 == 0 ? 5 : 0), 82, 5, 0);
                }
                if (amount < selectedEntry[2]) {
                    Draw.drawArrow(g, 125 - (animFrame % 5 == 0 ? 5 : 0), 82, 5, 1);
                }
                return;
            case 6:
                drawPanelBox(g, 21, 49, 135, 62, false);
                drawShortcutBar(g, 92, tab);
                break;
            default:
                break;
        }
    }

    /**
     * Slider step for callers outside page 2: it fixes the zone at 50 px, draws the bar, then
     * moves the marker by the same rules as update. Drawing comes before moving, so the picture
     * shows the marker one step behind.
     */
    public final void drawRefineSlider(Graphics g) {
        barWidth = 50;
        drawPanelBox(g, 8, 24, 160, 160, true);
        g.setColor(11346242);
        g.fillRect(23, 134, 130, 8);
        g.setColor(6519725);
        g.drawRect(23, 134, 130, 8);
        uiFrames.drawParts(g, 37, 40, 121);
        g.setColor(65280);
        g.fillRect(88 - (barWidth >> 1), 135, barWidth, 7);
        uiFrames.draw(g, sliderPos, 144, 0);
        if (sliderPos >= 148 || sliderPos <= 28 || sliderTicks % 20 == 0) {
            sliderDir = !sliderDir;
        }
        sliderTicks++;
        if (sliderTicks % 5 == 0) {
            if (sliderSpeed < 5) {
                sliderSpeed = 5 + MathUtil.randomInt(0, 20);
            } else {
                sliderSpeed = 5 + MathUtil.randomInt(0, 10);
            }
        }
        if (sliderDir) {
            sliderPos += sliderSpeed;
        } else {
            sliderPos -= sliderSpeed;
        }
        if (sliderPos >= 148) {
            sliderPos = 148;
        }
        if (sliderPos <= 28) {
            sliderPos = 28;
        }
    }

    /**
     * Shortcut bar: four slots 28 px apart, with cursor style 0 on the selected slot. Kinds 0 and
     * 8 are drawn without counts; other kinds show Game.countItem.
     */
    private void drawShortcutBar(Graphics g, int offset, int selected) {
        GameData.hudFrames.drawParts(g, 22, 88, 92);
        for (int button = 0; button < 4; button++) {
            switch (Game.shortcuts[button][0]) {
                case 0:
                case 8:
                    getInstance();
                    drawItemIcon(g, Game.shortcuts[button][0], Game.shortcuts[button][1], 59 + button * 28, 92);
                    break;
                default: {
                    GameScreen screen = getInstance();
                    short kind = Game.shortcuts[button][0];
                    short index = Game.shortcuts[button][1];
                    screen.drawItemWithCount(g, kind, index, Game.countItem(Game.shortcuts[button][0], Game.shortcuts[button][1]), 60 + button * 28, 93);
                    break;
                }
            }
        }
        GameData.hudFrames.drawParts(g, 5, 88, 92);
        drawCursorFrame(g, 0, 24, 24, 34 + selected * 28, 67);
        GameData.hudFrames.drawParts(g, 6, 88, 92);
    }

    /**
     * Kind 0 is empty and draws nothing. Kind 8 is a skill icon taken from skillData[index][5].
     * Other kinds fill a rarity-coloured 24 px square ending 2 px above and left of (ix, iy), then
     * draw the item sprite.
     */
    public static void drawItemIcon(Graphics g, int kind, int index, int ix, int iy) {
        switch (kind) {
            case 0:
                return;
            case 8:
                sprite.drawParts(g, GameData.skillData[index][5], ix, iy);
                return;
            default:
                g.setColor(ColorTable.rarityColors[ItemTable.items[kind][index][3]]);
                g.fillRect(ix - 26, iy - 26, 24, 24);
                sprite.drawParts(g, ItemTable.items[kind][index][0], ix, iy);
                return;
        }
    }

    /**
     * A count of 0 or less draws an empty cell.
     */
    public final void drawItemWithCount(Graphics g, int kind, int index, int count, int ix, int iy) {
        if (count > 0) {
            drawItemIcon(g, kind, index, ix, iy);
            Draw.drawNumber(g, count, ix - 6, iy - 12, 5, 24);
            return;
        }
        drawItemIcon(g, 0, 0, ix, iy);
    }

    /**
     * Draws the money frame and Game.money near the bottom edge.
     */
    private static void drawMoney(Graphics g, int y) {
        uiFrames.drawParts(g, 48, 88, 211);
        Draw.drawNumber(g, Game.money, 88, 201, 1, 6);
    }

    /**
     * Bars clip a sprite to a width proportional to the current value: hp 50 of 200 gives 102 * 50
     * / 200 = 25 px. Style 0 is health, style 1 mana after Game.manaUsed, style 2 a wider health
     * bar.
     */
    private static void drawStatBar(Graphics g, int style, int x, int y) {
        switch (style) {
            case 0:
                g.setColor(0);
                g.fillRect(61, y - 6, 102, 6);
                Draw.enableClip(true);
                Draw.setClip(61, y - 6, 102 * Game.player.hp / Game.player.calcDamage((byte) 3), 10);
                uiFrames.drawParts(g, 31, 116, y);
                Draw.enableClip(false);
                Draw.drawFraction(g, Game.player.hp, Game.player.calcDamage((byte) 3), 116, y);
                return;
            case 1:
                g.setColor(0);
                g.fillRect(61, y - 6, 102, 6);
                Draw.enableClip(true);
                Draw.setClip(61, y - 6, 102 * (Game.mana - Game.manaUsed()) / Game.maxMana(), 10);
                uiFrames.drawParts(g, 32, 116, y);
                Draw.enableClip(false);
                Draw.drawFraction(g, Game.mana - Game.manaUsed(), Game.maxMana(), 116, y);
                return;
            case 2:
                uiFrames.drawPart(g, 30, 116, y, 0);
                Draw.drawFraction(g, Game.player.hp, Game.player.calcDamage((byte) 3), 150, y + 1);
                Draw.enableClip(true);
                Draw.setClip(116, y + 2, 105 * Game.player.hp / Game.player.calcDamage((byte) 3), 10);
                uiFrames.drawPart(g, 32, 116, y, 0);
                Draw.enableClip(false);
                break;
            default:
                break;
        }
    }

    /**
     * Filled panel with a border; drawFrame adds the ornaments along the bottom edge, 8 px inside.
     */
    public final void drawPanelBox(Graphics g, int x, int y, int w, int h, boolean drawFrame) {
        g.setColor(3026497);
        g.fillRect(x, y, w, h);
        Draw.drawBorder(g, x, y, w, h);
        if (drawFrame) {
            drawSelectFrame(g, x + 8, y + h - 8, w - 16);
        }
    }

    public final void reset() {
        resetAll();
        needsRedraw = true;
    }

    public final void drawFullPanel(Graphics g, int n) {
        drawPanelBox(g, 0, 0, 176, 208, true);
    }

    /**
     * Eight bars 10 px apart, each 2 px taller than the one before and all ending at y = 106; bars
     * below Flags.volume are filled. Each arrow hides at its limit, 0 or 8.
     */
    public final void drawVolume(Graphics g) {
        overlayActive = true;
        drawPanelBox(g, 0, 0, 176, 208, true);
        Draw.drawText(g, frameIndices[0][1], 1, 64, 20, 0);
        for (int n = 0; n < 8; n++) {
            Draw.fillRect(g, n < Flags.volume ? 16776960 : 0, 48 + n * 10 + 4, 90 + (7 - n << 1), 9, n + 1 << 1);
        }
        g.setColor(16711680);
        if (Flags.volume != 0) {
            Draw.drawArrow(g, 20, 91, 8, 0);
        }
        if (Flags.volume != 8) {
            Draw.drawArrow(g, 156, 91, 8, 1);
        }
    }

    private static void drawBackground(Graphics g) {
        uiFrames.drawParts(g, 0, 88, 104);
    }

    private void markOverlay() {
        overlayActive = true;
    }

    /**
     * Draws the left and right ornaments; a pending overlayActive suppresses the left one once and
     * is then cleared.
     */
    private void drawSelectFrame(Graphics g, int x, int y, int w) {
        if (!overlayActive) {
            uiFrames.drawParts(g, 25, x + 12, y);
        } else {
            overlayActive = false;
        }
        uiFrames.drawParts(g, 26, x + w - 12, y);
    }

    /**
     * Styles 0 and 1 animate with borderFrame: frames where borderFrame % 6 == 0 (0 and 6, two of
     * seven) draw a round outline, the others a square one plus a larger round outline. Style 1
     * adds two inner frames; style 2 is one round outline.
     */
    public final void drawCursorFrame(Graphics g, int style, int width, int height, int x, int y) {
        switch (style) {
            case 0:
                g.setColor(16777215);
                g.drawRect(x + 1, y + 1, width - 2, height - 2);
                if (borderFrame % 6 == 0) {
                    g.setColor(16772897);
                    g.drawRoundRect(x, y, width, height, 2, 2);
                } else {
                    g.drawRect(x, y, width, height);
                    g.setColor(16772897);
                    g.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 2, 2);
                }
                g.drawRect(x + 2, y + 2, width - 4, height - 4);
                borderFrame++;
                if (borderFrame > 6) {
                    borderFrame = 0;
                }
                break;
            case 1:
                g.setColor(16777215);
                g.drawRect(x + 1, y + 1, width - 2, height - 2);
                if (borderFrame % 6 == 0) {
                    g.setColor(16772897);
                    g.drawRoundRect(x, y, width, height, 2, 2);
                } else {
                    g.drawRect(x, y, width, height);
                    g.setColor(16772897);
                    g.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 2, 2);
                }
                g.setColor(16772897);
                g.drawRect(x + 2, y + 2, width - 4, height - 4);
                g.setColor(12999168);
                g.drawRect(x + 3, y + 3, width - 6, height - 6);
                borderFrame++;
                if (borderFrame > 6) {
                    borderFrame = 0;
                }
                break;
            case 2:
                g.setColor(16772897);
                g.drawRoundRect(x, y, width, height, 2, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Thumb position is y + 35 + position * (length - 62) / count, so length 98, position 2, count
     * 4 puts it at y + 53. With count 1 or less no thumb is drawn and nothing is divided.
     */
    private static void drawScrollbar(Graphics g, int length, int position, int count, int x, int y) {
        g.setColor(8395583);
        g.drawLine(x, y + 5, x, y + length - 5);
        g.drawLine(x + 12, y + 5, x + 12, y + length - 5);
        g.setColor(13511234);
        g.drawRoundRect(x + 5, y + 27, 2, length - 54, 3, 3);
        g.setColor(8395583);
        g.drawLine(x + 6, y + 28, x + 6, y + length - 28);
        uiFrames.drawParts(g, 27, x, y);
        uiFrames.drawParts(g, 47, x, y + length);
        if (count > 1) {
            uiFrames.drawParts(g, 28, x + 2, y + 35 + position * (length - 62) / count);
        }
    }

    /**
     * Draws a box by palette style: gradients, plain panels, a bevelled box, stripes, slanted
     * bars, nested boxes, and two fixed outlines (100 and 101) centred on (x, y).
     */
    public final void drawColorBox(Graphics g, int style, int x, int y, int w, int h) {
        switch (style) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 14:
            case 18:
            case 21:
            case 24:
                // Gradient: two full-width lines, then each further colour one pixel lower and one
                // pixel narrower on each side.
                g.setColor(palette[style][0]);
                g.fillRect(x, y, w, 1);
                g.setColor(palette[style][1]);
                g.fillRect(x, y + 1, w, 1);
                for (int shade = 2; shade < palette[style].length; shade++) {
                    g.setColor(palette[style][shade]);
                    g.fillRect(x + (shade - 2), y + shade, w - 2 * (shade - 2), h - shade);
                }
                return;
            case 4:
            case 5:
            case 7:
            case 13:
            case 20:
            case 22:
            case 23:
            case 25:
                // These styles draw a panel box without ornaments.
                drawPanelBox(g, x, y, w, h, false);
                return;
            case 6:
                g.setColor(palette[style][0]);
                g.fillRect(x, y, w, h);
                g.setColor(palette[style][1]);
                g.fillRect(x + 1, y + 1, w - 2, 1);
                g.fillRect(x + 1, y + 1, 1, h - 2);
                g.setColor(palette[style][2]);
                g.fillRect(x + 2, y + h - 2, w - 3, 1);
                g.fillRect(x + w - 2, y + 2, 1, h - 3);
                g.setColor(palette[style][3]);
                g.fillRect(x + 3, y + 3, w - 6, h - 6);
                g.setColor(palette[style][4]);
                g.fillRect(x + 4, y + 4, w - 8, 1);
                for (int shade = 5; shade < palette[style].length; shade++) {
                    g.setColor(palette[style][shade]);
                    g.fillRect(x + (shade - 5) + 3, y + 3 + (shade - 5), w - 2 * (shade - 5) - 6, h - 6 - (shade - 5));
                }
                return;
            case 8:
            case 9:
                // One full-width line per colour, stacked downward.
                for (int shade = 0; shade < palette[style].length; shade++) {
                    g.setColor(palette[style][shade]);
                    g.fillRect(x, y + shade, w, 1);
                }
                return;
            case 10:
            case 11:
            case 12:
                if (w > 0) {
                    for (int i = 0; i < palette[style].length; i++) {
                        g.setColor(palette[style][i]);
                        // Slanted rows: each colour row is w pixels wide and shifts 1 px left per
                        // line down.
                        g.drawLine(x + 5 - i, y + i, x - i + 4 + w, y + i);
                    }
                    return;
                }
                break;
            case 15:
            case 16:
            case 17:
            case 19:
                // Nested style: the box loses 7 px at the top and 6 at the bottom, a frame of
                // length - 1 colours is drawn inward, and the row's first entry is drawn inside as
                // a style. Style 15's row starts with 20, so it ends in a panel box.
                y += 7;
                h -= 13;
                for (int shade = 0; shade < palette[style].length - 1; shade++) {
                    g.setColor(palette[style][shade + 1]);
                    g.fillRect(x + shade, y + shade, w - (shade << 1), h - (shade << 1));
                }
                drawColorBox(g, palette[style][0], x + (palette[style].length - 1), y + (palette[style].length - 1),
                        w - 2 * (palette[style].length - 1), h - 2 * (palette[style].length - 1));
                return;
            case 26:
                // Style 26 draws style palette[26][0], which is 25, a panel box.
                drawColorBox(g, palette[style][0], x, y, w, h);
                return;
            case 100:
                g.setColor(16777215);
                // Two outlines centred on (x, y), the inner one 1 px inside the outer.
                g.drawRect(x - (w >> 1), y - (h >> 1), w - 1, h - 1);
                g.setColor(15914139);
                g.drawRect(x - (w >> 1) + 1, y - (h >> 1) + 1, w - 3, h - 3);
                return;
            case 101:
                g.setColor(38539);
                g.drawRect(x - (w >> 1), y - (h >> 1), w - 1, h - 1);
                g.setColor(7077876);
                g.drawRect(x - (w >> 1) + 1, y - (h >> 1) + 1, w - 3, h - 3);
                break;
            default:
                break;
        }
    }

    /**
     * Item names sit at the even position 2 * index of itemTexts[kind], and each description at
     * the odd position right after.
     */
    public static void drawItemSprite(Graphics g, int kind, int index, int x, int y, int anchor) {
        if (kind == 0) {
            return;
        }
        g.setColor(ItemTable.itemColor(kind, index));
        Draw.drawText(g, ItemTable.itemTexts[kind][index << 1], -1, x, y, anchor);
    }

    /**
     * The description wraps at 14 glyphs per line, 12 px apart, starting at (4, 149).
     */
    private static void drawItemDesc(Graphics g, int kind, int index, int x, int y, int lineLength) {
        if (kind == 0) {
            return;
        }
        g.setColor(ItemTable.itemColor(kind, index));
        for (int charIndex = 0; charIndex < ItemTable.itemTexts[kind][(index << 1) + 1].length; charIndex++) {
            Draw.drawChar(g, ItemTable.itemTexts[kind][(index << 1) + 1][charIndex], -1, 4 + charIndex % 14 * 12, 149 + charIndex / 14 * 12);
        }
    }

    /**
     * Draws the name, then a symbol and the count 12 px after the name's last glyph; a 3-glyph
     * name at x puts them at x + 48.
     */
    public final void drawItemLabel(Graphics g, int kind, int index, int x, int y, int count, int style) {
        drawItemSprite(g, kind, index, x, y, 0);
        int labelX = x + ItemTable.itemTexts[kind][index << 1].length * 12;
        y += 6;
        labelX += 12;
        Draw.drawSymbol(g, 3, labelX, y, 1, 10);
        Draw.drawNumber(g, count, labelX, y, 1, 6);
    }

    /**
     * Black screen with the current tip centred and wrapped at 170 px, and a percentage of
     * progressStep * 10. Tips longer than one line are raised 8 px.
     */
    public static void drawLoadingBar(Graphics g, int progressStep) {
        Draw.fillRect(g, 0, 0, 0, 176, 208);
        g.setColor(16777215);
        byte perLine = (byte) (170 / ColorTable.charWidth);
        for (byte charIndex = 0; charIndex < BattleScene.tipTexts[BattleScene.tipIndex].length; charIndex++) {
            g.drawChar(BattleScene.tipTexts[BattleScene.tipIndex][charIndex],
                    88 - (BattleScene.tipTexts[BattleScene.tipIndex].length * ColorTable.charWidth < 170 ? BattleScene.tipTexts[BattleScene.tipIndex].length * ColorTable.charWidth / 2 : 85)
                    + ColorTable.charWidth * (charIndex % perLine),
                    104 - (BattleScene.tipTexts[BattleScene.tipIndex].length / perLine > 0 ? 8 : 0) + ColorTable.fontHeight * (charIndex / perLine), 20);
        }
        Draw.drawString(g, "\u52a0\u8f7d\u4e2d     " + progressStep * 10 + "%", 171,
                205 - ColorTable.fontHeight, Graphics.TOP | Graphics.RIGHT, 16777215);
    }

    /**
     * Builds the teleport list. The chosen point goes first and the other unlocked points follow
     * in index order. With nothing unlocked, BattleScene.loaded is cleared and the list is not
     * touched.
     */
    public final void initSelection() {
        needsRedraw = true;
        BattleScene.loaded = true;
        listSize = 0;
        slot = -1;
        for (int n = 0; n < GameData.teleportPoints.length; n++) {
            if (GameData.teleportUnlocked[n]) {
                listSize++;
                // slot == -1 takes the first unlocked point; a later unlocked point replaces it
                // only when it lies on the current map, so the last such point wins.
                if (GameData.teleportPoints[n][0] == GameData.currentMap || slot == -1) {
                    slot = n;
                }
            }
        }
        if (listSize == 0) {
            BattleScene.loaded = false;
            return;
        }
        selectedEntry = new short[listSize];
        selectedEntry[0] = (short) slot;
        listSize = 1;
        for (short point = 0; point < GameData.teleportPoints.length; point++) {
            if (GameData.teleportUnlocked[point] && point != selectedEntry[0]) {
                selectedEntry[listSize] = point;
                listSize++;
            }
        }
        slot = 0;
        // Scrolls the map so the centre of the half-scale rectangle lands at (88, 69), because x /
        // 2 + w / 4 is that centre; a rectangle at x 100 with width 40 gives 50 + 10 - 88 = -28.
        cursorX = -88 + (GameData.teleportRects[selectedEntry[slot]][0] >> 1) + (GameData.teleportRects[selectedEntry[slot]][2] >> 2);
        cursorY = -69 + (GameData.teleportRects[selectedEntry[slot]][1] >> 1) + (GameData.teleportRects[selectedEntry[slot]][3] >> 2);
    }

    /**
     * Returns the target map id when a point on another map is chosen, and -1 otherwise; choosing
     * the current map, or key mask 8192, only closes the list by clearing BattleScene.loaded.
     */
    public final int pollSelection() {
        if (MainGameCanvas.keyState != 0) {
            needsRedraw = true;
        }
        if (MainGameCanvas.consumeKey(8)) {
            // Keys 8 and 4 move through the list without wrapping and re-centre the map each time.
            slot = --slot < 0 ? 0 : slot;
            cursorX = -88 + (GameData.teleportRects[selectedEntry[slot]][0] >> 1) + (GameData.teleportRects[selectedEntry[slot]][2] >> 2);
            cursorY = -69 + (GameData.teleportRects[selectedEntry[slot]][1] >> 1) + (GameData.teleportRects[selectedEntry[slot]][3] >> 2);
        } else if (MainGameCanvas.consumeKey(4)) {
            slot = ++slot >= listSize ? listSize - 1 : slot;
            cursorX = -88 + (GameData.teleportRects[selectedEntry[slot]][0] >> 1) + (GameData.teleportRects[selectedEntry[slot]][2] >> 2);
            cursorY = -69 + (GameData.teleportRects[selectedEntry[slot]][1] >> 1) + (GameData.teleportRects[selectedEntry[slot]][3] >> 2);
        } else {
            if (MainGameCanvas.consumeKey(4112)) {
                BattleScene.loaded = false;
                if (GameData.teleportPoints[selectedEntry[slot]][0] != GameData.currentMap) {
                    GameData.targetX = GameData.teleportPoints[selectedEntry[slot]][1];
                    GameData.targetY = GameData.teleportPoints[selectedEntry[slot]][2];
                    GameData.targetMap = GameData.teleportPoints[selectedEntry[slot]][0];
                    BattleScene.getInstance().switchMode(0);
                    return GameData.teleportPoints[selectedEntry[slot]][0];
                }
                return -1;
            }
            if (MainGameCanvas.consumeKey(8192)) {
                BattleScene.loaded = false;
            }
        }
        return -1;
    }

    // the teleport list: the points' rectangles on the world map at half scale, the chosen one under the
    // cursor at (88, 69), and their names
    public final void drawSelection(Graphics g) {
        g.setColor(2237484);
        g.fillRect(0, 0, 176, 208);
        for (int n = 0; n < listSize; n++) {
            short[] r = GameData.teleportRects[selectedEntry[n]];
            g.setColor(n == slot ? 16765000 : 8421504);
            // Rectangles are drawn at half scale, minus the scroll.
            g.drawRect((r[0] >> 1) - cursorX, (r[1] >> 1) - cursorY, r[2] >> 1, r[3] >> 1);
            Draw.drawString(g, GameData.teleportNames[selectedEntry[n]], 88, 140 + n * (ColorTable.fontHeight + 2), Graphics.TOP | Graphics.HCENTER, n == slot ? 16765000 : 16777215);
        }
        g.setColor(16777215);
        g.drawLine(83, 69, 93, 69);
        g.drawLine(88, 64, 88, 74);
    }

    /**
     * Prepares a story stage. stageType 0 or above loads text resource tt<stageType> with
     * totalLength 5 per glyph, so lines of 4 and 6 glyphs give 50; a negative type waits 60 ticks
     * instead. bgType 0 or above loads a background image, and stage type 2 also shows the
     * backdrop.
     */
    public final void loadStage(byte stageType, byte bgType) {
        loading = true;
        if (stageType >= 0) {
            DataInputStream dis = new DataInputStream(getClass()
                    .getResourceAsStream("/s/tt" + stageType + ".hy"));
            try {
                textPages = MathUtil.readTable(dis);
                dis.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            totalLength = 0;
            for (int i = 0; i < textPages.length; i++) {
                totalLength += textPages[i].length * 5;
            }
            pageIndex = 0;
            lineIndex = 0;
        } else {
            totalLength = 60;
        }
        progress = 0;
        if (bgType >= 0) {
            image = MathUtil.loadImage("/u/tt" + bgType);
        }
        switch (stageType) {
            case 2:
                showBackdrop = true;
                break;
            default:
                break;
        }
    }

    public final void drawStage(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (showBackdrop) {
            Draw.fillRect(g, 0, 0, 0, 176, 208);
        }
        if (image != null) {
            Draw.drawImage(g, image, 0, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (textPages != null) {
            listSize = pageIndex % 5;
            scrollOffset = pageIndex / 5 * 5;
            g.setColor(0);
            for (int n = 0; n <= listSize; n++) {
                if (n == listSize) {
                    for (int charIndex = 0; charIndex <= lineIndex; charIndex++) {
                        g.setColor(16777215);
                        // Each line is centred at 12 px per glyph, and lines are 20 px apart from
                        // y = 56.
                        Draw.drawChar(g, textPages[scrollOffset + n][charIndex], -1, 88 - textPages[scrollOffset + n].length * 12 / 2 + charIndex * 12, 56 + n * 20);
                    }
                } else {
                    for (int charIndex = 0; charIndex < textPages[scrollOffset + n].length; charIndex++) {
                        g.setColor(16777215);
                        Draw.drawChar(g, textPages[scrollOffset + n][charIndex], -1, 88 - textPages[scrollOffset + n].length * 12 / 2 + charIndex * 12, 56 + n * 20);
                    }
                }
            }
        }
        g.setColor(16777215);
        Draw.drawText(g, frameIndices[13][0], -1, 150, 195, 0);
    }

    /**
     * Advances the stage one tick. Once progress passes totalLength, a text stage ends by itself
     * and an image-only stage waits for key mask 4112; key mask 8192 ends either at once.
     */
    public final void updateStage() {
        if (progress > totalLength) {
            if (textPages != null) {
                clearStage();
                return;
            }
            if (MainGameCanvas.consumeKey(4112)) {
                clearStage();
            }
            return;
        }
        if (MainGameCanvas.consumeKey(8192)) {
            clearStage();
        } else if (MainGameCanvas.isKeyHeld(16) && textPages != null) {
            // Holding key 16 adds four times the step and reveals one glyph per tick; otherwise a
            // glyph appears whenever progress reaches a multiple of 5.
            progress += step << 2;
            lineIndex++;
        } else {
            progress += step;
            if (progress % 5 == 0) {
                lineIndex++;
            }
        }
        if (textPages != null && lineIndex >= textPages[pageIndex].length) {
            lineIndex = 0;
            pageIndex++;
            // pause after every fifth line and at the end of the text
            if (pageIndex % 5 == 0 || pageIndex >= textPages.length) {
                if (pageIndex >= textPages.length) {
                    clearStage();
                }
                // Thread.sleep blocks the calling thread for a second, so nothing updates or
                // paints during the pause.
                try {
                    Thread.sleep(1000L);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Ends the stage: clears loading and drops the image and the text.
     */
    private void clearStage() {
        loading = false;
        image = null;
        showBackdrop = false;
        textPages = null;
    }

    /**
     * Opens the zone shop: listSize from GameData.shopItems[zone], the cursor cleared by resetAll
     * (which keeps listSize), and BattleScene.overlayOn raised. updateInput and drawFrame then run
     * it.
     */
    public final void startRegion(int region, int zone) {
        regionId = region;
        this.zone = zone;
        resetRecipeList();
        listSize = GameData.shopItems[zone].length;
        resetAll();
        BattleScene.overlayOn = true;
        subState = 0;
    }

    /**
     * Starts the countdown for a zone: clears the cursor, raises BattleScene.fadeOnly and empties
     * the five boxes.
     */
    public final void startZone(int region, int zone) {
        regionId = region;
        this.zone = zone;
        resetAll();
        BattleScene.fadeOnly = true;
        waitTicks = 0;
        hitIndex = 0;
        for (int n = 0; n < hitCounts.length; n++) {
            hitCounts[n] = 0;
        }
    }

    /**
     * Every 21 ticks the current box gains one; the third gain is clamped back to 2 and moves on
     * to the next box. A box takes 63 ticks and all five take 315, after which it returns false.
     */
    public final boolean updateHits() {
        waitTicks++;
        if (waitTicks > 20) {
            hitCounts[hitIndex]++;
            waitTicks = 0;
            if (hitCounts[hitIndex] > 2) {
                hitCounts[hitIndex] = 2;
                hitIndex++;
            }
        }
        if (hitIndex == hitCounts.length) {
            return false;
        }
        return true;
    }

    // the countdown: a box per step, filled as its count rises to 2
    public final void drawHits(Graphics g) {
        // Boxes are 20 px apart, and the fill rises from the bottom 9 px per count.
        for (int n = 0; n < hitCounts.length; n++) {
            g.setColor(16777215);
            g.drawRect(39 + n * 20, 96, 17, 17);
            g.fillRect(39 + n * 20, 114 - hitCounts[n] * 9, 18, hitCounts[n] * 9);
        }
    }

    /**
     * Input for the zone shop opened by startRegion. It follows updateMenuState but reads
     * GameData.shopItems[zone] and adds sub-state 7, a timed key sequence.
     */
    public final void updateInput() {
        switch (subState) {
            case 0:
                if (BattleScene.dialogOpen) {
                    if (MainGameCanvas.consumeKey(12304)) {
                        BattleScene.dialogOpen = false;
                    }
                    return;
                }
                if (MainGameCanvas.consumeKey(8192)) {
                    BattleScene.overlayOn = false;
                    return;
                }
                if (MainGameCanvas.consumeKey(3)) {
                    slot = slot == 1 ? 0 : 1;
                    if (slot == 0) {
                        resetRecipeList();
                        // resetRecipeList sets the size of shop row 0, so the zone's size is
                        // written after it.
                        listSize = GameData.shopItems[zone].length;
                        return;
                    }
                    resetSelection();
                    return;
                }
                if (MainGameCanvas.consumeKey(4116) && listSize > 0) {
                    col = 0;
                    subState = 1;
                }
                return;
            case 1:
                if (MainGameCanvas.consumeKey(8192)) {
                    subState = 0;
                    return;
                }
                if (MainGameCanvas.consumeKey(4)) {
                    // The scroll limit (rows - 1) - 2 works out to the rows - 3 of updateMenuState
                    // whether the last row is full or partial.
                    scrollOffset = row == 2 && scrollOffset < (listSize % 5 == 0 ? listSize / 5 - 1 : listSize / 5) - 2 ? scrollOffset + 1 : scrollOffset;
                    row = ++row > 2 ? 2 : row < (listSize % 5 == 0 ? listSize / 5 : listSize / 5 + 1) ? row : row - 1;
                    if ((scrollOffset + row) * 5 + col > listSize - 1) {
                        col = listSize - (scrollOffset + row) * 5 - 1;
                    }
                    return;
                }
                if (MainGameCanvas.consumeKey(8)) {
                    if (scrollOffset == 0 && row == 0) {
                        subState = 0;
                    }
                    scrollOffset = row == 0 && scrollOffset > 0 ? scrollOffset - 1 : scrollOffset;
                    row = --row < 0 ? 0 : row;
                    if ((scrollOffset + row) * 5 + col > listSize - 1) {
                        col = listSize - (scrollOffset + row) * 5 - 1;
                    }
                    return;
                }
                if (MainGameCanvas.consumeKey(1)) {
                    col = ++col > 4 ? 0 : col;
                    if ((scrollOffset + row) * 5 + col > listSize - 1) {
                        col = listSize - (scrollOffset + row) * 5 - 1;
                    }
                    return;
                }
                if (MainGameCanvas.consumeKey(2)) {
                    col = --col < 0 ? 4 : col;
                    if ((scrollOffset + row) * 5 + col > listSize - 1) {
                        col = listSize - (scrollOffset + row) * 5 - 1;
                    }
                    return;
                }
                if (MainGameCanvas.consumeKey(4112)) {
                    menuMode = 1 + slot;
                    if (slot == 1) {
                        selectedEntry = Game.inventory[1][(row + scrollOffset) * 5 + col];
                        if (selectedEntry[0] != 3) {
                            menuMode = 3;
                        } else if (ItemTable.items[selectedEntry[0]][selectedEntry[1]][6] == 23 || ItemTable.items[selectedEntry[0]][selectedEntry[1]][6] == 25
                                || ItemTable.items[selectedEntry[0]][selectedEntry[1]][6] == 22 && Game.level > 27
                                || ItemTable.items[selectedEntry[0]][selectedEntry[1]][6] == 28 && Game.reputation >= 9999) {
                            menuMode = 3;
                        } else {
                            menuMode = ItemTable.items[selectedEntry[0]][selectedEntry[1]][6] == 8 || ItemTable.items[selectedEntry[0]][selectedEntry[1]][6] == 21 ? 2 : 4;
                        }
                    }
                    subState = 2;
                }
                return;
            case 2:
                if (BattleScene.dialogOpen) {
                    if (MainGameCanvas.consumeKey(12304)) {
                        BattleScene.dialogOpen = false;
                        if (listSize <= 0) {
                            subState = 0;
                            return;
                        }
                        optionIndex = 0;
                        subState = 1;
                    }
                    return;
                }
                if (MainGameCanvas.consumeKey(8192)) {
                    optionIndex = 0;
                    subState = 1;
                    return;
                }
                if (MainGameCanvas.consumeKey(4)) {
                    optionIndex = ++optionIndex >= menuOptions[menuMode].length ? 0 : optionIndex;
                    return;
                }
                if (MainGameCanvas.consumeKey(8)) {
                    optionIndex = --optionIndex < 0 ? menuOptions[menuMode].length - 1 : optionIndex;
                    return;
                }
                if (MainGameCanvas.consumeKey(4112)) {
                    switch (menuOptions[menuMode][optionIndex]) {
                        case 0:
                            tab = 0;
                            subState = 6;
                            break;
                        case 2:
                            selectedEntry = Game.inventory[1][(row + scrollOffset) * 5 + col];
                            amount = selectedEntry[2];
                            cost = ItemTable.items[selectedEntry[0]][selectedEntry[1]][2] * amount;
                            subState = 4;
                            break;
                        case 7:
                            amount = 1;
                            // Zone price is field 2 * 15 / 10, then * 8 / 10 on map 37 once task
                            // 306 is in state 3; a base of 100 gives 150, or 120 with the
                            // reduction.
                            cost = ItemTable.items[GameData.shopItems[zone][(row + scrollOffset) * 5 + col][0]][GameData.shopItems[zone][(row + scrollOffset) * 5 + col][1]][2] * 15 / 10
                                    * (GameData.currentMap == 37 && GameData.taskStates[306] == 3 ? 8 : 10) / 10;
                            subState = 3;
                            break;
                        case 11:
                            optionIndex = 0;
                            subState = 1;
                            break;
                        case 16:
                            if (ItemTable.items[selectedEntry[0]][selectedEntry[1]][6] == 8 && Game.player.hp >= Game.player.calcDamage((byte) 3)) {
                                Dialog.getInstance().show(5, "\u751f\u547d\u503c\u5df2\u6ee1\uff01".toCharArray());
                                return;
                            }
                            if (ItemTable.items[selectedEntry[0]][selectedEntry[1]][6] == 20 && Game.player.statusTable[13][0] > 0) {
                                Dialog.getInstance().show(5, "\u51b7\u5374\u4e2d\uff01".toCharArray());
                                return;
                            }
                            Game.getInstance().useItem(selectedEntry[0], selectedEntry[1]);
                            listSize = 0;
                            for (int i = Game.inventory[1].length - 1; i >= 0; i--) {
                                if (Game.inventory[1][i][2] != 0) {
                                    listSize = i + 1;
                                    break;
                                }
                            }
                            if (listSize <= 0) {
                                optionIndex = 0;
                                subState = 0;
                            } else if ((row + scrollOffset) * 5 + col >= listSize) {
                                col--;
                                if (col < 0) {
                                    if (scrollOffset > 0) {
                                        scrollOffset--;
                                    } else {
                                        row--;
                                    }
                                    col = 4;
                                }
                            }
                            Dialog.getInstance().show(5, "\u7269\u54c1\u4f7f\u7528\u6210\u529f\uff01".toCharArray());
                            if (slot == 1) {
                                countUnlocked();
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 3:
                if (BattleScene.dialogOpen) {
                    if (MainGameCanvas.consumeKey(12304)) {
                        BattleScene.dialogOpen = false;
                        switch (pendingAction) {
                            case 1:
                                subState = 2;
                                // Opens the money shop panel and moves to sub-state 5.
                                ShopMenu.getInstance().start(ShopMenu.moneyItems, 2);
                                BattleScene.panelOpen = true;
                                subState = 5;
                                return;
                            case 2:
                                optionIndex = 0;
                                subState = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
                if (MainGameCanvas.consumeKey(2)) {
                    amount = --amount <= 0 ? 100 : amount;
                    // Same 1 to 100 wrap as updateMenuState, with the zone price and its possible
                    // reduction applied per change.
                    cost = amount * ItemTable.items[GameData.shopItems[zone][(scrollOffset + row) * 5 + col][0]][GameData.shopItems[zone][(scrollOffset + row) * 5 + col][1]][2] * 15
                            / 10 * (GameData.currentMap == 37 && GameData.taskStates[306] == 3 ? 8 : 10) / 10;
                    return;
                }
                if (MainGameCanvas.consumeKey(1)) {
                    amount = ++amount > 100 ? 1 : amount;
                    cost = amount * ItemTable.items[GameData.shopItems[zone][(scrollOffset + row) * 5 + col][0]][GameData.shopItems[zone][(scrollOffset + row) * 5 + col][1]][2] * 15
                            / 10 * (GameData.currentMap == 37 && GameData.taskStates[306] == 3 ? 8 : 10) / 10;
                    return;
                }
                if (MainGameCanvas.consumeKey(4112)) {
                    if (Game.money < cost) {
                        Dialog.getInstance().show(5, "\u91d1\u94b1\u4e0d\u8db3\uff01".toCharArray());
                        pendingAction = 1;
                        return;
                    }
                    Dialog.getInstance().show(5, "\u8d2d\u4e70\u6210\u529f\uff01".toCharArray());
                    Game.addMoney(-cost);
                    Game.getInstance().addItem(ItemTable.create(GameData.shopItems[zone][(scrollOffset + row) * 5 + col][0], GameData.shopItems[zone][(scrollOffset + row) * 5 + col][1], amount));
                    pendingAction = 2;
                    return;
                }
                if (MainGameCanvas.consumeKey(8192)) {
                    subState = 2;
                }
                return;
            case 4:
                if (BattleScene.dialogOpen) {
                    if (MainGameCanvas.consumeKey(12304)) {
                        BattleScene.dialogOpen = false;
                        listSize = 0;
                        for (int i = Game.inventory[1].length - 1; i >= 0; i--) {
                            if (Game.inventory[1][i][2] != 0) {
                                listSize = i + 1;
                                break;
                            }
                        }
                        if (listSize <= 0) {
                            optionIndex = 0;
                            subState = 0;
                            return;
                        }
                        optionIndex = 0;
                        subState = 1;
                    }
                    return;
                }
                if (MainGameCanvas.consumeKey(2)) {
                    amount = --amount <= 0 ? (int) selectedEntry[2] : amount;
                    cost = ItemTable.items[selectedEntry[0]][selectedEntry[1]][2] * amount;
                    return;
                }
                if (MainGameCanvas.consumeKey(1)) {
                    amount = ++amount > selectedEntry[2] ? 1 : amount;
                    cost = ItemTable.items[selectedEntry[0]][selectedEntry[1]][2] * amount;
                    return;
                }
                if (MainGameCanvas.consumeKey(4112)) {
                    Game.addMoney(cost);
                    Game.getInstance().removeItem(selectedEntry[0], selectedEntry[1], amount);
                    listSize = 0;
                    for (int i = Game.inventory[1].length - 1; i >= 0; i--) {
                        if (Game.inventory[1][i][2] != 0) {
                            listSize = i + 1;
                            break;
                        }
                    }
                    if (listSize <= 0) {
                        optionIndex = 0;
                        subState = 0;
                    } else if ((row + scrollOffset) * 5 + col >= listSize) {
                        col--;
                        if (col < 0) {
                            if (scrollOffset > 0) {
                                scrollOffset--;
                            } else {
                                row--;
                            }
                            col = 4;
                        }
                    }
                    if (slot == 1) {
                        countUnlocked();
                    }
                    Dialog.getInstance().show(5, "\u51fa\u552e\u6210\u529f\uff01".toCharArray());
                    return;
                }
                if (MainGameCanvas.consumeKey(8192)) {
                    subState = 2;
                    return;
                }
                if (MainGameCanvas.consumeKey(4112)) {
                    optionIndex = 0;
                    subState = 1;
                }
                return;
            case 5:
                if (!ShopMenu.getInstance().update()) {
                    BattleScene.panelOpen = false;
                    BattleScene.requestRedraw();
                    subState = 2;
                }
                return;
            case 6:
                if (BattleScene.dialogOpen) {
                    if (MainGameCanvas.consumeKey(12304)) {
                        BattleScene.dialogOpen = false;
                        tab = 0;
                        subState = 1;
                    }
                    return;
                }
                if (MainGameCanvas.consumeKey(2)) {
                    tab = --tab < 0 ? 3 : tab;
                    return;
                }
                if (MainGameCanvas.consumeKey(1)) {
                    tab = ++tab > 3 ? 0 : tab;
                    return;
                }
                if (MainGameCanvas.consumeKey(4112)) {
                    selectedEntry = Game.inventory[1][(row + scrollOffset) * 5 + col];
                    Game.setShortcut(tab, selectedEntry[0], selectedEntry[1]);
                    Dialog.getInstance().show(5, "\u8bbe\u7f6e\u6210\u529f\uff01".toCharArray());
                    return;
                }
                if (MainGameCanvas.consumeKey(8192)) {
                    tab = 0;
                    subState = 2;
                }
                return;
            case 7: {
                if (BattleScene.dialogOpen) {
                    if (MainGameCanvas.consumeKey(12304)) {
                        BattleScene.dialogOpen = false;
                        optionIndex = 0;
                        subState = 0;
                    }
                    return;
                }
                // timed key sequence: the price discount depends on how many keys were hit in order
                boolean done = false;
                // Lead-in: while hitTimer is negative it only counts up toward 0, and no key is
                // checked.
                if (hitTimer < 0) {
                    hitTimer++;
                    return;
                }
                hitTimer++;
                // At 100 ticks the attempt ends with the steps hit so far.
                if (hitTimer >= 100) {
                    done = true;
                }
                // Each key press is checked against pattern[tab]: values 0 to 3 expect key masks
                // 2, 1, 8 and 4. A match marks the step hit and moves on, while any other key ends
                // the attempt.
                if (MainGameCanvas.keyState != 0) {
                    switch (pattern[tab]) {
                        case 0:
                            if (MainGameCanvas.consumeKey(2)) {
                                hitResults[tab] = -1;
                                tab++;
                                break;
                            }
                            done = true;
                            break;
                        case 1:
                            if (MainGameCanvas.consumeKey(1)) {
                                hitResults[tab] = -1;
                                tab++;
                                break;
                            }
                            done = true;
                            break;
                        case 2:
                            if (MainGameCanvas.consumeKey(8)) {
                                hitResults[tab] = -1;
                                tab++;
                                break;
                            }
                            done = true;
                            break;
                        case 3:
                            if (MainGameCanvas.consumeKey(4)) {
                                hitResults[tab] = -1;
                                tab++;
                                break;
                            }
                            done = true;
                            break;
                        default:
                            break;
                    }
                    if (tab >= pattern.length) {
                        done = true;
                    }
                    // On finishing, a full run marks the last step hit again, and otherwise the
                    // current step is marked -2.
                    if (done) {
                        if (tab >= pattern.length) {
                            hitResults[tab - 1] = -1;
                        } else {
                            hitResults[tab] = -2;
                        }
                    }
                }
                if (done) {
                    // Price factor in tenths: tab of 6 or more gives 5, half price, and anything
                    // less gives 10, full price. The percentage shown is tab * 100 / 6.
                    int n = tab >= hitResults.length ? 5 : tab >= 12 ? 7 : tab >= 6 ? 9 : 10;
                    if (n == 10) {
                        Dialog.getInstance().show(5,
                                ("\u6210\u529f\u7387" + tab * 100 / hitResults.length
                                + "%,\u539f\u4ef7\u8d2d\u4e70\u6210\u529f\uff01").toCharArray());
                    } else {
                        Dialog.getInstance().show(5,
                                ("\u6210\u529f\u7387" + tab * 100 / hitResults.length
                                + "%," + n + "\u6298\u8d2d\u4e70\u6210\u529f\uff01")
                                .toCharArray());
                    }
                    // Charges cost * n / 10, so a cost of 150 with n 5 takes 75, then adds the
                    // item and sets pendingAction 2.
                    Game.addMoney(-cost * n / 10);
                    Game.getInstance().addItem(ItemTable.create(GameData.shopItems[zone][(scrollOffset + row) * 6 + col][0], GameData.shopItems[zone][(scrollOffset + row) * 6 + col][1], amount));
                    pendingAction = 2;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the zone shop. The layout matches drawItemGrid, but items come from
     * GameData.shopItems[zone] and sub-state 7 draws the sequence screen.
     */
    public final void drawFrame(Graphics g) {
        g.setColor(2237484);
        g.fillRect(0, 28, 176, 98);
        g.fillRect(0, 128, 176, 70);
        for (int n = 0; n < 2; n++) {
            Draw.drawBorder(g, 4 + n * 88 + (slot == n ? -4 : 0), 7, n == slot ? 88 : 80, 23);
        }
        Draw.drawBorder(g, 0, 28, 176, 98);
        Draw.drawBorder(g, 0, 128, 176, 70);
        drawScrollbar(g, 98, scrollOffset + row, listSize % 5 == 0 ? listSize / 5 - 1 : listSize / 5, 160, 28);
        g.setColor(2237484);
        g.fillRect(2 + 88 * slot, 9, 84, 21);
        for (int tabIndex = 0; tabIndex < 2; tabIndex++) {
            // Tab labels are read from entries 2 and 1 of frameIndices[6], in that order.
            Draw.drawText(g, frameIndices[6][2 - tabIndex], slot == tabIndex ? 2 : 4, 45 + tabIndex * 88 - (slot == tabIndex ? 0 : 2), 19 + (slot == tabIndex ? 0 : 1), 2);
        }
        for (int gridRow = 0; gridRow < 3; gridRow++) {
            for (int gridCol = 0; gridCol < 5; gridCol++) {
                g.setColor(8395583);
                g.drawRect(6 + gridCol * 30, 32 + gridRow * 30, 29, 29);
                Draw.drawSlotBox(g, 7 + gridCol * 30, 33 + gridRow * 30, 28, 28, false);
            }
        }
        int end = listSize;
        if ((scrollOffset + 3) * 5 < listSize) {
            end = (scrollOffset + 3) * 5;
        }
        if (slot == 0) {
            for (int cell = scrollOffset * 5; cell < end; cell++) {
                drawItemIcon(g, GameData.shopItems[zone][cell][0], GameData.shopItems[zone][cell][1], 35 + cell % 5 * 30, 61 + (cell / 5 - scrollOffset) * 30);
            }
            cursorX = GameData.shopItems[zone][(row + scrollOffset) * 5 + col][0];
            cursorY = GameData.shopItems[zone][(row + scrollOffset) * 5 + col][1];
        } else {
            for (int cell = scrollOffset * 5; cell < end; cell++) {
                drawItemWithCount(g, Game.inventory[1][cell][0], Game.inventory[1][cell][1], Game.inventory[1][cell][2], 35 + cell % 5 * 30, 61 + (cell / 5 - scrollOffset) * 30);
            }
            short[] arrs = Game.inventory[1][(row + scrollOffset) * 5 + col];
            cursorX = arrs[0];
            cursorY = arrs[1];
        }
        if (listSize > 0) {
            drawItemSprite(g, cursorX, cursorY, 15, 134, 0);
            Draw.drawText(g, frameIndices[8][8], 3, 88, 134, 0);
            Draw.drawNumber(g, ItemTable.items[cursorX][cursorY][2] * 15 / (slot == 0 ? 10 : 15), 113, 134, 7, 0);
            drawItemDesc(g, cursorX, cursorY, 4, 149, 14);
        }
        drawMoney(g, 257);
        animFrame++;
        if (animFrame > 5) {
            animFrame = 0;
        }
        switch (subState) {
            case 0:
                drawCursorFrame(g, 2, 83, 17, 2 + slot * 88, 9);
                return;
            case 1:
                drawCursorFrame(g, 1, 28, 28, 7 + col * 30, 32 + row * 30);
                return;
            case 2:
                drawCursorFrame(g, 2, 27, 27, 7 + col * 30, 33 + row * 30);
                drawPanelBox(g, 58, 104 - menuOptions[menuMode].length * 18 / 2 - 20, 60, menuOptions[menuMode].length * 18 + 34, false);
                drawCursorFrame(g, 2, 26, 14, 74, 104 - menuOptions[menuMode].length * 18 / 2 - 2 + optionIndex * 18);
                for (int option = 0; option < menuOptions[menuMode].length; option++) {
                    Draw.drawText(g, frameIndices[8][menuOptions[menuMode][option]], optionIndex == option ? 3 : 0, 88,
                            104 - menuOptions[menuMode].length * 18 / 2 + 6 + option * 18, 2);
                }
                return;
            case 3:
                drawCursorFrame(g, 2, 27, 27, 7 + col * 30, 33 + row * 30);
                drawPanelBox(g, 28, 48, 120, 106, true);
                Draw.drawText(g, frameIndices[8][7], 0, 88, 68, 2);
                Draw.drawText(g, frameIndices[8][3], 0, 58, 87, 2);
                Draw.drawText(g, frameIndices[8][4], 0, 58, 105, 2);
                Draw.drawNumber(g, amount, 105, 87, 1, 3);
                Draw.drawNumber(g, cost, 105, 105, 1, 3);
                if (amount > 1) {
                    Draw.drawArrow(g, 83 + (animFrame % 5 == 0 ? 2 : 0), 82, 5, 0);
                }
                if (amount < 100) {
                    Draw.drawArrow(g, 125 - (animFrame % 5 == 0 ? 2 : 0), 82, 5, 1);
                }
                return;
            case 4:
                drawCursorFrame(g, 2, 27, 27, 7 + col * 30, 33 + row * 30);
                drawPanelBox(g, 28, 48, 120, 106, true);
                Draw.drawText(g, frameIndices[8][2], 0, 88, 68, 2);
                Draw.drawText(g, frameIndices[8][3], 0, 58, 87, 2);
                Draw.drawText(g, frameIndices[8][4], 0, 58, 105, 2);
                Draw.drawNumber(g, amount, 105, 87, 1, 3);
                Draw.drawNumber(g, cost, 105, 105, 1, 3);
                if (amount > 1) {
                    Draw.drawArrow(g, 83 + (animFrame % 5 == 0 ? 5 : 0), 82, 5, 0);
                }
                if (amount < selectedEntry[2]) {
                    Draw.drawArrow(g, 125 - (animFrame % 5 == 0 ? 5 : 0), 82, 5, 1);
                }
                return;
            case 6:
                drawPanelBox(g, 21, 49, 135, 62, false);
                drawShortcutBar(g, 92, tab);
                return;
            case 7:
                drawPanelBox(g, -22, 9, 220, 190, false);
                g.setColor(16777215);
                g.drawString("\u89c4\u5b9a\u65f6\u95f4\u5185\uff0c", 88, 16, Graphics.TOP | Graphics.HCENTER);
                g.drawString("\u4f9d\u6b21\u6309\u5b8c\u65b9\u5411\u952e\uff1a", 88, 36, Graphics.TOP | Graphics.HCENTER);
                // Sequence steps are laid out six per line, 30 px apart.
                for (int hit = 0; hit < pattern.length; hit++) {
                    if (hitResults[hit] == -1) {
                        ((FrameSprite) null).drawParts(g, 4 + pattern[hit], 8 + hit % 6 * 30, 84 + hit / 6 * 30);
                    } else if (hitResults[hit] == -2) {
                        ((FrameSprite) null).drawParts(g, 8 + pattern[hit], 8 + hit % 6 * 30, 84 + hit / 6 * 30);
                    } else {
                        ((FrameSprite) null).drawParts(g, 0 + pattern[hit], 8 + hit % 6 * 30, 84 + hit / 6 * 30);
                    }
                }
                g.setColor(0);
                g.drawRect(38, 184, 100, 5);
                g.setColor(16711680);
                // The timer bar grows 1 px per tick up to 100. During the lead-in a countdown
                // number -hitTimer / 16 + 1 is shown, so hitTimer -40 shows 3.
                g.fillRect(38, 184, hitTimer < 0 ? 0 : hitTimer, 5);
                if (hitTimer < 0) {
                    drawPanelBox(g, 58, 74, 60, 60, false);
                    Draw.drawNumber(g, -hitTimer / 16 + 1, 88, 104, 0, 3);
                }
                break;
            default:
                break;
        }
    }
}
