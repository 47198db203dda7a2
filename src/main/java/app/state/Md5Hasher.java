package app.state;

/**
 * MD5 digest of a string, returned as uppercase hex.
 */
public final class Md5Hasher {
    private static byte[] PADDING;
    private long[] state = new long[4];
    private long[] count = new long[2];
    private byte[] buffer = new byte[64];
    private byte[] digestBytes = new byte[16];
    private String hexDigest;

    public final String md5(String in) {
        reset();
        // The bit length is captured here, before padding, because the padding updates below
        // advance count as well.
        byte[] data = in.getBytes();
        update(data, data.length);
        byte[] bits = new byte[8];
        // The two count words become the 8-byte little-endian bit length that ends the message.
        encodeLongs(bits, count, 8);
        // Padding brings the buffered length to 56 mod 64, leaving room for the 8 length bytes. At
        // index 10 it adds 46 bytes; at index 60 it adds 60, which spills into one more block.
        int index = (int)(count[0] >>> 3) & 63;
        int padLen = (index < 56) ? (56 - index) : (120 - index);
        // PADDING supplies a single 0x80 byte and then zeros, so padLen may be anything from 1 to
        // 64.
        update(PADDING, padLen);
        update(bits, 8);
        // The digest is the four state words written as little-endian bytes, 16 bytes in all.
        encodeLongs(digestBytes, state, 16);
        this.hexDigest = "";
        for (int i = 0; i < 16; i++) {
            StringBuffer sb = new StringBuffer().append(this.hexDigest);
            byte b = this.digestBytes[i];
            char[] hexChars = "0123456789ABCDEF".toCharArray();
            char[] buf = new char[2];
            // The byte is sign-extended before the shift, so the mask keeps only the high nibble.
            // For -1 (0xFF), b >>> 4 is 0x0FFFFFFF and & 15 gives 15, which prints "F".
            buf[0] = hexChars[b >>> 4 & 15];
            buf[1] = hexChars[b & 15];
            this.hexDigest = sb.append(new String(buf)).toString();
        }
        return this.hexDigest;
    }

    static {
        byte[] bArr = new byte[64];
        // Byte.MIN_VALUE is 0x80, the one set bit that begins the padding.
        bArr[0] = Byte.MIN_VALUE;
        PADDING = bArr;
    }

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
        // These are the MD5 initial chaining values. They are reloaded on every hash, so one
        // instance can be reused.
        this.state[0] = 1732584193;
        this.state[1] = 4023233417L;
        this.state[2] = 2562383102L;
        this.state[3] = 271733878;
    }

    private static long toUnsigned(byte b) {
        // This maps the signed byte range onto 0..255, for example -1 to 255.
        return ((long) b) < 0 ? ((long) b) & 255 : (long) b;
    }

    private long ff(long a, long b, long c, long d, long x, long s, long ac) {
        // The sum is cast to int so the rotate works on 32 bits. Higher bits of the returned long
        // carry no meaning, since every later step and encodeLongs read only the low 32 bits.
        return ((long) ((((int) (((((b & c) | (~b & d)) + x) + ac) + a)) << ((int) s)) | (((int) (((((b & c) | (~b & d)) + x) + ac) + a)) >>> ((int) (32 - s))))) + b;
    }

    private long gg(long a, long b, long c, long d, long x, long s, long ac) {
        long bCopy = b;
        long cCopy = c;
        long dCopy = d;
        return ((long) ((((int) (((((b & d) | (c & ~d)) + x) + ac) + a)) << ((int) s)) | (((int) (((((b & d) | (c & ~d)) + x) + ac) + a)) >>> ((int) (32 - s))))) + b;
    }

    private long hh(long a, long b, long c, long d, long x, long s, long ac) {
        long bCopy = b;
        long cCopy = c;
        long dCopy = d;
        return ((long) ((((int) (((((b ^ c) ^ d) + x) + ac) + a)) << ((int) s)) | (((int) (((((b ^ c) ^ d) + x) + ac) + a)) >>> ((int) (32 - s))))) + b;
    }

    private long ii(long a, long b, long c, long d, long x, long s, long ac) {
        return ((long) ((((int) ((((c ^ (b | ~d)) + x) + ac) + a)) << ((int) s)) | (((int) ((((c ^ (b | ~d)) + x) + ac) + a)) >>> ((int) (32 - s))))) + b;
    }

    // Appends input bytes, transforming each completed 64-byte block
    private void update(byte[] byteArr, int inputLen) {
        int inputIndex;
        byte[] buf = new byte[64];
        // This is the number of bytes already waiting in buffer, taken from the bit count modulo
        // 64.
        int index = (int) (this.count[0] >>> 3) & 63;
        // count[0] and count[1] together hold a 64-bit bit count. count[1] takes the carry when
        // count[0] wraps, plus the high bits of the length.
        this.count[0] = this.count[0] + ((long) (inputLen << 3));
        if (this.count[0] < ((long) (inputLen << 3))) {
            this.count[1] = this.count[1] + 1;
        }
        this.count[1] = this.count[1] + ((long) (inputLen >>> 29));
        int partLen = 64 - index;
        // The waiting partial block is completed and hashed first. Whole 64-byte blocks are then
        // hashed straight from the input.
        if (inputLen >= partLen) {
            copyBytes(this.buffer, byteArr, index, 0, partLen);
            transform(this.buffer);
            for (inputIndex = partLen; inputIndex + 63 < inputLen; inputIndex += 64) {
                copyBytes(buf, byteArr, 0, inputIndex, 64);
                transform(buf);
            }
            index = 0;
        } else {
            inputIndex = 0;
        }
        // Any tail shorter than a block stays in buffer for the next call. It goes at index when
        // no block was completed, and at 0 otherwise.
        copyBytes(this.buffer, byteArr, index, inputIndex, inputLen - inputIndex);
    }

    // MD5 compression of one 64-byte block into the state
    private void transform(byte[] byteArr) {
        long a = this.state[0];
        long b = this.state[1];
        long c = this.state[2];
        long d = this.state[3];
        long[] xTemp = new long[16];
        int k = 0;
        int i = 0;
        while (i < 64) {
            // Each group of four bytes becomes one little-endian 32-bit word.
            xTemp[k] = toUnsigned(byteArr[i]) | (toUnsigned(byteArr[i + 1]) << 8) | (toUnsigned(byteArr[i + 2]) << 16) | (toUnsigned(byteArr[i + 3]) << 24);
            k++;
            i += 4;
        }
        // There are four rounds of 16 steps. The local names only track which working word moves
        // into which argument position.
        long a3 = ff(a, b, c, d, xTemp[0], 7, 3614090360L);
        long a4 = ff(d, a3, b, c, xTemp[1], 12, 3905402710L);
        long b2 = ff(c, a4, a3, b, xTemp[2], 17, 606105819);
        long b3 = ff(b, b2, a4, a3, xTemp[3], 22, 3250441966L);
        long a5 = ff(a3, b3, b2, a4, xTemp[4], 7, 4118548399L);
        long c6 = ff(a4, a5, b3, b2, xTemp[5], 12, 1200080426);
        long b4 = ff(b2, c6, a5, b3, xTemp[6], 17, 2821735955L);
        long a6 = ff(b3, b4, c6, a5, xTemp[7], 22, 4249261313L);
        long b5 = ff(a5, a6, b4, c6, xTemp[8], 7, 1770035416);
        long b6 = ff(c6, b5, a6, b4, xTemp[9], 12, 2336552879L);
        long c7 = ff(b4, b6, b5, a6, xTemp[10], 17, 4294925233L);
        long a7 = ff(a6, c7, b6, b5, xTemp[11], 22, 2304563134L);
        long b7 = ff(b5, a7, c7, b6, xTemp[12], 7, 1804603682);
        long c8 = ff(b6, b7, a7, c7, xTemp[13], 12, 4254626195L);
        long b8 = ff(c7, c8, b7, a7, xTemp[14], 17, 2792965006L);
        long a8 = ff(a7, b8, c8, b7, xTemp[15], 22, 1236535329);
        long b9 = gg(b7, a8, b8, c8, xTemp[1], 5, 4129170786L);
        long a9 = gg(c8, b9, a8, b8, xTemp[6], 9, 3225465664L);
        long b10 = gg(b8, a9, b9, a8, xTemp[11], 14, 643717713);
        long a10 = gg(a8, b10, a9, b9, xTemp[0], 20, 3921069994L);
        long b11 = gg(b9, a10, b10, a9, xTemp[5], 5, 3593408605L);
        long a11 = gg(a9, b11, a10, b10, xTemp[10], 9, 38016083);
        long a12 = gg(b10, a11, b11, a10, xTemp[15], 14, 3634488961L);
        long b12 = gg(a10, a12, a11, b11, xTemp[4], 20, 3889429448L);
        long c9 = gg(b11, b12, a12, a11, xTemp[9], 5, 568446438);
        long b13 = gg(a11, c9, b12, a12, xTemp[14], 9, 3275163606L);
        long b14 = gg(a12, b13, c9, b12, xTemp[3], 14, 4107603335L);
        long a13 = gg(b12, b14, b13, c9, xTemp[8], 20, 1163531501);
        long d3 = gg(c9, a13, b14, b13, xTemp[13], 5, 2850285829L);
        long c10 = gg(b13, d3, a13, b14, xTemp[2], 9, 4243563512L);
        long b15 = gg(b14, c10, d3, a13, xTemp[7], 14, 1735328473);
        long d4 = gg(a13, b15, c10, d3, xTemp[12], 20, 2368359562L);
        long c11 = hh(d3, d4, b15, c10, xTemp[5], 4, 4294588738L);
        long a14 = hh(c10, c11, d4, b15, xTemp[8], 11, 2272392833L);
        long b16 = hh(b15, a14, c11, d4, xTemp[11], 16, 1839030562);
        long c12 = hh(d4, b16, a14, c11, xTemp[14], 23, 4259657740L);
        long a15 = hh(c11, c12, b16, a14, xTemp[1], 4, 2763975236L);
        long b17 = hh(a14, a15, c12, b16, xTemp[4], 11, 1272893353);
        long d5 = hh(b16, b17, a15, c12, xTemp[7], 16, 4139469664L);
        long c13 = hh(c12, d5, b17, a15, xTemp[10], 23, 3200236656L);
        long b18 = hh(a15, c13, d5, b17, xTemp[13], 4, 681279174);
        long d6 = hh(b17, b18, c13, d5, xTemp[0], 11, 3936430074L);
        long a16 = hh(d5, d6, b18, c13, xTemp[3], 16, 3572445317L);
        long b19 = hh(c13, a16, d6, b18, xTemp[6], 23, 76029189);
        long b20 = hh(b18, b19, a16, d6, xTemp[9], 4, 3654602809L);
        long d7 = hh(d6, b20, b19, a16, xTemp[12], 11, 3873151461L);
        long c14 = hh(a16, d7, b20, b19, xTemp[15], 16, 530742520);
        long a17 = hh(b19, c14, d7, b20, xTemp[2], 23, 3299628645L);
        long d8 = ii(b20, a17, c14, d7, xTemp[0], 6, 4096336452L);
        long c15 = ii(d7, d8, a17, c14, xTemp[7], 10, 1126891415);
        long b21 = ii(c14, c15, d8, a17, xTemp[14], 15, 2878612391L);
        long a18 = ii(a17, b21, c15, d8, xTemp[5], 21, 4237533241L);
        long d9 = ii(d8, a18, b21, c15, xTemp[12], 6, 1700485571);
        long d10 = ii(c15, d9, a18, b21, xTemp[3], 10, 2399980690L);
        long c16 = ii(b21, d10, d9, a18, xTemp[10], 15, 4293915773L);
        long b22 = ii(a18, c16, d10, d9, xTemp[1], 21, 2240044497L);
        long d11 = ii(d9, b22, c16, d10, xTemp[8], 6, 1873313359);
        long c17 = ii(d10, d11, b22, c16, xTemp[15], 10, 4264355552L);
        long a19 = ii(c16, c17, d11, b22, xTemp[6], 15, 2734768916L);
        long d12 = ii(b22, a19, c17, d11, xTemp[13], 21, 1309151649);
        long d13 = ii(d11, d12, a19, c17, xTemp[4], 6, 4149444226L);
        long c18 = ii(c17, d13, d12, a19, xTemp[11], 10, 3174756917L);
        long b23 = ii(a19, c18, d13, d12, xTemp[2], 15, 718787259);
        long a20 = ii(d12, b23, c18, d13, xTemp[9], 21, 3951481745L);
        // The block's result is added into the running state.
        this.state[0] = this.state[0] + d13;
        this.state[1] = this.state[1] + a20;
        this.state[2] = this.state[2] + b23;
        this.state[3] = this.state[3] + c18;
    }

    // Writes the low 32 bits of each long as 4 little-endian bytes
    private static void encodeLongs(byte[] byteArr, long[] input, int len) {
        // len is a byte count and must be a multiple of 4. It reads len / 4 entries of input.
        int i = 0;
        int j = 0;
        while (i < len) {
            byteArr[i] = (byte) ((int) (input[j] & 255));
            byteArr[i + 1] = (byte) ((int) ((input[j] >>> 8) & 255));
            byteArr[i + 2] = (byte) ((int) ((input[j] >>> 16) & 255));
            byteArr[i + 3] = (byte) ((int) ((input[j] >>> 24) & 255));
            j++;
            i += 4;
        }
    }
}
