/*
 * Computes the MD5 digest of a string's default-encoded bytes and formats it as 32 uppercase hex
 * characters. md5 resets the chaining state and streams the data through update, which buffers
 * bytes and runs transform on each full 64-byte block. It then appends padding and the bit length
 * the same way and serializes the state. The state, count and buffer are per-instance and
 * rewritten by every md5 call.
 */
package app.state;

/**
 * MD5 digest of a string, returned as uppercase hex.
 */
public final class Md5Hasher {
    /**
     * Padding source: one byte with only the top bit set, then zeros; md5 uses a prefix of it.
     */
    private static byte[] PADDING;
    /**
     * Four 32-bit chaining words kept in longs; only the low 32 bits matter, since each round step
     * truncates with an int cast and encodeLongs masks each byte.
     */
    private long[] state = new long[4];
    /**
     * Total message length in bits; encodeLongs writes the low 32 bits of each element, so
     * count[0] gives the low half of the 64-bit length field.
     */
    private long[] count = new long[2];
    private byte[] buffer = new byte[64];
    private byte[] digestBytes = new byte[16];
    private String hexDigest;

    public final String md5(String in) {
        reset();
        byte[] data = in.getBytes();
        update(data, data.length);
        byte[] bits = new byte[8];
        // The length is captured before padding, because the padding update below also advances
        // count.
        encodeLongs(bits, count, 8);
        int index = (int)(count[0] >>> 3) & 63;
        // Pads to 56 bytes past a block boundary, leaving 8 for the length: for "abc", index is 3,
        // padLen 53, and 3 + 53 + 8 = 64, one block; index 60 gives padLen 60, ending at 120 + 8 =
        // 128.
        int padLen = (index < 56) ? (56 - index) : (120 - index);
        update(PADDING, padLen);
        update(bits, 8);
        encodeLongs(digestBytes, state, 16);
        this.hexDigest = "";
        for (int i = 0; i < 16; i++) {
            StringBuffer sb = new StringBuffer().append(this.hexDigest);
            byte b = this.digestBytes[i];
            char[] hexChars = "0123456789ABCDEF".toCharArray();
            char[] buf = new char[2];
            // The byte is sign-extended when promoted, but the mask keeps only bits 4 to 7, so
            // byte 0xF0 (-16) still maps to F.
            buf[0] = hexChars[b >>> 4 & 15];
            buf[1] = hexChars[b & 15];
            this.hexDigest = sb.append(new String(buf)).toString();
        }
        return this.hexDigest;
    }

    static {
        PADDING = new byte[64];
        PADDING[0] = Byte.MIN_VALUE;
    }

    /**
     * Unlike System.arraycopy, both positions come after both arrays: dst, src, dstPos, srcPos.
     */
    private static void copyBytes(byte[] dst, byte[] src, int dstPos, int srcPos, int len) {
        for (int i = 0; i < len; i++) {
            dst[dstPos + i] = src[srcPos + i];
        }
    }

    public Md5Hasher() {
        reset();
    }

    private void reset() {
        this.count[0] = 0;
        this.count[1] = 0;
        this.state[0] = 1732584193;
        this.state[1] = 4023233417L;
        this.state[2] = 2562383102L;
        this.state[3] = 271733878;
    }

    /**
     * Maps negative bytes to 128..255, e.g. -128 becomes 128, so the shifts in transform do not
     * spread sign bits.
     */
    private static long toUnsigned(byte b) {
        return b < 0 ? b & 255 : b;
    }

    /**
     * One first-round step: adds F(b,c,d) = (b & c) | (~b & d), the word x and the constant to a,
     * truncates to 32 bits, rotates left by s, then adds b.
     */
    private long ff(long a, long b, long c, long d, long x, long s, long ac) {
        return ((long) ((((int) (((((b & c) | (~b & d)) + x) + ac) + a)) << ((int) s)) | (((int) (((((b & c) | (~b & d)) + x) + ac) + a)) >>> ((int) (32 - s))))) + b;
    }

    /**
     * Second-round step, same shape with G = (b & d) | (c & ~d).
     */
    private long gg(long a, long b, long c, long d, long x, long s, long ac) {
        return ((long) ((((int) (((((b & d) | (c & ~d)) + x) + ac) + a)) << ((int) s)) | (((int) (((((b & d) | (c & ~d)) + x) + ac) + a)) >>> ((int) (32 - s))))) + b;
    }

    private long hh(long a, long b, long c, long d, long x, long s, long ac) {
        return ((long) ((((int) (((((b ^ c) ^ d) + x) + ac) + a)) << ((int) s)) | (((int) (((((b ^ c) ^ d) + x) + ac) + a)) >>> ((int) (32 - s))))) + b;
    }

    private long ii(long a, long b, long c, long d, long x, long s, long ac) {
        return ((long) ((((int) ((((c ^ (b | ~d)) + x) + ac) + a)) << ((int) s)) | (((int) ((((c ^ (b | ~d)) + x) + ac) + a)) >>> ((int) (32 - s))))) + b;
    }

    // Appends input bytes, transforming each completed 64-byte block
    private void update(byte[] input, int inputLen) {
        int inputIndex;
        byte[] buf = new byte[64];
        // index counts bytes already waiting in buffer, taken from the bit count before it grows.
        int index = (int) (this.count[0] >>> 3) & 63;
        this.count[0] = this.count[0] + (inputLen << 3);
        if (this.count[0] < (inputLen << 3)) {
            this.count[1] = this.count[1] + 1;
        }
        this.count[1] = this.count[1] + (inputLen >>> 29);
        int partLen = 64 - index;
        // Example: with 3 bytes buffered and 70 new, partLen is 61, the filled buffer is
        // transformed, no further full block fits, and the last 9 bytes start a fresh buffer at 0.
        if (inputLen >= partLen) {
            copyBytes(this.buffer, input, index, 0, partLen);
            transform(this.buffer);
            // Loops while at least 64 input bytes remain from inputIndex.
            for (inputIndex = partLen; inputIndex + 63 < inputLen; inputIndex += 64) {
                copyBytes(buf, input, 0, inputIndex, 64);
                transform(buf);
            }
            index = 0;
        } else {
            inputIndex = 0;
        }
        copyBytes(this.buffer, input, index, inputIndex, inputLen - inputIndex);
    }

    // MD5 compression of one 64-byte block into the state
    private void transform(byte[] block) {
        long a = this.state[0];
        long b = this.state[1];
        long c = this.state[2];
        long d = this.state[3];
        long[] x = new long[16];
        int k = 0;
        int i = 0;
        while (i < 64) {
            // Assembles each word little-endian: bytes 01 02 03 04 give 0x04030201.
            x[k] = toUnsigned(block[i]) | (toUnsigned(block[i + 1]) << 8) | (toUnsigned(block[i + 2]) << 16) | (toUnsigned(block[i + 3]) << 24);
            k++;
            i += 4;
        }
        // There are four rounds of 16 steps; each step replaces one working word.
        a = ff(a, b, c, d, x[0], 7, 3614090360L);
        d = ff(d, a, b, c, x[1], 12, 3905402710L);
        c = ff(c, d, a, b, x[2], 17, 606105819);
        b = ff(b, c, d, a, x[3], 22, 3250441966L);
        a = ff(a, b, c, d, x[4], 7, 4118548399L);
        d = ff(d, a, b, c, x[5], 12, 1200080426);
        c = ff(c, d, a, b, x[6], 17, 2821735955L);
        b = ff(b, c, d, a, x[7], 22, 4249261313L);
        a = ff(a, b, c, d, x[8], 7, 1770035416);
        d = ff(d, a, b, c, x[9], 12, 2336552879L);
        c = ff(c, d, a, b, x[10], 17, 4294925233L);
        b = ff(b, c, d, a, x[11], 22, 2304563134L);
        a = ff(a, b, c, d, x[12], 7, 1804603682);
        d = ff(d, a, b, c, x[13], 12, 4254626195L);
        c = ff(c, d, a, b, x[14], 17, 2792965006L);
        b = ff(b, c, d, a, x[15], 22, 1236535329);
        a = gg(a, b, c, d, x[1], 5, 4129170786L);
        d = gg(d, a, b, c, x[6], 9, 3225465664L);
        c = gg(c, d, a, b, x[11], 14, 643717713);
        b = gg(b, c, d, a, x[0], 20, 3921069994L);
        a = gg(a, b, c, d, x[5], 5, 3593408605L);
        d = gg(d, a, b, c, x[10], 9, 38016083);
        c = gg(c, d, a, b, x[15], 14, 3634488961L);
        b = gg(b, c, d, a, x[4], 20, 3889429448L);
        a = gg(a, b, c, d, x[9], 5, 568446438);
        d = gg(d, a, b, c, x[14], 9, 3275163606L);
        c = gg(c, d, a, b, x[3], 14, 4107603335L);
        b = gg(b, c, d, a, x[8], 20, 1163531501);
        a = gg(a, b, c, d, x[13], 5, 2850285829L);
        d = gg(d, a, b, c, x[2], 9, 4243563512L);
        c = gg(c, d, a, b, x[7], 14, 1735328473);
        b = gg(b, c, d, a, x[12], 20, 2368359562L);
        a = hh(a, b, c, d, x[5], 4, 4294588738L);
        d = hh(d, a, b, c, x[8], 11, 2272392833L);
        c = hh(c, d, a, b, x[11], 16, 1839030562);
        b = hh(b, c, d, a, x[14], 23, 4259657740L);
        a = hh(a, b, c, d, x[1], 4, 2763975236L);
        d = hh(d, a, b, c, x[4], 11, 1272893353);
        c = hh(c, d, a, b, x[7], 16, 4139469664L);
        b = hh(b, c, d, a, x[10], 23, 3200236656L);
        a = hh(a, b, c, d, x[13], 4, 681279174);
        d = hh(d, a, b, c, x[0], 11, 3936430074L);
        c = hh(c, d, a, b, x[3], 16, 3572445317L);
        b = hh(b, c, d, a, x[6], 23, 76029189);
        a = hh(a, b, c, d, x[9], 4, 3654602809L);
        d = hh(d, a, b, c, x[12], 11, 3873151461L);
        c = hh(c, d, a, b, x[15], 16, 530742520);
        b = hh(b, c, d, a, x[2], 23, 3299628645L);
        a = ii(a, b, c, d, x[0], 6, 4096336452L);
        d = ii(d, a, b, c, x[7], 10, 1126891415);
        c = ii(c, d, a, b, x[14], 15, 2878612391L);
        b = ii(b, c, d, a, x[5], 21, 4237533241L);
        a = ii(a, b, c, d, x[12], 6, 1700485571);
        d = ii(d, a, b, c, x[3], 10, 2399980690L);
        c = ii(c, d, a, b, x[10], 15, 4293915773L);
        b = ii(b, c, d, a, x[1], 21, 2240044497L);
        a = ii(a, b, c, d, x[8], 6, 1873313359);
        d = ii(d, a, b, c, x[15], 10, 4264355552L);
        c = ii(c, d, a, b, x[6], 15, 2734768916L);
        b = ii(b, c, d, a, x[13], 21, 1309151649);
        a = ii(a, b, c, d, x[4], 6, 4149444226L);
        d = ii(d, a, b, c, x[11], 10, 3174756917L);
        c = ii(c, d, a, b, x[2], 15, 718787259);
        b = ii(b, c, d, a, x[9], 21, 3951481745L);
        // The block's result is added to the prior state rather than replacing it.
        this.state[0] = this.state[0] + a;
        this.state[1] = this.state[1] + b;
        this.state[2] = this.state[2] + c;
        this.state[3] = this.state[3] + d;
    }

    // Writes the low 32 bits of each long as 4 little-endian bytes
    private static void encodeLongs(byte[] output, long[] input, int len) {
        int i = 0;
        int j = 0;
        while (i < len) {
            output[i] = (byte) (input[j] & 255);
            output[i + 1] = (byte) ((input[j] >>> 8) & 255);
            output[i + 2] = (byte) ((input[j] >>> 16) & 255);
            output[i + 3] = (byte) ((input[j] >>> 24) & 255);
            j++;
            i += 4;
        }
    }
}
