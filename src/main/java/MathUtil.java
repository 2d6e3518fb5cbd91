import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class MathUtil
{
    private static final Random random = new Random();

    // sine of 0..90 degrees, 1024 = 1
    private static final short[] SINES = {0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282,
            299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630,
            644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887,
            895, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011,
            1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};

    private MathUtil()
    {
    }

    private static int sine(int angle)
    {
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30, and adding 360 turns it
        // into 330.
        angle %= 360;
        if (angle < 0)
            angle += 360;
        // Each quadrant folds onto the 0..90 table. For example, 200 degrees gives -SINES[20].
        if (angle <= 90)
            return SINES[angle];
        if (angle <= 180)
            return SINES[180 - angle];
        if (angle <= 270)
            return -SINES[angle - 180];
        return -SINES[360 - angle];
    }

    /**
     * Angles are degrees on the screen: 0 = right, 90 = down, 180 = left, 270 = up (as the scripts set them).
     * sin gives the x step and cos the y step of that heading, 1024 = one pixel (Skill moves by them).
     */
    public static int sin(int angle)
    {
        // This is sine shifted by 90 degrees. sin(0) = 1024 (a full pixel to the right) and
        // sin(90) = 0.
        return sine(angle + 90);
    }

    public static int cos(int angle)
    {
        return sine(angle);
    }

    /** Heading in degrees of the vector (dx, dy), in the convention of sin/cos. */
    public static int angleOf(int dx, int dy)
    {
        // A zero vector has no heading, so it gets heading 0.
        if (dx == 0 && dy == 0)
            return 0;
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        // Tries all 360 headings and keeps the one with the largest dot product. Because the test
        // is strict, a tie keeps the lowest angle.
        for (int a = 0; a < 360; a++)
        {
            // The products are taken in long because dx times 1024 can exceed the int range.
            long dot = (long) dx * sin(a) + (long) dy * cos(a);
            if (dot > bestDot)
            {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    public static Image loadImage(String name)
    {
        try
        {
            return Image.createImage(name + ".png");
        }
        catch (IOException e)
        {
            // A missing or unreadable image gives null, so callers must check for it.
            return null;
        }
    }

    /** Two script bytes as one signed 16-bit value. */
    public static int pack(byte hi, byte lo)
    {
        // The short cast sign-extends. hi 0xFF and lo 0xFE give -2.
        return (short) ((hi << 8) | (lo & 0xFF));
    }

    /** Random number in [min, max]. */
    public static int randomInt(int min, int max)
    {
        if (max <= min)
            return min;
        // Clearing the sign bit keeps the remainder non-negative. randomInt(0, 5) gives 0..5
        // inclusive.
        return min + (random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
    }

    /** Script rows: a count, then each row as its length and its bytes. */
    public static byte[][] readScript(DataInputStream in) throws IOException
    {
        // The row count is a signed short, so a negative count throws NegativeArraySizeException.
        // Each row is at most 255 bytes.
        byte[][] rows = new byte[in.readShort()][];
        for (int i = 0; i < rows.length; i++)
        {
            rows[i] = new byte[in.readUnsignedByte()];
            in.readFully(rows[i]);
        }
        return rows;
    }

    public static String[] readStrings(DataInputStream in) throws IOException
    {
        String[] strings = new String[in.readShort()];
        for (int i = 0; i < strings.length; i++)
        {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    public static short[][] readTable(DataInputStream in) throws IOException
    {
        short[][] rows = new short[in.readShort()][];
        for (int i = 0; i < rows.length; i++)
        {
            rows[i] = new short[in.readShort()];
            for (int j = 0; j < rows[i].length; j++)
            {
                rows[i][j] = in.readShort();
            }
        }
        return rows;
    }

    public static short toShort(byte b)
    {
        return b;
    }

    /** A stat's base value at a level: +25 % of the base for each level above the first. */
    public static int scale(int base, int level)
    {
        // Integer division truncates. Base 10 at level 3 gives 10 + 20 / 4 = 15, and level 1 gives
        // the base unchanged.
        return base + base * (level - 1) / 4;
    }
}
