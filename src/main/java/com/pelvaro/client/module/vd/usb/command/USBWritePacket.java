/*
 * Builds one outgoing packet in an array whose size is fixed at construction. writeHeader must
 * come first: it starts at offset 0 and leaves the offset at 7. writeByte, writeInt2 and writeInt4
 * then append the payload from there in call order, and getWiredata yields the whole packet.
 */
package com.pelvaro.client.module.vd.usb.command;

import com.pelvaro.client.module.vd.ArrayWriter;

/**
 * A client-to-host packet of the generic USB channel: the 7-byte header (count, command, device
 * id) then payloadSize bytes, all little-endian, built in one array.
 */
public class USBWritePacket {
    private static final int HEADER_SIZE = 7;

    private final int command;
    private final int deviceId;
    private final byte[] wiredata;
    private int offset;

    public USBWritePacket(int command, int deviceId, int payloadSize) {
        this.command = command;
        this.deviceId = deviceId;
        // Sized once: payloadSize 5 gives a 12-byte array, and the header's count field is 12.
        this.wiredata = new byte[HEADER_SIZE + payloadSize];
    }

    public void writeHeader() {
        // The count is the array length, header included, whether or not every payload byte has
        // been written.
        offset = ArrayWriter.writeInt4(wiredata, 0, wiredata.length);
        offset = ArrayWriter.writeByte(wiredata, offset, command);
        offset = ArrayWriter.writeInt2(wiredata, offset, deviceId);
    }

    public void writeByte(byte b) {
        offset = ArrayWriter.writeByte(wiredata, offset, b);
    }

    public void writeInt2(int value) {
        offset = ArrayWriter.writeInt2(wiredata, offset, value);
    }

    public void writeInt4(int value) {
        offset = ArrayWriter.writeInt4(wiredata, offset, value);
    }

    public byte[] getWiredata() {
        // The internal array itself, not a copy.
        return wiredata;
    }

    public int getByteCount() {
        return wiredata.length;
    }
}
