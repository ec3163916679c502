/*
 * Pairs a subscriber's ICtxMonitorUsbDeviceStateChangeInterface callback with an
 * IBinder.DeathRecipient, so both can be stored as one value.
 * CtxServiceMonitorUsbDeviceEventDetail keeps them this way under a receiver key. Both fields are
 * mutable through setters, and nothing here checks them for null or ties the recipient to the
 * callback's binder.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service.events;

import android.os.IBinder;

import com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.client.ICtxMonitorUsbDeviceStateChangeInterface;

public class CtxUsbMonitorEventBinderInfo {
    private IBinder.DeathRecipient deathRecipient;
    private ICtxMonitorUsbDeviceStateChangeInterface stateChangeInterface;

    public CtxUsbMonitorEventBinderInfo(ICtxMonitorUsbDeviceStateChangeInterface stateChangeInterface, IBinder.DeathRecipient deathRecipient) {
        this.stateChangeInterface = stateChangeInterface;
        this.deathRecipient = deathRecipient;
    }

    public IBinder.DeathRecipient getDeathRecipient() {
        return this.deathRecipient;
    }

    public ICtxMonitorUsbDeviceStateChangeInterface getStateChangeInterface() {
        return this.stateChangeInterface;
    }

    public void setDeathRecipient(IBinder.DeathRecipient deathRecipient) {
        this.deathRecipient = deathRecipient;
    }

    public void setStateChangeInterface(ICtxMonitorUsbDeviceStateChangeInterface stateChangeInterface) {
        this.stateChangeInterface = stateChangeInterface;
    }
}
