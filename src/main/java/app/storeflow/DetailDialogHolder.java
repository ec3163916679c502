/*
 * Use-case request that only wraps a StoreFrontStore, fixed at construction and handed to the
 * consumer through getStore.
 */
package app.storeflow;

import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class DetailDialogHolder implements UseCase.UseCaseRequest {
    private final StoreFrontStore store;

    public DetailDialogHolder(final StoreFrontStore store){
        this.store = store;
    }

    public StoreFrontStore getStore() {
        return store;
    }
}
