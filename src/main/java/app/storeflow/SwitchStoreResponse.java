/*
 * Result of switching stores: a response type, an optional error, the user input, an optional
 * store and a switched flag. The store and flag are the only mutable fields and are set through
 * setters after the constructor has run.
 */
package app.storeflow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class SwitchStoreResponse implements UseCase.UseCaseResponse
{
    @NonNull
    private final ResponseType responseType;
    @Nullable
    private final ErrorType error;
    @Nullable
    private Store store;
    @NonNull
    private final String userInput;
    private boolean switched;

    /**
     * Error shortcut: type ResponseType.ERROR, switched false, store null.
     */
    public SwitchStoreResponse(@NonNull final ErrorType error, @NonNull final String userInput)
    {
        this(ResponseType.ERROR, error, userInput);
    }

    public @Nullable ErrorType getError()
    {
        return error;
    }

    public boolean isSwitched()
    {
        return switched;
    }

    public @Nullable Store getStore()
    {
        return store;
    }

    public @NonNull ResponseType getResponseType()
    {
        return responseType;
    }

    public @NonNull String getUserInput()
    {
        return userInput;
    }

    public void setSwitched(final boolean switched)
    {
        this.switched = switched;
    }

    /**
     * Accepts null, which leaves getStore returning null.
     */
    public void setStore(final @Nullable Store store)
    {
        this.store = store;
    }

    /**
     * Prints type, error and input only; the store and switched flag do not appear.
     */
    @Override
    public String toString()
    {
        return "SwitchStoreParamsResponse{" +
                ", mResult=" + getResponseType() +
                ", mError=" + getError() +
                ", mUserInput='" + getUserInput() + '}';
    }

    public SwitchStoreResponse(@NonNull final ResponseType responseType,
                               @Nullable final ErrorType error,
                               @NonNull final String userInput)
    {
        this.responseType = responseType;
        this.error = error;
        this.userInput = userInput;
        // Every instance starts unswitched; only setSwitched(true) changes that.
        this.switched = false;
    }
}
