/*
 * Possible outcomes of the trust prompt, as reported to ResponseListener.
 */
package com.pelvaro.client.pasdk.beacon.ssl.certPrompt;

public enum PromptResponseType {
    USER_OK,
    USER_CANCEL,
    USER_NETUAL,
    APPLICATION_ERROR_OCCURRED
}
