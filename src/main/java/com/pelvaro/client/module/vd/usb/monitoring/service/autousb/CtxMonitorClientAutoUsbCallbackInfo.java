/*
 * Pairs an auto-USB callback handler with the death recipient stored for it, so both can be kept
 * and fetched together as one value in the session-to-subscriber map.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service.autousb;

import android.os.IBinder;

public class CtxMonitorClientAutoUsbCallbackInfo {
    private ICtxMonitorClientAutoUsbCallbackHandler autoUsbCallbackHandler;
    /**
     * Both fields are plain references with no synchronization of their own, and the setters can
     * replace either one after construction.
     */
    private IBinder.DeathRecipient deathRecipient;

    public CtxMonitorClientAutoUsbCallbackInfo(ICtxMonitorClientAutoUsbCallbackHandler autoUsbCallbackHandler, IBinder.DeathRecipient deathRecipient) {
        this.autoUsbCallbackHandler = autoUsbCallbackHandler;
        this.deathRecipient = deathRecipient;
    }

    public ICtxMonitorClientAutoUsbCallbackHandler getAutoUsbCallbackHandler() {
        return autoUsbCallbackHandler;
    }

    public IBinder.DeathRecipient getDeathRecipient() { return deathRecipient; }

    public void setAutoUsbCallbackHandler(ICtxMonitorClientAutoUsbCallbackHandler autoUsbCallbackHandler) {
        this.autoUsbCallbackHandler = autoUsbCallbackHandler;
    }

    public void setDeathRecipient(IBinder.DeathRecipient deathRecipient) { this.deathRecipient = deathRecipient; }
}
