/*
 * Callback for launch status codes; Session sends 0 when the stack reports state 0.
 */
package com.pelvaro.hdx.client.session;

public interface LaunchStatusCallback {
    public void onStatus(int statusCode);
}
