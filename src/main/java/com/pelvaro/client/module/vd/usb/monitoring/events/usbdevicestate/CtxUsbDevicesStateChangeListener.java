/*
 * Listener that receives a CtxUsbDeviceEventInfo each time a USB device's state changes.
 */
package com.pelvaro.client.module.vd.usb.monitoring.events.usbdevicestate;

import com.pelvaro.client.module.vd.usb.monitoring.service.events.CtxUsbDeviceEventInfo;

public interface CtxUsbDevicesStateChangeListener
{
    void onUsbDeviceStateChanged(CtxUsbDeviceEventInfo usbDeviceInfo);
}
