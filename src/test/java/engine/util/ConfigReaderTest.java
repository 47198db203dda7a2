/*
 * Checks ConfigReader's format: key=value lines with trimmed spaces, # comments, blank lines and
 * CRLF endings. getLong reads fixed point with 20 fraction bits, getInt reads plain integers, and
 * a missing key gives -911 or null.
 */
package engine.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConfigReaderTest {

    private final ConfigReader reader = new ConfigReader((
            "# a comment=9\n"
            + "\n"
            + " price = 300 \n"
            + "time=1.5\n"
            + "lean=-0.25\n"
            + "basic.fps=20\n"
            + "list=1, 2,-3\n"
            + "steps=0.5,2\n"
            + "CarSprite=car1.sprite\r\n").getBytes());

    @Test
    public void readsTheFileConventions() {
        // 300 becomes 300 << 20; 1.5 becomes 3 << 19, which is 1.5 times 2^20; -0.25 becomes -(1
        // << 18).
        assertEquals(300L << 20, reader.getLong("price"));
        assertEquals(3L << 19, reader.getLong("time"));
        assertEquals(-(1L << 18), reader.getLong("lean"));
        assertEquals(20, reader.getInt("basic.fps"));
        assertArrayEquals(new int[] {1, 2, -3}, reader.getIntArray("list"));
        // Each array element is converted the same way: 0.5 becomes 1 << 19.
        assertArrayEquals(new long[] {1L << 19, 2L << 20}, reader.getLongArray("steps"));
        assertEquals("car1.sprite", reader.getString("CarSprite"));
        // A commented line is never read as a key, even though it holds an '='.
        assertEquals(-911L, reader.getLong("# a comment"));
        assertEquals(-911L, reader.getLong("missing"));
        assertEquals(-911, reader.getInt("missing"));
        assertNull(reader.getIntArray("missing"));
        assertNull(reader.getLongArray("missing"));
    }
}
