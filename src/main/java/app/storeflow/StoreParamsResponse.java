/*
 * Result of a store parameter step that can also feed the next network request. Besides response
 * type, optional error and user input, it carries a mutable store, a queue of use cases and a
 * gateway. It can be built from a UrlRequest, taking its user input and queue; UrlRequest in turn
 * has a constructor that reads user input, queue and gateway from this class, and
 * LoginParamsResponse copies its type, error, input and store.
 */
package app.storeflow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

import java.util.Queue;

public class StoreParamsResponse implements UseCase.UseCaseResponse
{
    @NonNull private final ResponseType responseType;
    @Nullable
    private final ErrorType error;
    @Nullable private Store store = null;
    @NonNull private final String userInput;
    /**
     * Null until setQueue or the UrlRequest constructor assigns it; it holds the reference it was
     * given, not a copy.
     */
    @Nullable private Queue<UseCase> queue;
    @Nullable private Gateway gateway = null;

    public StoreParamsResponse(@NonNull final ErrorType error, @NonNull final String userInput)
    {
        this(ResponseType.ERROR, error, userInput);
    }

    public @Nullable ErrorType getError()
    {
        return error;
    }

    public @Nullable Gateway getGateway()
    {
        return gateway;
    }

    public @Nullable Queue<UseCase> getQueue()
    {
        return queue;
    }

    public @NonNull ResponseType getResponseType()
    {
        return responseType;
    }

    public @Nullable Store getStore()
    {
        return store;
    }

    public @NonNull String getUserInput()
    {
        return userInput;
    }

    public void setGateway(@Nullable final Gateway gateway)
    {
        this.gateway = gateway;
    }

    public void setQueue(@Nullable final Queue<UseCase> queue)
    {
        this.queue = queue;
    }

    public void setStore(@Nullable final Store store)
    {
        this.store = store;
    }

    /**
     * A newline always follows the user input; the store is added with its own trailing newline
     * and the gateway without one, each only when non-null.
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("DParamsResponse{" );
        sb.append(", mResult=").append(getResponseType());
        sb.append(", Error=").append(getError());
        sb.append(", mUserInput='").append(getUserInput());
        sb.append("\n");
        if (getStore() != null)
        {
            sb.append(", mStore=").append(getStore().toString());
            sb.append("\n");
        }
        if (getGateway() != null)
        {
            sb.append(", mGateway=").append(getGateway().toString());
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Passes a null error and copies the queue but not the gateway from the request.
     */
    public StoreParamsResponse(@NonNull final ResponseType responseType, @NonNull final UrlRequest request)
    {
        this(responseType, null, request.getUserInput());
        setQueue(request.getQueue());
    }

    public StoreParamsResponse(@NonNull final ResponseType responseType,
                               @Nullable final ErrorType error,
                               @NonNull final String userInput)
    {
        this.responseType = responseType;
        this.error = error;
        this.userInput = userInput;
    }
}
