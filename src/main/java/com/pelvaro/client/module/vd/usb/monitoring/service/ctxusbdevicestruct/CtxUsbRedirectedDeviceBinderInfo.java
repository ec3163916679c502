/*
 * Pairs a redirected-device state-change callback with the death recipient stored for it, so both
 * can be kept together, for example as one value in the session-to-binder map. Both fields are
 * plain references that the setters may replace, with no synchronization of their own.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct;

import android.os.IBinder;

import com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.client.ICtxRedirectedDeviceStateChangedInterface;

public class CtxUsbRedirectedDeviceBinderInfo {
    private ICtxRedirectedDeviceStateChangedInterface stateChangedInterface;
    private IBinder.DeathRecipient deathRecipient;

    public CtxUsbRedirectedDeviceBinderInfo(ICtxRedirectedDeviceStateChangedInterface stateChangedInterface, IBinder.DeathRecipient deathRecipient) {
        this.stateChangedInterface = stateChangedInterface;
        this.deathRecipient = deathRecipient;
    }

    public IBinder.DeathRecipient getDeathRecipient() {
        return deathRecipient;
    }

    public ICtxRedirectedDeviceStateChangedInterface getStateChangedInterface() {
        return stateChangedInterface;
    }

    public void setDeathRecipient(IBinder.DeathRecipient deathRecipient) {
        this.deathRecipient = deathRecipient;
    }

    public void setStateChangedInterface(ICtxRedirectedDeviceStateChangedInterface stateChangedInterface) {
        this.stateChangedInterface = stateChangedInterface;
    }
}
