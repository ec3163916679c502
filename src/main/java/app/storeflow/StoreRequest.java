package app.storeflow;

import androidx.annotation.NonNull;

import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.usecases.UseCase;

/**
 * Request of the lease workflow: the StoreFront store whose leases it sets up.
 */
public class StoreRequest implements UseCase.UseCaseRequest {

    private final @NonNull StoreFrontStore store;

    public StoreRequest(final @NonNull StoreFrontStore store) {
        this.store = store;
    }

    public @NonNull StoreFrontStore getStore() {
        return store;
    }
}
