package com.pelvaro.sdk.appcore.implementation;

/**
 * An IPv4 range given as an address ("10.1.2.3", that address alone) or a CIDR block
 * ("10.1.0.0/16"). Of a block, the network address counts when includeNetwork or the boundaries are
 * included, the broadcast address only when the boundaries are included.
 */
public class IpRangeMatcher {
    private final long network;
    private final long broadcast;
    private final boolean includeNetwork;
    private boolean includeBoundaries;

    public IpRangeMatcher(String range, boolean includeNetwork) {
        String[] parts = range.trim().split("/");
        int prefix = parts.length > 1 ? Integer.parseInt(parts[1]) : 32;
        if (prefix < 0 || prefix > 32) {
            throw new IllegalArgumentException("Invalid prefix in " + range);
        }
        long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
        long address = toLong(parts[0]);
        this.network = address & mask;
        this.broadcast = network | (~mask & 0xFFFFFFFFL);
        this.includeNetwork = includeNetwork;
    }

    public void setIncludeBoundaries(boolean includeBoundaries) {
        this.includeBoundaries = includeBoundaries;
    }

    public IpRangeMatcher getRange() {
        return this;
    }

    /** True when host, an IPv4 address, lies in the range. */
    public boolean contains(String host) {
        long ip = toLong(host.split("/")[0]);
        if (network == broadcast) {
            return ip == network;
        }
        long low = (includeBoundaries || includeNetwork) ? network : network + 1;
        long high = includeBoundaries ? broadcast : broadcast - 1;
        return ip >= low && ip <= high;
    }

    private static long toLong(String address) {
        String[] octets = address.trim().split("\\.");
        if (octets.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + address);
        }
        long value = 0;
        for (String octet : octets) {
            int n = Integer.parseInt(octet);
            if (n < 0 || n > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + address);
            }
            value = (value << 8) | n;
        }
        return value;
    }
}
