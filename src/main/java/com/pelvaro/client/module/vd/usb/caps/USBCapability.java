package com.pelvaro.client.module.vd.usb.caps;

import java.io.ByteArrayOutputStream;

/**
 * One capability of the generic USB channel bind exchange: its id, its declared data length and
 * the data bytes received with it.
 */
public class USBCapability {
    private final int capabilityId;
    private final int byteCount;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public USBCapability(int capabilityId, int byteCount) {
        this.capabilityId = capabilityId;
        this.byteCount = byteCount;
    }

    public int getCapabilityId() {
        return capabilityId;
    }

    public int getByteCount() {
        return byteCount;
    }

    public void storeByte(byte b) {
        data.write(b);
    }
}
