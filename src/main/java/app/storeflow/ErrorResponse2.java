/*
 * Use-case response pairing a ResponseType with an ErrorType; neither value has a getter here, so
 * both are read only through toString.
 */
package app.storeflow;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class ErrorResponse2 implements UseCase.UseCaseResponse {
    private final ResponseType responseType;
    private ErrorType errorType;

    public ErrorResponse2(final ResponseType responseType, final ErrorType errorType) {
        this.responseType = responseType;
        this.errorType = errorType;
    }

    @Override
    public String toString() {
        // Output has the form Response{responseType=..., errorType=...}, with a null field printed
        // as null by StringBuilder.append.
        final StringBuilder sb = new StringBuilder("Response{");
        sb.append("responseType=").append(responseType);
        sb.append(", errorType=").append(errorType);
        sb.append('}');
        return sb.toString();
    }
}
