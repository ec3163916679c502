/*
 * Checks whether the request URL serves a Pna config. It builds a PnaStore, which takes the
 * request's gateway and is marked mandatory when a gateway is present. It registers that store
 * under the user input and runs the Pna config downloader through the workflow handler. Both
 * callbacks hand the result to the matching method first and remove the store afterwards, so the
 * store is still registered while the caller is notified. The results are STORE_FOUND with the
 * store, NONE_FOUND with the request's gateway, or onError.
 */
package app.detect;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import app.storeflow.Response;
import app.storeflow.StoreParamsResponse;
import app.storeflow.UrlRequest;
import app.storeflow.UserInputRequest2;

public class PnaDetector extends UseCase<UrlRequest, StoreParamsResponse> {
    
    /**
     * Created anew by each startDetection and read by the callbacks and reportStoreFound.
     */
    private PnaStore pnaStore;
    
    /**
     * Obtained once, when the detector is constructed, and used for the downloader run.
     */
    private final UseCaseHandler executor = ServiceLocator.getWorkflow();
    
    /**
     * _resultKey is used only for real errors; an unexpected config response is downgraded to a
     * NONE_FOUND success.
     */
    private void reportDetectionError(ErrorType _error, String _resultKey) {
        final StoreParamsResponse _resp;
        // This error type counts as "no Pna store here" rather than as a failure.
        if (_error == ErrorType.ERROR_PNA_CONFIG_RESPONSE_UNEXPECTED) {
            reportNone();
            return;
        }
        
        _resp = new StoreParamsResponse(_error, _resultKey);
        getUseCaseCallback().onError(_resp);
    }
    
    private void startDetection() {
        
        final UserInputRequest2 _request;
        UseCase _discovery;
        
        Gateway _gateway = getRequest().getGateway();
        
        pnaStore = new PnaStore(getRequest().getUserInput(), getRequest().getUrl(), getRequest().getRequestId());
        
        // Without a gateway, the store has none and is not marked mandatory.
        if (_gateway != null) {
            pnaStore.setGateway(_gateway);
            pnaStore.setMandatory(true);
        }
        
        // Must run after pnaStore is assigned, because the task is built around that store.
        _request = createStoreRequest();
        // The task's result is set to the request id.
        _request.setResult(getRequest().getRequestId());
        final IStoreRepository repository = DependencyFactory.createStoreRepository();
        
        // Registered before execute, so the downloader runs while the store is in the repository.
        repository.updateStore(getRequest().getUserInput(), pnaStore);
        
        _discovery = DependencyFactory.createPnaConfigDownloader();
        
        executor.execute(_discovery, _request, new ResponseDispatcher<>(new
                                                                                UnhandledResponseCallback() {
                                                                                    @Override
                                                                                    public void handleResponse(Response _response) {
                                                                                        handleDetectionResponse(_response);
                                                                                        // Removal comes after handling, so the store is
                                                                                        // still registered while the callback is delivered.
                                                                                        repository.removeStore(pnaStore);
                                                                                    }
                                                                                    
                                                                                    @Override
                                                                                    public void reportError(Response _error) {
                                                                                        // The error type and user input from the
                                                                                        // downloader's response are passed through
                                                                                        // unchanged.
                                                                                        reportDetectionError(_error.getErrorType(),
                                                                                                _error.getUserInput());
                                                                                        repository.removeStore(pnaStore);
                                                                                    }
                                                                                }));
    }
    
    private UserInputRequest2 createStoreRequest() {
        return DependencyFactory.createStoreTaskFromCredentials(this, getRequest(), pnaStore);
    }
    
    private void handleDetectionResponse(Response _response) {
        
        // A response for another user input becomes an ILLEGAL_RESPONSE error, which is not
        // downgraded and so reaches onError.
        if (!getRequest().getUserInput().equals(_response.getUserInput())) {
            reportDetectionError(ErrorType.ERROR_PNADETECTOR_CONFIG_ILLEGAL_RESPONSE, getRequest().getUserInput());
            return;
        }
        
        // Only PNA_CONFIG_FOUND counts as found; every other response type gives NONE_FOUND.
        if (_response.getResponseType() == ResponseType.PNA_CONFIG_FOUND) {
            reportStoreFound();
        } else {
            reportNone();
        }
    }
    
    private void reportNone() {
        StoreParamsResponse _resp;
        _resp = new StoreParamsResponse(ResponseType.NONE_FOUND, getRequest());
        // The request's gateway, which may be null, is copied onto the result.
        _resp.setGateway(getRequest().getGateway());
        getUseCaseCallback().onSuccess(_resp);
    }
    
    private void reportStoreFound() {
        StoreParamsResponse _resp;
        _resp = new StoreParamsResponse(ResponseType.STORE_FOUND, getRequest());
        // The result carries the same store object that was registered.
        _resp.setStore(pnaStore);
        getUseCaseCallback().onSuccess(_resp);
    }
    
    @Override
    protected void executeUseCase() {
        // All work is done in startDetection.
        startDetection();
    }
}
