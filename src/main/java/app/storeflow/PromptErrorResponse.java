/*
 * Prompt response that adds no fields, passing only the response type and exception to
 * PromptResponseBase.
 */
package app.storeflow;

import com.pelvaro.client.Receiver.params.PromptParams;

public class PromptErrorResponse extends PromptResponseBase {
    public PromptErrorResponse(final PromptParams.PromptResponseType responseType,
                               final Exception exception) {
        super(responseType, exception);
    }
}
