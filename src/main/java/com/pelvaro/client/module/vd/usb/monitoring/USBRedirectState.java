package com.pelvaro.client.module.vd.usb.monitoring;

import com.pelvaro.client.module.vd.usb.CtxUsbContext;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public enum  USBRedirectState
{
    /**
     * Only constants given a resource id can be shown as text; the others keep meaning 0.
     */
    UNSET(R.string.usbStateUnset),
    ERROR,
    IGNORED,
    VETOED,
    ANNOUNCED(R.string.usbStateAnnounced),
    REJECTED,
    ACCEPTED(R.string.usbStateAccepted),
    STOPPED,
    GONE,
    CONNECTING(R.string.usbStateConnecting),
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
