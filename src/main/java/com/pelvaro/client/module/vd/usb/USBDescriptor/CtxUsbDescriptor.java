/*
 * Base for the parsed USB descriptors: it keeps the declared length and type plus a byte copy of
 * the whole descriptor, which subclasses decode after calling parseDescriptor here.
 */
package com.pelvaro.client.module.vd.usb.USBDescriptor;

import com.pelvaro.client.module.vd.usb.command.UsbDataStream;

public class CtxUsbDescriptor {
    private static final String TAG = "UsbDescriptor";
    final int wireLength;
    final byte descriptorType;
    private byte[] mWireData;

    CtxUsbDescriptor(int wireLength, byte descriptorType) {
        // A length shorter than the two-byte header is rejected before any bytes are read.
        if (wireLength < 2)
            throw new IllegalArgumentException();
        this.wireLength = wireLength;
        this.descriptorType = descriptorType;
    }

    public byte[] getWireData() {
        return mWireData;
    }

    public int parseDescriptor(UsbDataStream ds) {
        if(wireLength > 0) {

            mWireData = new byte[wireLength];
            // Writing the header
            mWireData[0] = (byte) (wireLength);
            mWireData[1] = descriptorType;

            // The caller has already consumed the two header bytes, so only wireLength - 2 bytes
            // come from the stream; a 9-byte descriptor reads 7.
            for (int i = 2; i < wireLength; i++) {
                mWireData[i] = ds.getByte();
            }
        }
        return wireLength;
    }

}
