/*
 * Runs an event script in which each row of a byte table is one instruction, with the opcode in
 * byte 0 and operands after it. loadScript fills the text and instruction tables. Entry points
 * such as checkTriggers, onTriggerAt, onItemUsed, onEventTrigger and jumpToLabel place
 * programCounter, and run() then executes rows back to back until one has to wait. While a row
 * waits, executeCurrent updates it once per run() call and calls advance when it is done. The
 * registers array carries each waiting row's parameters from executeInstruction to executeCurrent.
 * Block markers let several waiting commands be saved and ticked side by side.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One shared instance, obtained through getInstance, holds the loaded script and all execution
 * state. Every entry point and every tick works on the same fields.
 */
public final class ScriptRunner {
    /**
     * Text read from the d<id>.hy resource. Instructions address it with an index built from two
     * bytes, and option menus read the entries that follow a prompt.
     */
    private String[] stringTable;
    /**
     * Up to 20 register snapshots captured while a block is collected. Element 0 of each row is
     * that command's remaining tick count, and a zero there marks the slot as free or finished.
     */
    private int[][] savedCommands;
    /**
     * Opcode belonging to each snapshot slot. During replay it is swapped into the current script
     * row so that executeCurrent dispatches on it.
     */
    private byte[] savedOpcodes;
    /**
     * One more than the highest slot whose counter was non-zero when collection ended; replay
     * scans only that many slots.
     */
    private int savedCount;

    /**
     * Instruction rows read from the e<id>.hy resource. Byte 0 of a row is the opcode, and the
     * layout of the remaining bytes depends on that opcode.
     */
    private byte[][] script;
    private static ScriptRunner instance;
    /**
     * Scratch values shared by the two stages of an instruction. executeInstruction fills them
     * when a row starts waiting, and executeCurrent reads and updates them on each tick. Element 0
     * is usually the remaining tick count and element 1 the sub-kind.
     */
    private int[] registers = new int[13];
    /**
     * Index of the current row. loadScript sets it to -1, so a plain advance lands on row 0.
     */
    private int programCounter;
    /**
     * True while a row is parked and executeCurrent should update it each tick.
     */
    private boolean moving = false;
    /**
     * True from a block's opening opcode 9 until its saved commands have drained or opcode 9/3
     * discards them. While it is set, run() replays the snapshots on every call.
     */
    private boolean inBlock = false;
    /**
     * Keeps the loop in run() executing rows. setWaiting and startTimer clear it, and advance sets
     * it again.
     */
    private boolean running = true;
    /**
     * Set only while run() replays snapshots. It turns advance, startTimer and setWaiting into
     * no-ops, so a replayed command that reaches zero ticks cannot move the main counter or stop
     * the script.
     */
    private boolean executing = false;
    /**
     * Raised by opcode 13 right after it jumps to its label. This class only ever sets it.
     */
    public static boolean pendingCutscene = false;
    /**
     * Block mode, taken from opcode 9 sub-kind 1 (stored as 0) or 2 (stored as 1). In mode 0 the
     * main script halts until the block's commands finish; in mode 1 it keeps running alongside
     * them.
     */
    private byte mode = 0;

    private GameData gameData = GameData.getInstance();
    /**
     * Set by enterBlock and cleared when the block drains. While it is set, a new opcode 9/0
     * collects nothing, because its scan loop condition fails at once.
     */
    private boolean blockEnded = false;

    /**
     * Five slots of sprite-index lists for moves that act on several sprites. A move claims the
     * first null slot and frees it on its last tick.
     */
    private int[][] spriteGroups = new int[5][];

    /**
     * Two text prompts along the bottom edge, slot 0 on the left and slot 1 on the right.
     */
    private boolean[] dialogVisible = new boolean[2];
    private String[] dialogText = new String[2];
    /**
     * Label each prompt jumps to when its key is pressed.
     */
    private byte[] dialogKey = new byte[2];

    /**
     * Set by opcode 6/5 when BattleScene had not flagged yet. The next advance then raises
     * BattleScene.flagged in its place.
     */
    private boolean waitingForSignal;

    /**
     * Rows of (type, value) queued by addExperience. Type 0 is an experience change and type 1 a
     * newly reached level; executeCurrent shows them one at a time.
     */
    private int[][] messageLog;

    private ScriptRunner() {
    }

    /**
     * Creates the instance on first use. The check has no synchronisation.
     */
    public static ScriptRunner getInstance() {
        if (instance == null) {
            instance = new ScriptRunner();
        }
        return instance;
    }

    /**
     * Drops the loaded text, the instructions and any pending signal. programCounter, the block
     * buffers and the registers keep their values, so loadScript must run before anything reads
     * script again.
     */
    public final void reset() {
        this.stringTable = null;
        this.script = null;
        this.waitingForSignal = false;
    }

    /**
     * Moves to the next row and lets run()'s loop continue. While a block is being replayed it
     * does nothing, so a finished replayed command cannot shift the counter. A signal left pending
     * by opcode 6/5 is handed over to BattleScene here, and only once.
     */
    public final void advance() {
        if (this.executing) {
            return;
        }
        this.moving = false;
        this.running = true;
        this.programCounter++;
        if (this.waitingForSignal) {
            BattleScene.getInstance().flagged = true;
            this.waitingForSignal = false;
        }
    }

    /**
     * Stops the script completely: the loop ends, and executeCurrent returns at once because
     * moving is false. Nothing happens again until an entry point or advance sets running. The
     * getInstance and clock calls here discard their results.
     */
    private void startTimer() {
        if (this.executing) {
            return;
        }
        this.running = false;
        this.moving = false;
        Game.getInstance();
        System.currentTimeMillis();
    }

    /**
     * Parks the script on the current row. The loop in run() ends, and executeCurrent updates this
     * row on every call until the row calls advance.
     */
    private void setWaiting() {
        if (this.executing) {
            return;
        }
        this.moving = true;
        this.running = false;
    }

    /**
     * Runs at a block's closing marker. It steps past the marker and sets blockEnded, so the
     * replay in run() begins on the next call. Mode 0 clears running so the main script waits for
     * the block; mode 1 keeps the loop going.
     */
    private void enterBlock() {
        this.inBlock = true;
        this.programCounter++;
        this.blockEnded = true;
        switch (this.mode) {
            case 0:
                this.running = false;
                return;
            case 1:
                this.running = true;
                break;
            default:
                break;
        }
    }

    /**
     * Per-tick driver with three steps. First it executes rows back to back until one waits or
     * stops the script. Inside a block it then gives every saved command one tick. Last, it ticks
     * the row the main script is parked on.
     */
    public final void run() {
        while (this.running) {
            executeInstruction();
        }
        if (this.inBlock) {
            // replay every command saved by the block, each with its own registers
            this.executing = true;
            // Stays 1 only when every saved counter has already reached zero; that is how the
            // block is recognised as finished.
            int noneRan = 1;
            boolean savedMoving = this.moving;
            // The row's real opcode and the live register array are set aside because the replay
            // borrows both. They are restored right after the loop, before the main row is ticked.
            byte savedOp = this.script[this.programCounter][0];
            int[] savedRegisters = this.registers;
            for (int idx = 0; idx < this.savedCount; idx++) {
                // Only snapshots with ticks left are run. executeCurrent decrements element 0 of
                // the borrowed row, so each snapshot counts itself down across calls. For example,
                // a move saved with 12 ticks is stepped on twelve successive calls and is skipped
                // after that.
                if (this.savedCommands[idx][0] > 0) {
                    this.script[this.programCounter][0] = this.savedOpcodes[idx];
                    this.registers = this.savedCommands[idx];
                    // Without this, executeCurrent would return immediately.
                    this.moving = true;
                    executeCurrent();
                    noneRan = 0;
                }
            }
            this.script[this.programCounter][0] = savedOp;
            this.registers = savedRegisters;
            this.moving = false;
            this.executing = false;
            // The block is finished: the snapshots and group slots are released and both block
            // flags are cleared. In mode 0 the main script then resumes from the row after the
            // marker.
            if (noneRan != 0) {
                this.savedCommands = null;
                this.savedOpcodes = null;
                for (int idx = 0; idx < this.spriteGroups.length; idx++) {
                    this.spriteGroups[idx] = null;
                }
                this.inBlock = false;
                this.blockEnded = false;
                switch (this.mode) {
                    case 0:
                        this.running = true;
                        break;
                    default:
                        break;
                }
            }
            // In mode 1 the main script may be parked on a row of its own. Its moving flag,
            // cleared for the replay, is restored before the final tick below.
            if (this.mode == 1) {
                this.moving = savedMoving;
            }
        }
        // Ticks the main parked row. It does nothing unless moving is set.
        executeCurrent();
    }

    /**
     * Performs one tick of the waiting row, chosen by the row's opcode and by the sub-kind kept in
     * registers[1]. Many branches count registers[0] down and call advance at zero. Others poll a
     * scene or menu and advance once it reports completion. Opcodes without a case here return and
     * stay parked.
     */
    private void executeCurrent() {
        if (!this.moving) {
            return;
        }
        done:
        switch (this.script[this.programCounter][0]) {
            // Camera pan. Sub-kind 3 was started through BattleScene.panTo, so it finishes on its
            // first tick.
            case 1:
                if (this.registers[1] == 3) {
                    advance();
                    return;
                }
                // Sub-kinds 0 and 2 recompute the step each tick as the remaining distance divided
                // by the remaining ticks, which reaches the target exactly despite integer
                // division. For example, scroll 100 with target 303 over 4 ticks gives steps 50,
                // 51, 51 and 51 and ends at 303. Sub-kind 1 keeps the fixed step stored when it
                // started.
                switch (this.registers[1]) {
                    case 0:
                        this.registers[5] = (this.registers[2] - BattleScene.scrollX) / this.registers[0];
                        this.registers[6] = (this.registers[3] - BattleScene.scrollY) / this.registers[0];
                        break;
                    case 2:
                        // Sub-kind 2 follows the sprite in registers[4]. The offsets 88 and 104
                        // are half of the 176 and 208 spans used in the clamps, so the sprite ends
                        // at the middle of the view.
                        this.registers[5] = ((BattleScene.sprites[this.registers[4]].worldX - 88) - BattleScene.scrollX) / this.registers[0];
                        this.registers[6] = ((BattleScene.sprites[this.registers[4]].worldY - 104) - BattleScene.scrollY) / this.registers[0];
                        break;
                    default:
                        break;
                }
                BattleScene.scrollX += this.registers[5];
                BattleScene.scrollY += this.registers[6];
                // Keeps scroll between 0 and mapWidth-176, or at 0 when the map is narrower than
                // 176. The next line does the same vertically with mapHeight and 208.
                BattleScene.scrollX = BattleScene.scrollX < 0 ? 0 : BattleScene.scrollX > BattleScene.getInstance().mapWidth - 176 ? BattleScene.getInstance().mapWidth - 176 > 0 ? BattleScene.getInstance().mapWidth - 176 : 0 : BattleScene.scrollX;
                BattleScene.scrollY = BattleScene.scrollY < 0 ? 0 : BattleScene.scrollY > BattleScene.getInstance().mapHeight - 208 ? BattleScene.getInstance().mapHeight - 208 > 0 ? BattleScene.getInstance().mapHeight - 208 : 0 : BattleScene.scrollY;
                // The counter is decremented after the step, so a count of N moves the camera N
                // times.
                this.registers[0]--;
                if (this.registers[0] > 0) {
                    break;
                } else {
                    advance();
                    return;
                }
            // Sprite move. registers[1] selects the target: 0 an absolute point in registers 3 and
            // 4, 1 a fixed step per tick, 2 another sprite in registers[8], 3 and 4 a point
            // relative to the scroll origin in registers 8 and 9, and 5 another sprite plus the
            // offset in registers 11 and 12. Each target re-aims using the remaining ticks, as the
            // camera pan does.
            case 2:
                switch (this.registers[1]) {
                    case 0:
                        // For sprite type 7, registers[2] holds a spriteGroups slot rather than a
                        // sprite index, and the group's first sprite serves as the reference
                        // position.
                        if (this.registers[10] == 7) {
                            this.registers[6] = (this.registers[3] - BattleScene.sprites[this.spriteGroups[this.registers[2]][0]].worldX) / this.registers[0];
                            this.registers[7] = (this.registers[4] - BattleScene.sprites[this.spriteGroups[this.registers[2]][0]].worldY) / this.registers[0];
                            break;
                        }
                        this.registers[6] = (this.registers[3] - BattleScene.sprites[this.registers[2]].worldX) / this.registers[0];
                        this.registers[7] = (this.registers[4] - BattleScene.sprites[this.registers[2]].worldY) / this.registers[0];
                        break;
                    case 1:
                        this.registers[6] = this.registers[3];
                        this.registers[7] = this.registers[4];
                        break;
                    case 2:
                        if (this.registers[10] == 7) {
                            this.registers[6] = (BattleScene.sprites[this.registers[8]].worldX - BattleScene.sprites[this.spriteGroups[this.registers[2]][0]].worldX) / this.registers[0];
                            this.registers[7] = (BattleScene.sprites[this.registers[8]].worldY - BattleScene.sprites[this.spriteGroups[this.registers[2]][0]].worldY) / this.registers[0];
                            break;
                        }
                        this.registers[6] = (BattleScene.sprites[this.registers[8]].worldX - BattleScene.sprites[this.registers[2]].worldX) / this.registers[0];
                        this.registers[7] = (BattleScene.sprites[this.registers[8]].worldY - BattleScene.sprites[this.registers[2]].worldY) / this.registers[0];
                        break;
                    case 3:
                    case 4:
                        if (this.registers[10] == 7) {
                            this.registers[6] = ((BattleScene.scrollX + this.registers[8]) - BattleScene.sprites[this.spriteGroups[this.registers[2]][0]].worldX) / this.registers[0];
                            this.registers[7] = ((BattleScene.scrollY + this.registers[9]) - BattleScene.sprites[this.spriteGroups[this.registers[2]][0]].worldY) / this.registers[0];
                            break;
                        }
                        this.registers[6] = ((BattleScene.scrollX + this.registers[8]) - BattleScene.sprites[this.registers[2]].worldX) / this.registers[0];
                        this.registers[7] = ((BattleScene.scrollY + this.registers[9]) - BattleScene.sprites[this.registers[2]].worldY) / this.registers[0];
                        break;
                    case 5:
                        this.registers[6] = ((BattleScene.sprites[this.registers[8]].worldX + this.registers[11]) - BattleScene.sprites[this.registers[2]].worldX) / this.registers[0];
                        this.registers[7] = ((BattleScene.sprites[this.registers[8]].worldY + this.registers[12]) - BattleScene.sprites[this.registers[2]].worldY) / this.registers[0];
                        break;
                    default:
                        break;
                }
                // Sprite types 3, 5, 6, 8 and 10 always keep a single sprite index in
                // registers[2]. The camera follows that sprite unless the move is screen-relative
                // (kind 3) or registers[5] holds a non-zero flag.
                switch (this.registers[10]) {
                    case 3:
                    case 5:
                    case 6:
                    case 8:
                    case 10:
                        BattleScene.sprites[this.registers[2]].moveTo(this.registers[6], this.registers[7]);
                        if (this.registers[1] != 3 && this.registers[5] == 0) {
                            BattleScene.centerOn(BattleScene.sprites[this.registers[2]].worldX, BattleScene.sprites[this.registers[2]].worldY);
                        }
                        break;
                    default:
                        // For the other types registers[2] is normally a group slot. A tick count
                        // of zero falls back to moving a single sprite.
                        if (this.registers[0] == 0) {
                            BattleScene.sprites[this.registers[2]].moveTo(this.registers[6], this.registers[7]);
                            if (this.registers[1] != 3 && this.registers[5] == 0) {
                                BattleScene.centerOn(BattleScene.sprites[this.registers[2]].worldX, BattleScene.sprites[this.registers[2]].worldY);
                                break;
                            }
                        } else if (this.spriteGroups[this.registers[2]] == null) {
                            break;
                        } else {
                            for (int idx = 0; idx < this.spriteGroups[this.registers[2]].length; idx++) {
                                BattleScene.sprites[this.spriteGroups[this.registers[2]][idx]].moveTo(this.registers[6], this.registers[7]);
                            }
                            // The camera follows a group only when it contains exactly one sprite.
                            if (this.spriteGroups[this.registers[2]].length == 1 && this.registers[1] != 3 && this.registers[5] == 0) {
                                BattleScene.centerOn(BattleScene.sprites[this.spriteGroups[this.registers[2]][0]].worldX, BattleScene.sprites[this.spriteGroups[this.registers[2]][0]].worldY);
                            }
                            // On the last tick the slot is released so later moves can claim it.
                            if (this.registers[0] <= 1) {
                                this.spriteGroups[this.registers[2]] = null;
                                break;
                            }
                        }
                        break;
                }
                this.registers[0]--;
                if (this.registers[0] > 0) {
                    break;
                } else {
                    advance();
                    return;
                }
            // Plain countdown. It holds the animation length set by opcode 3/2.
            case 3:
                this.registers[0]--;
                if (this.registers[0] > 0) {
                    break;
                } else {
                    advance();
                    return;
                }
            // Sub-kind 1 drives a zone load started by opcode 4/1, calling updateZoneLoad each
            // tick. This branch never advances by itself.
            case 4:
                switch (this.registers[1]) {
                    case 1:
                        Game.getInstance().updateZoneLoad();
                        return;
                    case 2:
                        // Sub-kind 2 shows queued experience messages, one each time no dialog is
                        // open. registers[0] is the next entry and registers[2] the count. Once
                        // all are shown, the log is dropped, Game.waitFlag is cleared and the
                        // script moves on.
                        if (!BattleScene.dialogOpen) {
                            if (this.registers[0] < this.registers[2]) {
                                switch (this.messageLog[this.registers[0]][0]) {
                                    case 0:
                                        // A negative value is shown as a loss (with its sign
                                        // removed) and any other value as a gain. The name shown
                                        // is the one at Game.nameIndex[0].
                                        Dialog.getInstance().showText(GameData.characterNames[Game.nameIndex[0]].toCharArray(), this.messageLog[this.registers[0]][1] < 0 ? ("失去经验:" + -this.messageLog[this.registers[0]][1]).toCharArray() : ("获得经验:" + this.messageLog[this.registers[0]][1]).toCharArray());
                                        break;
                                    case 1:
                                        Dialog.getInstance().showText(GameData.characterNames[Game.nameIndex[0]].toCharArray(), ("升级到:" + this.messageLog[this.registers[0]][1] + "级！").toCharArray());
                                        break;
                                    default:
                                        break;
                                }
                                this.registers[0]++;
                                return;
                            }
                            this.messageLog = null;
                            Game.waitFlag = false;
                            advance();
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Waits until the dialog opened by showReward is closed.
            case 5:
                switch (this.registers[1]) {
                    case 0:
                        if (!BattleScene.dialogOpen) {
                            advance();
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Sub-kind 0 waits for the screen transition to end. Sub-kind 1 counts down the shake
            // length stored by opcode 6/1.
            case 6:
                switch (this.registers[1]) {
                    case 0:
                        if (!MainGameCanvas.getInstance().transitionActive) {
                            advance();
                            break done;
                        }
                        break;
                    case 1:
                        this.registers[0]--;
                        if (this.registers[0] > 0) {
                            break;
                        } else {
                            advance();
                            return;
                        }
                    default:
                        break;
                }
                return;
            // Polls whatever opcode 8 opened, using the sub-kind that opcode copied into
            // registers[1].
            case 8:
                switch (this.registers[1]) {
                    case 0: {
                        // A negative result means no choice has been made yet. A choice is stored
                        // in the variable addressed by bytes 2 and 3 of the current row.
                        int choice = BattleScene.getInstance().pollChoice();
                        if (choice < 0) {
                            return;
                        }
                        GameData.variables[MathUtil.pack(this.script[this.programCounter][2], this.script[this.programCounter][3])] = choice;
                        advance();
                        return;
                    }
                    case 1:
                        // The shop stays open for as long as update returns true.
                        if (ShopMenu.getInstance().update()) {
                            return;
                        }
                        BattleScene.panelOpen = false;
                        advance();
                        return;
                    case 2:
                        if (BattleScene.overlayOn) {
                            GameScreen.getInstance().updateInput();
                            break done;
                        }
                        advance();
                        return;
                    case 3:
                        // Sub-kinds 3 to 6 call run() right after advance, so the following rows
                        // start in the same tick instead of the next one.
                        if (GameScreen.loading) {
                            BattleScene.requestRedraw();
                            GameScreen.getInstance().updateStage();
                            break done;
                        }
                        advance();
                        run();
                        break done;
                    case 4:
                        if (BattleScene.loaded) {
                            if (GameScreen.getInstance().pollSelection() == -1) {
                                return;
                            }
                            BattleScene.getInstance().setStage(0);
                            break done;
                        }
                        advance();
                        run();
                        break done;
                    case 5:
                        // Ends once phase is 1, or once GameScreen is back in state 0. The second
                        // path also turns fastMode off.
                        if (BattleScene.phase == 1) {
                            advance();
                            run();
                            break done;
                        } else if (GameScreen.getInstance().state == 0) {
                            advance();
                            run();
                            BattleScene.fastMode = false;
                            break done;
                        } else {
                            GameScreen.getInstance().update();
                            break done;
                        }
                    case 6:
                        if (GameScreen.getInstance().updateHits()) {
                            return;
                        }
                        advance();
                        run();
                        BattleScene.fadeOnly = false;
                        break done;
                    case 7: {
                        // Besides the chosen index, a MathUtil.randomInt(0, 4) result is written
                        // to the variable addressed by bytes 4 and 5.
                        int targetValueIndex = BattleScene.getInstance().handleMenuInput();
                        if (targetValueIndex != -1) {
                            GameData.variables[MathUtil.pack(this.script[this.programCounter][2], this.script[this.programCounter][3])] = targetValueIndex;
                            GameData.variables[MathUtil.pack(this.script[this.programCounter][4], this.script[this.programCounter][5])] = MathUtil.randomInt(0, 4);
                            advance();
                            return;
                        }
                        return;
                    }
                    case 8:
                        advance();
                        return;
                    default:
                        return;
                }
            // Countdown of the length given to setResult.
            case 11:
                this.registers[0]--;
                if (this.registers[0] > 0) {
                    break;
                } else {
                    advance();
                    return;
                }
            // Runs after the transition started by startBattle has finished. It resumes the game,
            // returns the scene to stage 0, resets programCounter to row 0 and stops the script.
            case 16:
                if (!MainGameCanvas.getInstance().transitionActive) {
                    Game.getInstance().paused = false;
                    BattleScene.getInstance().setStage(0);
                    MainGameCanvas.getInstance().fadingOut = false;
                    this.programCounter = 0;
                    startTimer();
                    return;
                }
                return;
            // Waits for the opcode 20 dialog to close, then turns the overlay off before moving
            // on.
            case 20:
                if (!BattleScene.dialogOpen) {
                    BattleScene.overlayOn = false;
                    advance();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Slot 0 is drawn at the left and slot 1 at the right. Any other slot value throws an index
     * exception.
     */
    private void showDialog(byte slot, String text, byte key) {
        this.dialogVisible[slot] = true;
        this.dialogText[slot] = text;
        this.dialogKey[slot] = key;
    }

    /**
     * Hides the prompt and drops its text; the key label stays but is ignored while the prompt is
     * hidden.
     */
    private void hideDialog(byte slot) {
        this.dialogVisible[slot] = false;
        this.dialogText[slot] = null;
    }

    /**
     * Each visible prompt is drawn twice: first one pixel down and to the right in one colour,
     * then at its place in another, which gives a shadow.
     */
    public final void paint(Graphics graphics) {
        if (this.dialogVisible[0]) {
            Draw.drawString(graphics, this.dialogText[0], 5, 203, Graphics.BOTTOM | Graphics.LEFT, 16777215);
            Draw.drawString(graphics, this.dialogText[0], 4, 202, Graphics.BOTTOM | Graphics.LEFT, 12649224);
        }
        if (this.dialogVisible[1]) {
            Draw.drawString(graphics, this.dialogText[1], 171, 203, Graphics.BOTTOM | Graphics.RIGHT, 16777215);
            Draw.drawString(graphics, this.dialogText[1], 170, 202, Graphics.BOTTOM | Graphics.RIGHT, 12649224);
        }
    }

    /**
     * Each visible prompt listens for its own key code. When MainGameCanvas.consumeKey reports
     * that key, the script jumps to the prompt's label. Both slots are checked in order, so if
     * both keys are reported in one call the right-hand jump is taken last.
     */
    public final void handleDialogInput() {
        if (this.dialogVisible[0] && MainGameCanvas.consumeKey(4096)) {
            jumpToLabel(this.dialogKey[0]);
        }
        if (this.dialogVisible[1] && MainGameCanvas.consumeKey(8192)) {
            jumpToLabel(this.dialogKey[1]);
        }
    }

    /**
     * Reads text from /s/d<id>.hy and instructions from /s/e<id>.hy. An IOException while reading
     * either one is swallowed, and that field keeps its previous value.
     */
    public final void loadScript(int id) {
        String dataName = "d" + id;
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/s/" + dataName + ".hy"));
            this.stringTable = MathUtil.readStrings(stream);
            stream.close();
        } catch (IOException e) {
        }
        String scriptName = "e" + id;
        // Set before the instructions are read, so a plain advance starts at row 0.
        this.programCounter = -1;
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/s/" + scriptName + ".hy"));
            this.script = MathUtil.readScript(stream);
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Finds the first opcode 19 row for this item whose conditions all hold. Byte 2 is the
     * condition count, and each condition is three bytes from byte 3: a two-byte variable index
     * and the expected value. For example, a count of 2 uses bytes 3-5 and 6-8. Execution then
     * resumes on the row after the match; if no row matches, nothing changes.
     */
    public final void onItemUsed(int itemId) {
        int found = 0;
        for (int idx = 0; idx < this.script.length; idx++) {
            if (this.script[idx][0] == 19 && this.script[idx][1] == itemId) {
                int ok = 1;
                for (int k = 0; k < this.script[idx][2]; k++) {
                    if (GameData.variables[MathUtil.pack(this.script[idx][k * 3 + 3], this.script[idx][k * 3 + 4])] != this.script[idx][k * 3 + 5]) {
                        ok = 0;
                        break;
                    }
                }
                if (ok != 0) {
                    this.programCounter = idx;
                    BattleScene.getInstance().setStage(6);
                    advance();
                    return;
                }
            }
        }
    }

    /**
     * Same search for opcode 18 rows, matching the zone in byte 1 and the sub value in byte 2.
     * Byte 3 holds the condition count and the triples begin at byte 4.
     */
    public final void onTriggerAt(int zoneId, int sub) {
        int found = 0;
        for (int idx = 0; idx < this.script.length; idx++) {
            if (this.script[idx][0] == 18 && this.script[idx][1] == zoneId && this.script[idx][2] == sub) {
                int ok = 1;
                for (int k = 0; k < this.script[idx][3]; k++) {
                    if (GameData.variables[MathUtil.pack(this.script[idx][k * 3 + 4], this.script[idx][k * 3 + 5])] != this.script[idx][k * 3 + 6]) {
                        ok = 0;
                        break;
                    }
                }
                if (ok != 0) {
                    this.programCounter = idx;
                    BattleScene.getInstance().setStage(6);
                    advance();
                    return;
                }
            }
        }
        // No row matched, so the scene goes back to stage 1 and the script stops.
        abort();
    }

    /**
     * Places the counter one row before the opcode 16 row, so advance lands on it and the next
     * run() executes it. No conditions are checked here.
     */
    public final void onEventTrigger(byte eventId) {
        for (int idx = 0; idx < this.script.length; idx++) {
            if (this.script[idx][0] == 16 && this.script[idx][1] == eventId) {
                this.programCounter = idx - 1;
                Game.scene.switchMode(1);
                MainGameCanvas.keyState = 0;
                BattleScene.getInstance().setStage(6);
                advance();
                return;
            }
        }
    }

    /**
     * Starts the row at programCounter. A row either finishes at once and advances, often through
     * the shared advance at the end, or fills registers and calls setWaiting so executeCurrent can
     * finish it. Unknown opcodes return without advancing.
     */
    private void executeInstruction() {
        switch (this.script[this.programCounter][0]) {
            // Camera move. Bytes 2-3 and 4-5 give x and y, and bytes 6-7 the tick count. Kind 0
            // targets the point and kind 2 the sprite whose type and group are x and y. Kind 1
            // uses x and y as a fixed step per tick, and kind 3 hands the move to
            // BattleScene.panTo.
            case 1: {
                byte type = this.script[this.programCounter][1];
                int targetX = MathUtil.pack(this.script[this.programCounter][2], this.script[this.programCounter][3]);
                int targetY = MathUtil.pack(this.script[this.programCounter][4], this.script[this.programCounter][5]);
                int duration = MathUtil.pack(this.script[this.programCounter][6], this.script[this.programCounter][7]);
                int y = targetY;
                int x = targetX;
                byte kind = type;
                switch (kind) {
                    case 0:
                        break;
                    case 1:
                        this.registers[1] = kind;
                        this.registers[5] = x;
                        this.registers[6] = y;
                        this.registers[0] = duration;
                        this.setWaiting();
                        return;
                    case 2:
                        this.registers[4] = findSpriteIndex(x, y);
                        x = BattleScene.sprites[this.registers[4]].worldX;
                        y = BattleScene.sprites[this.registers[4]].worldY;
                        break;
                    case 3:
                        this.registers[1] = kind;
                        BattleScene.panTo(x, y, duration == 0);
                        this.setWaiting();
                        return;
                    default:
                        return;
                }
                // With no duration, the view jumps so the point sits 88 and 104 from its top-left
                // corner, then it is clamped. For example, x 50 gives scroll -38, which becomes 0.
                if (duration == 0) {
                    BattleScene.scrollX = x - 88;
                    BattleScene.scrollY = y - 104;
                    BattleScene.scrollX = BattleScene.scrollX < 0 ? 0 : BattleScene.scrollX > BattleScene.getInstance().mapWidth - 176 && BattleScene.getInstance().mapWidth - 176 >= 0 ? BattleScene.getInstance().mapWidth - 176 : BattleScene.scrollX;
                    BattleScene.scrollY = BattleScene.scrollY < 0 ? 0 : BattleScene.scrollY > BattleScene.getInstance().mapHeight - 208 && BattleScene.getInstance().mapHeight - 208 >= 0 ? BattleScene.getInstance().mapHeight - 208 : BattleScene.scrollY;
                    this.advance();
                    return;
                }
                // Otherwise the top-left target goes into registers 2 and 3, for executeCurrent to
                // approach over the given ticks.
                this.registers[1] = kind;
                this.registers[2] = x - 88;
                this.registers[3] = y - 104;
                this.registers[0] = duration;
                this.setWaiting();
                return;
            }
            case 2:
                // Kinds 5 and above are handled inline and read an extra offset pair from bytes
                // 12-15. Lower kinds go to executeMove.
                if (this.script[this.programCounter][1] >= 5) {
                    byte kind = this.script[this.programCounter][1];
                    byte spriteType = this.script[this.programCounter][2];
                    byte group = this.script[this.programCounter][3];
                    int x1 = MathUtil.pack(this.script[this.programCounter][4], this.script[this.programCounter][5]);
                    int y1 = MathUtil.pack(this.script[this.programCounter][6], this.script[this.programCounter][7]);
                    int duration = MathUtil.pack(this.script[this.programCounter][8], this.script[this.programCounter][9]);
                    short frameId = MathUtil.toShort(this.script[this.programCounter][10]);
                    byte flag = this.script[this.programCounter][11];
                    int x2 = MathUtil.pack(this.script[this.programCounter][12], this.script[this.programCounter][13]);
                    int y2 = MathUtil.pack(this.script[this.programCounter][14], this.script[this.programCounter][15]);
                    this.registers[10] = spriteType;
                    // Sprite types 3, 5, 6, 8 and 10 resolve to one sprite. Other types with a
                    // duration gather every sprite of that type and group into the first free
                    // spriteGroups slot, and the slot index then replaces the sprite index in
                    // registers[2].
                    switch (spriteType) {
                        case 3:
                        case 5:
                        case 6:
                        case 8:
                        case 10:
                            this.registers[2] = findSpriteIndex(spriteType, group);
                            BattleScene.sprites[this.registers[2]].setVisible(true);
                            if (frameId != -1) {
                                BattleScene.sprites[this.registers[2]].setFrame(frameId);
                                break;
                            }
                            break;
                        default:
                            if (duration == 0) {
                                this.registers[2] = findSpriteIndex(spriteType, group);
                                BattleScene.sprites[this.registers[2]].setVisible(true);
                                if (frameId != -1) {
                                    BattleScene.sprites[this.registers[2]].setFrame(frameId);
                                    break;
                                }
                            } else {
                                for (int slot = 0; slot < this.spriteGroups.length; slot++) {
                                    if (this.spriteGroups[slot] == null) {
                                        this.spriteGroups[slot] = collectSprites(spriteType, group, frameId);
                                        this.registers[2] = slot;
                                        break;
                                    }
                                }
                                break;
                            }
                            break;
                    }
                    // Without a duration, kind 5 places the sprite at the reference sprite plus
                    // the offset. The camera follows unless the flag is set.
                    if (duration == 0) {
                        switch (kind) {
                            case 5:
                                this.registers[3] = findSpriteIndex(x1, y1);
                                BattleScene.sprites[this.registers[2]].setPosition(BattleScene.sprites[this.registers[3]].worldX + x2, BattleScene.sprites[this.registers[3]].worldY + y2);
                                break;
                            default:
                                break;
                        }
                        if (kind != 3 && flag == 0) {
                            BattleScene.centerOn(BattleScene.sprites[this.registers[2]].worldX, BattleScene.sprites[this.registers[2]].worldY);
                        }
                        this.advance();
                        return;
                    }
                    this.registers[0] = duration;
                    this.registers[1] = kind;
                    this.registers[3] = x1;
                    this.registers[4] = y1;
                    this.registers[5] = flag;
                    this.registers[11] = x2;
                    this.registers[12] = y2;
                    // Kind 5 computes its first step now to choose a facing, and the larger axis
                    // decides. For example, step (-3, 1) gives 180 and step (1, 4) gives 90. The
                    // frame then comes from getSkillDamage(1), which requires the sprite to be a
                    // Unit.
                    switch (kind) {
                        case 5:
                            this.registers[8] = findSpriteIndex(x1, y1);
                            this.registers[6] = ((BattleScene.sprites[this.registers[8]].worldX + this.registers[11]) - BattleScene.sprites[this.registers[2]].worldX) / this.registers[0];
                            this.registers[7] = ((BattleScene.sprites[this.registers[8]].worldY + this.registers[12]) - BattleScene.sprites[this.registers[2]].worldY) / this.registers[0];
                            if (Math.abs(this.registers[6]) >= Math.abs(this.registers[7])) {
                                if (this.registers[6] >= 0) {
                                    BattleScene.sprites[this.registers[2]].angle = 0;
                                } else {
                                    BattleScene.sprites[this.registers[2]].angle = 180;
                                }
                            } else if (this.registers[7] >= 0) {
                                BattleScene.sprites[this.registers[2]].angle = 90;
                            } else {
                                BattleScene.sprites[this.registers[2]].angle = 270;
                            }
                            BattleScene.sprites[this.registers[2]].setFrame(((Unit) BattleScene.sprites[this.registers[2]]).getSkillDamage(1));
                            break;
                        default:
                            break;
                    }
                    this.setWaiting();
                    return;
                }
                executeMove(this.script[this.programCounter][1], this.script[this.programCounter][2], this.script[this.programCounter][3], MathUtil.pack(this.script[this.programCounter][4], this.script[this.programCounter][5]), MathUtil.pack(this.script[this.programCounter][6], this.script[this.programCounter][7]), MathUtil.pack(this.script[this.programCounter][8], this.script[this.programCounter][9]), MathUtil.toShort(this.script[this.programCounter][10]), this.script[this.programCounter][11]);
                return;
            case 3:
                // Sub-kind 7 only advances, and sub-kind 6 starts a battle using every byte from
                // byte 5 onward as an id. Other sub-kinds change sprites or units that match the
                // type in byte 2 and the group in byte 3, where group -1 matches any.
                if (this.script[this.programCounter][1] != 7) {
                    if (this.script[this.programCounter][1] == 6) {
                        int[] ids = new int[this.script[this.programCounter].length - 5];
                        for (int idx = 0; idx < ids.length; idx++) {
                            ids[idx] = this.script[this.programCounter][idx + 5];
                        }
                        Game.startBattleWith(this.script[this.programCounter][2], this.script[this.programCounter][3], this.script[this.programCounter][4], ids);
                        break;
                    } else {
                        byte op = this.script[this.programCounter][1];
                        byte targetKind = this.script[this.programCounter][2];
                        byte targetGroup = this.script[this.programCounter][3];
                        byte value = this.script[this.programCounter][4];
                        byte groupFilter = targetGroup;
                        byte kindFilter = targetKind;
                        byte opCode = op;
                        switch (opCode) {
                            case 4:
                            case 5:
                                // Sub-kinds 4 and 5 act on units rather than sprites and set their
                                // direction.
                                for (int idx = 0; idx < BattleScene.unitCount; idx++) {
                                    if (BattleScene.units[idx].kind == kindFilter && (groupFilter == -1 || BattleScene.units[idx].dataIndex == groupFilter)) {
                                        switch (opCode) {
                                            case 4:
                                                BattleScene.units[idx].direction = value;
                                                break;
                                            case 5:
                                                // Values 0, 1, 2 and 3 map to angles 270, 90, 180
                                                // and 0. Any other value reuses whatever
                                                // registers[1] already held.
                                                switch (this.script[this.programCounter][4]) {
                                                    case 0:
                                                        this.registers[1] = 270;
                                                        break;
                                                    case 1:
                                                        this.registers[1] = 90;
                                                        break;
                                                    case 2:
                                                        this.registers[1] = 180;
                                                        break;
                                                    case 3:
                                                        this.registers[1] = 0;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                BattleScene.units[idx].direction = value;
                                                BattleScene.units[idx].setAngle(this.registers[1]);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                break;
                            default:
                                // Sub-kind 0 sets the frame, 1 shows the sprite only when the
                                // value is 1, 2 plays an animation, and 3 sets the direction.
                                for (int idx = 0; idx < BattleScene.spriteCount; idx++) {
                                    if (BattleScene.sprites[idx].kind == kindFilter && (groupFilter == -1 || BattleScene.sprites[idx].dataIndex == groupFilter)) {
                                        switch (opCode) {
                                            case 0:
                                                BattleScene.sprites[idx].setFrame(MathUtil.toShort(value));
                                                break;
                                            case 1:
                                                BattleScene.sprites[idx].setVisible(value == 1);
                                                break;
                                            case 2:
                                                // Plays the animation on the first matching sprite
                                                // only and then waits (length+1)*2+1 ticks; for
                                                // example, a 4-entry animation waits 11 ticks.
                                                // registers[1] looks the sprite up again by its own
                                                // group.
                                                GameData.loadTemplates();
                                                this.registers[0] = ((GameData.templates.animations[value].length + 1) << 1) + 1;
                                                this.registers[1] = findSpriteIndex(kindFilter, BattleScene.sprites[idx].dataIndex);
                                                BattleScene.sprites[idx].playAnim(value, 0);
                                                this.setWaiting();
                                                return;
                                            case 3:
                                                BattleScene.sprites[idx].direction = value;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                break;
                        }
                        this.advance();
                        return;
                    }
                }
                break;
            case 4:
                // Game state changes. Whether the script then waits depends on Game.waitFlag after
                // the action.
                switch (this.script[this.programCounter][1]) {
                    case 0:
                        Game.level = this.script[this.programCounter][2];
                        Game.addLevels(0);
                        Game.gold = 0;
                        break;
                    case 1:
                        this.registers[1] = 1;
                        Game.getInstance().startZoneLoad(this.script[this.programCounter][2]);
                        break;
                    case 2:
                        // Bytes 2-4 form a 24-bit amount that is multiplied by 10000; for example,
                        // bytes 0, 0, 3 give 30000. An amount above 214748 goes past the int range
                        // after the multiply and wraps.
                        addExperience(((this.script[this.programCounter][2] & 255) << 16 | (this.script[this.programCounter][3] & 255) << 8 | this.script[this.programCounter][4] & 255) * 10000);
                        break;
                    case 3:
                        Game.addLevels(0);
                        break;
                    case 5:
                        Game.setBgm((short) this.script[this.programCounter][2]);
                        break;
                    case 6:
                        for (int idx = 0; idx < BattleScene.spriteCount; idx++) {
                            if (BattleScene.sprites[idx].kind == 10) {
                                ((LevelPlayer) BattleScene.sprites[idx]).changeMap(MathUtil.pack(this.script[this.programCounter][2], this.script[this.programCounter][3]));
                            }
                        }
                        break;
                    case 7:
                        BattleScene.getInstance().refreshPending = this.script[this.programCounter][2] == 1;
                        break;
                    case 8:
                        Game.getInstance().halted = this.script[this.programCounter][2] == 1;
                        break;
                    default:
                        break;
                }
                // addExperience sets Game.waitFlag when it queues messages, so the row then waits
                // for executeCurrent to show them.
                if (Game.waitFlag) {
                    setWaiting();
                    return;
                } else {
                    advance();
                    return;
                }
            case 5:
                // Rewards and settings. Only the sub-kinds listed here advance; a reward waits
                // through showReward instead.
                switch (this.script[this.programCounter][1]) {
                    case 0:
                        showReward(this.script[this.programCounter][2], this.script[this.programCounter][3], MathUtil.pack(this.script[this.programCounter][4], this.script[this.programCounter][5]));
                        return;
                    case 1:
                        Game.getInstance().modifyVariable(this.script[this.programCounter][2], this.script[this.programCounter][3], MathUtil.pack(this.script[this.programCounter][4], this.script[this.programCounter][5]));
                        break;
                    case 2:
                        // Kinds 8 and 10 in byte 2 are special settings. Any other kind creates
                        // one item of that kind with the id in byte 3, then adds and applies it.
                        switch (this.script[this.programCounter][2]) {
                            case 8:
                                Game.showCharacter(this.script[this.programCounter][4], this.script[this.programCounter][2], this.script[this.programCounter][3]);
                                break;
                            case 10:
                                switch (this.script[this.programCounter][3]) {
                                    case 0:
                                        Game.nameIndex[1] = this.script[this.programCounter][4];
                                        break;
                                    case 1:
                                        Game.flagA = this.script[this.programCounter][4] == 1;
                                        break;
                                    case 2:
                                        // -1 clears flagB. Any other value sets flagB and calls
                                        // Game.setTimer(1000).
                                        if (this.script[this.programCounter][4] == -1) {
                                            Game.flagB = false;
                                            break;
                                        } else {
                                            Game.flagB = true;
                                            Game.setTimer(1000);
                                            break;
                                        }
                                    case 3:
                                        Game.canFly = this.script[this.programCounter][4] == 1;
                                        System.out.println("  isCanNoFLY : " + Game.canFly);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                short[] item = ItemTable.create(this.script[this.programCounter][2], this.script[this.programCounter][3], 1);
                                Game.getInstance().addItem(item);
                                Game.getInstance().applyItems(item);
                                break;
                        }
                        break;
                    // Unknown sub-kinds return without advancing.
                    default:
                        return;
                }
                advance();
                return;
            case 6:
                // Scene effects. Most of them advance at once; sub-kinds 0 and 1 wait.
                switch (this.script[this.programCounter][1]) {
                    case -4:
                        BattleScene.showBlood = false;
                        advance();
                        return;
                    case -3:
                        BattleScene.getInstance().focusId = -1;
                        advance();
                        return;
                    case 0:
                        this.registers[1] = 0;
                        MainGameCanvas.getInstance().startTransition(this.script[this.programCounter][2]);
                        setWaiting();
                        return;
                    case 1:
                        this.registers[1] = 1;
                        this.registers[0] = MathUtil.pack(this.script[this.programCounter][2], this.script[this.programCounter][3]);
                        BattleScene.getInstance().shakeFrames = this.registers[0];
                        setWaiting();
                        return;
                    case 2:
                        BattleScene.getInstance().setBonusTimer(this.script[this.programCounter][2], -1);
                        advance();
                        return;
                    case 3:
                        // Three bytes form a 24-bit value; for example, bytes 0, 1, 2 give 258.
                        this.registers[1] = (this.script[this.programCounter][2] & 255) << 16 | (this.script[this.programCounter][3] & 255) << 8 | (this.script[this.programCounter][4] & 255);
                        BattleScene.getInstance().focusId = this.registers[1];
                        advance();
                        return;
                    case 4:
                        this.registers[1] = (this.script[this.programCounter][2] & 255) << 16 | (this.script[this.programCounter][3] & 255) << 8 | (this.script[this.programCounter][4] & 255);
                        BattleScene.getInstance().overlayAlpha = this.registers[1];
                        BattleScene.showBlood = true;
                        advance();
                        return;
                    // A handshake with BattleScene.flagged. The script always moves on. If
                    // BattleScene has already flagged, the flag is used up; otherwise
                    // waitingForSignal makes the next advance raise it.
                    case 5:
                        advance();
                        if (BattleScene.getInstance().flagged) {
                            BattleScene.getInstance().flagged = false;
                            break;
                        } else {
                            this.waitingForSignal = true;
                            return;
                        }
                    case 6:
                        BattleScene.getInstance().setTransition(this.script[this.programCounter][2]);
                        advance();
                        return;
                    case 7:
                        BattleScene.getInstance().setFadeMode(this.script[this.programCounter][2]);
                        advance();
                        return;
                    case 8:
                        advance();
                        return;
                    // Switches the animation on when byte 2 is 1, off otherwise, and restarts its
                    // tick counter.
                    case 9:
                        BattleScene.getInstance().animating = this.script[this.programCounter][2] == 1;
                        BattleScene.getInstance().animTick = 0;
                        advance();
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                // Comparisons write a three-way result to the variable at bytes 2-3: -1 when the
                // left side is smaller, 0 when it is larger and 1 when the two are equal. For
                // example, variables holding 3 and 5 differ by -2, so -1 is stored.
                switch (this.script[this.programCounter][1]) {
                    case 0:
                        this.registers[2] = GameData.variables[MathUtil.pack(this.script[this.programCounter][4], this.script[this.programCounter][5])] - GameData.variables[MathUtil.pack(this.script[this.programCounter][6], this.script[this.programCounter][7])];
                        this.registers[3] = MathUtil.pack(this.script[this.programCounter][2], this.script[this.programCounter][3]);
                        if (this.registers[2] < 0) {
                            GameData.variables[this.registers[3]] = -1;
                            break;
                        } else if (this.registers[2] > 0) {
                            GameData.variables[this.registers[3]] = 0;
                            break;
                        } else {
                            GameData.variables[this.registers[3]] = 1;
                            break;
                        }
                    case 1:
                        // Stores 1 when the shop state indexed by byte 4 is negative, 0 otherwise.
                        if (ShopMenu.states[this.script[this.programCounter][4]] < 0) {
                            GameData.variables[MathUtil.pack(this.script[this.programCounter][2], this.script[this.programCounter][3])] = 1;
                            break;
                        } else {
                            GameData.variables[MathUtil.pack(this.script[this.programCounter][2], this.script[this.programCounter][3])] = 0;
                            break;
                        }
                    case 2:
                        if (Game.getInstance().hasItem(this.script[this.programCounter][4], this.script[this.programCounter][5], MathUtil.pack(this.script[this.programCounter][6], this.script[this.programCounter][7]))) {
                            GameData.variables[MathUtil.pack(this.script[this.programCounter][2], this.script[this.programCounter][3])] = 1;
                            break;
                        } else {
                            GameData.variables[MathUtil.pack(this.script[this.programCounter][2], this.script[this.programCounter][3])] = 0;
                            break;
                        }
                    case 3:
                        this.registers[2] = Game.level - this.script[this.programCounter][4];
                        this.registers[3] = MathUtil.pack(this.script[this.programCounter][2], this.script[this.programCounter][3]);
                        if (this.registers[2] < 0) {
                            GameData.variables[this.registers[3]] = -1;
                            break;
                        } else if (this.registers[2] > 0) {
                            GameData.variables[this.registers[3]] = 0;
                            break;
                        } else {
                            GameData.variables[this.registers[3]] = 1;
                            break;
                        }
                    // Compares Game.score with the value at bytes 4-5, or with
                    // MathUtil.randomInt(0, 999) when that value is -1. Only -1 (below) or 1 (not
                    // below) is ever stored.
                    case 4:
                        this.registers[2] = MathUtil.pack(this.script[this.programCounter][4], this.script[this.programCounter][5]);
                        if (this.registers[2] == -1) {
                            this.registers[2] = Game.score - MathUtil.randomInt(0, 999);
                        } else {
                            this.registers[2] = Game.score - this.registers[2];
                        }
                        this.registers[3] = MathUtil.pack(this.script[this.programCounter][2], this.script[this.programCounter][3]);
                        if (this.registers[2] < 0) {
                            GameData.variables[this.registers[3]] = -1;
                            break;
                        } else {
                            GameData.variables[this.registers[3]] = 1;
                            break;
                        }
                    default:
                        break;
                }
                advance();
                return;
            case 8:
                // Opens a menu or screen. The sub-kind is copied into registers[1] so that
                // executeCurrent knows what to poll.
                this.registers[1] = this.script[this.programCounter][1];
                switch (this.registers[1]) {
                    case 0: {
                        // The prompt is stringTable entry registers[2], and the options are the
                        // next registers[3] entries. For example, 40 with 3 options reads the
                        // prompt from 40 and the options from 41 to 43.
                        this.registers[2] = MathUtil.pack(this.script[this.programCounter][4], this.script[this.programCounter][5]);
                        this.registers[3] = this.script[this.programCounter][6];
                        String[] options = new String[this.registers[3]];
                        for (int idx = 0; idx < this.registers[3]; idx++) {
                            options[idx] = this.stringTable[this.registers[2] + 1 + idx];
                        }
                        BattleScene.getInstance().setMessage(this.stringTable[this.registers[2]], options);
                        break;
                    }
                    case 1:
                        BattleScene.panelOpen = true;
                        ShopMenu.getInstance().start(new byte[]{this.script[this.programCounter][2]}, 2);
                        break;
                    case 2:
                        GameScreen.getInstance().startRegion((int) this.script[this.programCounter][2], (int) this.script[this.programCounter][3]);
                        break;
                    case 3:
                        GameScreen.getInstance().loadStage(this.script[this.programCounter][2], this.script[this.programCounter][3]);
                        break;
                    case 4:
                        GameScreen.getInstance().initSelection();
                        break;
                    case 5:
                        // When byte 2 is not 1, it picks a GameScreen mode (2 is mapped to 3), and
                        // setMode and setState receive one more than that. When byte 2 is 1, the
                        // row toggles BattleScene.phase: first to 1 with fastMode on, then back to
                        // 0 with fastMode off and an advance.
                        if (this.script[this.programCounter][2] != 1) {
                            GameScreen.getInstance().reset();
                            byte selected = this.script[this.programCounter][2];
                            if (selected == 2) {
                                selected = 3;
                            }
                            GameScreen.getInstance().cursor = selected;
                            GameScreen.getInstance().setMode(selected + 1);
                            GameScreen.getInstance().setState(selected + 1);
                            BattleScene.fastMode = true;
                            break;
                        } else if (BattleScene.phase != 1) {
                            BattleScene.phase = 1;
                            BattleScene.fastMode = true;
                            break;
                        } else {
                            BattleScene.phase = 0;
                            BattleScene.fastMode = false;
                            advance();
                            break;
                        }
                    case 6:
                        GameScreen.getInstance().startZone(this.script[this.programCounter][2], this.script[this.programCounter][2]);
                        break;
                    case 7:
                        BattleScene.getInstance().openMenu();
                        break;
                    case 8:
                        BattleScene.startRegion(MathUtil.pack(this.script[this.programCounter][2], this.script[this.programCounter][3]), this.script[this.programCounter][4]);
                        break;
                    default:
                        break;
                }
                // Every sub-kind parks here; executeCurrent case 8 decides when the row ends.
                setWaiting();
                return;
            case 9:
                switch (this.script[this.programCounter][1]) {
                    // Sub-kind 0 opens a block. Every row up to the next 9/1 or 9/2 marker is
                    // executed at once, and each one that ends up waiting has its registers and
                    // opcode copied into the first free snapshot slot.
                    case 0: {
                        if (this.savedCommands == null) {
                            this.savedCommands = new int[20][this.registers.length];
                            this.savedOpcodes = new byte[20];
                        }
                        int i;
                        // programCounter is reset on every pass, so an inner row's own advance or
                        // jump does not change which row the scan reads next.
                        for (i = this.programCounter + 1; !this.blockEnded && (this.script[i][0] != 9 || this.script[i][1] != 1 && this.script[i][1] != 2); i++) {
                            this.programCounter = i;
                            executeInstruction();
                            if (this.moving) {
                                // A slot counts as free when its counter is zero. When all 20
                                // slots are busy, the snapshot is not stored.
                                for (byte slot = 0; slot < this.savedCommands.length; slot++) {
                                    if (this.savedCommands[slot][0] == 0) {
                                        this.savedOpcodes[slot] = this.script[this.programCounter][0];
                                        for (byte k = 0; k < this.registers.length; k++) {
                                            this.savedCommands[slot][k] = this.registers[k];
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // Finds the last busy slot. If every slot is zero, savedCount keeps its
                        // earlier value.
                        for (byte slot = (byte) (this.savedCommands.length - 1); slot >= 0; slot--) {
                            if (this.savedCommands[slot][0] != 0) {
                                this.savedCount = slot + 1;
                                break;
                            }
                        }
                        // Leaves the counter on the marker, so the loop executes that marker next.
                        this.programCounter = i - 1;
                        advance();
                        return;
                    }
                    case 1:
                    case 2:
                        // Marker 1 gives mode 0, where the main script waits; marker 2 gives mode
                        // 1, where it keeps running.
                        this.mode = (byte) (this.script[this.programCounter][1] - 1);
                        enterBlock();
                        return;
                    // Sub-kind 3 discards the saved commands and leaves the block without waiting
                    // for them.
                    case 3:
                        this.savedCommands = null;
                        this.savedOpcodes = null;
                        this.inBlock = false;
                        advance();
                        return;
                    default:
                        return;
                }
            case 11:
                // Waits the number of ticks given by bytes 1-2.
                setResult(MathUtil.pack(this.script[this.programCounter][1], this.script[this.programCounter][2]));
                return;
            case 12:
                abort();
                return;
            case 13:
                // Both jump opcodes move to the label in byte 1; this one also sets stage 1 and
                // flags a pending cutscene.
                BattleScene.getInstance().setStage(1);
                jumpToLabel(this.script[this.programCounter][1]);
                pendingCutscene = true;
                return;
            case 14:
                BattleScene.getInstance().setStage(6);
                jumpToLabel(this.script[this.programCounter][1]);
                return;
            case 15:
                BattleScene.getInstance().setStage(1);
                Game.getInstance().onItemUsed(this.script[this.programCounter][1]);
                break;
            case 16: {
                // Byte 3 counts the conditions, three bytes each, starting at byte 4. After them
                // come the battle x (two bytes), y (two bytes) and flags. For example, a count of
                // 2 puts conditions in bytes 4-9, x at 10-11, y at 12-13 and flags at 14. Byte 2
                // is the battle mode.
                short[][] conditions;
                conditions = new short[this.script[this.programCounter][3]][2];
                for (int i = 0; i < this.script[this.programCounter][3]; i++) {
                    conditions[i][0] = (short) MathUtil.pack(this.script[this.programCounter][4 + (i * 3)], this.script[this.programCounter][5 + (i * 3)]);
                    conditions[i][1] = (short) this.script[this.programCounter][6 + (i * 3)];
                }
                startBattle(this.script[this.programCounter][2], conditions, MathUtil.pack(this.script[this.programCounter][(this.script[this.programCounter][3] * 3) + 4], this.script[this.programCounter][(this.script[this.programCounter][3] * 3) + 5]), MathUtil.pack(this.script[this.programCounter][(this.script[this.programCounter][3] * 3) + 6], this.script[this.programCounter][(this.script[this.programCounter][3] * 3) + 7]), this.script[this.programCounter][(this.script[this.programCounter][3] * 3) + 8]);
                return;
            }
            case 17:
                MainGameCanvas.getInstance().setNextScene(ProfileData.getInstance());
                startTimer();
                return;
            case 20: {
                // Shows table text with a key and colour derived from kind and actor. Kinds 0 and
                // 6 wait directly; other kinds also play animation 8 on the speaking sprite.
                byte kind = this.script[this.programCounter][1];
                byte actor = this.script[this.programCounter][2];
                byte slotA = this.script[this.programCounter][3];
                byte slotB = this.script[this.programCounter][4];
                String text = this.stringTable[MathUtil.pack(this.script[this.programCounter][5], this.script[this.programCounter][6])];
                byte key = Dialog.dialogKeyOf(kind, actor);
                Dialog.getInstance().showDialogText(key, text.toCharArray(), Sprite.colorOf(kind, actor));
                if (kind != 6 && kind != 0) {
                    this.prepareSprite(kind, actor, (byte) 8);
                    return;
                } else {
                    this.setWaiting();
                    return;
                }
            }
            case 21:
                // Turns the first sprite toward the second, using the angle of their position
                // difference, then refreshes it and shows the frame for its new direction.
                this.registers[1] = findSpriteIndex(this.script[this.programCounter][1], MathUtil.pack(this.script[this.programCounter][2], this.script[this.programCounter][3]));
                this.registers[2] = findSpriteIndex(this.script[this.programCounter][4], MathUtil.pack(this.script[this.programCounter][5], this.script[this.programCounter][6]));
                BattleScene.sprites[this.registers[1]].setAngle(MathUtil.angleOf(BattleScene.sprites[this.registers[2]].worldX - BattleScene.sprites[this.registers[1]].worldX, BattleScene.sprites[this.registers[2]].worldY - BattleScene.sprites[this.registers[1]].worldY));
                BattleScene.sprites[this.registers[1]].refresh();
                BattleScene.sprites[this.registers[1]].setFrame(BattleScene.sprites[this.registers[1]].direction);
                break;
            case 22:
                Effects.getInstance().stop();
                break;
            case 23:
                // Saves under one of two names, chosen by GameData.saveSlot.
                GameData.getInstance().save(GameData.saveSlot == 0 ? "dpcq2_1" : "dpcq2_2");
                break;
            case 24:
                advance();
                return;
            case 25:
                // Byte 1 is the label and byte 2 the search direction: 0 forward from the next
                // row, 1 backward from the previous row, 2 from the top. The advance then resumes
                // after the label; when no label is found, execution continues after this row.
                switch (this.script[this.programCounter][2]) {
                    case 0:
                        for (int i = this.programCounter + 1; i < this.script.length; i++) {
                            if (this.script[i][0] == 24 && this.script[i][1] == this.script[this.programCounter][1]) {
                                this.programCounter = i;
                                break;
                            }
                        }
                        break;
                    case 1:
                        if (this.programCounter > 0) {
                            for (int i = this.programCounter - 1; i >= 0; i--) {
                                if (this.script[i][0] == 24 && this.script[i][1] == this.script[this.programCounter][1]) {
                                    this.programCounter = i;
                                    break;
                                }
                            }
                        }
                        break;
                    case 2:
                        for (int i = 0; i < this.script.length; i++) {
                            if (this.script[i][0] == 24 && this.script[i][1] == this.script[this.programCounter][1]) {
                                this.programCounter = i;
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                advance();
                return;
            case 26:
                modifyVariable(MathUtil.pack(this.script[this.programCounter][1], this.script[this.programCounter][2]), this.script[this.programCounter][3], this.script[this.programCounter][4]);
                return;
            case 27:
                advance();
                return;
            case 28:
                GameData.flags[this.script[this.programCounter][1]] = true;
                break;
            case 29: {
                // All conditions must match, using the same three-byte layout as the triggers,
                // starting at byte 3.
                boolean matched = true;
                for (int i = 0; i < this.script[this.programCounter][2]; i++) {
                    if (GameData.variables[MathUtil.pack(this.script[this.programCounter][3 + (i * 3)], this.script[this.programCounter][4 + (i * 3)])] != this.script[this.programCounter][5 + (i * 3)]) {
                        matched = false;
                        break;
                    }
                }
                // On failure the script skips to the matching else (30) or end (31) row with the
                // same id in byte 1, then continues after it.
                if (!matched) {
                    for (int i = this.programCounter; i < this.script.length; i++) {
                        if ((this.script[i][0] == 30 || this.script[i][0] == 31) && this.script[i][1] == this.script[this.programCounter][1]) {
                            this.programCounter = i;
                            break;
                        }
                    }
                }
                advance();
                return;
            }
            // Reached only by running off the end of the true branch, so it skips to the matching
            // end row.
            case 30:
                for (int i = this.programCounter; i < this.script.length; i++) {
                    if (this.script[i][0] == 31 && this.script[i][1] == this.script[this.programCounter][1]) {
                        this.programCounter = i;
                        break;
                    }
                }
                advance();
                return;
            case 31:
                advance();
                return;
            case 32:
                // registers[0] records whether a case matched. A case row (33) matches when its id
                // and byte 2 equal the variable at bytes 2-3. Failing that, the default row (36)
                // with the same id is used; with neither, the next row runs.
                this.registers[0] = 0;
                this.registers[1] = MathUtil.pack(this.script[this.programCounter][2], this.script[this.programCounter][3]);
                for (int i = this.programCounter + 1; i < this.script.length; i++) {
                    if (this.script[i][0] == 33 && this.script[i][1] == this.script[this.programCounter][1] && this.script[i][2] == GameData.variables[this.registers[1]]) {
                        this.registers[0] = 1;
                        this.programCounter = i;
                        break;
                    }
                }
                if (this.registers[0] == 0) {
                    for (int i = this.programCounter + 1; i < this.script.length; i++) {
                        if (this.script[i][0] == 36 && this.script[i][1] == this.script[this.programCounter][1]) {
                            this.programCounter = i;
                            break;
                        }
                    }
                }
                advance();
                return;
            case 33:
                advance();
                return;
            case 34: {
                // Jumps past the matching 35 row with the same id.
                int i = this.programCounter + 1;
                while (true) {
                    if (i >= this.script.length) {
                        break;
                    } else if (this.script[i][0] == 35 && this.script[i][1] == this.script[this.programCounter][1]) {
                        this.programCounter = i;
                        advance();
                        return;
                    } else {
                        i++;
                    }
                }
                return;
            }
            case 35:
                advance();
                return;
            case 36:
                advance();
                return;
            case 37:
                // Byte 3 selects the prompt slot, and byte 4 the label to jump to when that
                // prompt's key is pressed.
                showDialog(this.script[this.programCounter][3], this.stringTable[MathUtil.pack(this.script[this.programCounter][1], this.script[this.programCounter][2])], this.script[this.programCounter][4]);
                break;
            case 38:
                hideDialog(this.script[this.programCounter][1]);
                break;
            case 41:
                advance();
                return;
            case 42:
                switch (this.script[this.programCounter][1]) {
                    // Sub-kind 0 sets BattleScene.shaking and 1 sets BattleScene.ended, each true
                    // when byte 2 is non-zero.
                    case 0:
                        BattleScene.shaking = this.script[this.programCounter][2] != 0;
                        break;
                    case 1:
                        BattleScene.ended = this.script[this.programCounter][2] != 0;
                        break;
                    default:
                        break;
                }
                advance();
                return;
            default:
                return;
        }
        // Shared advance for the cases that break out of the switch.
        advance();
    }

    /**
     * Finds the first label row (opcode 24) with this id and resumes on the row after it. Without
     * a match it simply moves to the next row.
     */
    public final void jumpToLabel(int label) {
        for (int idx = 0; idx < this.script.length; idx++) {
            if (this.script[idx][0] == 24 && this.script[idx][1] == label) {
                this.programCounter = idx;
                break;
            }
        }
        advance();
    }

    // 显示奖励信息并更新游戏状态
    private void showReward(int kind, int id, int count) {
        // Zeroing registers[1] routes executeCurrent case 5 to wait for the dialog to close. Kind
        // 7 adds count*100 money (5 gives 500), 9 adds a key without any dialog, and 10 unlocks a
        // recipe and shows entry id*3 of recipeTexts. Unknown kinds create an item whose name is
        // entry id*2 of that kind's text list.
        this.registers[1] = 0;
        if (kind == 7) {
            Game.addMoney(count * 100);
            Dialog.getInstance().showText("获得金钱:".toCharArray(), String.valueOf(count * 100).toCharArray());
        } else if (kind == 8) {
            Dialog.getInstance().showTextColor("习得技能".toCharArray(), GameData.skillNames[id], 16711680);
        } else if (kind == 9) {
            Game.keys++;
        } else if (kind == 10) {
            GameData.recipeUnlocked[id] = 0;
            Dialog.getInstance().showTextColor("获得丹药配方".toCharArray(), GameData.recipeTexts[id * 3], 16711680);
        } else if (kind == 11) {
            Game.addLuck(count);
            Dialog.getInstance().showText("获得机缘值".toCharArray(), String.valueOf(count).toCharArray());
        } else {
            Game.getInstance().addItem(ItemTable.create(kind, id, count));
            Dialog.getInstance().showItemText("获得".toCharArray(), ItemTable.itemTexts[kind][id << 1], ("x" + count).toCharArray(), ItemTable.itemIconOf(kind, id));
        }
        // Waits even when no dialog was opened; if none is open, executeCurrent advances on the
        // next tick.
        setWaiting();
    }

    /**
     * Stores the tick count for executeCurrent case 11 and parks the row.
     */
    private void setResult(int value) {
        this.registers[0] = value;
        setWaiting();
    }

    /**
     * Returns the scene to stage 1 and stops the script. Used when no trigger matches, and when a
     * condition in opcode 16 holds with battle mode -1.
     */
    private void abort() {
        BattleScene.getInstance().setStage(1);
        startTimer();
    }

    // 在场景中播放指定精灵的动画
    private void prepareSprite(byte kind, byte group, byte unused) {
        // Plays animation 8 on the sprite with this kind and group, and stores (length+1)*2+1 in
        // registers[0].
        GameData.loadTemplates();
        this.registers[0] = ((GameData.templates.animations[8].length + 1) << 1) + 1;
        this.registers[1] = findSpriteIndex(kind, group);
        BattleScene.sprites[this.registers[1]].playAnim(8, 0);
        setWaiting();
    }

    /**
     * Resolves sprites as opcode 2's higher kinds do, then applies the move kind: 0 places at (x,
     * y), 2 at another sprite, 3 at a screen-relative anchor chosen by flag, and 4 relative to the
     * middle of the view.
     */
    private void executeMove(int moveType, int spriteType, int group, int x, int y, int duration, int frameId, int flag) {
        this.registers[10] = spriteType;
        switch (spriteType) {
            case 3:
            case 5:
            case 6:
            case 8:
            case 10:
                this.registers[2] = findSpriteIndex(spriteType, group);
                BattleScene.sprites[this.registers[2]].setVisible(true);
                if (frameId != -1) {
                    BattleScene.sprites[this.registers[2]].setFrame(frameId);
                    break;
                }
                break;
            default:
                if (duration == 0) {
                    this.registers[2] = findSpriteIndex(spriteType, group);
                    BattleScene.sprites[this.registers[2]].setVisible(true);
                    if (frameId != -1) {
                        BattleScene.sprites[this.registers[2]].setFrame(frameId);
                        break;
                    }
                } else {
                    for (int slot = 0; slot < this.spriteGroups.length; slot++) {
                        if (this.spriteGroups[slot] == null) {
                            this.spriteGroups[slot] = collectSprites(spriteType, group, frameId);
                            this.registers[2] = slot;
                            break;
                        }
                    }
                    break;
                }
                break;
        }
        if (duration == 0) {
            switch (moveType) {
                case 0:
                    BattleScene.sprites[this.registers[2]].setPosition(x, y);
                    break;
                case 2:
                    this.registers[3] = findSpriteIndex(x, y);
                    BattleScene.sprites[this.registers[2]].setPosition(BattleScene.sprites[this.registers[3]].worldX, BattleScene.sprites[this.registers[3]].worldY);
                    break;
                case 3:
                    // flag selects a cell in a grid three columns wide, with cells 88 by 104
                    // apart. For example, flag 5 gives column 2 and row 1, which is an offset of
                    // (176, 104) from the scroll origin.
                    BattleScene.sprites[this.registers[2]].setPosition((flag % 3 * 88) + x + BattleScene.scrollX, (flag / 3 * 104) + y + BattleScene.scrollY);
                    break;
                case 4:
                    BattleScene.sprites[this.registers[2]].setPosition(x + 88 + BattleScene.scrollX, y + 104 + BattleScene.scrollY);
                    break;
                default:
                    break;
            }
            // The camera follows the sprite unless the kind is 3 or the flag is non-zero.
            if (moveType != 3 && flag == 0) {
                BattleScene.centerOn(BattleScene.sprites[this.registers[2]].worldX, BattleScene.sprites[this.registers[2]].worldY);
            }
            advance();
            return;
        }
        // With a duration, the targets go into registers for executeCurrent. Kind 2 stores the
        // target sprite in registers[8]; kinds 3 and 4 store the offset from the scroll origin in
        // registers 8 and 9.
        this.registers[0] = duration;
        this.registers[1] = moveType;
        this.registers[3] = x;
        this.registers[4] = y;
        this.registers[5] = flag;
        switch (moveType) {
            case 2:
                this.registers[8] = findSpriteIndex(x, y);
                break;
            case 3:
                this.registers[8] = (flag % 3 * 88) + x;
                this.registers[9] = (flag / 3 * 104) + y;
                break;
            case 4:
                this.registers[8] = x + 88;
                this.registers[9] = y + 104;
                break;
            default:
                break;
        }
        setWaiting();
    }

    // 增加角色经验并处理升级逻辑
    private void addExperience(int amount) {
        // Adds amount to Game.gold, which this method treats as the experience pool; a negative
        // amount is allowed and the pool is floored at 0. While the pool covers Game.expToNext,
        // the level rises and the cost is subtracted, each level being logged. For example, a pool
        // of 0 plus 300, with costs of 100 then 150 then 200, gains two levels, leaves 50 and logs
        // three entries. The log holds 10 entries: the change plus nine levels.
        this.messageLog = new int[10][2];
        this.registers[1] = 2;
        this.registers[2] = 0;
        Game.gold += amount;
        if (Game.gold < 0) {
            Game.gold = 0;
        }
        this.messageLog[this.registers[2]][0] = 0;
        this.messageLog[this.registers[2]][1] = amount;
        this.registers[2] = this.registers[2] + 1;
        // At level 28 with a pool that already covers the next cost, the pool is capped and
        // nothing is queued. waitFlag is not set here, so opcode 4 advances.
        if (Game.level != 28 || Game.gold < Game.expToNext()) {
            while (true) {
                int needed = Game.expToNext();
                if (Game.gold < needed) {
                    break;
                }
                // At level 28 no more levels are gained, so the pool is held at exactly the next
                // cost.
                if (Game.level == 28) {
                    Game.gold = needed;
                    break;
                }
                Game.gold -= needed;
                Game.addLevels(1);
                this.messageLog[this.registers[2]][0] = 1;
                this.messageLog[this.registers[2]][1] = Game.level;
                this.registers[2] = this.registers[2] + 1;
            }
            // registers[0] is the next message to show and registers[2] the message count.
            // waitFlag tells opcode 4 to wait.
            this.registers[0] = 0;
            Game.waitFlag = true;
            setWaiting();
            return;
        }
        Game.gold = Game.expToNext();
    }

    // 检查战斗条件并启动战斗场景
    private void startBattle(byte battleMode, short[][] conditions, int battleX, int battleY, byte battleFlags) {
        // The conditions act as escapes. The first one that holds jumps 2*i+1 rows ahead (i = 1
        // lands three rows on), or stops the script when battleMode is -1. If none holds, mode -1
        // just continues. Any other mode stores the battle parameters in GameData, starts a
        // transition, waits and stops the current scene, and executeCurrent case 16 takes over
        // when the transition ends.
        for (int i = 0; i < conditions.length; i++) {
            if (GameData.variables[conditions[i][0]] == conditions[i][1]) {
                if (battleMode != -1) {
                    this.programCounter += i << 1;
                    advance();
                    return;
                }
                abort();
                return;
            }
        }
        if (battleMode == -1) {
            advance();
            return;
        }
        GameData.battleX = battleX;
        GameData.battleY = battleY;
        GameData.battleFlags = battleFlags;
        GameData.battleMode = battleMode;
        BattleScene.getInstance().setBonusTimer((byte) -1, 0);
        int found = -1;
        MainGameCanvas.getInstance().startTransition(-1);
        this.setWaiting();
        if (Game.scene != null) {
            Game.scene.stop();
        }
    }

    // 收集指定类型和组的精灵ID
    private static int[] collectSprites(int type, int group, int frame) {
        // Counts the matches first so the array has the exact size, then fills it in sprite order.
        // Each match is made visible and gets the frame unless frame is -1. When nothing matches,
        // the array is empty.
        int count = 0;
        for (int idx = 0; idx < BattleScene.spriteCount; idx++) {
            if (BattleScene.sprites[idx].kind == type && BattleScene.sprites[idx].dataIndex == group) {
                count++;
            }
        }
        int[] ids = new int[count];
        int k = 0;
        for (int idx = 0; idx < BattleScene.spriteCount; idx++) {
            if (BattleScene.sprites[idx].kind == type && BattleScene.sprites[idx].dataIndex == group) {
                ids[k] = idx;
                k++;
                BattleScene.sprites[idx].setVisible(true);
                if (frame != -1) {
                    BattleScene.sprites[idx].setFrame(frame);
                }
                if (k == ids.length) {
                    return ids;
                }
            }
        }
        return ids;
    }

    /**
     * Type 6 matches any group. With no match the result is 0, so callers act on sprite 0.
     */
    private static int findSpriteIndex(int type, int group) {
        switch (type) {
            case 6:
                for (int idx = 0; idx < BattleScene.spriteCount; idx++) {
                    if (BattleScene.sprites[idx].kind == type) {
                        return idx;
                    }
                }
                break;
            default:
                for (int idx = 0; idx < BattleScene.spriteCount; idx++) {
                    if (BattleScene.sprites[idx].kind == type && BattleScene.sprites[idx].dataIndex == group) {
                        return idx;
                    }
                }
                break;
        }
        return 0;
    }

    // 检查所有触发器条件并执行对应动作
    public final void checkTriggers() {
        // Scans for opcode 10 rows. Byte 1 is the condition count, and each condition is a
        // three-byte triple starting at byte 2. The first row whose conditions all hold is entered
        // directly and execution resumes after it; unlike advance, this ignores replay and pending
        // signals. If no row matches, the script aborts.
        int found = 0;
        for (int idx = 0; idx < this.script.length; idx++) {
            if (this.script[idx][0] == 10) {
                int ok = 1;
                for (int k = 0; k < this.script[idx][1]; k++) {
                    if (GameData.variables[MathUtil.pack(this.script[idx][k * 3 + 2], this.script[idx][k * 3 + 3])] != this.script[idx][k * 3 + 4]) {
                        ok = 0;
                        break;
                    }
                }
                if (ok != 0) {
                    this.programCounter = idx;
                    this.moving = false;
                    this.running = true;
                    this.programCounter++;
                    return;
                }
            }
        }
        abort();
    }

    // 修改游戏变量
    private void modifyVariable(int index, byte op, byte value) {
        // Op -1 subtracts value, 0 assigns it and 1 adds it; other ops change nothing. For
        // example, op 1 with value 5 turns 10 into 15. The script advances in every case.
        switch (op) {
            case -1:
                GameData.variables[index] = GameData.variables[index] - value;
                break;
            case 0:
                GameData.variables[index] = value;
                break;
            case 1:
                GameData.variables[index] = GameData.variables[index] + value;
                break;
            default:
                break;
        }
        advance();
    }
}
