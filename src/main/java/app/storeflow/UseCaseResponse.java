package app.storeflow;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

/**
 * Result of the store downloaders: the outcome, the error when there is one, and the store they
 * worked on.
 */
public class UseCaseResponse implements UseCase.UseCaseResponse
{
    private final ResponseType responseType;
    private final ErrorType errorType;
    private final Store store;

    public UseCaseResponse(ResponseType responseType, ErrorType errorType)
    {
        this(responseType, errorType, null);
    }

    public UseCaseResponse(ResponseType responseType, ErrorType errorType, Store store)
    {
        this.responseType = responseType;
        this.errorType = errorType;
        this.store = store;
    }

    public ResponseType getResponseType()
    {
        return responseType;
    }

    public ErrorType getErrorType()
    {
        return errorType;
    }

    public Store getStore()
    {
        return store;
    }

    @Override
    public String toString()
    {
        return "UseCaseResponse{responseType=" + responseType + ", errorType=" + errorType + '}';
    }
}
