/*
 * Holds one resource string for an active session; reconnect logs that string each time it is
 * called and returns it unchanged, or null if setResource was never called.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import com.pelvaro.client.Receiver.util.AppLog;

public class ActiveSessionResourceDocument {

    private String resource = null;

    public ActiveSessionResourceDocument() {

    }

    public String reconnect() {
        AppLog.info("SFActiveSessionResDoc", "Reconnecting Session for the resource : "+resource);
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }
}
