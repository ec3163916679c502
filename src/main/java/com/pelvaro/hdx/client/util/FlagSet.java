/*
 * Bit-flag helpers: test whether every bit of a mask is set in an int, or set or clear those bits.
 */
package com.pelvaro.hdx.client.util;

public interface FlagSet extends IntSource
{
    boolean isSet(int mask);

    static class FlagUtils
    {
        public static boolean containsMask(int targetSet, int mask)
        {
            // Example: set 6, mask 4 gives true; mask 5 gives false. A zero mask is always
            // contained.
            return (targetSet & mask) == mask;
        }

        public static int withFlag(int targetSet, int mask, boolean value)
        {
            if (value)
            {
                return targetSet | mask;
            }
            else
            {
                return targetSet & (~mask);
            }
        }
    }
}
