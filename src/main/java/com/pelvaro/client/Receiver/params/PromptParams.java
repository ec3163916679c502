package com.pelvaro.client.Receiver.params;

/**
 * Prompt parameters shared by the prompts and their callers.
 */
public final class PromptParams {
    private PromptParams() {
    }

    /**
     * How a prompt shown to the user ended. The first three are user actions and the rest are errors.
     */
    public enum PromptResponseType {
        USER_OK, // User selected OK
        USER_CANCEL, // User cancelled

        USER_RESPONDED, // User responded with some input

        /* Error response types */
        EXCEPTION_THROWN,
        TIMEOUT_OCCURRED,
        INVALID_REQUEST,
        APPLICATION_ERROR_OCCURRED
    }
}
