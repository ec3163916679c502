/*
 * Encodes and decodes an 8-byte drive-mapping acceleration capability record: length, id, feature
 * bit mask and read-ahead size, each written as a little-endian 16-bit value. The boolean
 * constructor builds the mask from three flags, and the byte-array constructor takes the peer's
 * mask from the record. negotiate keeps only the bits both sides set. Equality compares the mask
 * alone.
 */
package com.pelvaro.hdx.client.capability;

import com.pelvaro.hdx.client.util.LittleEndianCodec;

public class CDMAcceleratorCap extends Capability {
    /**
     * Bit values within supportMask: read-ahead is 1, async writes 2 and directory caching 4, so
     * the three combine without overlap.
     */
    private static final int ASYNC_WRITES_V1_SUPPORTED = 2;
    private static final int CAPABILITY_LENGTH = 8;
    private static final int DEF_MAXREADAHEADK = 168;
    private static final int DIR_CACHING_V1_SUPPORTED = 4;
    private static final int READ_AHEAD_V1_SUPPORTED = 1;
    private boolean enableAsyncWrites;
    private boolean enableDirCaching;
    private boolean enableReadAhead;
    private int maxReadAheadK;
    private int supportMask = 0;

    @Override
    public int getID() {
        return this.gID;
    }

    public int getMaxReadAheadK() {
        return this.maxReadAheadK;
    }

    @Override
    public byte[] getBytes() {
        byte[] data = new byte[CAPABILITY_LENGTH];
        LittleEndianCodec.writeInt16At(data, 0, CAPABILITY_LENGTH);
        LittleEndianCodec.writeInt16At(data, 2, this.gID);
        LittleEndianCodec.writeInt16At(data, 4, this.supportMask);
        // Bytes 6-7 always carry the constant 168, whatever maxReadAheadK holds on this instance.
        LittleEndianCodec.writeInt16At(data, 6, DEF_MAXREADAHEADK);
        return data;
    }

    @Override
    public int size() {
        return CAPABILITY_LENGTH;
    }

    private CDMAcceleratorCap(int supportMask, int maxReadAheadK) {
        this.gID = Capability.CAPABILITY_DRIVE_MAPPING_ACCELERATION;
        this.supportMask = supportMask;
        this.maxReadAheadK = maxReadAheadK;
    }

    public CDMAcceleratorCap(boolean readAhead, boolean asyncWrites, boolean dirCaching) {
        this.enableReadAhead = readAhead;
        this.enableAsyncWrites = asyncWrites;
        this.enableDirCaching = dirCaching;
        // Each enabled feature ORs in its bit. Example: readAhead and dirCaching true with
        // asyncWrites false gives 1 | 4 = 5.
        if (readAhead) {
            this.supportMask |= READ_AHEAD_V1_SUPPORTED;
        }
        if (this.enableAsyncWrites) {
            this.supportMask |= ASYNC_WRITES_V1_SUPPORTED;
        }
        if (this.enableDirCaching) {
            this.supportMask |= DIR_CACHING_V1_SUPPORTED;
        }
        this.gID = Capability.CAPABILITY_DRIVE_MAPPING_ACCELERATION;
    }

    private CDMAcceleratorCap() {
    }

    public CDMAcceleratorCap(byte[] data, int offset) {
        // The mask sits at bytes 4-5, after the record's length and id. Those two header fields
        // are not read here, and the id is set from the constant instead.
        this.supportMask = Capability.readUInt2(data, offset + 4);
        // The peer's read-ahead size is read but not kept.
        Capability.readUInt2(data, offset + 6);
        this.gID = Capability.CAPABILITY_DRIVE_MAPPING_ACCELERATION;
    }

    @Override
    public boolean equals(Capability other) {
        boolean isEqual = false;
        if ((other instanceof CDMAcceleratorCap) && ((CDMAcceleratorCap) other).supportMask == this.supportMask) {
            isEqual = true;
        }
        return isEqual;
    }

    @Override
    public Capability negotiate(Capability cap) {
        if (!(cap instanceof CDMAcceleratorCap)) {
            return null;
        }
        // Example: a mask of 7 here and 5 on the peer negotiates to 7 & 5 = 5. A side with mask 0
        // turns off every feature in the result.
        return new CDMAcceleratorCap(((CDMAcceleratorCap) cap).supportMask & this.supportMask, DEF_MAXREADAHEADK);
    }
}
