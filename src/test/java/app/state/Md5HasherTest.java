/*
 * Checks that Md5Hasher.md5 returns the 32-digit uppercase hex MD5 of a string, at lengths around
 * the 64-byte block where padding spills into a second block, and for non-ASCII text against the
 * JDK's own digest.
 */
package app.state;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;

public class Md5HasherTest {

    /**
     * new char[n] holds n zero chars, so replace turns them into n copies of 'a'.
     */
    private static String a(int n) {
        return new String(new char[n]).replace('\0', 'a');
    }

    @Test
    public void uppercaseHexDigestsAcrossThePaddingEdge() throws Exception {
        Md5Hasher hasher = new Md5Hasher();
        assertEquals("900150983CD24FB0D6963F7D28E17F72", hasher.md5("abc"));
        // MD5 appends one padding byte and an 8-byte length, so 55 bytes still fit one block while
        // 56 need a second.
        assertEquals("EF1772B6DFF9A122358552954AD0DF65", hasher.md5(a(55)));
        assertEquals("3B0C8AC703F828B04C6C197006D17218", hasher.md5(a(56)));
        assertEquals("652B906D60AF96844EBD21B674F35E93", hasher.md5(a(57)));
        assertEquals("014842D480B571495A4A0363793F7367", hasher.md5(a(64)));
        assertEquals("3A30A79120E3BE54444282BBD6E2E722", hasher.md5("5DEECE66D:1700000000000"));
        // Every byte of a non-ASCII text is hashed, not one per character.
        byte[] name = "车手ABC".getBytes();
        // %032X keeps the leading zeros that BigInteger drops.
        assertEquals(String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(name))), hasher.md5("车手ABC"));
    }
}
