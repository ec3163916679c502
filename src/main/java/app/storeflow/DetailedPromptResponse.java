/*
 * Prompt response that adds a detail text, an error code and an error message to the response type
 * and exception passed on to PromptResponseBase. All three strings are set once in the constructor
 * and have no setters.
 */
package app.storeflow;

import com.pelvaro.client.Receiver.params.PromptParams;

public class DetailedPromptResponse extends PromptResponseBase {
    private final String detail;
    private final String errorCode;
    private final String errorMessage;

    public DetailedPromptResponse(final PromptParams.PromptResponseType responseType,
                                  final Exception exception, final String errorCode,
                                  final String errorMessage, final String detail) {
        super(responseType, exception);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
