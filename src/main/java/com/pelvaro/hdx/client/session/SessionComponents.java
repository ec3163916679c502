/*
 * Groups the display canvas, session logger and client callbacks that connect passes to the stack
 * factory as one value.
 */
package com.pelvaro.hdx.client.session;

import com.pelvaro.hdx.client.gui.ClientCallbacks;
import com.pelvaro.hdx.client.gui.DisplayCanvas;
import com.pelvaro.hdx.client.gui.SessionLogger;

/**
 * Holds the display, session logger and client callbacks of a session.
 */
public class SessionComponents {

    /**
     * All three fields are final and set once by the constructor; display and the logger are read
     * directly, and the callbacks only through the getter.
     */
    public final DisplayCanvas display;
    public final SessionLogger mSessionLogger;
    private final ClientCallbacks callbacks;

    public ClientCallbacks getCallbacks() {
        return callbacks;
    }

    public SessionComponents(
            DisplayCanvas display,
            SessionLogger sessionLogger,
            ClientCallbacks callbackSet
    ) {
        this.display = display;
        this.mSessionLogger = sessionLogger;
        this.callbacks = callbackSet;
    }
}
