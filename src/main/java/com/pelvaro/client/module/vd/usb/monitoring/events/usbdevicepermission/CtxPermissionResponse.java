/*
 * Callbacks that receive the result of a USB permission request for one device.
 */
package com.pelvaro.client.module.vd.usb.monitoring.events.usbdevicepermission;

import android.hardware.usb.UsbDevice;

public interface CtxPermissionResponse {

    void onUsbDevicePermissionDenied(UsbDevice usbDevice);

    void onUsbDevicePermissionGranted(UsbDevice usbDevice);
}
