package app.storeflow;

import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.usecases.UseCase;

/**
 * Request of the store downloaders (NGS session cookie, IdP configuration, web SaaS policy): the
 * StoreFront store they work on.
 */
public class NgsCookieParams implements UseCase.UseCaseRequest
{
    private final StoreFrontStore store;

    public NgsCookieParams(StoreFrontStore store)
    {
        this.store = store;
    }

    public StoreFrontStore getStore()
    {
        return store;
    }
}
