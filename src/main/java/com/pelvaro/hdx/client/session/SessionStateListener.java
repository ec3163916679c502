/*
 * Receives each session state change as a SessionStateEvent.
 */
package com.pelvaro.hdx.client.session;

public interface SessionStateListener {
    public void onStateChanged(SessionStateEvent event);
}
