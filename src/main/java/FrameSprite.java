/*
 * Loads a multi-part sprite from a .hy resource plus an image, and draws frames by cutting
 * rectangles from that image. load reads three tables in order: source rectangles, per-frame part
 * lists of four shorts (rectangle index, flags, x offset, y offset), and run-length encoded rows
 * of frame keys, then builds the sprite through the private constructor. draw plays a row and
 * moves one step on each call. drawParts draws a single frame key for callers such as
 * CompositeActor that run their own animation. release drops the tables and the image.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSprite extends Sprite {
    /**
     * Per rectangle, four shorts: entries 0 and 1 act as anchor shifts while drawing and are
     * passed to Draw.drawPartFlipped after entries 2 and 3.
     */
    private short[][] rects;
    private short[][][] frameParts;
    private short[][] frameIndices;
    private byte flags;
    private int drawX;
    private int drawY;
    private int partIndex;
    private int currentFrame;

    /**
     * Every FrameSprite gets kind 9, the value sprite searches by kind will match.
     */
    private FrameSprite(Image image, short[][] rects, short[][][] frameParts, short[][] frameIndices) {
        super(image);
        this.rects = rects;
        this.frameParts = frameParts;
        this.frameIndices = frameIndices;
        this.kind = 9;
    }

    /**
     * Shares the source's image and table arrays rather than copying them, so release on one copy
     * only unlinks that copy's fields.
     */
    public FrameSprite(FrameSprite spriteSource) {
        super(spriteSource.image);
        this.rects = spriteSource.rects;
        this.frameParts = spriteSource.frameParts;
        this.frameIndices = spriteSource.frameIndices;
        this.kind = 9;
    }

    public final void onData(byte[] data) {
    }

    public final void tick() {
    }

    /**
     * True only while the sprite is neither suppressed nor finished.
     */
    public final boolean isDone() {
        if (this.suppressed) {
            return false;
        }
        if (!this.finished) {
            return true;
        }
        return false;
    }

    /**
     * Returns null on an IOException; the resource is looked up through the canvas class with the
     * name as given, and the image through MathUtil.loadImage with the same name.
     */
    public static FrameSprite load(String name) {
        try {
            DataInputStream dis = new DataInputStream(MainGameCanvas.getInstance().getClass().getResourceAsStream(name + ".hy"));
            short[][] rects = new short[dis.readShort()][4];
            for (int i = 0; i < rects.length; i++) {
                for (int j = 0; j < 4; j++) {
                    rects[i][j] = dis.readShort();
                }
            }
            short[][][] frameParts = new short[dis.readShort()][][];
            for (int frame = 0; frame < frameParts.length; frame++) {
                int count = dis.readShort();
                frameParts[frame] = new short[count][4];
                for (int part = 0; part < count; part++) {
                    for (int k = 0; k < 4; k++) {
                        frameParts[frame][part][k] = dis.readShort();
                    }
                }
            }
            // each frame sequence is run-length encoded: first half counts, second half values
            short[][] frameIndices = new short[dis.readShort()][];
            for (int row = 0; row < frameIndices.length; row++) {
                short[] temp = new short[dis.readShort()];
                int total = 0;
                for (int j = 0; j < temp.length; j++) {
                    temp[j] = dis.readShort();
                    if (j < temp.length >> 1) {
                        total += temp[j];
                    }
                }
                // Example: a row {1, 2, 4, 6} expands to {4, 6, 6}.
                frameIndices[row] = new short[total];
                int pos = 0;
                for (int run = 0; run < temp.length >> 1; run++) {
                    for (int k = 0; k < temp[run]; k++) {
                        frameIndices[row][pos] = temp[(temp.length >> 1) + run];
                        pos++;
                    }
                }
            }
            dis.close();
            return new FrameSprite(MathUtil.loadImage(name), rects, frameParts, frameIndices);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * frame here selects a row, and switching rows restarts at step 0. The step advances on every
     * call, drawn or not, so playback follows the draw rate rather than advance's timer.
     */
    public final void draw(Graphics g, int x, int y, int frame) {
        this.worldX = x;
        this.worldY = y;
        if (this.rowIndex != frame) {
            this.frameIndex = 0;
            this.rowIndex = frame;
        }
        // Nothing is drawn while finished or suppressed, yet nextFrame below still runs.
        if (!(this.finished | this.suppressed)) {
            this.currentFrame = this.frameIndices[this.rowIndex][this.frameIndex];
            for (int i = 0; i < this.frameParts[this.currentFrame].length; i++) {
                this.partIndex = this.frameParts[this.currentFrame][i][0];
                this.drawX = this.worldX + this.frameParts[this.currentFrame][i][2];
                this.drawY = this.worldY + this.frameParts[this.currentFrame][i][3];
                // Flag values above 3 take one anchor rule and 0 to 3 another. With rectangle
                // entries r0 and r1: flags 5 shift by (-r0, -r1), flags 6 cancel the x shift and
                // leave y alone, flags 3 shift by (-r1, -r0).
                if (this.frameParts[this.currentFrame][i][1] > 3) {
                    this.drawX -= this.rects[this.partIndex][0];
                    if ((this.frameParts[this.currentFrame][i][1] & 2) != 0) {
                        this.drawX += this.rects[this.partIndex][0];
                    }
                    if ((this.frameParts[this.currentFrame][i][1] & 1) != 0) {
                        this.drawY -= this.rects[this.partIndex][1];
                    }
                } else {
                    if ((this.frameParts[this.currentFrame][i][1] & 1) != 0) {
                        this.drawX -= this.rects[this.partIndex][1];
                    }
                    if ((this.frameParts[this.currentFrame][i][1] & 2) != 0) {
                        this.drawY -= this.rects[this.partIndex][0];
                    }
                }
                Draw.drawPartFlipped(g, this.image, this.rects[this.partIndex][2], this.rects[this.partIndex][3], this.rects[this.partIndex][1], this.rects[this.partIndex][0], this.frameParts[this.currentFrame][i][1], this.drawX, this.drawY);
            }
        }
        nextFrame();
    }

    public final int getFrameCount(int rowIndex) {
        return this.frameIndices[rowIndex].length;
    }

    /**
     * Timer-driven stepping, separate from the step that draw takes on each call; a frameIndex
     * past the row end forces an immediate wrap to 0.
     */
    public final void advance() {
        this.frameTimer++;
        if (this.frameIndex >= this.frameIndices[this.rowIndex].length) {
            this.frameTimer = this.frameDuration;
        }
        if (this.frameTimer >= this.frameDuration) {
            this.frameTimer = 0;
            nextFrame();
        }
    }

    public final void nextFrame() {
        this.frameIndex++;
        this.frameIndex = this.frameIndex >= this.frameIndices[this.rowIndex].length ? 0 : this.frameIndex;
    }

    /**
     * After this, any draw or lookup on this instance fails on the nulled tables; arrays shared
     * with copies stay in use there.
     */
    public final void release() {
        this.rects = null;
        this.frameParts = null;
        this.frameIndices = null;
        this.image = null;
    }

    /**
     * Draws one rectangle at x, y with flags 0 and no anchor shift.
     */
    public final void drawPart(Graphics g, int part, int x, int y, int flipH) {
        Draw.drawPartFlipped(g, this.image, this.rects[part][2], this.rects[part][3], this.rects[part][1], this.rects[part][0], 0, x, y);
    }

    /**
     * Takes a frame key rather than a row, adds no scroll and changes no animation state, so
     * callers pass screen coordinates.
     */
    public final void drawParts(Graphics g, int frame, int x, int y) {
        for (int i = 0; i < this.frameParts[frame].length; i++) {
            this.drawX = this.frameParts[frame][i][2] + x;
            this.drawY = this.frameParts[frame][i][3] + y;
            // The short flag value is narrowed to a byte, which keeps values 0 to 127 unchanged.
            this.flags = (byte) this.frameParts[frame][i][1];
            this.partIndex = this.frameParts[frame][i][0];
            if (this.flags > 3) {
                this.drawX -= this.rects[this.partIndex][0];
                if ((this.flags & 2) != 0) {
                    this.drawX += this.rects[this.partIndex][0];
                }
                if ((this.flags & 1) != 0) {
                    this.drawY -= this.rects[this.partIndex][1];
                }
            } else {
                if ((this.flags & 1) != 0) {
                    this.drawX -= this.rects[this.partIndex][1];
                }
                if ((this.flags & 2) != 0) {
                    this.drawY -= this.rects[this.partIndex][0];
                }
            }
            Draw.drawPartFlipped(g, this.image, this.rects[this.partIndex][2], this.rects[this.partIndex][3], this.rects[this.partIndex][1], this.rects[this.partIndex][0], this.flags, this.drawX, this.drawY);
        }
    }
}
