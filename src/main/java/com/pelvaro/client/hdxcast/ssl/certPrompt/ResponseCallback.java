package com.pelvaro.client.hdxcast.ssl.certPrompt;

/**
 * Receives the result of the hub warning prompt exactly once for each response message.
 */
public interface ResponseCallback {
    /**
     * Called from the handler's message loop when the prompt has a result.
     * @param result the button the user clicked, or APPLICATION_ERROR_OCCURRED
     *               when no result was supplied.
     */
    void onResult(PromptResponseType result);
}
