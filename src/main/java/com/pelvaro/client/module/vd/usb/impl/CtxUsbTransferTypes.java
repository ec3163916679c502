package com.pelvaro.client.module.vd.usb.impl;

/**
 * The USB transfer types a redirected URB can carry.
 */
public enum CtxUsbTransferTypes {
    CONTROL,
    ISOCHRONOUS,
    BULK,
    INTERRUPT
}
