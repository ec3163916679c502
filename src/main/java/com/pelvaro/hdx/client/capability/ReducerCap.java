/*
 * Models a 6-byte capability that carries a 16-bit mask of reducer levels, where bits 2, 4 and 8
 * stand for levels 2, 3 and 4. Every constructor clears the four flags, sets the mask and then
 * calls getReducersSpecific, so the flags match reducersMask only after that call. negotiate
 * intersects the masks, and getHighReducer picks the highest level left.
 */
package com.pelvaro.hdx.client.capability;

public class ReducerCap extends Capability {
    public static final int MARK2_MASK = 2;
    public static final int V3_MASK = 4;
    public static final int V4_MASK = 8;

    private int reducersMask;
    private boolean mark2;
    private boolean v3;
    private boolean v4;
    private boolean enabled;

    private ReducerCap() {
        mark2 = false;
        v3 = false;
        v4 = false;
        enabled = false;
        gID = CAPABILITY_REDUCERS_SUPPORTED;
        reducersMask = 0;
        getReducersSpecific();
    }

    /**
     * Sets each flag whose bit is present and then computes enabled. Bits other than 2, 4 and 8
     * are ignored, so a mask of 1 leaves enabled false.
     */
    private void getReducersSpecific() {
        if ((reducersMask & MARK2_MASK) != 0) {
            mark2 = true;
        }
        if ((reducersMask & V3_MASK) != 0) {
            v3 = true;
        }
        if ((reducersMask & V4_MASK) != 0) {
            v4 = true;
        }
        enabled = mark2 || v3 || v4;
    }

    @Override
    public boolean equals(Capability cap) {
        if (cap instanceof ReducerCap) {
            final ReducerCap rc = (ReducerCap) cap;
            // Equality goes by the derived flags, so masks that differ only in other bits compare
            // equal.
            return rc.enabled == enabled && rc.mark2 == mark2 && rc.v3 == v3
                    && rc.v4 == v4 && rc.gID == gID;
        } else {
            return false;
        }
    }

    @Override
    public byte[] getBytes() {
        final byte[] dataBuffer = new byte[6];
        dataBuffer[0] = (byte)(6 & 0xFF);
        dataBuffer[1] = 0;
        dataBuffer[2] = (byte) gID;
        dataBuffer[3] = 0;
        dataBuffer[4] = (byte) reducersMask;
        // The byte cast keeps the low 8 bits, which puts the mask in bytes 4–5, low byte first.
        dataBuffer[5] = (byte) (reducersMask >>> 8);
        return dataBuffer;
    }

    /**
     * Checks levels 4, then 3, then 2 and returns the first one present. For example, mask 6 (bits
     * 2 and 4) gives 3, and 0 means no level.
     */
    public int getHighReducer() {
        if (enabled) {
            if (v4) {
                return 4;
            }
            if (v3) {
                return 3;
            }
            if (mark2) {
                return 2;
            }
        }
        return 0;
    }

    @Override
    public int getID() {
        return gID;
    }

    @Override
    public Capability negotiate(Capability cap) {
        if (!(cap instanceof ReducerCap)) {
            return null;
        } else {
            final ReducerCap other = (ReducerCap) cap;
            // The intersection keeps only the levels both sides offer; masks 14 and 6 give 6, so
            // getHighReducer on the result returns 3.
            return new ReducerCap(other.reducersMask & reducersMask);
        }
    }

    public ReducerCap(byte src[], int offset) {
        mark2 = false;
        v3 = false;
        v4 = false;
        enabled = false;
        gID = CAPABILITY_REDUCERS_SUPPORTED;
        reducersMask = readUInt2(src, offset + 4);
        getReducersSpecific();
    }

    public ReducerCap(int reducersMask) {
        mark2 = false;
        v3 = false;
        v4 = false;
        enabled = false;
        gID = CAPABILITY_REDUCERS_SUPPORTED;
        this.reducersMask = reducersMask;
        getReducersSpecific();
    }

    @Override
    public int size() {
        return 6;
    }
}
