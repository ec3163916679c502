/*
 * Pairs a session id with its USBVirtualDriver. Both values are set at construction and can be
 * replaced later through the setters.
 */
package com.pelvaro.client.module.vd.usb.monitoring.client;

import com.pelvaro.client.module.vd.usb.USBVirtualDriver;

public class CtxUsbSessionInfo {

    private String sessionId;
    private USBVirtualDriver usbVirtualDriver;

    /**
     * Stores both arguments exactly as given, with no null checks.
     */
    public CtxUsbSessionInfo(String sessionId, USBVirtualDriver usbVirtualDriver) {
        this.sessionId = sessionId;
        this.usbVirtualDriver = usbVirtualDriver;
    }

    public String getSessionId() {
        return sessionId;
    }

    public USBVirtualDriver getUsbVirtualDriver() {
        return usbVirtualDriver;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUsbVirtualDriver(USBVirtualDriver usbVirtualDriver) {
        this.usbVirtualDriver = usbVirtualDriver;
    }
}
