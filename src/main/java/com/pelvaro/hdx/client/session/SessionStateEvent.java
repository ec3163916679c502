/*
 * Carries a new session state; Session sends 0 disconnected, 1 pending and 4 disconnecting, and
 * reacts to 3 and 5 from the stack.
 */
package com.pelvaro.hdx.client.session;

import java.util.EventObject;

public final class SessionStateEvent extends EventObject {
    private final int newState;

    public SessionStateEvent(Object source, int newState) {
        super(source);
        this.newState = newState;
    }

    public int getNewState() {
        return newState;
    }
}
