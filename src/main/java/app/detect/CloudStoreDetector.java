/*
 * Decides whether the address in a UrlRequest points to an aggregated store. It builds a store
 * through the StoreFactory and registers it in the store repository under the user input. It then
 * runs the factory's use case on a UserInputRequest2 through the factory's handler. The result
 * comes back through a ResponseDispatcher to handleDetectionResponse or handleError, and each of
 * these sends one onSuccess result, STORE_FOUND or NONE_FOUND, and removes the store. prepareStore
 * must run first, because the store field it fills is read by every report method.
 */
package app.detect;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AppLog;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import app.injection.StoreFactory;
import app.storeflow.Response;
import app.storeflow.StoreParamsResponse;
import app.storeflow.UrlRequest;
import app.storeflow.UserInputRequest2;

public class CloudStoreDetector extends UseCase<UrlRequest, StoreParamsResponse> {
    /**
     * Source of the store, the store request, the handler, the use case and the repository used in
     * every step below.
     */
    private StoreFactory storeFactory = ServiceLocator.createInfoHolder();
    
    /**
     * Null until prepareStore runs; handleDetectionResponse checks it for null before asking
     * isAggregated.
     */
    protected Store store;
    
    public CloudStoreDetector() {
    }
    
    /**
     * Every error ends the same way: it is logged, the store is removed, and NONE_FOUND is sent as
     * a success rather than through onError.
     */
    private void handleError(ErrorType _error, String _resultKey) {
        reportFailure();
        reportNotCloudStore();
    }
    
    private void reportFailure() {
        AppLog.error("CloudStoreDetector", "Cloud Store detection - Error");
        storeFactory.getStoreRepository().removeStore(store);
    }
    
    private void handleDetectionResponse(Response _response) {
        // A response for a different user input is treated as an error, so it also ends as
        // NONE_FOUND.
        if (!getRequest().getUserInput().equals(_response.getUserInput())) {
            handleError(ErrorType.ERROR_SFDETECTOR_ACCDOC_ILLEGAL_RESPONSE, getRequest().getUserInput());
            return;
        }
        
        // Both conditions are required: an accounts document for a store that is not aggregated is
        // still reported as NONE_FOUND.
        if (_response.getResponseType() == ResponseType.ACCOUNTS_DOCUMENT_FOUND && (store != null && store.isAggregated())) {
            reportCloudStoreFound();
            AppLog.info("CloudStoreDetector", "Cloud Store detected");
        } else {
            reportNotCloudStore();
        }
    }
    
    private void reportNotCloudStore() {
        StoreParamsResponse _resp;
        _resp = new StoreParamsResponse(ResponseType.NONE_FOUND, getRequest());
        getUseCaseCallback().onSuccess(_resp);
        AppLog.info("CloudStoreDetector", "Cloud Store detection - Not a cloud store");
        storeFactory.getStoreRepository().removeStore(store);
    }
    
    private void reportCloudStoreFound() {
        StoreParamsResponse _resp;
        _resp = new StoreParamsResponse(ResponseType.STORE_FOUND, getRequest());
        _resp.setStore(store);
        getUseCaseCallback().onSuccess(_resp);
        storeFactory.getStoreRepository().removeStore(store);
    }
    
    protected UserInputRequest2 prepareStore() {
        store = storeFactory.createStore(getRequest());
        // The secure flag comes from the request's keep-alive flag, and the title comes from its
        // request id.
        store.setSecure(getRequest().isKeepAlive());
        store.setTitle(getRequest().getRequestId());
        return storeFactory.createStoreRequest(this, getRequest(), store);
    }
    
    @Override
    protected void executeUseCase() {
        UserInputRequest2 _req = prepareStore();
        UseCaseHandler _exec = storeFactory.getUseCaseHandler();
        // The store is registered and the use case started only when the factory supplies a
        // handler.
        if (_exec != null) {
            // Registration comes before execute, so the store is in the repository for the whole
            // run; each report method removes it again.
            storeFactory.getStoreRepository().updateStore(getRequest().getUserInput(), store);
            _exec.execute(storeFactory.getUseCase(), _req, new ResponseDispatcher<Response>(new UnhandledResponseCallback() {
                @Override
                public void handleResponse(Response response) {
                    handleDetectionResponse(response);
                }
                
                @Override
                public void reportError(Response response) {
                    handleError(response.getErrorType(), response.getUserInput());
                }
            }));
        }
    }
}
