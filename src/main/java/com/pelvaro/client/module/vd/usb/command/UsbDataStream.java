package com.pelvaro.client.module.vd.usb.command;

/**
 * Reads a USB descriptor buffer front to back: single bytes, unsigned bytes and little-endian
 * 16-bit words, as USB lays them out.
 */
public class UsbDataStream {
    private final byte[] data;
    private int position;
    private int readCount;

    public UsbDataStream(byte[] data) {
        this.data = data;
    }

    public int available() {
        return data.length - position;
    }

    public void resetReadCount() {
        readCount = 0;
    }

    public byte getByte() {
        if (position >= data.length) {
            throw new IndexOutOfBoundsException("USB descriptor data ends after " + position + " bytes");
        }
        readCount++;
        return data[position++];
    }

    public int getUInt() {
        return getByte() & 0xff;
    }

    public int getUInt16() {
        int low = getUInt();
        return low | (getUInt() << 8);
    }
}
