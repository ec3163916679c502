/*
 * Carries a single 16-bit overhead value in a 6-byte capability, and negotiation agrees on the
 * larger of the two values.
 */
package com.pelvaro.hdx.client.capability;

public class SSLOverheadCap extends Capability {
    private final static int SIZE = 6;

    private int sslOverhead;

    public SSLOverheadCap(byte[] src, int offset) {
        gID = CAPABILITY_SSL_PACKET_OVERHEAD;
        sslOverhead = readUInt2(src, offset + 4);
    }

    @Override
    public boolean equals(Capability cap) {
        if (cap instanceof SSLOverheadCap) {
            final SSLOverheadCap sslc = (SSLOverheadCap) cap;
            return (sslc.sslOverhead == sslOverhead) && sslc.gID == gID;
        } else {
            return false;
        }
    }

    @Override
    public byte[] getBytes() {
        final byte[] dataBuffer = new byte[SIZE];
        dataBuffer[0] = SIZE & 0xFF;
        dataBuffer[1] = 0;
        dataBuffer[2] = (byte) gID;
        dataBuffer[3] = 0;
        // The value is written low byte first at offsets 4–5, where the parsing constructor reads
        // it.
        dataBuffer[4] = (byte) (sslOverhead & 0xff);
        dataBuffer[5] = (byte) ((sslOverhead >>> 8) & 0xff);
        return dataBuffer;
    }

    @Override
    public int getID() {
        return gID;
    }

    @Override
    public Capability negotiate(Capability cap) {
        if (!(cap instanceof SSLOverheadCap)) {
            return null;
        }

        final SSLOverheadCap other = (SSLOverheadCap) cap;
        int max = other.sslOverhead;
        // Keeps the larger value, so 20 against 37 gives 37; for equal values, the local one is
        // used, which is the same number.
        if (max <= sslOverhead) max = sslOverhead;
        return new SSLOverheadCap(max);
    }

    public SSLOverheadCap(int to) {
        gID = CAPABILITY_SSL_PACKET_OVERHEAD;
        sslOverhead = to;
    }

    @Override
    public int size() {
        return SIZE;
    }
}
