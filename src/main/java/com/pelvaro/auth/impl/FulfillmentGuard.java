package com.pelvaro.auth.impl;

/**
 * Marks the time the user is being asked for credentials, so a second prompt opened meanwhile is
 * seen in the log.
 */
public class FulfillmentGuard {
    private boolean active = false;

    public synchronized void enter() {
        if (active) {
            AuthUtils.logError("A credential prompt was opened while another one was showing");
        }
        active = true;
    }

    public synchronized void exit() {
        active = false;
    }
}
