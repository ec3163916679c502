/*
 * Holds one parsed USB interface descriptor with the endpoint descriptors the parser attaches
 * after it, plus a claimed flag kept for callers. Fields are decoded from the copied wire bytes in
 * the standard interface-descriptor order. The parser matches lookups on the interface number and
 * on endpoint addresses, and requests the string at iInterface.
 */
package com.pelvaro.client.module.vd.usb.USBDescriptor;

import com.pelvaro.client.module.vd.usb.command.UsbDataStream;

import java.util.ArrayList;

public class CtxUsbInterfaceDescriptor extends CtxUsbDescriptor {
    private int bLength = 0;
    private byte bDescriptorType = 0;
    private int bInterfaceNumber = 0;
    private byte bAlternateSetting = 0;
    private byte bNumEndpoints = 0;
    private int bInterfaceClass = 0;
    private int bInterfaceSubClass = 0;
    private int bInterfaceProtocol = 0;
    private byte iInterface = 0;
    /**
     * Parsing never touches this flag, so it stays false until setClaimed changes it.
     */
    private boolean isClaimed = false;

    /**
     * Filled in buffer order as endpoint descriptors follow this interface, so its size need not
     * equal bNumEndpoints.
     */
    private ArrayList<CtxUsbEndpointDescriptor> mEndpointDescriptors;

    public CtxUsbInterfaceDescriptor(int wireLength, byte descriptorType) {
        super(wireLength, descriptorType);
        mEndpointDescriptors = new ArrayList<CtxUsbEndpointDescriptor>();
        bLength = wireLength;
        bDescriptorType = descriptorType;
    }

    public void addEndpointDescriptor(CtxUsbEndpointDescriptor desc) {
        mEndpointDescriptors.add(desc);
    }

    public ArrayList<CtxUsbEndpointDescriptor> getEndpointDescriptors() {
        return mEndpointDescriptors;
    }

    /**
     * Returns the string-descriptor index as a byte, 0 until parseDescriptor runs;
     * buildStringDescriptors requests the string at this index.
     */
    public byte getInterface() {
        return iInterface;
    }

    /**
     * Returns the interface number of the interface
     * @return an integer representing the number of the interface
     */
    public int getInterfaceNumber() {
        return bInterfaceNumber;
    }

    /**
     * Returns true if the interface has been marked as claimed
     */
    public boolean isClaimed() {
        return isClaimed;
    }

    @Override
    public int parseDescriptor(UsbDataStream ds) {
        super.parseDescriptor(ds);

        UsbDataStream ds1 = new UsbDataStream(getWireData());

        bLength = ds1.getUInt();
        bDescriptorType = ds1.getByte();
        bInterfaceNumber = ds1.getUInt();
        bAlternateSetting = ds1.getByte();

        bNumEndpoints = ds1.getByte();
        bInterfaceClass = ds1.getUInt();
        bInterfaceSubClass = ds1.getUInt();
        bInterfaceProtocol = ds1.getUInt();
        iInterface = ds1.getByte();

        return wireLength;
    }

    public void setClaimed(boolean isClaimed) {
        this.isClaimed = isClaimed;
    }
}
