package com.pelvaro.client.Receiver.contracts;

/**
 * Callback for passing on user credentials
 */

public interface CredentialsCallback
{
    /**
     * Receives the username, password and domain entered by the user.
     */
    void onCredentialsEntered(String username, String password, String domain);
}
