/*
 * Base type for capability records: each subclass reports its ID, encodes itself with getBytes,
 * reports its size, negotiates against a peer record of the same kind, and defines value equality.
 * The static readers decode the little-endian fields used by the subclass parsing constructors.
 */
package com.pelvaro.hdx.client.capability;

public abstract class Capability {
    public static final int CAPABILITY_BUFFER_RESIZE = 40;
    public static final int CAPABILITY_CHANNEL_MONITORING = 6;
    public static final int CAPABILITY_COOKIE = 10;
    public static final int CAPABILITY_DRIVE_MAPPING_ACCELERATION = 997;
    public static final int CAPABILITY_EUKS = 20;
    public static final int CAPABILITY_HIGH_THROUGHPUT = 16;
    public static final int CAPABILITY_INTELLIMOUSE = 4;
    public static final int CAPABILITY_LONG_UNICODE_USERNAME_SUPPORT = 9;
    public static final int CAPABILITY_MAX_VIDEO = 19;
    public static final int CAPABILITY_MTU = 1;
    public static final int CAPABILITY_MTU_DISCOVERY = 43;
    public static final int CAPABILITY_NSAP_SUPPORTED = 41;
    public static final int CAPABILITY_REDUCERS_SUPPORTED = 2;
    public static final int CAPABILITY_SEAMLESS = 3;
    public static final int CAPABILITY_SERVER_VERSION = 13;
    public static final int CAPABILITY_SSL_PACKET_OVERHEAD = 17;
    public static final int CAPABILITY_TIME_ZONE = 8;
    public static final int CAPABILITY_TS_LICENSING_INFO = 22;
    public static final int CAPABILITY_TW2_DISK_CACHE = 12;
    public static final int CAPABILITY_WD_CREDENTIALS_PASSING = 18;
    /**
     * Capability ID, assigned by subclass constructors to one of the constants above.
     */
    protected int gID;

    public abstract byte[] getBytes();

    public abstract int getID();

    public abstract Capability negotiate(Capability capability);

    public abstract int size();

    /**
     * Assembles four bytes low byte first; a top byte of 128 or more makes the int negative, since
     * no wider type is used.
     */
    public static final int readUInt4(byte[] data, int offset) {
        return ((((data[offset] & 255) | ((data[offset + 1] & 255) << 8)) | ((data[offset + 2] & 255) << 16)) | ((data[offset + 3] & 255) << 24));
    }

    /**
     * Assembles two bytes low byte first into 0..65535; bytes E5 03 give 0x03E5 = 997.
     */
    public static final int readUInt2(byte[] data, int offset) {
        return ((data[offset] & 255) | ((data[offset + 1] & 255) << 8));
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof Capability) {
            return equals((Capability) other);
        }
        return false;
    }

    public abstract boolean equals(Capability other);
}
