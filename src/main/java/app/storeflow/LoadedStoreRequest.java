/*
 * Immutable use-case request pairing the user input with a store that has been loaded; both are
 * required.
 */
package app.storeflow;

import androidx.annotation.NonNull;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public final class LoadedStoreRequest implements UseCase.UseCaseRequest
{
    @NonNull
    private final String userInput;
    @NonNull
    private final Store loadedStore;

    public LoadedStoreRequest(@NonNull final String userInput, @NonNull final Store loadedStore)
    {
        this.loadedStore = loadedStore;
        this.userInput = userInput;
    }

    public @NonNull Store getLoadedStore()
    {
        return this.loadedStore;
    }

    public @NonNull String getUserInput()
    {
        return this.userInput;
    }

    /**
     * Prints only the store, not the user input, and dereferences it, so it depends on the store
     * being non-null.
     */
    @Override
    public String toString()
    {
        return "Request{" +
                ", mLoadedStore=" + this.loadedStore.toString() +
                '}';
    }
}
