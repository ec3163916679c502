/*
 * Asks a use case to check a detected store for duplicates, carrying the user input, the store and
 * whether a duplicate should count as failure. The four-argument constructor forwards to the
 * three-argument one, so both produce identical objects.
 */
package app.storeflow;

import androidx.annotation.NonNull;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public final class DuplicateCheckRequest implements UseCase.UseCaseRequest
{
    @NonNull
    private final String userInput;
    @NonNull
    private final Store detectedStore;
    /**
     * Fixed at construction and read through isFailOnDuplicate; toString prints it under the label
     * mShouldWeFailOnDuplicatedURL.
     */
    private final boolean failOnDuplicate;

    public DuplicateCheckRequest(@NonNull final String userInput,
                                 @NonNull final Store detectedStore,
                                 final boolean failOnDuplicate)
    {
        this.userInput = userInput;
        this.detectedStore = detectedStore;
        this.failOnDuplicate = failOnDuplicate;
    }

    public @NonNull Store getDetectedStore()
    {
        return this.detectedStore;
    }

    public boolean isFailOnDuplicate()
    {
        return this.failOnDuplicate;
    }

    public @NonNull String getUserInput()
    {
        return this.userInput;
    }

    @Override
    public String toString()
    {
        return "Request{" +
                "mUserInput='" + this.userInput + '\'' +
                "mShouldWeFailOnDuplicatedURL=" + this.failOnDuplicate +
                ", mDetectedStore=" + this.detectedStore.toString() +
                '}';
    }

    // The second string argument is accepted but not used.
    public DuplicateCheckRequest(@NonNull final String userInput,
                                 final String ignored,
                                 @NonNull final Store detectedStore,
                                 final boolean failOnDuplicate)
    {
        // Delegating keeps a single place that assigns the three fields.
        this(userInput, detectedStore, failOnDuplicate);
    }
}
