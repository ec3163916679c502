/*
 * Immutable use-case request pairing the text a user typed with the store they picked; both values
 * are required and fixed at construction.
 */
package app.storeflow;

import androidx.annotation.NonNull;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public final class ClickedStoreRequest implements UseCase.UseCaseRequest
{
    @NonNull
    private final String userInput;
    @NonNull
    private final Store clickedStore;

    public ClickedStoreRequest(@NonNull final String userInput,
                               @NonNull final Store clickedStore)
    {
        this.userInput = userInput;
        this.clickedStore = clickedStore;
    }

    public @NonNull Store getClickedStore()
    {
        return this.clickedStore;
    }

    public @NonNull String getUserInput()
    {
        return this.userInput;
    }

    /**
     * Calls toString on the store directly, so it relies on the store being non-null as the
     * annotation requires.
     */
    @Override
    public String toString()
    {
        return "Request{" +
                "mUserInput='" + this.userInput + '\'' +
                ", mClickedStore=" + this.clickedStore.toString() +
                '}';
    }
}
