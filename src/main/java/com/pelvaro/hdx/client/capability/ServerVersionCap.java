/*
 * Records the peer's version in a 10-byte capability as three 16-bit fields: family, family
 * version and variant. The fields come from the byte-array constructor or default to zero, and
 * getters expose them. negotiate returns null for any argument, so this class never produces a
 * negotiated result itself.
 */
package com.pelvaro.hdx.client.capability;

// CHECKSTYLE:OFF
public final class ServerVersionCap extends Capability {
    /**
     * All variant codes fit the two-byte field read at offset+8. The codes 32769–32773 have the
     * top bit of that field set.
     */
    public static final int SERVER_VARIANT_TSE = 1;
    public static final int SERVER_VARIANT_WIN2K = 2;
    public static final int SERVER_VARIANT_SOLARIS_INTEL = 32769;
    public static final int SERVER_VARIANT_SOLARIS_SPARC = 32770;
    public static final int SERVER_VARIANT_AIX = 32771;
    public static final int SERVER_VARIANT_HPUX = 32772;
    public static final int SERVER_VARIANT_LINUX = 32773;
    /**
     * Family constants and per-family version constants reuse the values 1 and 2, so a family
     * version must be read together with getServerFamily. For example, family 2 with version 1
     * matches SERVER_FAMILY_UNIX_1x1_FR1.
     */
    public static final int SERVER_FAMILY_WINDOWS = 1;
    public static final int SERVER_FAMILY_WINDOWS_XP10FR1 = 1;
    public static final int SERVER_FAMILY_WINDOWS_XP10FR2 = 2;
    public static final int SERVER_FAMILY_UNIX = 2;
    public static final int SERVER_FAMILY_UNIX_1x1_FR1 = 1;
    private static final int SIZE = 10;
    private int serverFamily;
    private int serverFamilyVersion;
    private int serverVariant;

    public ServerVersionCap(byte src[], int offset) {
        gID = CAPABILITY_SERVER_VERSION;
        serverFamily = readUInt2(src, offset + 4);
        serverFamilyVersion = readUInt2(src, offset + 6);
        serverVariant = readUInt2(src, offset + 8);
    }

    @Override
    public boolean equals(Capability cap) {
        if (cap instanceof ServerVersionCap) {
            final ServerVersionCap svc = (ServerVersionCap) cap;
            return svc.serverFamily == serverFamily && svc.serverFamilyVersion == serverFamilyVersion
                    && svc.serverVariant == serverVariant;
        } else {
            return false;
        }
    }

    @Override
    public byte[] getBytes() {
        final byte[] dataBuffer = new byte[SIZE];
        dataBuffer[0] = SIZE;
        dataBuffer[1] = 0;
        dataBuffer[2] = (byte) gID;
        dataBuffer[3] = 0;
        dataBuffer[4] = (byte) serverFamily;
        // The byte cast keeps bits 8–15 after the shift, so the signed >> gives the same byte as
        // >>> here. Each field goes out low byte first.
        dataBuffer[5] = (byte) (serverFamily >> 8);
        dataBuffer[6] = (byte) serverFamilyVersion;
        dataBuffer[7] = (byte) (serverFamilyVersion >> 8);
        dataBuffer[8] = (byte) serverVariant;
        dataBuffer[9] = (byte) (serverVariant >> 8);
        return dataBuffer;
    }

    @Override
    public int getID() {
        return gID;
    }

    public int getServerFamily() {
        return serverFamily;
    }

    public int getServerFamilyVersion() {
        return serverFamilyVersion;
    }

    public int getServerVariant() {
        return serverVariant;
    }

    /**
     * Gives an all-zero version, which matches none of the family constants.
     */
    public ServerVersionCap() {
        gID = CAPABILITY_SERVER_VERSION;
        serverFamily = 0;
        serverFamilyVersion = 0;
        serverVariant = 0;
    }

    @Override
    public Capability negotiate(Capability cap) {
        // Returns null for every argument, including another ServerVersionCap.
        return null;
    }

    @Override
    public int size() {
        return SIZE;
    }
}
