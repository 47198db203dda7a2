/*
 * Parses the whole text into a table of key-to-string entries at construction, then converts the
 * string on each read. getInt and getIntArray parse plain integers; getLong and getLongArray turn
 * decimals into 20-bit fixed point through toFixed; both array getters cut the value at commas
 * through split. enableOption and disableOption overwrite a key in the table with "1" or "0".
 */
package engine.util;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import engine.io.ResourceLoader;

/**
 * Reads a .cfg text: UTF-8, one key=value per line, arrays comma-separated, blank lines and lines
 * starting with '#' ignored, spaces around keys and values trimmed. A missing file reads as empty.
 */
public final class ConfigReader {

    private Hashtable values = new Hashtable();

    public ConfigReader(String resourcePath) {
        this(ResourceLoader.loadBytes(resourcePath));
    }

    public ConfigReader(byte[] content) {
        // Null content, as a missing resource gives, leaves the table empty, so every getter
        // returns its missing-key value.
        if (content == null) {
            return;
        }
        String text;
        try {
            text = new String(content, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 is not supported, the platform's default charset is used instead.
            text = new String(content);
        }
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            // A last line with no newline runs to the end of the text.
            if (end < 0) {
                end = text.length();
            }
            // trim also drops the '\r' of a CRLF line ending.
            String line = text.substring(start, end).trim();
            start = end + 1;
            int eq = line.indexOf('=');
            if (line.length() == 0 || line.charAt(0) == '#' || eq < 0) {
                continue;
            }
            // The line is split at its first '=', so "k=a=b" stores "a=b"; a repeated key keeps
            // the later value.
            this.values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
    }

    /**
     * The decimal value as 20-bit fixed point: "1.5" gives 1572864. A missing key gives -911,
     * not shifted.
     */
    public long getLong(String key) {
        String value = (String) this.values.get(key);
        return value == null ? -911L : toFixed(value);
    }

    /** A plain integer; a missing key gives -911. */
    public int getInt(String key) {
        String value = (String) this.values.get(key);
        // A value that is not a plain integer, such as "1.5", makes parseInt throw
        // NumberFormatException.
        return value == null ? -911 : Integer.parseInt(value);
    }

    /** Plain integers; a missing key gives null. */
    public int[] getIntArray(String key) {
        String[] items = split(key);
        if (items == null) {
            return null;
        }
        int[] result = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = Integer.parseInt(items[i]);
        }
        return result;
    }

    /** 20-bit fixed-point values; a missing key gives null. */
    public long[] getLongArray(String key) {
        String[] items = split(key);
        if (items == null) {
            return null;
        }
        long[] result = new long[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = toFixed(items[i]);
        }
        return result;
    }

    /** The raw text; a missing key gives null. */
    public String getString(String key) {
        return (String) this.values.get(key);
    }

    public void enableOption(String key) {
        this.values.put(key, "1");
    }

    public void disableOption(String key) {
        this.values.put(key, "0");
    }

    private String[] split(String key) {
        String value = (String) this.values.get(key);
        if (value == null) {
            return null;
        }
        // The item count is the comma count plus one, so "1,,2" yields three items with an empty
        // middle one, and an empty value yields one empty item.
        int count = 1;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == ',') {
                count++;
            }
        }
        String[] items = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = value.indexOf(',', start);
            if (end < 0) {
                end = value.length();
            }
            items[i] = value.substring(start, end).trim();
            start = end + 1;
        }
        return items;
    }

    private static long toFixed(String text) {
        // The sign is removed first and applied at the end, so that "-0.5" keeps its sign even
        // though its integer part is 0.
        boolean negative = text.startsWith("-");
        if (negative) {
            text = text.substring(1);
        }
        int dot = text.indexOf('.');
        long result;
        if (dot < 0) {
            result = Long.parseLong(text) << 20;
        } else {
            String fraction = text.substring(dot + 1);
            long scale = 1;
            for (int i = 0; i < fraction.length(); i++) {
                scale *= 10;
            }
            // The integer part and the fraction are scaled separately: "1.25" gives fraction "25"
            // with scale 100, and (1 << 20) + (25 << 20) / 100 is 1048576 + 262144 = 1310720.
            result = (Long.parseLong(text.substring(0, dot)) << 20) + (Long.parseLong(fraction) << 20) / scale;
        }
        return negative ? -result : result;
    }
}
