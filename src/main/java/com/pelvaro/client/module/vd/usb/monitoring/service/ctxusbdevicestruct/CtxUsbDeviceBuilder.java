/*
 * Fluent builder for CtxUsbDevice: each setter stores one value and returns this so calls can
 * chain, and createCtxUsbDevice passes the current values to the constructor. Fields never set
 * keep Java defaults, meaning a null state and strings and an id of 0. The builder can be reused,
 * and each create call makes a new device from whatever values are set at that moment.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct;

import com.pelvaro.client.module.vd.usb.monitoring.USBRedirectState;

public class CtxUsbDeviceBuilder {

    private USBRedirectState deviceState;
    private int deviceId;
    private String devicePortDetail;
    private String redirectedSessionId;
    private String usbDeviceName;
    public CtxUsbDevice createCtxUsbDevice()
    {
        return new CtxUsbDevice(deviceState, deviceId, devicePortDetail, redirectedSessionId, usbDeviceName);
    }

    public CtxUsbDeviceBuilder setDeviceId(int deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public CtxUsbDeviceBuilder setDevicePortDetail(String devicePortDetail) {
        this.devicePortDetail = devicePortDetail;
        return this;
    }
    public CtxUsbDeviceBuilder setDeviceState(USBRedirectState deviceState) {
        this.deviceState = deviceState;
        return this;
    }

    public CtxUsbDeviceBuilder setRedirectedSessionId(String redirectedSessionId) {
        this.redirectedSessionId = redirectedSessionId;
        return this;
    }

    public CtxUsbDeviceBuilder setUsbDeviceName(String usbDeviceName) {
        this.usbDeviceName = usbDeviceName;
        return this;
    }
}
