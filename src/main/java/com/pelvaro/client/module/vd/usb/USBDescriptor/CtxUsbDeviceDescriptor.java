/*
 * Holds a parsed USB device descriptor and the configuration descriptors the parser attaches after
 * it. parseDescriptor decodes the fields from the copied wire bytes in the standard
 * device-descriptor order, and the three string-index getters feed the parser's string requests.
 */
package com.pelvaro.client.module.vd.usb.USBDescriptor;

import com.pelvaro.client.module.vd.usb.command.UsbDataStream;

import java.util.ArrayList;

public class CtxUsbDeviceDescriptor extends CtxUsbDescriptor {

    private int     bLength = 0;
    private byte    bDescriptorType = 0;
    private int     bcdUSB = 0;
    private int     bDeviceClass = 0;
    private int     bDeviceSubClass = 0;
    private int     bDeviceProtocol = 0;
    private byte    bMaxPacketSize = 0;
    private int     idVendor = 0;
    private int     idProduct = 0;
    private int     bcdDevice = 0;
    private byte    iManufacturer = 0;
    private byte    iProduct = 0;
    private byte    iSerialNumber = 0;

    private byte bNumConfigurations = 0;

    /**
     * Filled by the parser as configuration descriptors follow in the buffer, so its size can
     * differ from bNumConfigurations, which this class never reads back.
     */
    private ArrayList<CtxUsbConfigDescriptor> mConfigDescriptors;

    public CtxUsbDeviceDescriptor(int wireLength, byte descriptorType) {
        super(wireLength, descriptorType);
        mConfigDescriptors = new ArrayList<CtxUsbConfigDescriptor>();
        bLength = wireLength;
        bDescriptorType = descriptorType;
    }

    public void addConfigDescriptor(CtxUsbConfigDescriptor desc) {
        mConfigDescriptors.add(desc);
    }

    public ArrayList<CtxUsbConfigDescriptor> getConfigDescriptors() {
        return mConfigDescriptors;
    }

    /**
     * Returns the manufacturer string index as a signed byte, which stays 0 until parseDescriptor
     * has run.
     */
    public byte getManufacturer() {
        return iManufacturer;
    }

    public byte getProduct() {
        return iProduct;
    }

    public byte getSerialNumber() {
        return iSerialNumber;
    }

    @Override
    public int parseDescriptor(UsbDataStream ds) {
        super.parseDescriptor(ds);

        UsbDataStream ds1 = new UsbDataStream(getWireData());

        // Reads back the header the base class rewrote before the body fields follow.
        bLength = ds1.getUInt();
        bDescriptorType = ds1.getByte();
        bcdUSB = ds1.getUInt16();

        bDeviceClass = ds1.getUInt();
        bDeviceSubClass = ds1.getUInt();
        bDeviceProtocol = ds1.getUInt();
        bMaxPacketSize = ds1.getByte();

        idVendor = ds1.getUInt16();
        idProduct = ds1.getUInt16();
        bcdDevice = ds1.getUInt16();

        iManufacturer = ds1.getByte();
        iProduct = ds1.getByte();
        iSerialNumber = ds1.getByte();
        bNumConfigurations = ds1.getByte();

        return wireLength;
    }
}
