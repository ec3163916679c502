/*
 * Use-case response pairing a required response type with a required error type, both final. It
 * defines no getters; toString is the only place the two values are read, in the form
 * Response{mResult=..., mErrorType=...}.
 */
package app.storeflow;

import androidx.annotation.NonNull;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class ResponseWithErrorType implements UseCase.UseCaseResponse
{
    @NonNull
    private final ResponseType responseType;
    @NonNull
    private final ErrorType errorType;

    public ResponseWithErrorType(@NonNull final ResponseType responseType,
                                 @NonNull final ErrorType errorType)
    {
        this.responseType = responseType;
        this.errorType = errorType;
    }

    @Override
    public String toString()
    {
        return "Response{" +
                "mResult=" + this.responseType +
                ", mErrorType=" + this.errorType +
                '}';
    }
}
