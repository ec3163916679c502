package com.pelvaro.client.module.vd.usb.USBWire;

import com.pelvaro.client.module.vd.usb.USBStruct.USBPacketHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Reads the generic USB channel's packet structures off the virtual stream.
 */
public final class USBWire {

    private USBWire() {
    }

    /**
     * Fills header from the stream: a 4-byte count, a 1-byte command and a 2-byte device id, the
     * headerSize (7) bytes that USBCommandHeader also describes.
     */
    public static void marshallReadPacketHeader(VirtualStream stream, USBPacketHeader header, int headerSize)
            throws EOFException {
        header.byteCount = stream.readInt4();
        header.command = stream.readUInt1();
        header.deviceId = stream.readUInt2();
    }
}
