package app.storeflow;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

/**
 * Result of a store use case (auth-domain refresh, IdP configuration, NGS session, web and SaaS
 * policy): what happened, the error when it failed, and the store it concerns.
 */
public class UseCaseResponse implements UseCase.UseCaseResponse {
    private final ResponseType responseType;
    private final ErrorType errorType;
    private final Store store;

    public UseCaseResponse(final ResponseType responseType, final ErrorType errorType, final Store store) {
        this.responseType = responseType;
        this.errorType = errorType;
        this.store = store;
    }

    public UseCaseResponse(final ResponseType responseType, final ErrorType errorType) {
        this(responseType, errorType, null);
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public Store getStore() {
        return store;
    }

    @Override
    public String toString() {
        return "UseCaseResponse{responseType=" + responseType + ", errorType=" + errorType + ", store=" + store + '}';
    }
}
