/*
 * Models an 8-byte capability that carries a 16-bit version and a 16-bit on/off mode, built either
 * from received bytes or from explicit values. The byte-array constructor parses an incoming
 * block. negotiate combines it with the local one into a new instance, and getBytes writes the
 * result back in the same layout. The offsets read in the constructor and the offsets written in
 * getBytes must therefore stay in step.
 */
package com.pelvaro.hdx.client.capability;

public class EUKSCap extends Capability {
    private static final int CAPABILITY_LENGTH = 8;
    public static final int DISABLE_EUKS = 0;
    public static final int ENABLE_EUKS = 1;
    private int version = 1;
    private int mode = EUKSCap.ENABLE_EUKS;

    private EUKSCap() {
    }

    public boolean canDoEUKS() {
        return mode == ENABLE_EUKS;
    }

    @Override
    public boolean equals(Capability c) {
        if (c instanceof EUKSCap) {
            final EUKSCap other = (EUKSCap) c;
            return (other.version == version && other.mode == mode);
        }
        return false;
    }

    @Override
    public byte[] getBytes() {
        final byte[] dataBuffer = new byte[CAPABILITY_LENGTH];

        // Header: byte 0 is the total length and bytes 2–3 hold the ID, low byte first. Bytes 4–7
        // put the version and then the mode in the same little-endian order.
        dataBuffer[0] = CAPABILITY_LENGTH;
        dataBuffer[1] = 0;
        dataBuffer[2] = (byte) (gID & 0xFF);
        dataBuffer[3] = (byte) ((gID >>> 8) & 0xFF);
        dataBuffer[4] = (byte) (version & 0xFF);
        dataBuffer[5] = (byte) ((version >>> 8) & 0xFF);

        dataBuffer[6] = (byte) (mode & 0xFF);
        dataBuffer[7] = (byte) ((mode >>> 8) & 0xFF);

        return dataBuffer;
    }

    @Override
    public int getID(){
        return gID;
    }

    @Override
    public Capability negotiate(Capability cap) {
        if (cap instanceof EUKSCap) {
            final EUKSCap other = (EUKSCap) cap;
            // The result takes the lower of the two versions and turns EUKS on only when both
            // sides sent the enabled mode.
            return new EUKSCap(Math.min(other.version, version),
                    (other.canDoEUKS() && canDoEUKS()) ? ENABLE_EUKS : DISABLE_EUKS);
        }
        return null;
    }

    /**
     * Skips the 4-byte header at offset, reading the version at offset+4 and the mode at offset+6,
     * the same positions getBytes writes.
     */
    public EUKSCap(byte src[], int offset) {
        version = readUInt2(src, offset + 4);
        mode = readUInt2(src, offset + 6);
        gID = CAPABILITY_EUKS;
    }

    public EUKSCap(int version, int mode) {
        this.version = version;
        this.mode = mode;
        gID = CAPABILITY_EUKS;
    }

    @Override
    public int size() {
        return CAPABILITY_LENGTH;
    }
}
