package app.injection;

import app.storeflow.UrlRequest;
import app.storeflow.UserInputRequest2;

import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.CitrixServerStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;

/**
 * Each call returns whatever the dependency factory or service locator hands back, so callers get
 * fresh or shared objects depending on those factories, not on this class.
 */
public class StoreFactory {

    public IStoreRepository getStoreRepository() {
        return DependencyFactory.createStoreRepository();
    }

    public UseCase getUseCase() {
        return DependencyFactory.createAccountsDocumentDownloader();
    }

    public Store createStore(UrlRequest data) {
        // The store is built from the request's user input, URL and request id in that order; a
        // null request throws here.
        return new CitrixServerStore(data.getUserInput(), data.getUrl(), data.getRequestId());
    }

    public UserInputRequest2 createStoreRequest(UseCase useCase, UrlRequest data, Store store) {
        // The credentials flag is always passed as true for stores created through this factory.
        return DependencyFactory.createStoreTaskFromCredentialsFlag(useCase, data, store, true);
    }

    public UseCaseHandler getUseCaseHandler() {
        return ServiceLocator.getWorkflow();
    }
}
