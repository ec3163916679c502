/*
 * Builds a fixed 12-byte capability that is only created locally, since there is no byte-array
 * constructor. The constructor sets both 32-bit fields to the same combined constant, and getBytes
 * writes them out. negotiate throws rather than combining.
 */
package com.pelvaro.hdx.client.capability;

public class TSLicensingInfoCap extends Capability {
    private final static int CAPABILITY_LENGTH = 12;
    private final static int CLIENTLIC_IMAGE_ID_CITRIX = 0x00010000;
    private final static int CLIENT_OS_ID_OTHER = 0xff000000;

    private int platformId;
    private int version;

    public TSLicensingInfoCap(boolean citrix) { // TODO: причем тут параметр
        gID = CAPABILITY_TS_LICENSING_INFO;
        platformId = 0;
        // The OR gives 0xff010000, the value that platformId and version both carry.
        platformId = CLIENTLIC_IMAGE_ID_CITRIX | CLIENT_OS_ID_OTHER;
        version = CLIENTLIC_IMAGE_ID_CITRIX | CLIENT_OS_ID_OTHER;
    }

    @Override
    public boolean equals(Capability cap) {
        if (cap instanceof TSLicensingInfoCap) {
            final TSLicensingInfoCap other = (TSLicensingInfoCap) cap;
            return other.platformId == platformId && other.version == version;
        }
        return false;
    }

    @Override
    public byte[] getBytes() {
        final byte[] dataBuffer = new byte[CAPABILITY_LENGTH];

        dataBuffer[0] = CAPABILITY_LENGTH;
        dataBuffer[1] = 0;
        // The ID is written as two bytes here, and each 32-bit field follows as four little-endian
        // bytes; for 0xff010000, those bytes are 00 00 01 ff.
        dataBuffer[2] = (byte) (gID & 0xFF);
        dataBuffer[3] = (byte) ((gID >>> 8) & 0xFF);

        dataBuffer[4] = (byte) (platformId & 0xFF);
        dataBuffer[5] = (byte) ((platformId >>> 8) & 0xFF);
        dataBuffer[6] = (byte) ((platformId >>> 16) & 0xFF);
        dataBuffer[7] = (byte) ((platformId >>> 24) & 0xFF);

        dataBuffer[8] = (byte) (version & 0xFF);
        dataBuffer[9] = (byte) ((version >>> 8) & 0xFF);
        dataBuffer[10] = (byte) ((version >>> 16) & 0xFF);
        dataBuffer[11] = (byte) ((version >>> 24) & 0xFF);

        return dataBuffer;
    }

    @Override
    public int getID() {
        return gID;
    }

    @Override
    public Capability negotiate(Capability cap) {
        // Any call throws, so this capability must not be passed into negotiation.
        throw new IllegalArgumentException("Cannot negotiate TSLicensingInfo capability");
    }

    @Override
    public int size() {
        return CAPABILITY_LENGTH;
    }
}
