package com.pelvaro.client.module.vd.usb.USBStruct;

/**
 * The 7-byte header of each generic USB channel packet: total byte count (header included),
 * command id and device id.
 */
public class USBPacketHeader {
    public int byteCount;
    public int command;
    public int deviceId;
}
