/*
 * Immutable use-case response holding a response type, an error type and the user input it relates
 * to; ResponseWithExtras builds on it.
 */
package app.storeflow;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class Response implements UseCase.UseCaseResponse {
    private final ErrorType errorType;
    private final ResponseType responseType;
    private final String userInput;

    /**
     * Shortcut for failures: the response type is fixed to ResponseType.ERROR, so callers supply
     * only the error type and input.
     */
    public Response(final ErrorType errorType, final String userInput) {
        this(ResponseType.ERROR, errorType, userInput);
    }

    public Response(final ResponseType responseType, final ErrorType errorType,
                    final String userInput) {
        this.responseType = responseType;
        this.errorType = errorType;
        this.userInput = userInput;
    }

    public ErrorType getErrorType()
    {
        return errorType;
    }

    public ResponseType getResponseType()
    {
        return responseType;
    }

    public String getUserInput() {
        return userInput;
    }

    @Override
    public String toString() {
        // User input is wrapped in single quotes, so an empty input prints as mUserInput='' and a
        // null one as mUserInput='null'.
        return "Response{" +
                "mResult=" + responseType +
                ", mErrorType=" + errorType +
                ", mUserInput='" + userInput + '\'' +
                '}';
    }
}
