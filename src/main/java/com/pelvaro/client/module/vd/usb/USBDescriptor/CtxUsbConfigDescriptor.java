/*
 * Holds one parsed USB configuration descriptor together with the interface descriptors that the
 * parser attaches to it as they follow it in the descriptor buffer. Until parseDescriptor has run,
 * the getters return the zero defaults rather than device values.
 */
package com.pelvaro.client.module.vd.usb.USBDescriptor;

import com.pelvaro.client.module.vd.usb.command.UsbDataStream;

import java.util.ArrayList;

public class CtxUsbConfigDescriptor extends CtxUsbDescriptor {
    private int bLength = 0;
    private byte bDescriptorType = 0;
    private int wTotalLength = 0;
    private byte bNumInterfaces = 0;
    private int bConfigurationValue = 0;
    private byte iConfiguration = 0;
    private int bmAttributes = 0;
    private int bMaxPower = 0;
    /**
     * Filled only through addInterfaceDescriptor, in buffer order, and the getter hands out this
     * live list rather than a copy.
     */
    private ArrayList<CtxUsbInterfaceDescriptor> mInterfaceDescriptors;

    public CtxUsbConfigDescriptor(int wireLength, byte descriptorType) {
        super(wireLength, descriptorType);
        mInterfaceDescriptors = new ArrayList<CtxUsbInterfaceDescriptor>();
        bLength = wireLength;
        bDescriptorType = descriptorType;
    }

    public void addInterfaceDescriptor(CtxUsbInterfaceDescriptor desc) {
        mInterfaceDescriptors.add(desc);
    }

    public byte getConfiguration() {
        return iConfiguration;
    }

    /**
     * Returns the configuration number of the device.
     * @return an integer representing the configuration number
     */
    public int getConfigurationNumber() {
        return bConfigurationValue;
    }

    public ArrayList<CtxUsbInterfaceDescriptor> getInterfaceDescriptors() {
        return mInterfaceDescriptors;
    }

    @Override
    public int parseDescriptor(UsbDataStream ds) {
        super.parseDescriptor(ds);

        // Fields are re-read from the copied wire bytes, starting at the header the base class
        // rewrote, so the outer stream is not consumed twice and stays positioned on the next
        // descriptor.
        UsbDataStream ds1 = new UsbDataStream(getWireData());

        bLength = ds1.getUInt();
        bDescriptorType = ds1.getByte();
        wTotalLength = ds1.getUInt16();
        bNumInterfaces = ds1.getByte();
        bConfigurationValue = ds1.getUInt();

        iConfiguration = ds1.getByte();
        bmAttributes = ds1.getUInt();
        bMaxPower = ds1.getUInt();

        return wireLength;
    }
}
