/*
 * Prompt response carrying a prompt text and a hint next to the response type and exception given
 * to PromptResponseBase; both strings are final and read through getPrompt and getHint.
 */
package app.storeflow;

import com.pelvaro.client.Receiver.params.PromptParams;

public class HintedPromptResponse extends PromptResponseBase {
    private final String hint;
    private final String prompt;

    public HintedPromptResponse(final PromptParams.PromptResponseType responseType,
                                final Exception exception, final String prompt,
                                final String hint) {
        super(responseType, exception);
        this.prompt = prompt;
        this.hint = hint;
    }

    public String getHint() {
        return hint;
    }

    public String getPrompt() {
        return prompt;
    }
}
