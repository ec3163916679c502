/*
 * Callback given an integer status for an app launch; requestSharing passes one to the stack.
 */
package com.pelvaro.hdx.client.session;

public interface AppLaunchListener {
    public void appLaunchStatus(int statusId);
}
