/*
 * Holds a 12-byte capability with a 32-bit support mask plus two 16-bit values, a maximum packet
 * length and a line-loading percentage. The public no-argument constructor gives the local
 * defaults: both support bits set, length 1460 and 0 percent. The byte-array constructor parses
 * the peer's block, and negotiate builds the agreed instance that getBytes writes out.
 */
package com.pelvaro.hdx.client.capability;

public class HighThroughputCap extends Capability {
    private static final int HIGH_THROUGHPUT_VERSION = 0;
    private static final int SUPPORT_HIGH_THROUGHPUT_CDM = 1;
    private static final int SUPPORT_HIGH_THROUGHPUT_CPM = 2;

    private int supportMask;
    private int maxICAPacketLength;
    private int lineLoadingPercent;

    public HighThroughputCap() {
        gID = CAPABILITY_HIGH_THROUGHPUT;
        supportMask = 3;
        maxICAPacketLength = 1460;
        lineLoadingPercent = 0;
    }

    /**
     * True only when both bits 1 and 2 are set, so a negotiated mask of 3 & 1 = 1 gives false.
     */
    public boolean canDoHighThroughput() {
        return supportMask == 3;
    }

    @Override
    public boolean equals(Capability cap) {
        if (cap instanceof HighThroughputCap) {
            // Only the support mask is compared; the packet length and the loading percentage are
            // ignored.
            return ((HighThroughputCap) cap).supportMask == supportMask;
        }
        return false;
    }

    @Override
    public byte[] getBytes() {
        final byte[] dataBuffer = new byte[12];
        dataBuffer[0] = 12;
        dataBuffer[1] = 0;
        dataBuffer[2] = (byte) gID;
        dataBuffer[3] = 0;
        // The mask goes out as four little-endian bytes at offsets 4–7, then the length and the
        // percentage as two bytes each, matching the reads in the parsing constructor.
        dataBuffer[4] = (byte) (supportMask & 0xFF);
        dataBuffer[5] = (byte) ((supportMask >>> 8) & 0xFF);
        dataBuffer[6] = (byte) ((supportMask >>> 16) & 0xFF);
        dataBuffer[7] = (byte) ((supportMask >>> 24) & 0xFF);
        dataBuffer[8] = (byte) (maxICAPacketLength & 0xFF);
        dataBuffer[9] = (byte) ((maxICAPacketLength >>> 8) & 0xFF);
        dataBuffer[10] = (byte) (lineLoadingPercent & 0xFF);
        dataBuffer[11] = (byte) ((lineLoadingPercent >>> 8) & 0xFF);

        return dataBuffer;
    }

    @Override
    public int getID() {
        return gID;
    }

    @Override
    public Capability negotiate(Capability cap) {
        if (!(cap instanceof HighThroughputCap)) {
            return null;
        } else {
            final HighThroughputCap other = (HighThroughputCap) cap;
            // The masks are intersected, so a bit survives only if both sides set it, while the
            // length and percentage are taken unchanged from the argument; for example, masks 3
            // and 2 give 2.
            return new HighThroughputCap( other.supportMask & supportMask,
                    other.maxICAPacketLength, other.lineLoadingPercent);
        }
    }

    public HighThroughputCap(byte src[], int offset) {
        gID = CAPABILITY_HIGH_THROUGHPUT;
        supportMask = readUInt4(src, offset + 4);
        maxICAPacketLength = readUInt2(src, offset + 8);
        lineLoadingPercent = readUInt2(src, offset + 10);
    }

    /**
     * Used by negotiate to build the combined result without parsing bytes.
     */
    private HighThroughputCap(int supportMask, int maxICAPacketLength, int lineLoadingPercent) {
        gID = CAPABILITY_HIGH_THROUGHPUT;
        this.supportMask = supportMask;
        this.maxICAPacketLength = maxICAPacketLength;
        this.lineLoadingPercent = lineLoadingPercent;
    }

    @Override
    public int size() {
        return 12;
    }
}
