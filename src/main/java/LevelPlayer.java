/*
 * Builds a player-side unit whose stats come from GameData.playerStats row dataIndex, scaled by
 * Game.level clamped to the GameData level range, and whose animation is run by an Animator bound
 * to mapId. loadLevel borrows image and frame tables from a matching battle sprite or reads them
 * from "/n/" resources. It then registers the unit with BattleScene and places it 20 pixels below
 * the player. onData and changeMap rebuild the Animator for a new mapId.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelPlayer extends Unit
{

    /**
     * Rebuilt whenever mapId changes; startAnimation and tick dereference it, so it must exist
     * before they run.
     */
    private Animator behavior;
    
    private int resourceId;
    
    private int maxLevelCap = 10;
    
    /**
     * Set from the stats table by initStats, then overridden by onData's bytes 12 and 13 or by
     * changeMap's argument.
     */
    private int mapId;

    public LevelPlayer()
    {
    }

    public LevelPlayer(final Image image, final byte[][] groups, final byte[][][] frames, final byte[][] waterFrames, 
            final short[][] animations)
    {
        super(image, groups, frames, waterFrames, animations);
    }

    public final void loadLevel(final short mapKey)
    {
        // dataIndex must be set before initStats, which reads that row. The Animator is built
        // after initStats so it gets the table's mapId.
        this.dataIndex = mapKey;
        kind = 10;
        visible = 1;
        active = 1;
        frozen = 0;
        waitingInput = 0;
        initStats();

        behavior = new Animator(this, mapId);

        int i;
        // The first sprite of kind 10 with this index is reused. Any other sprite matches when its
        // resolved name maps to mapKey: each of three names gives 0, 1 or 2, and every other name
        // gives -1.
        for (i = 0; i < BattleScene.spriteCount; i++)
        {
            /*类型或编号不同时,按资源名称判断是否为同一角色*/
            if (BattleScene.sprites[i].kind != 10
                    || BattleScene.sprites[i].dataIndex != mapKey)
            {
                String name = Sprite.resolveName(BattleScene.sprites[i].kind, (byte) BattleScene.sprites[i].dataIndex);
                int index = name.equals("美杜莎") ? 0
                        : name.equals("小医仙") ? 2
                        : name.equals("薰儿") ? 1 : -1;
                if (index != mapKey)
                    continue;
            }
            // The arrays are assigned by reference, so both sprites share one set of frame data.
            image = BattleScene.sprites[i].image;		/*复制贴图*/
            frames = BattleScene.sprites[i].frames;
            subFrames = BattleScene.sprites[i].subFrames;
            frameData = BattleScene.sprites[i].frameData;
            frameTable = BattleScene.sprites[i].frameTable;
            break;
        }
        if (i >= BattleScene.spriteCount)
        {
            /*没有可共享的角色时,从资源文件读取*/
            image = MathUtil.loadImage("/n/" + resourceId);
            // The file holds a byte count of 4-byte frames, then a byte count of sub-frame groups
            // each prefixed by its byte length, then a byte count of run-length frames, then a
            // short count of short tables each prefixed by its short length.
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/n/" + resourceId + "0.hy"));
            try
            {
                int count = dis.readUnsignedByte();
                frames = new byte[count][4];
                for (int j = 0; j < count; j++)
                {
                    dis.read(frames[j]);
                }
                subFrames = new byte[dis.readUnsignedByte()][][];
                for (int j = 0; j < subFrames.length; j++)
                {
                    int n = dis.readUnsignedByte();
                    subFrames[j] = new byte[n][4];
                    for (int p = 0; p < n; p++)
                    {
                        dis.read(subFrames[j][p]);
                    }
                }
                int frameCount = dis.readUnsignedByte();
                int row = 0;
                int col = 0;
                frameData = new byte[frameCount][];
                for (int j = 0; j < frameCount; j++)
                {
                    int len = dis.readUnsignedByte();
                    byte[] runs = new byte[len];
                    int total = 0;
                    for (int p = 0; p < len; p++)
                    {
                        runs[p] = dis.readByte();
                        // The first half of the runs are repeat counts, summed for the frame size:
                        // len 4 with runs {2,3,7,9} gives total 5 and frame {7,7,9,9,9}.
                        if (p < len >> 1)
                            total += runs[p];
                    }
                    frameData[j] = new byte[total];
                    int pos = 0;
                    /*前半为重复次数,后半为对应的值*/
                    for (int p = 0; p < len >> 1; p++)
                    {
                        for (int q = 0; q < runs[p]; q++)
                        {
                            frameData[j][pos++] = runs[(len >> 1) + p];
                        }
                    }
                }
                frameTable = new short[dis.readShort()][];
                for (int j = 0; j < frameTable.length; j++)
                {
                    frameTable[j] = new short[dis.readShort()];
                    for (int p = 0; p < frameTable[j].length; p++)
                    {
                        frameTable[j][p] = dis.readShort();
                    }
                }
                dis.close();
            }
            catch (Exception e)
            {
            }
        }
        startAnimation(); /*开始动画*/
        resetView();
        BattleScene.getInstance().addSprite((Sprite) this);
        behavior.update();
        worldX = Game.player.worldX;
        worldY = Game.player.worldY + 20;
    }

    public final void onData(final byte[] data)
    {
    	kind = 10;
        visible = 1;
        initStats();
        // mapId packs bytes 12 and 13, and bit 0 of byte 15 sets hasDrop. The Animator is built
        // afterwards, so it uses this mapId instead of the one from initStats.
        mapId = (short) MathUtil.pack(data[12], data[13]);
        hasDrop = ((data[15] & 0x01) == 0x01) ? true : false;

        active = 1;
        behavior = new Animator(this,mapId);
        startAnimation();
        behavior.update();
    }

    public final void changeMap(final int mapId)
    {
        behavior = null;
        this.mapId = mapId;
        behavior = new Animator(this, mapId);
        startAnimation();
        behavior.update();
    }

    public final void draw(final Graphics g)
    {
        // Nothing draws while the unit is inactive, or in scene state 6 until fadeReady. The world
        // is drawn beneath the unit.
        if (active != 0 && (BattleScene.stateId != 6 || BattleScene.getInstance().fadeReady))
        {
            BattleScene.getInstance().drawWorld(g);
            super.draw(g);
        }
    }

    public final void takeMedicine()
    {
    }

    public final int getSkillDamage(int radius)
    {
        if (radius < 0)
            return radius;
        // Same column pairing as the battle unit, but indexed by dataIndex in
        // GameData.playerSkills, so radius 1 reads columns 2 and 3.
        return getValue(GameData.playerSkills[dataIndex][radius << 1],
                GameData.playerSkills[dataIndex][(radius << 1) + 1]);
    }

    private void initStats()
    {
    	//资源id
        resourceId = GameData.playerStats[dataIndex][0];
        
        // Game.level above GameData.maxLevel uses maxLevel, and below GameData.minLevel uses
        // minLevel.
        maxLevelCap = Game.level;
        if (maxLevelCap > GameData.maxLevel)
            maxLevelCap = GameData.maxLevel;
        else if (maxLevelCap < GameData.minLevel)
            maxLevelCap = GameData.minLevel;
        
        mapId = GameData.playerStats[dataIndex][1];
        // stats[0][0] is not set here. Columns 2 and 3 are copied as they are, and 4 to 8 are
        // scaled by the capped level.
        stats[0][1] = GameData.playerStats[dataIndex][2];
        stats[0][2] = GameData.playerStats[dataIndex][3];
        stats[0][3] = MathUtil.scale(GameData.playerStats[dataIndex][4], maxLevelCap);
        stats[0][4] = MathUtil.scale(GameData.playerStats[dataIndex][5],maxLevelCap);
        stats[0][5] = MathUtil.scale(GameData.playerStats[dataIndex][6],maxLevelCap);
        stats[0][6] = MathUtil.scale(GameData.playerStats[dataIndex][7],maxLevelCap);
        stats[0][7] = MathUtil.scale(GameData.playerStats[dataIndex][8],maxLevelCap);
        int id = 0;
    }

    public final void onTick(final int step)
    {
    }

    public final void startAnimation()
    {
        behavior.play((byte) 0);
    }

    public final void tick()
    {
        if (active == 0)
        {
            return;
        }
        // Each tick stops the Animator while status slot 1 is zero, then refreshes status;
        // inactive units skip both.
        if (statusTable[1][0] == 0)
            behavior.stop();
        refreshStatus();
    }
}
