package com.pelvaro.client.hdxcast.ssl.certPrompt;

/**
 * Outcome of the hub warning prompt, delivered through ResponseCallback.
 */
public enum PromptResponseType {
    /** User has clicked OK button */
    USER_OK,
    /** User has clicked Cancel button */
    USER_CANCEL,
    /** User has clicked NEUTRAL button */
    USER_NETUAL,
    /** A user prompt could not complete as expected. */
    APPLICATION_ERROR_OCCURRED
}
