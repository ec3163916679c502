/*
 * Thin subclass of Response whose two constructors forward the error type and user input, with or
 * without an explicit response type, to the matching Response constructors.
 */
package app.storeflow;

import androidx.annotation.NonNull;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;

public class ErrorResponseSimple extends Response {

    public ErrorResponseSimple(@NonNull final ErrorType errorType,
                               @NonNull final String userInput)
    {

        super(errorType, userInput);
    }

    public ErrorResponseSimple(@NonNull final ResponseType responseType,
                               @NonNull final ErrorType errorType,
                               @NonNull final String userInput)
    {

        super(responseType, errorType, userInput);
    }
}
