/*
 * Represents an 8-byte capability whose payload is a bit mask of features named by the private
 * constants. The private constructor presets bits 1 and 16, giving mask 17, while the other
 * constructors take the mask from bytes or from an int. negotiate does not combine masks; it
 * returns an instance holding the argument's mask.
 */
package com.pelvaro.hdx.client.capability;

public class SeamlessCap extends Capability {
    private static final int SEAMLESS_CAP_SLOGON = 1;
    private static final int SEAMLESS_CAP_DEFERRED_UPDATE = 2;
    private static final int SEAMLESS_CAP_BALANCE_NC = 4;
    private static final int SEAMLESS_CAP_NC_PREDICTION = 8;
    private static final int SEAMLESS_CAP_ZERO_LATENCY1 = 16;
    private int seamlessMask;

    private SeamlessCap() {
        gID = CAPABILITY_SEAMLESS;
        seamlessMask = (SEAMLESS_CAP_SLOGON | SEAMLESS_CAP_ZERO_LATENCY1);
    }

    @Override
    public boolean equals(Capability cap) {
        if (cap instanceof SeamlessCap) {
            final SeamlessCap sc = (SeamlessCap) cap;
            return sc.seamlessMask == seamlessMask;
        } else {
            return false;
        }
    }

    @Override
    public byte[] getBytes() {
        final byte[] dataBuffer = new byte[8];
        dataBuffer[0] = 8;
        dataBuffer[1] = 0;
        dataBuffer[2] = (byte) gID;
        dataBuffer[3] = 0;
        // The mask goes out as four little-endian bytes at offsets 4–7, but the parsing
        // constructor reads only two bytes at offset 4, so only the low 16 bits round-trip.
        dataBuffer[4] = (byte) (seamlessMask & 0xFF);
        dataBuffer[5] = (byte) ((seamlessMask >>> 8) & 0xFF);
        dataBuffer[6] = (byte) ((seamlessMask >>> 16) & 0xFF);
        dataBuffer[7] = (byte) ((seamlessMask >>> 24) & 0xFF);

        return dataBuffer;
    }

    @Override
    public int getID() {
        return gID;
    }

    @Override
    public Capability negotiate(Capability cap) {
        if (!(cap instanceof SeamlessCap)){
            return null;
        }
        final SeamlessCap other = (SeamlessCap) cap;
        // The result takes the argument's mask unchanged; for example, local 17 and peer 3 give 3.
        return new SeamlessCap(other.seamlessMask);
    }

    public SeamlessCap(byte src[], int offset) {
        gID = CAPABILITY_SEAMLESS;
        seamlessMask = readUInt2(src, offset + 4);
    }

    public SeamlessCap(int seamlessMask) {
        gID = CAPABILITY_SEAMLESS;
        this.seamlessMask = seamlessMask;
    }

    @Override
    public int size() {
        return 8;
    }
}
