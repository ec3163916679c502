/*
 * Use-case response wrapping an AccountDocument together with a response type and an error type.
 * The constructor takes the document first; response and error type are final, and the document
 * has no setter here.
 */
package app.storeflow;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class ServiceRecordResponse implements UseCase.UseCaseResponse {
    private final ResponseType responseType;
    private final ErrorType errorType;
    private AccountDocument document;

    public ServiceRecordResponse(final AccountDocument document, final ResponseType responseType,
                          final ErrorType errorType) {
        this.responseType = responseType;
        this.errorType = errorType;
        this.document = document;
    }
    /**
     * Gets the document.
     * @return the value of the document.
     */
    public AccountDocument getDocument()
    {
        return this.document;
    }

    public ErrorType getErrorType()
    {
        return errorType;
    }

    public ResponseType getResponseType()
    {
        return responseType;
    }

    @Override
    public String toString() {
        // The text lists only the result and error, read through the getters, and leaves the
        // document out.
        final StringBuilder sb = new StringBuilder();
        sb.append("ServiceRecordParamsResponse{");

        sb.append(", mResult=").append(getResponseType());
        sb.append(", mError=").append(getErrorType());

        sb.append('}');
        return sb.toString();
    }

}
