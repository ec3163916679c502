/*
 * Immutable use-case response with a required response type and error type; unlike its sibling
 * classes it exposes the error type through getErrorType, while the response type is read only by
 * toString.
 */
package app.storeflow;

import androidx.annotation.NonNull;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class ResponseWithErrorOnly implements UseCase.UseCaseResponse
{
    @NonNull
    private final ResponseType responseType;
    @NonNull
    private final ErrorType errorType;

    public ResponseWithErrorOnly(@NonNull final ResponseType responseType,
                                 @NonNull final ErrorType errorType)
    {
        this.responseType = responseType;
        this.errorType = errorType;
    }

    public @NonNull ErrorType getErrorType()
    {
        return this.errorType;
    }

    /**
     * Output format is Response{mResult=..., mErrorType=...}.
     */
    @Override
    public String toString()
    {
        return "Response{" +
                "mResult=" + this.responseType +
                ", mErrorType=" + this.errorType +
                '}';
    }
}
