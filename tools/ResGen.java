import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's binary resources from the readable tables under tools/res.
 *
 * tools/res/PATH.txt becomes src/main/resources/PATH. A file whose first word is "png" is an image:
 * "png W H RRGGBB" then lines "rect X Y W H RRGGBB" (placeholder art). Any other file is a stream of
 * big-endian values as DataInputStream reads them: "b", "s", "i" and "z" switch the type of the numbers
 * that follow (byte, short, int, boolean); "T[" ... "]" writes the count of the enclosed values as a T
 * first; "..." is a writeUTF string; g"..." is a glyph line: its length and glyph indices as shorts,
 * from tools/glyphs.txt. "#" starts a comment.
 *
 * Run from the project root: java tools/ResGen.java
 */
public final class ResGen
{
    private static String glyphs;

    public static void main(String[] args) throws IOException
    {
        glyphs = new String(Files.readAllBytes(new File("tools/glyphs.txt").toPath()), StandardCharsets.UTF_8).replace("\n", "").replace("\r", "");
        File out = new File("src/main/resources");
        writeGlyphs(new File(out, "s/g.hy"));
        generate(new File("tools/res"), out);
    }

    private static void writeGlyphs(File target) throws IOException
    {
        target.getParentFile().mkdirs();
        DataOutputStream data = new DataOutputStream(new FileOutputStream(target));
        data.writeUTF(glyphs);
        data.close();
    }

    private static void generate(File dir, File out) throws IOException
    {
        for (File f : dir.listFiles())
        {
            if (f.isDirectory())
            {
                generate(f, new File(out, f.getName()));
            }
            else if (f.getName().endsWith(".txt"))
            {
                out.mkdirs();
                File target = new File(out, f.getName().substring(0, f.getName().length() - 4));
                String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                try
                {
                    if (text.startsWith("png"))
                        image(text, target);
                    else
                        Files.write(target.toPath(), binary(text));
                }
                catch (RuntimeException e)
                {
                    throw new IOException(f + ": " + e.getMessage(), e);
                }
            }
        }
    }

    private static void image(String text, File target) throws IOException
    {
        String[] lines = text.split("\n");
        String[] head = lines[0].trim().split("\\s+");
        BufferedImage img = new BufferedImage(Integer.parseInt(head[1]), Integer.parseInt(head[2]), BufferedImage.TYPE_INT_ARGB);
        fill(img, 0, 0, img.getWidth(), img.getHeight(), head[3]);
        for (int i = 1; i < lines.length; i++)
        {
            String[] w = lines[i].trim().split("\\s+");
            if (w[0].equals("rect"))
                fill(img, Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), w[5]);
        }
        ImageIO.write(img, "png", target);
    }

    private static void fill(BufferedImage img, int x, int y, int w, int h, String rgb)
    {
        int argb = 0xFF000000 | Integer.parseInt(rgb, 16);
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++)
                img.setRGB(i, j, argb);
    }

    private static List<String> tokens(String text)
    {
        List<String> list = new ArrayList<String>();
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i);
            if (c == '#')
            {
                while (i < text.length() && text.charAt(i) != '\n') i++;
            }
            else if (Character.isWhitespace(c))
            {
                i++;
            }
            else if (c == '"' || (c == 'g' && i + 1 < text.length() && text.charAt(i + 1) == '"'))
            {
                int end = text.indexOf('"', c == 'g' ? i + 2 : i + 1);
                list.add(text.substring(i, end + 1));
                i = end + 1;
            }
            else
            {
                int start = i;
                while (i < text.length() && !Character.isWhitespace(text.charAt(i))) i++;
                list.add(text.substring(start, i));
            }
        }
        return list;
    }

    private static byte[] binary(String text) throws IOException
    {
        List<String> tokens = tokens(text);
        int[] pos = {0};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        write(tokens, pos, new DataOutputStream(bytes), 's', false);
        return bytes.toByteArray();
    }

    /** Writes tokens until the end or a closing "]"; returns the number of values written. */
    private static int write(List<String> tokens, int[] pos, DataOutputStream out, char type, boolean nested) throws IOException
    {
        int count = 0;
        while (pos[0] < tokens.size())
        {
            String t = tokens.get(pos[0]++);
            if (t.equals("]"))
            {
                if (!nested) throw new IllegalArgumentException("unmatched ]");
                return count;
            }
            if (t.length() == 2 && t.charAt(1) == '[')
            {
                ByteArrayOutputStream inner = new ByteArrayOutputStream();
                int n = write(tokens, pos, new DataOutputStream(inner), t.charAt(0), true);
                value(out, t.charAt(0), n);
                out.write(inner.toByteArray());
                count++;
            }
            else if (t.length() == 1 && "bsiz".indexOf(t.charAt(0)) >= 0)
            {
                type = t.charAt(0);
            }
            else if (t.startsWith("\""))
            {
                out.writeUTF(t.substring(1, t.length() - 1));
                count++;
            }
            else if (t.startsWith("g\""))
            {
                String s = t.substring(2, t.length() - 1);
                out.writeShort(s.length());
                for (int k = 0; k < s.length(); k++)
                {
                    int g = glyphs.indexOf(s.charAt(k));
                    if (g < 0) throw new IllegalArgumentException("glyph not in tools/glyphs.txt: " + s.charAt(k));
                    out.writeShort(g);
                }
                count++;
            }
            else
            {
                value(out, type, Integer.decode(t));
                count++;
            }
        }
        if (nested) throw new IllegalArgumentException("missing ]");
        return count;
    }

    private static void value(DataOutputStream out, char type, int v) throws IOException
    {
        switch (type)
        {
            case 'b': out.writeByte(v); break;
            case 's': out.writeShort(v); break;
            case 'i': out.writeInt(v); break;
            default: out.writeBoolean(v != 0); break;
        }
    }
}
