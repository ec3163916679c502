package com.pelvaro.client.module.vd.usb.USBStruct;

/**
 * A variable-length field of a USB packet: sent as a 2-byte count followed by the bytes.
 */
public class USBVarBuf {
    public int byteCount;
    public byte[] data;
}
