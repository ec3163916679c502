/*
 * Runs up to two detection passes for a UrlRequest. The first pass downloads the accounts document
 * against a server-type store. The second pass uses the retry downloader against a
 * StoreFrontStore. It runs only when the request has no gateway and the first pass either finds no
 * accounts document or gets an unexpected accounts response. Each pass rebuilds the store field,
 * registers it under the user input and executes through the workflow handler. Responses come back
 * to handleDetectionResponse or handleError. Each final outcome (found, none or error) sends one
 * callback and then removes the current store.
 */
package app.detect;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.CitrixServerStore;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.UrlUtils;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import app.storeflow.Response;
import app.storeflow.StoreParamsResponse;
import app.storeflow.UrlRequest;
import app.storeflow.UserInputRequest2;

import java.net.URL;

public class StoreFrontDetector extends UseCase<UrlRequest, StoreParamsResponse> {
    
    
    private final UseCaseHandler executor = ServiceLocator.getWorkflow();
    
    private final IStoreRepository storeRepository = DependencyFactory.createStoreRepository();
    
    /**
     * Replaced by each pass in prepareStore; the report methods remove whichever store is current.
     */
    private Store store;
    
    public StoreFrontDetector() {
    }
    
    /**
     * An unexpected accounts response triggers the second pass when there is no gateway, and
     * NONE_FOUND otherwise. An unexpected discovery response gives NONE_FOUND. Every other error,
     * including ILLEGAL_RESPONSE, goes to onError.
     */
    private void handleError(ErrorType _error, String _resultKey) {
        if (_error == ErrorType.ERROR_ACCOUNTS_DOCUMENT_RESPONSE_UNEXPECTED) {
            if (getRequest().getGateway() == null) {
                detectStoreFront();
            } else {
                reportNone();
            }
        } else if (_error == ErrorType.ERROR_DISCOVERY_DOCUMENT_RESPONSE_UNEXPECTED) {
            reportNone();
        } else {
            reportDetectionError(_error, _resultKey);
        }
    }
    
    private void detectCitrixServer() {
        runDetection(Store.StoreType.CITRIX_SERVER, DependencyFactory.createAccountsDocumentDownloader());
    }
    
    private void detectStoreFront() {
        runDetection(Store.StoreType.CITRIX_STOREFRONT, DependencyFactory.createRetryDownloader());
    }
    
    /**
     * Builds and registers the store for the given type, then runs the given downloader on it.
     */
    private void runDetection(Store.StoreType _type, UseCase _discovery) {
        UserInputRequest2 _request = prepareStore(_type);
        // Registration comes before execute, so the store is present while the downloader runs.
        DependencyFactory.createStoreRepository().updateStore(getRequest().getUserInput(), store);
        executor.execute(_discovery, _request, new ResponseDispatcher<Response>(
                new UnhandledResponseCallback() {
                    @Override
                    public void handleResponse(Response _response) {
                        handleDetectionResponse(_response);
                    }
                    
                    @Override
                    public void reportError(Response _error) {
                        handleError(_error.getErrorType(), _error.getUserInput());
                    }
                }));
    }
    
    private UserInputRequest2 prepareStore(Store.StoreType _type) {
        if (_type == Store.StoreType.CITRIX_SERVER) {
            // Without a gateway, the store takes the request's own user input, URL and request id.
            if (getRequest().getGateway() == null) {
                store = new CitrixServerStore(getRequest().getUserInput(), getRequest().getUrl(), getRequest().getRequestId());
            } else {
                final Gateway _gateway = getRequest().getGateway();
                // With a gateway, the gateway's label is parsed as a URI and then a URL. The URL's
                // external form becomes the store's key instead of the request's user input. The
                // store is marked mandatory.
                URL _url = UrlUtils.uriToUrl(UrlUtils.toUri(_gateway.getLabel()));
                CitrixServerStore _store = new CitrixServerStore(_url.toExternalForm(), _url, getRequest().getRequestId());
                _store.setGateway(_gateway);
                _store.setMandatory(true);
                store = _store;
            }
        } else {
            // set gateway information on store
            final Gateway _gateway = getRequest().getGateway();
            StoreFrontStore _store = new StoreFrontStore(getRequest().getUserInput(), getRequest().getUrl(), getRequest().getRequestId());
            // The gateway is set even when it is null, and this store is not marked mandatory.
            _store.setGateway(_gateway);
            store = _store;
        }
        // Applied in both passes: the secure flag comes from keep-alive and the title from the
        // request id.
        store.setSecure(getRequest().isKeepAlive());
        store.setTitle(getRequest().getRequestId());
        return DependencyFactory.createStoreTaskFromCredentials(this, getRequest(), store);
    }
    
    private void handleDetectionResponse(Response _response) {
        // A response for another user input goes through handleError as ILLEGAL_RESPONSE and so
        // reaches onError.
        if (!getRequest().getUserInput().equals(_response.getUserInput())) {
            handleError(ErrorType.ERROR_SFDETECTOR_ACCDOC_ILLEGAL_RESPONSE, getRequest().getUserInput());
        } else if (_response.getResponseType() != ResponseType.ACCOUNTS_DOCUMENT_FOUND && _response.getResponseType() != ResponseType.DISCOVERY_DOCUMENT_FOUND) {
            // Only ACCOUNTS_DOCUMENT_NOT_FOUND with no gateway starts the second pass; any other
            // type gives NONE_FOUND.
            if (_response.getResponseType() == ResponseType.ACCOUNTS_DOCUMENT_NOT_FOUND && getRequest().getGateway() == null) {
                detectStoreFront();
            } else {
                reportNone();
            }
        } else {
            reportStoreFound();
        }
    }
    
    private void reportDetectionError(ErrorType _error, String _resultKey) {
        StoreParamsResponse _resp = new StoreParamsResponse(_error, _resultKey);
        getUseCaseCallback().onError(_resp);
        // The store is removed after the callback, so it is still registered while the caller
        // handles the result.
        DependencyFactory.createStoreRepository().removeStore(store);
    }
    
    private void reportNone() {
        StoreParamsResponse _resp;
        _resp = new StoreParamsResponse(ResponseType.NONE_FOUND, getRequest());
        getUseCaseCallback().onSuccess(_resp);
        DependencyFactory.createStoreRepository().removeStore(store);
    }
    
    private void reportStoreFound() {
        StoreParamsResponse _resp;
        _resp = new StoreParamsResponse(ResponseType.STORE_FOUND, getRequest());
        _resp.setStore(store);
        getUseCaseCallback().onSuccess(_resp);
        DependencyFactory.createStoreRepository().removeStore(store);
    }
    
    @Override
    protected void executeUseCase() {
        // Detection always starts with the accounts-document pass.
        detectCitrixServer();
    }
}
