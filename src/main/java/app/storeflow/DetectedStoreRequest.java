/*
 * Immutable use-case request pairing the user's input with a detected store; both parts are
 * required and exposed only through getters.
 */
package app.storeflow;

import androidx.annotation.NonNull;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class DetectedStoreRequest implements UseCase.UseCaseRequest
{
    @NonNull
    private final String userInput;
    @NonNull
    private final Store detectedStore;

    public DetectedStoreRequest(@NonNull final String userInput,
                                @NonNull final Store detectedStore)
    {
        this.userInput = userInput;
        this.detectedStore = detectedStore;
    }

    public @NonNull Store getDetectedStore()
    {
        return this.detectedStore;
    }

    public @NonNull String getUserInput()
    {
        return this.userInput;
    }

    /**
     * Dereferences the store to build the text, so it depends on the non-null store that the
     * constructor's annotations require.
     */
    @Override
    public String toString()
    {
        return "Request{" +
                "mUserInput='" + this.userInput + '\'' +
                ", mDetectedStore=" + this.detectedStore.toString() +
                '}';
    }
}
