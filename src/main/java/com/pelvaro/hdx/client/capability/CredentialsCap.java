/*
 * Encodes and decodes a 5-byte capability whose only payload is a single version byte. Negotiation
 * settles on the lower of the two versions.
 */
package com.pelvaro.hdx.client.capability;

public class CredentialsCap extends Capability {
    private static final int CAPABILITY_LENGTH = 5;
    private int version = 0;

    public byte[] getBytes() {
        // Each field is cast to one byte, so only the low 8 bits of the id and version are sent.
        return new byte[]{(byte) CAPABILITY_LENGTH, (byte) 0, (byte) this.gID, (byte) 0, (byte) this.version};
    }

    public int getID() {
        return this.gID;
    }

    public int size() {
        return CAPABILITY_LENGTH;
    }

    public CredentialsCap(int version) {
        this.version = version;
        this.gID = Capability.CAPABILITY_WD_CREDENTIALS_PASSING;
    }

    private CredentialsCap() {
    }

    public CredentialsCap(byte[] data, int offset) {
        // Java bytes are signed, so a version byte of 0x80 or higher reads as negative. Example:
        // 0xFF gives -1.
        this.version = data[offset + 4];
        this.gID = Capability.CAPABILITY_WD_CREDENTIALS_PASSING;
    }

    public boolean equals(Capability other) {
        return (other instanceof CredentialsCap) && ((CredentialsCap) other).version == this.version;
    }

    public Capability negotiate(Capability cap) {
        if (cap instanceof CredentialsCap) {
            // Example: versions 3 and 1 negotiate to 1. A negative parsed version always wins the
            // minimum.
            return new CredentialsCap(Math.min(((CredentialsCap) cap).version, this.version));
        }
        return null;
    }
}
