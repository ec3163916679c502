/*
 * Receives an authentication outcome either as three strings or as one error message.
 */
package com.pelvaro.client.Receiver.contracts;

public interface AuthResultListener {
    void onAuthResult(String first, String second, String third);

    void onAuthError(String message);
}
