/*
 * Base for capabilities whose whole content is their ID. Equality and negotiation depend only on
 * the concrete subclass, and the written form is a fixed 4-byte header.
 */
package com.pelvaro.hdx.client.capability;

// Капабилити, имеющие длину в 4 байта, и не содержащие никакой дополнительной информации
public abstract class FlagCapability extends Capability {
    @Override
    public boolean equals(Capability c) {
        return getClass().isInstance(c) && (c.gID == gID);
    }

    @Override
    public byte[] getBytes() {
        final byte[] dataBuffer = new byte[4];
        dataBuffer[0] = 4;
        dataBuffer[1] = 0;
        // Only the low byte of gID is written, and byte 3 stays zero.
        dataBuffer[2] = (byte) gID;
        dataBuffer[3] = 0;
        return dataBuffer;
    }

    @Override
    public int getID(){
        return gID;
    }

    @Override
    public Capability negotiate(Capability cap) {
        final Class<? extends FlagCapability> flagClazz = getClass();
        if (!flagClazz.isInstance(cap)) return null;
        try {
            // Negotiation returns a fresh instance of the same subclass, so each subclass needs an
            // accessible no-argument constructor. If that reflective call fails, null is returned,
            // just as for a mismatched argument.
            return flagClazz.newInstance();
        } catch (InstantiationException | IllegalAccessException ignored) {
            return null;
        }
    }

    @Override
    public int size() {
        return 4;
    }
}
