/*
 * Holds one parsed USB endpoint descriptor, decoding address, attributes, maximum packet size and
 * interval from its copied wire bytes. The parser attaches it to the preceding interface and
 * matches lookups on its address.
 */
package com.pelvaro.client.module.vd.usb.USBDescriptor;

import com.pelvaro.client.module.vd.usb.command.UsbDataStream;

public class CtxUsbEndpointDescriptor extends CtxUsbDescriptor {
    private int bLength = 0;
    private byte bDescriptorType = 0;
    /**
     * Stores the value exactly as getUInt read it, and the parser's address lookups compare
     * against it directly.
     */
    private int bEndpointAddress = 0;
    private int bmAttributes = 0;
    private int wMaxPacketSize = 0;
    private int bInterval = 0;

    public CtxUsbEndpointDescriptor(int wireLength, byte descriptorType) {
        super(wireLength, descriptorType);
        bLength = wireLength;
        bDescriptorType = descriptorType;
    }

    public int getAttributes() {
        return bmAttributes;
    }

    /**
     * Returns the endpoint address of the descriptor
     */
    public int getEndpointAddress() {
        return bEndpointAddress;
    }

    public int getInterval() {
        return bInterval;
    }

    public int getMaxPacketSize() {
        return wMaxPacketSize;
    }

    @Override
    public int parseDescriptor(UsbDataStream ds) {
        super.parseDescriptor(ds);

        UsbDataStream ds1 = new UsbDataStream(getWireData());

        bLength = ds1.getUInt();
        bDescriptorType = ds1.getByte();
        bEndpointAddress = ds1.getUInt();
        bmAttributes = ds1.getUInt();
        wMaxPacketSize = ds1.getUInt16();
        bInterval = ds1.getUInt();

        return wireLength;
    }
    
}
