/*
 * Callback contract through which session events reach a client: messages, connection state,
 * session start, disconnect, a termination code with its message, and readiness.
 */
package com.pelvaro.hdx.client.gui;

import com.pelvaro.hdx.client.ActionListener;

public interface ClientCallbacks {
    void showMessage(String text);
    void setConnected(boolean aConnected);
    void onSessionStarted(ActionListener source);
    void onDisconnected();
    void onTerminated(int code, String message);
    void onReady();
}
