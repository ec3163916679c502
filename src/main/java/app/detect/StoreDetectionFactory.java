/*
 * Drives store detection for a CredentialRequest. It first resolves the user input to a URL; for
 * an e-mail address it looks up a host for the address's domain. It then wraps the URL in a
 * UrlRequest that holds a queue of detector use cases and runs those detectors one at a time
 * through the workflow handler. A STORE_FOUND result is converted to a LoginParamsResponse and
 * sent as a success. Any other success builds a new UrlRequest from the response and moves on to
 * the next detector. A detector error, an empty queue or a lost network connection ends the run
 * with onError. resolvedUrl and detectedAddress are shared across every step of the run.
 */
package app.detect;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.ClientFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AddressUtil;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.DnsSrvUtils;
import com.pelvaro.client.Receiver.util.UrlUtils;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import app.storeflow.CredentialRequest;
import app.storeflow.LoginParamsResponse;
import app.storeflow.StoreParamsResponse;
import app.storeflow.UrlRequest;

import java.net.URL;

import org.xbill.DNS.TextParseException;

public class StoreDetectionFactory extends UseCase<CredentialRequest, LoginParamsResponse> {
    /**
     * Handler that executes each detector in turn.
     */
    private final UseCaseHandler executor = ServiceLocator.getWorkflow();
    
    /**
     * Cached after the first successful resolution; it stays null when resolution fails.
     */
    private URL resolvedUrl;
    
    /**
     * Request id of the first UrlRequest; it is passed into each later request.
     */
    private String detectedAddress;
    
    private synchronized URL resolveUrl(final String _address) {
        if (resolvedUrl == null) {
            String _resolved = _address;
            if (AddressUtil.isEmailAddress(_address)) {
                String _domain = _address.substring(_address.indexOf('@') + 1);
                try {
                    _resolved = DnsSrvUtils.lookupHost(_domain);
                } catch (TextParseException _e) {
                    AppLog.error("DetectionFactory", AppLog.getStackTrace(_e));
                    reportErrorType(ErrorType.ERROR_DETECTION_DNS_LOOKUP_FAILED);
                    return resolvedUrl;
                }
            }
            
            resolvedUrl = UrlUtils.toUrl(_resolved);
            
            if (resolvedUrl == null) {
                AppLog.warn("DetectionFactory", "Cannot create URL for address: " + getRequest().getUserInput());
                reportErrorType(ErrorType.ERROR_DETECTION_MALFORMED_URL);
                return resolvedUrl;
            }
        }
        return resolvedUrl;
    }
    
    /**
     * Error responses always use the original request's user input as their key.
     */
    private void reportErrorType(final ErrorType _error) {
        reportDetectionError(_error, getRequest().getUserInput());
    }
    
    private void reportDetectionError(ErrorType _error, String _requestKey) {
        LoginParamsResponse _response = new LoginParamsResponse(_error, _requestKey);
        getUseCaseCallback().onError(_response);
    }
    
    private void detectNext(final UrlRequest _req) {
        
        // Takes the next detector off the request's queue and removes it; null means the queue is
        // empty.
        final UseCase _handler = _req.getQueue().poll();
        
        if (_handler == null) {
            AppLog.warn("DetectionFactory", "No More Store detectors bailing out");
            reportErrorType(ErrorType.ERROR_DETECTION_CANNOT_DETECT_SERVER);
            return;
        }
        // The network is checked before every detector, not only the first.
        if (!AndroidUtil.isNetworkConnected()) {
            AppLog.warn("DetectionFactory", "No Network !!! ");
            reportErrorType(ErrorType.ERROR_NO_NETWORK);
            return;
        }
        
        executor.execute(_handler, _req, new ResponseDispatcher<>(
                new UnhandledResponseCallback() {
                    @Override
                    public void handleResponse(StoreParamsResponse _resp) {
                        
                        // Only STORE_FOUND ends the run successfully.
                        if (_resp.getResponseType() == ResponseType.STORE_FOUND) {
                            LoginParamsResponse _response = ClientFactory.createRequestHandler(_resp);
                            getUseCaseCallback().onSuccess(_response);
                        } else if (_resp.getResponseType() == ResponseType.GATEWAY_PNAORWI) {
                            
                            // Removes one more detector from this request's queue, so it is
                            // skipped before detection continues.
                            _req.getQueue().poll();
                            
                            URL _resolved = resolveUrl(getRequest().getUserInput());
                            if (_resolved == null) {
                                reportErrorType(ErrorType.ERROR_DETECTION_MALFORMED_URL);
                                return;
                            }
                            // The new request combines the cached URL, the detector's response,
                            // detectedAddress and the remembered flag.
                            UrlRequest _url_request = ClientFactory.createConnectionWithCertificate(_resolved, _resp,
                                    detectedAddress, getRequest().isRemembered());
                            detectNext(_url_request);
                        } else {
                            // Any other success type, such as NONE_FOUND or GATEWAY_FOUND, moves
                            // on to the next detector with a request built from that response.
                            URL _resolved = resolveUrl(getRequest().getUserInput());
                            if (_resolved == null) {
                                reportErrorType(ErrorType.ERROR_DETECTION_MALFORMED_URL);
                                return;
                            }
                            UrlRequest _url_request = ClientFactory.createConnectionWithCertificate(_resolved, _resp,
                                    detectedAddress, getRequest().isRemembered());
                            detectNext(_url_request);
                        }
                    }
                    
                    @Override
                    public void reportError(StoreParamsResponse response) {
                        // A detector error ends the run; no further detectors are tried.
                        reportDetectionError(response.getError(), response.getUserInput());
                    }
                })
        );
    }
    
    @Override
    protected void executeUseCase() {
        
        CredentialRequest _req = getRequest();
        URL _resolved = resolveUrl(getRequest().getUserInput());
        // resolveUrl has already reported the error.
        if (_resolved == null) {
            return;
        }
        
        UrlRequest _url_request = ClientFactory.createConnection(_req, _resolved, ClientFactory.createHandlerQueue());
        // Set before the first detectNext, so every later request receives it.
        detectedAddress = _url_request.getRequestId();
        detectNext(_url_request);
        
    }
}
