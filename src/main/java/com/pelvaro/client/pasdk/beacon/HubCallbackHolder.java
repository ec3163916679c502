/*
 * Keeps one process-wide hub state listener in a static field; each set replaces the previous one,
 * and get returns null until one is set.
 */
package com.pelvaro.client.pasdk.beacon;

/**
 * The callback listener holder for hub service.
 */
public class HubCallbackHolder {
    private static WorkspaceHubView.HubStateListener listener;

    public static WorkspaceHubView.HubStateListener getListener() {
        return listener;
    }

    public static void setListener(WorkspaceHubView.HubStateListener l) {
        HubCallbackHolder.listener = l;
    }
}
