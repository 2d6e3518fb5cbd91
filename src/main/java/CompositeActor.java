/*
 * Draws a unit as a stack of FrameSprite parts and steps through its animation. loadFrames fills
 * three tables from one resource: per-frame part lists, per-row step sequences that map a step to
 * a frame key, and per-frame short values returned by getFrameValue and getCurrentValue. draw
 * turns the inherited rowIndex and frameIndex into a frame key and has each listed part sprite
 * draw one of its own frames at an offset from the unit, shifted by the battle scroll.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class CompositeActor extends Unit {
    public FrameSprite[] parts;
    public FrameSprite currentPart;
    FrameSprite sprite;
    /**
     * Per frame key, a list of 4-byte entries: part sprite index, that sprite's frame, x offset, y
     * offset.
     */
    public byte[][][] frameParts;
    /**
     * Row by step to frame key, already expanded from the run-length form in loadFrames.
     */
    public short[][] frameIndices;
    private int frameKey;
    private int drawX;
    private int drawY;

    public void draw(Graphics g) {
        this.frameKey = this.frameIndices[this.rowIndex][this.frameIndex];
        for (int i = 0; i < this.frameParts[this.frameKey].length; i++) {
            // Empty part slots are skipped here, unlike in drawFrame.
            if (this.parts[this.frameParts[this.frameKey][i][0]] != null) {
                this.drawX = (this.worldX + this.frameParts[this.frameKey][i][2]) - BattleScene.scrollX;
                this.drawY = (this.worldY + this.frameParts[this.frameKey][i][3]) - BattleScene.scrollY;
                // Masking with 255 reads the frame byte as unsigned, so a stored -56 selects frame
                // 200.
                this.parts[this.frameParts[this.frameKey][i][0]].drawParts(g, this.frameParts[this.frameKey][i][1] & 255, this.drawX, this.drawY);
            }
        }
    }

    /**
     * Draws any row and step at a given world point without touching rowIndex or frameIndex; Skill
     * draws its effect frames through this.
     */
    public final void drawFrame(Graphics g, int row, int frame, int x, int y) {
        this.frameKey = this.frameIndices[row][frame];
        for (int i = 0; i < this.frameParts[this.frameKey].length; i++) {
            this.drawX = (this.frameParts[this.frameKey][i][2] + x) - BattleScene.scrollX;
            this.drawY = (this.frameParts[this.frameKey][i][3] + y) - BattleScene.scrollY;
            this.parts[this.frameParts[this.frameKey][i][0]].drawParts(g, this.frameParts[this.frameKey][i][1] & 255, this.drawX, this.drawY);
        }
    }

    public final void loadFrames(String fileName) {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/n/" + fileName + ".hy"));
        try {
            this.frameParts = new byte[dis.readShort()][][];
            for (int i = 0; i < this.frameParts.length; i++) {
                // The entry count is a signed byte, so a frame holds at most 127 entries.
                this.frameParts[i] = new byte[dis.readByte()][4];
                for (int j = 0; j < this.frameParts[i].length; j++) {
                    for (byte k = 0; k < 4; k++) {
                        this.frameParts[i][j][k] = dis.readByte();
                    }
                }
            }
            // each frame sequence is run-length encoded: first half counts, second half values
            this.frameIndices = new short[dis.readShort()][];
            for (int row = 0; row < this.frameIndices.length; row++) {
                short[] temp = new short[dis.readShort()];
                int total = 0;
                for (int j = 0; j < temp.length; j++) {
                    temp[j] = dis.readShort();
                    if (j < temp.length >> 1) {
                        total += temp[j];
                    }
                }
                // Example: temp {2, 3, 7, 9} gives total 5 and the row {7, 7, 9, 9, 9}.
                this.frameIndices[row] = new short[total];
                int pos = 0;
                for (int l = 0; l < temp.length >> 1; l++) {
                    for (int k = 0; k < temp[l]; k++) {
                        this.frameIndices[row][pos] = temp[(temp.length >> 1) + l];
                        pos++;
                    }
                }
            }
            // One short array per frame key, looked up the same way frameParts is.
            this.frameTable = new short[dis.readShort()][];
            for (int frame = 0; frame < this.frameTable.length; frame++) {
                this.frameTable[frame] = new short[dis.readShort()];
                for (int j = 0; j < this.frameTable[frame].length; j++) {
                    this.frameTable[frame][j] = dis.readShort();
                }
            }
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void release() {
    }

    public final int getFrameCount(int rowIndex) {
        return this.frameIndices[rowIndex].length;
    }

    public final short getFrameValue(int row, int frame, int idx) {
        return this.frameTable[this.frameIndices[row][frame]][idx];
    }

    public final short getCurrentValue(int idx) {
        return this.frameTable[this.frameIndices[this.rowIndex][this.frameIndex]][idx];
    }

    /**
     * Steps once every frameDuration calls; if frameIndex is already past the row end, as after a
     * switch to a shorter row, the timer is forced full so this call wraps it to 0.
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

    /**
     * Wraps from past the last step of the current row back to 0.
     */
    public final void nextFrame() {
        this.frameIndex++;
        this.frameIndex = this.frameIndex >= this.frameIndices[this.rowIndex].length ? 0 : this.frameIndex;
    }
}
