/*
 * Callback that receives the PromptResponseType chosen in a trust prompt.
 */
package com.pelvaro.client.pasdk.beacon.ssl.certPrompt;

public interface ResponseListener {

    public void onResponse(PromptResponseType type);
}
