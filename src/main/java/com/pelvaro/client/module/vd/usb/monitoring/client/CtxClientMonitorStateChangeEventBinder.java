/*
 * Pairs a monitor state-change interface with a device state-change listener. It is a plain
 * mutable holder with no locking, and both references stay null until their setters are called.
 */
package com.pelvaro.client.module.vd.usb.monitoring.client;

import com.pelvaro.client.module.vd.usb.monitoring.events.usbdevicestate.CtxUsbDevicesStateChangeListener;
import com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.client.ICtxMonitorUsbDeviceStateChangeInterface;

/**
 * The class is package-private, so only code in this package can create or use it.
 */
class CtxClientMonitorStateChangeEventBinder {

    private ICtxMonitorUsbDeviceStateChangeInterface stateChangeInterface;

    private CtxUsbDevicesStateChangeListener stateChangeListener;

    public ICtxMonitorUsbDeviceStateChangeInterface getStateChangeInterface() {
        return stateChangeInterface;
    }

    public CtxUsbDevicesStateChangeListener getStateChangeListener() {
        return stateChangeListener;
    }

    public void setStateChangeInterface(ICtxMonitorUsbDeviceStateChangeInterface stateChangeInterface) {
        this.stateChangeInterface = stateChangeInterface;
    }

    public void setStateChangeListener(CtxUsbDevicesStateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }
}
