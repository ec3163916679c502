package com.pelvaro.sdk.appcore.auth;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Class to parse and format IPv4 addresses
 */
public class Ipv4Utils {
    /**
     * Index n holds the mask with the top n bits set, so NETMASKS[24] is 0xFFFFFF00. These are int
     * values; mask indexes from 1 upward are negative, and widening one to long sign-extends it
     * across the upper 32 bits.
     */
    private static final int[] NETMASKS = {
            0x00000000,
            0x80000000,
            0xC0000000,
            0xE0000000,
            0xF0000000,
            0xF8000000,
            0xFC000000,
            0xFE000000,
            0xFF000000,
            0xFF800000,
            0xFFC00000,
            0xFFE00000,
            0xFFF00000,
            0xFFF80000,
            0xFFFC0000,
            0xFFFE0000,
            0xFFFF0000,
            0xFFFF8000,
            0xFFFFC000,
            0xFFFFE000,
            0xFFFFF000,
            0xFFFFF800,
            0xFFFFFC00,
            0xFFFFFE00,
            0xFFFFFF00,
            0xFFFFFF80,
            0xFFFFFFC0,
            0xFFFFFFE0,
            0xFFFFFFF0,
            0xFFFFFFF8,
            0xFFFFFFFC,
            0xFFFFFFFE,
            0xFFFFFFFF
    };

    public static long toUnsigned(final int unsigned) {
        // Masks off sign extension, so -1 becomes 4294967295.
        return (long) unsigned & 0xFFFFFFFFL;
    }

    public static long parseIp(String ip) {
        long[] octets = new long[4];
        // Expects exactly four dot-separated decimal parts. Fewer parts throw
        // ArrayIndexOutOfBounds, and a non-number throws NumberFormatException. Octet range is not
        // checked.
        String[] parts = ip.split("\\.");
        for (int i = 0; i < 4; i++) {
            octets[i] = Long.valueOf(parts[i]);
        }
        return (octets[0] << 24) + (octets[1] << 16) + (octets[2] << 8) + octets[3];
    }

    public static String formatIp(long ip) {
        long octet0 = (ip >> 24) & 0x000000FF;
        long octet1 = (ip >> 16) & 0x000000FF;
        long octet2 = (ip >> 8) & 0x000000FF;
        long octet3 = ip & 0x000000FF;
        return String.format(Locale.US, "%d.%d.%d.%d",
                octet0, octet1, octet2, octet3);
    }

    /**
     * The algorithm to convert an address range to a number of cidr formatted
     * subnets can be described as follows: 1) Pick the first host address/IP
     * from the given list of address ranges 2) The maximum subnet size is
     * determined by finding the lowest ordinal bit of the host address value.
     * When we take the maximum subnet size, a 32 bit subnet mask has the most
     * ones of any address in the address range 3) Now, checks need to be made
     * against the designated address range, to determine if an appropriate
     * subnet size is being predetermined. The purpose being, there is no need
     * to traverse to a subnet larger than the last address of the range. This
     * problem is overcome by using a 31 bit subnet mask requiring one less bit
     * each iteration for the value comparison and the key for a farther
     * determination 4) Once there is a true condition, meaning the subnet bits
     * are less than the last address bits in the address range, a suitable
     * subnet is added to the ip subnet list 5) Step 2 is done again for the
     * last address in the subnet just added, but rather for finding the next
     * appropriate subnet size. The method from step 3 is used to determine if
     * this is an appropriate subnet size.
     *
     * @param beginIp decimal network representation of a starting ip address
     * @param endIp   decimal network representation of a ending ip address
     * @return List<String> list of ipv4 subnets in cidr formatting
     */
    public static List<String> rangeToCidrs(long beginIp, long endIp) {

        List<String> ipSubNetList = new ArrayList<>();

        while (endIp >= beginIp) {
            byte maxsize = 32;
            // Shrinks the prefix while beginIp stays aligned to it. It stops at the first prefix
            // whose mask would clear set bits of beginIp.
            while (maxsize > 0) {
                long mask = NETMASKS[maxsize - 1];
                if ((mask & beginIp) != beginIp) {
                    break;
                }
                maxsize--;
            }
            // log2 of the remaining count caps the block size. For 4 addresses, x=2 and
            // maxdiff=30, which allows at most a /30.
            double x = Math.log(endIp - beginIp + 1) / Math.log(2);
            byte maxdiff = (byte) (32 - Math.floor(x));
            if (maxsize < maxdiff) {
                maxsize = maxdiff;
            }
            String subnetip = formatIp(beginIp);

            ipSubNetList.add(subnetip + "/" + maxsize);
            // add next ip range
            beginIp += Math.pow(2, (32 - maxsize));
        }

        return ipSubNetList;
    }
}
