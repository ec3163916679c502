/*
 * Callbacks that report a USB device announcement's outcome, each keyed by device id.
 */
package com.pelvaro.client.module.vd.usb.monitoring.events.usbdeviceannounce;

public interface CtxUsbAnnounceResponseHandler {
    void onUsbDeviceAccepted(int deviceId);

    void onUsbDeviceConnectionError(int deviceId);

    void onUsbDeviceRejected(int deviceId);
}
