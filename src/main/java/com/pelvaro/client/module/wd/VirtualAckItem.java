/*
 * Builds a fixed four-byte acknowledgment item that needs no acknowledgment itself.
 */
package com.pelvaro.client.module.wd;

/**
 * An acknowledgment packet.
 *
 */
public class VirtualAckItem extends WriteItem {
    public VirtualAckItem(int virtualHeader, int windowSize) {
        // Window size goes little-endian: 0x1234 becomes 0x34, 0x12.
        super(new byte[] { 50, (byte) virtualHeader, (byte) windowSize,
                (byte) (windowSize >> 8) }, 0, 4);
        ackRequired = false;
    }
}
