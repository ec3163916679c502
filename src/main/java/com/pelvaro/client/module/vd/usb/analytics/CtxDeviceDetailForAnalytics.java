package com.pelvaro.client.module.vd.usb.analytics;

/**
 * The name and id of a redirected USB device, as reported in analytics events.
 */
public class CtxDeviceDetailForAnalytics {
    private final String deviceName;
    private final int deviceId;

    public CtxDeviceDetailForAnalytics(String deviceName, int deviceId) {
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
