/*
 * Keeps a descriptor of an unhandled type only as copied wire bytes.
 */
package com.pelvaro.client.module.vd.usb.USBDescriptor;

class CtxUsbUnknownDescriptor extends CtxUsbDescriptor {
    public CtxUsbUnknownDescriptor(int wireLength, byte descriptorType) {
        super(wireLength, descriptorType);
    }
}
