/*
 * Response subclass that adds an optional details string to an error response. The constructor
 * leaves details null, so callers set it afterwards with setDetails when they have text to attach.
 */
package app.storeflow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;

public class ErrorResponseWithDetails extends Response {

    @Nullable
    private String details = null;

    public ErrorResponseWithDetails(@NonNull final ResponseType responseType,
                                    @NonNull final ErrorType errorType,
                                    @NonNull final String userInput)
    {

        super(responseType, errorType, userInput);
    }

    public @Nullable String getDetails()
    {
        return details;
    }

    public void setDetails(@Nullable final String details)
    {
        this.details = details;
    }
}
