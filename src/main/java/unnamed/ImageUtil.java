/*
 * Static helpers. load returns null instead of throwing for a missing image, and openStream opens
 * a class-path resource or throws IOException. table turns a text resource into rows of
 * space-separated fields, split and wrap cut strings, and the rest draw numbers from one shared
 * Random.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// 资源读取、文本切分和随机数
public final class ImageUtil {
    private static final Random random = new Random();

    public static Image load(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static DataInputStream openStream(String name) throws IOException {
        // The leading slash makes names resolve from the class-path root rather than this class's
        // package.
        InputStream in = ImageUtil.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        if (in == null) {
            throw new IOException(name);
        }
        return new DataInputStream(in);
    }

    /**
     * Reads a UTF-8 text table: one row a line, fields split on spaces, blank lines and lines
     * starting with '#' skipped. A missing file gives no rows.
     */
    public static String[][] table(String name) {
        Vector rows = new Vector();
        try {
            DataInputStream in = openStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            // All bytes are read first so the whole file is decoded as UTF-8 at once, keeping
            // multibyte characters whole.
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            String[] lines = split(new String(out.toByteArray(), "UTF-8"), "\n");
            for (int i = 0; i < lines.length; i++) {
                // Lines split on \n only; trim then drops a trailing \r from CRLF files.
                String line = lines[i].trim();
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                String[] parts = split(line, " ");
                Vector fields = new Vector();
                for (int k = 0; k < parts.length; k++) {
                    // Empty parts from repeated spaces are dropped, so "a  b" gives two fields.
                    if (parts[k].length() > 0) {
                        fields.addElement(parts[k]);
                    }
                }
                String[] row = new String[fields.size()];
                fields.copyInto(row);
                rows.addElement(row);
            }
        } catch (IOException e) {
            // Parsing starts only after the full read succeeds, so a failure of any kind gives an
            // empty table.
            System.out.println("missing " + name);
        }
        String[][] result = new String[rows.size()][];
        rows.copyInto(result);
        return result;
    }

    /**
     * Empty pieces are kept: split("a,,b", ",") gives "a", "" and "b", and an empty text gives one
     * empty string.
     */
    public static String[] split(String text, String sep) {
        Vector parts = new Vector();
        int start = 0;
        int at;
        while ((at = text.indexOf(sep, start)) != -1) {
            parts.addElement(text.substring(start, at));
            start = at + sep.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // 按像素宽度折行
    public static String[] wrap(Font font, String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = start + 1;
            // Each line grows while the next character still fits and always holds at least one
            // character, so a glyph wider than width gets a line of its own.
            while (end < text.length() && font.substringWidth(text, start, end + 1 - start) <= width) {
                end++;
            }
            lines.addElement(text.substring(start, end));
            start = end;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static int random(int n) {
        return random.nextInt(n);
    }

    public static int nextRandom() {
        // The unsigned shift clears the sign bit, giving values from 0 to 2^31-1.
        return random.nextInt() >>> 1;
    }

    public static int range(int min, int max) {
        // Inclusive at both ends: range(1, 3) returns 1, 2 or 3.
        return min + random(max - min + 1);
    }

    public static boolean chance(int n, int of) {
        // True with probability n/of: chance(10, 100) is true for draws 0 to 9.
        return random(of) < n;
    }
}
