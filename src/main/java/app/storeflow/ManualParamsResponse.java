/*
 * Result of manual parameter entry: response type, optional error, required user input and an
 * optional store set after construction. LoginParamsResponse has a constructor that copies all
 * four values from it.
 */
package app.storeflow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class ManualParamsResponse implements UseCase.UseCaseResponse
{
    @NonNull
    private final ResponseType responseType;
    @Nullable
    private final ErrorType error;
    @Nullable
    private Store store;
    @NonNull
    private final String userInput;

    /**
     * Error shortcut: response type ResponseType.ERROR, store left null until setStore.
     */
    public ManualParamsResponse(@NonNull final ErrorType error, @NonNull final String userInput)
    {
        this(ResponseType.ERROR, error, userInput);
    }

    public @Nullable ErrorType getError()
    {
        return error;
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

    public void setStore(final @Nullable Store store)
    {
        this.store = store;
    }

    /**
     * Prints the type, error and user input but not the store, so log lines do not show which
     * store was set.
     */
    @Override
    public String toString()
    {
        return "MParamsResponse{" +
                ", mResult=" + getResponseType() +
                ", mError=" + getError() +
                ", mUserInput='" + getUserInput() + '}';
    }

    /**
     * All constructors end here; the store field is not assigned and so starts as null.
     */
    public ManualParamsResponse(@NonNull final ResponseType responseType,
                                @Nullable final ErrorType error,
                                @NonNull final String userInput)
    {
        this.responseType = responseType;
        this.error = error;
        this.userInput = userInput;
    }
}
