package app.storeflow;

import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.usecases.UseCase;

/**
 * Request of a use case that works on one StoreFront store, the lease workflow.
 */
public class LeaseInitRequest implements UseCase.UseCaseRequest
{
    private final StoreFrontStore store;

    public LeaseInitRequest(StoreFrontStore store)
    {
        this.store = store;
    }

    public StoreFrontStore getStore()
    {
        return store;
    }
}
