/*
 * Keeps a thread-safe list of redirected devices and finds the first one that matches a given id
 * or port detail, or null.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CtxUsbDevicesDetail {
    private List<CtxUsbDevice> redirectedDevices;

    public void addToRedirectedDevices(CtxUsbDevice redirectedDevice) {
        this.redirectedDevices.add(redirectedDevice);
    }

    public CtxUsbDevicesDetail() {
        // Every list call locks on the list itself, and the lookups hold that same lock while
        // iterating, as iteration over a synchronized list must. Callers of getRedirectedDevices
        // who iterate need to do the same.
        redirectedDevices = Collections.synchronizedList(new ArrayList<>());
    }

    public CtxUsbDevice getDeviceWithDeviceId(int deviceId) {
        synchronized (redirectedDevices) {
            for (CtxUsbDevice ctxUsbDevice : redirectedDevices) {
                if (ctxUsbDevice.getDeviceId() == deviceId)
                    return ctxUsbDevice;
            }
        }
        return null;
    }

    public CtxUsbDevice getDeviceWithPortDetail(String devicePortDetail) {
        synchronized (redirectedDevices) {
            for (CtxUsbDevice ctxUsbDevice : redirectedDevices) {
                // The port comparison ignores case, so for example "Port1" matches "PORT1".
                if (ctxUsbDevice.getDevicePortDetail().equalsIgnoreCase(devicePortDetail))
                    return ctxUsbDevice;
            }
        }
        return null;
    }

    public List<CtxUsbDevice> getRedirectedDevices() {
        return redirectedDevices;
    }
}
