/*
 * Hashes boxed numbers and strings to a 32-bit int using MurmurHash2 mixing steps. hash dispatches
 * on the runtime type: Long and Integer values go to hashLong as 64-bit numbers, Double and Float
 * are first turned into their raw bit patterns, String is hashed as bytes with seed -1, and any
 * other object is hashed through its toString. No state is kept between calls.
 */
package app.hash;

/**

 MurmurHash2-based hashing of boxed numbers and strings.

 */

public class MurmurHash2 {

    public static int hash(Object obj) {
        // Null hashes to 0, which is also what hashLong returns for the value 0, so null, Long 0
        // and Integer 0 all give 0.
        if (obj == null) return 0;
        if (obj instanceof Long) {
            return hashLong((long) obj);
        } else if (obj instanceof Integer) {
            // The int is sign-extended to long, so Integer 5 and Long 5 hash alike, and -1 yields
            // a high half of -1 rather than 0.
            return hashLong((int) obj);
        } else if (obj instanceof Double) {
            long bits = Double.doubleToRawLongBits((double) obj);
            return hashLong(bits);
        } else if (obj instanceof Float) {
            // The raw float bits are an int, so they are also sign-extended when widened to long.
            int bits = Float.floatToRawIntBits((float) obj);
            return hashLong(bits);
        } else if (obj instanceof String) {
            // getBytes uses the platform default charset, so non-ASCII strings can hash
            // differently where that default differs.
            return hashBytes(((String) obj).getBytes());
        } else {
            return hash(obj.toString());
        }
    }

    private static int hashBytes(final byte[] data) {
        return murmurHash32(data, data.length, -1);
    }

    private static int murmurHash32(byte[] data, int length, int hashCode) {
        final int M = 0x5bd1e995;
        final int r = 24;

        // The seed is mixed with the length, so inputs of different lengths start from different
        // states.
        int h1 = hashCode ^ length;

        // Count of whole 4-byte blocks; for a length of 7 this gives 1 block, and 3 bytes remain
        // for the tail.
        int tail = length >> 2;
        for (int i = 0; i < tail; i++) {

            // little-endian 4-byte block
            int offset = i << 2;
            // The top byte needs no 0xff mask because its sign bits are shifted out by the three
            // later shifts of 8.
            int k = data[offset + 3];
            k <<= 8;
            k |= data[offset + 2] & 0xff;
            k <<= 8;
            k |= data[offset + 1] & 0xff;
            k <<= 8;
            k |= data[offset] & 0xff;

            k *= M;
            k ^= k >>> r;
            k *= M;

            h1 *= M;
            h1 ^= k;
        }

        // Bytes left after the blocks, from 0 to 3; they are folded in after the loop and followed
        // by one more multiply.
        int remainder = length - (tail << 2);
        if (0 != remainder) {
            if (remainder >= 3)
                h1 ^= (data[length - 3] << 16);
            if (remainder >= 2)
                h1 ^= (data[length - 2] << 8);
            if (remainder >= 1)
                h1 ^= (data[length - 1]);

            h1 *= M;
        }

        // The final shift-multiply-shift spreads every input bit across the result.
        h1 ^= h1 >>> 13;
        h1 *= M;
        h1 ^= h1 >>> 15;

        return h1;
    }

    /**
     * Splits the 64 bits into low and high int halves, mixes each half separately, then folds them
     * into a hash that starts at 0 before the final avalanche.
     */
    private static int hashLong(long buf) {
        final int M = 0x5bd1e995;
        final int r = 24;

        // 64 bits of buffer, 32 bits each to ints
        int hLow = (int) buf;
        // Arithmetic shift, so a negative value gives a high half of all ones.
        int hHigh = (int) (buf >> 32);

        // Multiply LOW
        hLow *= M;
        hLow ^= hLow >>> r;
        hLow *= M;

        // Multiply HIGH
        hHigh *= M;
        hHigh ^= hHigh >>> r;
        hHigh *= M;

        // Hash
        int hash = 0;
        hash ^= hLow;
        hash *= M;
        hash ^= hHigh;

        hash ^= hash >>> 13;
        hash *= M;
        hash ^= hash >>> 15;

        return hash;
    }

}
