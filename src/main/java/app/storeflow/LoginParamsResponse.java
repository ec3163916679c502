/*
 * Result of a login parameter step: a response type, an optional error, the user input and an
 * optional store. It can be built directly, as an error, or by converting a StoreParamsResponse or
 * ManualParamsResponse; every path ends in the three-argument constructor, and the store is the
 * one field that changes afterwards.
 */
package app.storeflow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class LoginParamsResponse implements UseCase.UseCaseResponse
{
    @NonNull private final ResponseType responseType;
    @Nullable
    private final ErrorType error;
    @Nullable private Store store = null;
    @NonNull private final String  userInput;

    /**
     * Error shortcut: the response type is fixed at ResponseType.ERROR and the store stays null.
     */
    public LoginParamsResponse( @NonNull final ErrorType error,
                               @NonNull final String  userInput)
    {
        this(ResponseType.ERROR, error, userInput);
    }

    public @Nullable ErrorType getError()
    {
        return error;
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

    public void setStore(@Nullable final Store store)
    {
        this.store = store;
    }

    /**
     * The store, when present, is written between two newlines; a null store is left out rather
     * than printed as null.
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("LParamsResponse{" );
        sb.append(", mResult=").append(getResponseType());
        sb.append(", mError=").append(getError());
        sb.append(", mUserInput='").append(getUserInput());
        if (getStore() != null)
        {
            sb.append("\n");
            sb.append(", mStore=").append(getStore().toString());
            sb.append("\n");
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Copies response type, error, user input and store from a StoreParamsResponse, but not its
     * queue or gateway. The store is set after this(...) because Java requires the constructor
     * call to come first.
     */
    public LoginParamsResponse(@NonNull final StoreParamsResponse response)
    {
        this(response.getResponseType(), response.getError(), response.getUserInput());
        setStore(response.getStore());
    }

    public LoginParamsResponse(@NonNull final ManualParamsResponse response)
    {
        this(response.getResponseType(), response.getError(), response.getUserInput());
        setStore(response.getStore());
    }

    public LoginParamsResponse(@NonNull final ResponseType responseType,
                               @Nullable final ErrorType error,
                               @NonNull final String userInput)
    {
        this.responseType = responseType;
        this.error = error;
        this.userInput = userInput;
    }
}
