/*
 * Probes for a Web Interface store, with the default URL supplied by each subclass. When the
 * request has a gateway, executeUseCase first registers a temporary mandatory store and logs on
 * through the auth service. If the page yields a token, the request URL plus that token path is
 * used, and otherwise getDefaultUrl. It then fetches Web Interface info, following permanent
 * moves, and removes the temporary store. FOUND is reported as a new store at the info's URL,
 * errors go through handleError, and anything else ends as NONE_FOUND.
 */
package app.detect;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AuthManService;
import com.pelvaro.client.Receiver.repository.authMan.WebInterfaceInfo;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.WebInterfaceStore;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.TokenParser;
import com.pelvaro.client.Receiver.util.UrlUtils;

import app.cookie.HttpGetRequest;
import app.storeflow.StoreParamsResponse;
import app.storeflow.UrlRequest;

import java.net.MalformedURLException;
import java.net.URL;

abstract class WebInterfaceDetector extends UseCase<UrlRequest, StoreParamsResponse> {
    /**
     * Only used on the gateway path; the store reported on success is a separate object built from
     * the fetched URL.
     */
    private WebInterfaceStore wiStore;
    
    /**
     * Inner Canceller of this use case, set as the cancel token on the login options.
     */
    private final WebInterfaceAuthCallback callback = new WebInterfaceAuthCallback();
    
    public WebInterfaceDetector() {
    }
    
    private void handleError(ErrorType _error, String _resultKey) {
        // An unexpected Web Interface reply is reported as NONE_FOUND instead of an error.
        if (_error == ErrorType.ERROR_WI_RESPONSE_UNEXPECTED) {
            reportNone();
        } else {
            StoreParamsResponse _resp;
            
            _resp = new StoreParamsResponse(_error, _resultKey);
            getUseCaseCallback().onError(_resp);
        }
    }
    
    private void reportNone() {
        StoreParamsResponse _resp;
        _resp = new StoreParamsResponse(ResponseType.NONE_FOUND, getRequest());
        getUseCaseCallback().onSuccess(_resp);
    }
    
    private void reportStoreFound(WebInterfaceInfo _info) {
        StoreParamsResponse _resp;
        _resp = new StoreParamsResponse(ResponseType.STORE_FOUND, getRequest());
        _resp.setStore(new WebInterfaceStore(getRequest().getUserInput(), _info.getUrl(), getRequest().getRequestId()));
        getUseCaseCallback().onSuccess(_resp);
    }
    
    @Override
    protected void executeUseCase() {
        WebInterfaceInfo _info = null;
        URL _url = null;
        ErrorType _error = null;
        AuthManService _authMan = ServiceLocator.getAuthRepository();
        Gateway _gateway = getRequest().getGateway();
        final IStoreRepository _storeRepository = DependencyFactory.createStoreRepository();
        
        if (_gateway != null) {
            try {
                wiStore = new WebInterfaceStore(getRequest().getUserInput(), getRequest().getUrl(), getRequest().getRequestId());
                wiStore.setMandatory(true);
                wiStore.setGateway(_gateway);
                // temporary store, removed again once detection is over
                _storeRepository.updateStore(getRequest().getUserInput(), wiStore);
                wiStore.setTitle(getRequest().getRequestId());
                // The logon page content is parsed for a path token; null content or an empty
                // token leaves _url null and falls through to the default URL.
                String _content = _authMan.logonWithOptions(getRequest().getRequestId(), false, false).getContent();
                String _bootstrapForFailedRequest = null;
                if (_content != null) {
                    _bootstrapForFailedRequest = TokenParser.parse(_content);
                }
                if ((_bootstrapForFailedRequest != null) && (!_bootstrapForFailedRequest.isEmpty())) {
                    String _urlStr = UrlUtils.appendPath(getRequest().getUrl(), _bootstrapForFailedRequest).toString();
                    // Adds a trailing slash when missing; a URL already ending in one is kept as
                    // is.
                    if (!_urlStr.endsWith("/")) {
                        _urlStr = new StringBuilder(_urlStr).append("/").toString();
                    }
                    _url = new URL(_urlStr);
                }
            } catch (AuthManException _e) {
                // Logon or URL failures are only logged, and detection continues with the default
                // URL.
                AppLog.error("WIDetector", AppLog.getStackTrace(_e));
            } catch (MalformedURLException _e) {
                AppLog.error("WIDetector", AppLog.getStackTrace(_e));
            }
        }
        
        if (_url == null) {
            _url = getDefaultUrl();
        }
        
        AMParams.AMLoginOptions _loginOptions = new AMParams.AMLoginOptions();
        _loginOptions.setStoreId(getRequest().getRequestId());
        _loginOptions.setCancelToken(callback);
        
        // follow permanent redirects a limited number of times
        int _retry = 5;
        
        // The do-while runs its body before the first check, so starting from 5 the request is
        // sent up to six times: checks at 5, 4, 3, 2 and 1 pass and 0 stops the loop.
        do {
            HttpGetRequest _httpRequest = new HttpGetRequest(UrlUtils.toUri(_url.toString()));
            _httpRequest.setRedirecting(true);
            HttpUtil.setCommonGetHeaders(_httpRequest);
            try {
                _info = _authMan.fetchWebInterfaceInfo(_loginOptions, _httpRequest);
            } catch (AMException _e) {
                _error = _e.getType();
                AppLog.error("WIDetector", AppLog.getStackTrace(_e));
            }
            // Stops on an error, on no info, or on any reply other than a permanent move; a move
            // to a new URL repeats the fetch there.
            if (_error != null || _info == null ||
                    _info.getResponseType() != WebInterfaceInfo.ResponseType.URL_MOVED_PERM) {
                break;
            }
            _url = _info.getUrl();
        }
        while (_retry-- > 0);
        
        // The temporary store is removed before reporting, and only on the gateway path where it
        // was registered.
        if (_gateway != null) {
            _storeRepository.removeStore(wiStore);
        }
        
        if (_error != null) {
            handleError(_error, getRequest().getUserInput());
        } else if (_info == null) {
            reportNone();
        } else if (_info.getResponseType() == WebInterfaceInfo.ResponseType.FOUND) {
            reportStoreFound(_info);
        } else {
            // A reply still marked as moved after the last retry also ends here as NONE_FOUND.
            reportNone();
        }
    }
    
    protected abstract URL getDefaultUrl();
    
    private class WebInterfaceAuthCallback extends UseCase<UrlRequest, StoreParamsResponse>.Canceller implements AMParams.AMAuthParams {
    }
}
