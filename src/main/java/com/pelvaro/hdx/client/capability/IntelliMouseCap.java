/*
 * Represents a 6-byte capability whose payload is a 16-bit features mask, from which the
 * mouse-wheel flag is derived. Both constructors store the mask and then call setupWheelStatus, so
 * mouseWheel follows bit 0 of the mask. negotiate ANDs the two masks into a new instance.
 */
package com.pelvaro.hdx.client.capability;

public class IntelliMouseCap extends Capability {
    private int featuresMask;
    private boolean mouseWheel;
    public static final int MOUSE_WHEEL = 1;

    public IntelliMouseCap(byte src[], int offset) {
        mouseWheel = false;
        gID = CAPABILITY_INTELLIMOUSE;
        featuresMask = readUInt2(src, offset + 4);
        setupWheelStatus();
    }

    /**
     * Only sets the flag and never clears it, so mouseWheel must be false beforehand, as both
     * constructors make it.
     */
    private void setupWheelStatus() {
        if ((featuresMask & MOUSE_WHEEL) == MOUSE_WHEEL) {
            mouseWheel = true;
        }
    }

    public boolean canDoMouseWheel() {
        return mouseWheel;
    }

    @Override
    public boolean equals(Capability cap) {
        if (cap instanceof IntelliMouseCap) {
            final IntelliMouseCap imc = (IntelliMouseCap) cap;
            // Compares the derived wheel flag rather than the raw mask, so masks 1 and 3 count as
            // equal.
            return imc.mouseWheel == mouseWheel && imc.gID == gID;
        } else {
            return false;
        }
    }

    @Override
    public byte[] getBytes() {
        final byte[] dataBuffer = new byte[6];
        dataBuffer[0] = 6;
        dataBuffer[1] = 0;
        dataBuffer[2] = (byte) gID;
        dataBuffer[3] = 0;
        dataBuffer[4] = (byte) (featuresMask & 0xFF);
        dataBuffer[5] = (byte) ((featuresMask >>> 8) & 0xFF);
        return dataBuffer;
    }

    @Override
    public int getID() {
        return gID;
    }

    @Override
    public Capability negotiate(Capability cap) {
        if (!(cap instanceof IntelliMouseCap)) {
            return null;
        } else {
            final IntelliMouseCap other = (IntelliMouseCap) cap;
            // Masks 3 and 1 give 1, which keeps the wheel; if either side lacks bit 0, the result
            // has no wheel.
            return new IntelliMouseCap(other.featuresMask & featuresMask);
        }
    }

    public IntelliMouseCap(int featuresMask) {
        mouseWheel = false;
        gID = CAPABILITY_INTELLIMOUSE;
        this.featuresMask = featuresMask;
        setupWheelStatus();
    }

    @Override
    public int size() {
        return 6;
    }
}
