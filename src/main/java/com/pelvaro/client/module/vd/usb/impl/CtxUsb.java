package com.pelvaro.client.module.vd.usb.impl;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

/**
 * The USB implementation CtxUsbContext delegates to: device access through the platform
 * UsbManager, transfers through the native calls of CtxUsbCommonImpl.
 */
public class CtxUsb extends CtxUsbCommonImpl {

    public boolean hasPermission(UsbManager usbManager, UsbDevice usbDevice) {
        return usbManager.hasPermission(usbDevice);
    }

    public UsbDeviceConnection openDevice(UsbManager usbManager, UsbDevice usbDevice) {
        return usbManager.openDevice(usbDevice);
    }

    public HashMap<String, UsbDevice> getDeviceList(UsbManager usbManager) {
        return usbManager.getDeviceList();
    }

    public void requestPermission(PendingIntent permissionIntent, UsbDevice usbDevice, UsbManager usbManager) {
        usbManager.requestPermission(usbDevice, permissionIntent);
    }
}
