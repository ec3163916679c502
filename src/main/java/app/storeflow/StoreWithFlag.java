/*
 * Use-case request pairing a required store with an enabled flag; both are fixed in the
 * constructor and read through getters.
 */
package app.storeflow;

import androidx.annotation.NonNull;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class StoreWithFlag implements UseCase.UseCaseRequest {

    private final @NonNull
    Store store;

    /**
     * The false initialiser is always replaced by the constructor argument.
     */
    private boolean enabled = false;

    public StoreWithFlag(final @NonNull Store store, final boolean enabled) {
        this.store = store;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public @NonNull Store getStore() {
        return this.store;
    }
}
