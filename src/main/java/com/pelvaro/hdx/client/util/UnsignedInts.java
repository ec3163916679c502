package com.pelvaro.hdx.client.util;

/**
 * Helpers for treating int values as unsigned 32-bit quantities.
 */
public class UnsignedInts {

    /**
     * An unsigned value that overflows Integer.MAX_VALUE will be seen as a negative
     * number by methods and functions that do not expect a negative value here.  It is
     * necessary to see the value as a long value in order to see it as intended.
     */
    public static long toUnsignedLong(int i) {
        if (i >= 0) {
            return (long) i;
        } else {
            // Adds 2^32 to negative ints. For example, -1 becomes 4294967295.
            return (long) i + (1L << 32);
        }
    }
}
