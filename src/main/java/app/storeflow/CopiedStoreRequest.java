/*
 * Builds a UserInputRequest2 subclass either from its three parts or by copying the use case, user
 * input and store of an existing request.
 */
package app.storeflow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class CopiedStoreRequest extends UserInputRequest2 {

    public CopiedStoreRequest(final @NonNull UserInputRequest2 request) {

        this(request.getUsecase(), request.getUserInput(), request.getStore());
    }

    public CopiedStoreRequest(@NonNull final UseCase usecase, @NonNull final String userInput, @Nullable final Store store) {

        super(usecase, userInput, store);
    }
}
