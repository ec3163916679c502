package com.pelvaro.client.module.vd.usb.monitoring;

import com.pelvaro.client.module.vd.usb.CtxUsbContext;

import app.resources.ResourceIds;

public enum  USBRedirectState
{
    /**
     * Only constants given a resource id can be shown as text; the others keep meaning 0.
     */
    UNSET(ResourceIds.usbStateUnset),
    ERROR,
    IGNORED,
    VETOED,
    ANNOUNCED(ResourceIds.usbStateAnnounced),
    REJECTED,
    ACCEPTED(ResourceIds.usbStateAccepted),
    STOPPED,
    GONE,
    CONNECTING(ResourceIds.usbStateConnecting),
    INUSE
    ;

/*
 * setting up meaning as we are using a enum and message will change according to the language supported.
 */
    private int meaning;

    USBRedirectState(int meaning)
    {
        this.meaning = meaning;
    }

    USBRedirectState(){}

    /**
     * Resolves the text for the current app locale; for constants built without an id, meaning is
     * 0.
     */
    public String getMeaning() {
        return CtxUsbContext.getApplicationContext().getString(meaning);
    }
}
