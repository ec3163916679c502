/*
 * Encodes and decodes a cookie capability carrying a maximum size and a timeout. The no-argument
 * constructor uses 65535 and 30. The parsing constructor reads a version byte, taking maxSize from
 * version 1 and the timeout from version 2, and falls back when the version is lower or the bytes
 * are absent. negotiate returns a copy of its argument.
 */
package com.pelvaro.hdx.client.capability;

public class CookieCap extends Capability {
    private static final int SIZE = 8;
    private int acrTimeout;
    private int maxSize;

    public int getAcrTimeout() {
        return this.acrTimeout;
    }

    public int getMaxSize() {
        return this.maxSize;
    }

    public byte[] getBytes() {
        byte[] data = new byte[SIZE];
        data[0] = SIZE;
        data[1] = 0;
        data[2] = (byte) this.gID;
        data[3] = 0;
        // The version field says 2, but only maxSize follows, and acrTimeout is not written.
        // Example: a maxSize of 65535 becomes 0xFF, 0xFF.
        data[4] = 2;
        data[5] = 0;
        data[6] = (byte) this.maxSize;
        data[7] = (byte) (this.maxSize >> 8);
        return data;
    }

    public int getID() {
        return this.gID;
    }

    public int size() {
        return SIZE;
    }

    public CookieCap() {
        this.gID = Capability.CAPABILITY_COOKIE;
        this.maxSize = 65535;
        this.acrTimeout = 30;
    }

    private CookieCap(CookieCap other) {
        this.gID = Capability.CAPABILITY_COOKIE;
        this.maxSize = other.maxSize;
        this.acrTimeout = other.acrTimeout;
    }

    public CookieCap(byte[] data, int offset) {
        this.gID = Capability.CAPABILITY_COOKIE;
        // A missing version byte reads as 0, which selects both fallbacks below.
        int version = offset + 4 < data.length ? data[offset + 4] & 255 : 0;
        // offset + 7 is the last byte of maxSize. When it is absent, maxSize becomes 0 rather than
        // the no-argument default of 65535.
        if (version >= 1 && offset + 7 < data.length) {
            this.maxSize = Capability.readUInt2(data, offset + 6);
        } else {
            this.maxSize = 0;
        }
        // offset + 9 is the last timeout byte. The fallback of 120 differs from the 30 used by the
        // no-argument constructor.
        if (version >= 2 && offset + 9 < data.length) {
            this.acrTimeout = Capability.readUInt2(data, offset + 8);
        } else {
            this.acrTimeout = 120;
        }
    }

    public boolean equals(Capability other) {
        boolean isEqual = false;
        if ((other instanceof CookieCap) && ((CookieCap) other).maxSize == this.maxSize && ((CookieCap) other).acrTimeout == this.acrTimeout) {
            isEqual = true;
        }
        return isEqual;
    }

    public Capability negotiate(Capability cap) {
        if (cap instanceof CookieCap) {
            // Copies the argument's values, not this object's.
            return new CookieCap((CookieCap) cap);
        }
        return null;
    }
}
