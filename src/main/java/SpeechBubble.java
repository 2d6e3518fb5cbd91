/*
 * Plays a scripted conversation. Each message of GameData.frameData[dataIndex] is a glyph array
 * shown in a box above one of a list of speaker sprites, and each new message goes to the next
 * speaker in turn. load sets timing and style and gathers the speakers through start. tick counts
 * display time down, moves to the next message and speaker, reads single-glyph control codes and
 * keeps the bubble on the current speaker. draw renders the current message or group, and the
 * sequence finishes when the message index wraps to 0 or onData is called.
 */
import javax.microedition.lcdui.Graphics;

public final class SpeechBubble extends Sprite {
    /**
     * Values 0 and 1 pick the text colour in draw; any other value leaves the box colour in place.
     */
    private int style;
    /**
     * Speakers in turn order; a slot stays null when no sprite matched.
     */
    private Sprite[] bubbles;
    /**
     * Speaker of the current message, or of the first message of a group on screen.
     */
    private int startIndex;
    /**
     * -1 times each message by its length at 10 ticks per glyph; any other value is used for every
     * message except the 1-tick skips.
     */
    private int fixedDuration = -1;
    /**
     * Current message; while a group is on screen it points at the group's last message.
     */
    private int messageIndex;
    /**
     * How many consecutive messages, ending at messageIndex, are on screen at once.
     */
    private int repeatCount = 1;
    private int timer = 20;

    /**
     * dataIndex must already be set. With duration -1 the first message gets 10 ticks per glyph,
     * so 6 glyphs show for 60 ticks; a first message that is only code 208 is skipped on the next
     * tick.
     */
    public final void load(int duration, int styleId, int[] targets) {
        if (duration != -1) {
            this.fixedDuration = duration;
            this.timer = duration;
        } else {
            this.fixedDuration = -1;
            this.timer = GameData.frameData[this.dataIndex][0].length * 10;
        }
        this.style = styleId;
        this.start(targets);
        if (GameData.frameData[this.dataIndex][this.messageIndex].length == 1 && GameData.frameData[this.dataIndex][this.messageIndex][0] == 208) {
            this.timer = 1;
        }
    }

    private void start(int[] targets) {
        this.finished = false;
        this.startIndex = 0;
        this.messageIndex = 0;
        this.repeatCount = 1;
        if (targets[0] == -2) {
            // -2: take the first targets[1] sprites of kind targets[2] with data index targets[3]
            this.bubbles = new Sprite[targets[1]];
            int count = 0;
            for (int i = 0; i < BattleScene.spriteCount; i++) {
                if (BattleScene.sprites[i].kind == targets[2] && BattleScene.sprites[i].dataIndex == targets[3]) {
                    this.bubbles[count] = BattleScene.sprites[i];
                    count++;
                    if (count >= this.bubbles.length) {
                        break;
                    }
                }
            }
        } else {
            // otherwise targets holds (kind, data index) pairs
            this.bubbles = new Sprite[targets.length >> 1];
            for (int i = 0; i < this.bubbles.length; i++) {
                this.bubbles[i] = findSprite(targets[i << 1], targets[(i << 1) + 1]);
            }
        }
    }

    private static Sprite findSprite(int kind, int dataIndex) {
        for (int i = 0; i < BattleScene.spriteCount; i++) {
            if (BattleScene.sprites[i].kind == kind && BattleScene.sprites[i].dataIndex == dataIndex) {
                return BattleScene.sprites[i];
            }
        }
        return null;
    }

    public final void release() {
    }

    // a bubble has no animation rows: the world's advance() of every sprite leaves it alone
    public final void advance() {
    }

    /**
     * Any incoming data ends the conversation at once.
     */
    public final void onData(byte[] data) {
        this.finished = true;
    }

    public final void draw(Graphics g) {
        if (this.finished) {
            return;
        }
        int i = 0;
        while (i < this.repeatCount) {
            // Message numbers count up from the group's start: repeatCount 3 and messageIndex 7
            // draw messages 5, 6 and 7 in that order. A message whose first glyph equals
            // GameScreen.frameIndices[11][1][0] gets no box or text.
            if (GameData.frameData[this.dataIndex][this.messageIndex - ((this.repeatCount - i) - 1)][0] != GameScreen.frameIndices[11][1][0]) {
                // Each message of a group goes to the next speaker, wrapping once past the end of
                // bubbles.
                int k = this.startIndex + i >= this.bubbles.length ? (this.startIndex + i) - this.bubbles.length : this.startIndex + i;
                int fd = GameData.frameData[this.dataIndex][this.messageIndex - ((this.repeatCount - i) - 1)].length;
                // Messages over 8 glyphs get a fixed two-line box; shorter ones get a one-line box
                // 12 pixels per glyph plus 3 wide. With 4 glyphs it starts 27 left of the speaker
                // and is 51 wide with text at the speaker's x; with 6 glyphs it starts 15 left and
                // the text starts 24 to the right.
                if (fd > 8) {
                    g.setColor(16308344);
                    g.drawRect(this.bubbles[k].worldX - BattleScene.scrollX - 24 - 3, this.bubbles[k].worldY - BattleScene.scrollY - 55 - 26, 99, 28);
                } else {
                    g.setColor(16308344);
                    g.drawRect((this.bubbles[k].worldX - BattleScene.scrollX) - (fd < 5 ? (fd * 12) / 2 : ((fd * 12) / 2) - 24) - 3, this.bubbles[k].worldY - BattleScene.scrollY - 55 - 12 - 2, (fd * 12) + 3, 16);
                }
                switch (this.style) {
                    case 0:
                        g.setColor(16777215);
                        break;
                    case 1:
                        g.setColor(0);
                        break;
                }
                if (fd > 8) {
                    // long messages are split over two lines of 8 glyphs
                    short[] frame = new short[8];
                    // Both line copies are allocated anew on every draw.
                    for (int j = 0; j < 8; j++) {
                        frame[j] = GameData.frameData[this.dataIndex][this.messageIndex - ((this.repeatCount - i) - 1)][j];
                    }
                    Draw.drawText(g, frame, -1, this.bubbles[k].worldX - BattleScene.scrollX + 24, this.bubbles[k].worldY - BattleScene.scrollY - 55 - 12, 3);
                    frame = new short[(GameData.frameData[this.dataIndex][this.messageIndex - ((this.repeatCount - i) - 1)].length - 8)];
                    for (int j = 0; j < GameData.frameData[this.dataIndex][this.messageIndex - ((this.repeatCount - i) - 1)].length - 8; j++) {
                        frame[j] = GameData.frameData[this.dataIndex][this.messageIndex - ((this.repeatCount - i) - 1)][j + 8];
                    }
                    Draw.drawText(g, frame, -1, this.bubbles[k].worldX - BattleScene.scrollX + 24, this.bubbles[k].worldY - BattleScene.scrollY - 55, 3);
                } else {
                    Draw.drawText(g, GameData.frameData[this.dataIndex][this.messageIndex - ((this.repeatCount - i) - 1)], -1, (this.bubbles[k].worldX - BattleScene.scrollX) + (fd < 5 ? 0 : 24), this.bubbles[k].worldY - BattleScene.scrollY - 55, 3);
                }
            }
            i++;
        }
    }

    /**
     * Called with messageIndex on the control code; it moves to the group's last message and times
     * the group by its longest message. Code 200 at index 4 shows messages 5 and 6 for the larger
     * of their lengths times 10 ticks.
     */
    private void setRepeat(int repeat) {
        this.repeatCount = repeat;
        this.messageIndex += this.repeatCount;
        this.timer = GameData.frameData[this.dataIndex][this.messageIndex - this.repeatCount + 1].length * 10;
        for (int i = 0; i < this.repeatCount - 1; i++) {
            if (GameData.frameData[this.dataIndex][this.messageIndex - i].length * 10 > this.timer) {
                this.timer = GameData.frameData[this.dataIndex][this.messageIndex - i].length * 10;
            }
        }
    }

    public final void tick() {
        if (this.finished) {
            return;
        }
        this.timer--;
        if (this.timer <= 0) {
            // After a group, the speaker moves past every message the group used, so the next
            // message goes to the speaker after the group's last one.
            if (this.repeatCount > 1) {
                this.startIndex = this.startIndex + (this.repeatCount - 1) >= this.bubbles.length ? (this.startIndex + (this.repeatCount - 1)) - this.bubbles.length : this.startIndex + (this.repeatCount - 1);
            }
            this.startIndex++;
            this.startIndex = this.startIndex >= this.bubbles.length ? 0 : this.startIndex;
            this.messageIndex++;
            this.messageIndex = this.messageIndex >= GameData.frameData[this.dataIndex].length ? 0 : this.messageIndex;
            // Wrapping to 0 ends the sequence, but the timer and position below are still updated.
            if (this.messageIndex == 0) {
                this.finished = true;
            }
            if (GameData.frameData[this.dataIndex][this.messageIndex].length == 1) {
                // codes 200..207 show the next 2..9 messages at once, 208 skips immediately
                switch (GameData.frameData[this.dataIndex][this.messageIndex][0]) {
                    case 200:
                        setRepeat(2);
                        break;
                    case 201:
                        setRepeat(3);
                        break;
                    case 202:
                        setRepeat(4);
                        break;
                    case 203:
                        setRepeat(5);
                        break;
                    case 204:
                        setRepeat(6);
                        break;
                    case 205:
                        setRepeat(7);
                        break;
                    case 206:
                        setRepeat(8);
                        break;
                    case 207:
                        setRepeat(9);
                        break;
                    case 208:
                        this.repeatCount = 1;
                        this.timer = 1;
                        break;
                    default:
                        this.repeatCount = 1;
                        this.timer = GameData.frameData[this.dataIndex][this.messageIndex].length * 10;
                        break;
                }
            } else {
                this.repeatCount = 1;
                this.timer = GameData.frameData[this.dataIndex][this.messageIndex].length * 10;
            }
            // A fixed duration replaces every computed timer except the 1-tick skip of code 208.
            if (!(this.fixedDuration == -1 || this.timer == 1)) {
                this.timer = this.fixedDuration;
            }
        }
        // The bubble sprite itself follows the current speaker, offset by 2 on each axis.
        this.worldX = this.bubbles[this.startIndex].worldX + 2;
        this.worldY = this.bubbles[this.startIndex].worldY + 2;
    }
}
