package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;

import app.auth2.GenericFormsConfig;

/**
 * This interface allows AuthMan to call back to the UI during logon and token requests.
 */
public interface LogonCallback {
    /**
     * Notifies the UI that logon has completed successfully.
     */
    void onComplete();

    /**
     * Notifies the UI that logon has failed, in a non-recoverable way.
     * @param e the AuthManException containing details of the failure
     */
    void onError(AuthManException e);

    /**
     * Promps for a credential.
     * @param configurationField a field from the configuration to display to the user, or null
     * @param credentialType type of credential being requested, typically a string from config
     * @param exceptionMessage optional exception message to be displayed, or null
     * @return credential entered by the user, or null
     */
    String promptCredential(String configurationField, String credentialType, String exceptionMessage) throws AuthManException;

    /**
     * Retrieves the map of credentials previously supplied through setCredential()
     * and combines them with the relevant data from the config to be sent to the AS.
     * @param config the config needed to retrieve the correct credentials
     * @return the map of credentials
     */
    CredentialMap buildCredentialMap(GenericFormsConfig config) throws AuthManException;

    /**
     * Notifies the callback implementation that the logon attempt failed in a recoverable way.
     */
    @SuppressWarnings("unused")
    void onRetry();

    /**
     * Notifies the callback implementation that a specific credential has been (re)entered by
     * the user and should be cached for future use.
     */
    @SuppressWarnings("unused")
    void setCredential(String credentialType, String credential);

    /**
     * Notifies the callback implementation that user credentials should not be collected because
     * user interaction is not allowed.
     */
    void onCancel();
}
