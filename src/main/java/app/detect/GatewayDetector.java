/*
 * Uses the auth service to find out whether the request URL sits behind a gateway and, if it does,
 * fetches that gateway's discovery string to use as its label. A temporary store is registered
 * only while detectGateway runs. A second store, carrying the gateway and marked mandatory, is
 * registered before the discovery fetch. The LastError field links the steps: the detection step
 * and fetchDiscoveryString set it on failure, and executeUseCase checks it after each step. The
 * outcomes are onError, GATEWAY_PNAORWI when the discovery page is not found, GATEWAY_FOUND with
 * the labelled gateway, or NONE_FOUND.
 */
package app.detect;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AuthManService;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.CitrixServerStore;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.UrlUtils;

import app.cookie.HttpGetRequest;
import app.storeflow.StoreParamsResponse;
import app.storeflow.UrlRequest;

import java.net.URI;
import java.net.URL;

public class GatewayDetector extends UseCase<UrlRequest, StoreParamsResponse> {
    
    /**
     * Passed as the cancel token on the login options for both auth calls.
     */
    private final GatewayAuthCallback callback = new GatewayAuthCallback();
    
    /**
     * Null means no failure so far; it holds the mapped error type of the first failing step.
     */
    private ErrorType LastError = null;
    
    /**
     * Returns null with LastError set when the fetch throws or returns nothing. Otherwise it
     * returns the body of a GET to the discovery URL derived from the gateway URL. It also writes
     * the gateway's params into the shared login options.
     */
    private String fetchDiscoveryString(Gateway _gateway, AuthManService _authMan, AMParams.AMLoginOptions _loginOptions) {
        String _discoveryString = null;
        URI _newDiscoveryUrl;
        _loginOptions.setGatewayInfo(_gateway.getParams());
        _newDiscoveryUrl = UrlUtils.agServicesDiscoverUrl(_gateway.getUrl());
        HttpGetRequest _httpRequest = new HttpGetRequest(_newDiscoveryUrl);
        try {
            _discoveryString = _authMan.fetchStringResponse(_loginOptions, _httpRequest);
        } catch (AMException exception1) {
            AppLog.error("GWDetector", AppLog.getStackTrace(exception1));
            LastError = _authMan.mapErrorType(exception1);
            return null;
        }
        // An empty body counts as a failure, just like null.
        if (_discoveryString == null || _discoveryString.isEmpty()) {
            LastError = ErrorType.ERROR_GATEWAY_DETECTION_DISCOVERY_STRING_NULL;
            return null;
        }
        return _discoveryString;
    }
    
    public void reportError(ErrorType _error, String _resultKey) {
        StoreParamsResponse _resp;
        
        // The error response is keyed by the request's user input.
        _resp = new StoreParamsResponse(_error, getRequest().getUserInput());
        getUseCaseCallback().onError(_resp);
    }
    
    @Override
    public void executeUseCase() {
        CitrixServerStore _tmpstore;
        
        URL _url = getRequest().getUrl();
        AuthManService _authMan = ServiceLocator.getAuthRepository();
        IStoreRepository _storeRepository = DependencyFactory.createStoreRepository();
        AMParams.AMLoginOptions _loginOptions = new AMParams.AMLoginOptions();
        Gateway _gateway = null;
        _loginOptions.setStoreId(getRequest().getRequestId());
        _loginOptions.setCancelToken(callback);
        
        // temporary store, kept in the repository while the gateway is detected
        _tmpstore = new CitrixServerStore(getRequest().getUserInput(), getRequest().getUrl(), getRequest().getRequestId());
        _tmpstore.setSecure(getRequest().isKeepAlive());
        _storeRepository.updateStore(getRequest().getUserInput(), _tmpstore);
        
        try {
            // On an exception, _gateway stays null and LastError records the mapped error.
            _gateway = _authMan.detectGateway(_loginOptions, _url);
        } catch (AMException exception) {
            AppLog.error("GWDetector", AppLog.getStackTrace(exception));
            LastError = _authMan.mapErrorType(exception);
        }
        
        // remove the temporary store
        _storeRepository.removeStore(_tmpstore);
        
        // A detection error is reported before the gateway is looked at, so no second store is
        // created.
        if (LastError != null) {
            reportError(LastError, getRequest().getUserInput());
            return;
        }
        
        StoreParamsResponse _resp;
        if (_gateway != null) {
            
            // A fresh store, not the temporary one, is given the gateway and stays registered
            // under the same user input key.
            _tmpstore = new CitrixServerStore(getRequest().getUserInput(), getRequest().getUrl(), getRequest().getRequestId());
            _tmpstore.setGateway(_gateway);
            _tmpstore.setMandatory(true);
            _tmpstore.setSecure(getRequest().isKeepAlive());
            
            _storeRepository.updateStore(getRequest().getUserInput(), _tmpstore);
            
            String _label = fetchDiscoveryString(_gateway, _authMan, _loginOptions);
            if (LastError != null) {
                // A page-not-found error on discovery is not a failure: it is sent as a
                // GATEWAY_PNAORWI success that carries the gateway.
                if (ErrorType.ERROR_AUTHMAN_PROTOCOL_EXCEPTION_PAGE_NOT_FOUND == LastError) {
                    _resp = new StoreParamsResponse(ResponseType.GATEWAY_PNAORWI, getRequest());
                    _resp.setGateway(_gateway);
                    getUseCaseCallback().onSuccess(_resp);
                } else {
                    reportError(LastError, getRequest().getUserInput());
                }
                return;
            }
            
            if (_label == null) {
                reportError(ErrorType.ERROR_GATEWAY_DETECTION_DISCOVERY_STRING_NULL_NO_ERROR, getRequest().getUserInput());
                return;
            }
            
            // The discovery string becomes the gateway's label.
            _gateway.setLabel(_label);
            _resp = new StoreParamsResponse(ResponseType.GATEWAY_FOUND, getRequest());
            _resp.setGateway(_gateway);
        } else {
            // With no gateway and no error, NONE_FOUND is sent as a success.
            _resp = new StoreParamsResponse(ResponseType.NONE_FOUND, getRequest());
        }
        
        getUseCaseCallback().onSuccess(_resp);
    }
    
    /**
     * Has no members of its own; it combines the Canceller and AMAuthParams types so one object
     * can be passed as the cancel token.
     */
    private class GatewayAuthCallback extends UseCase<UrlRequest, StoreParamsResponse>.Canceller implements AMParams.AMAuthParams {
    }
}
