/*
 * Resolves a resource launch address on a PNA or Web Interface store into the text the server
 * returns for it. addResource validates the request, picks the store by type, and passes the
 * request title as the address to resolveStoreUrl or resolveWiStoreUrl. Both go through
 * fetchResourceContent, which builds a GET carrying the WebView cookies for that address, fetches
 * it through the auth repository and reads the body as a string. Each failure records an error
 * through setResult or handleException and yields null, and a successful call returns the text as
 * the response details.
 */
package pna.service;

import android.webkit.CookieManager;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AuthManService;
import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils;
import com.pelvaro.client.Receiver.repository.authMan.PNAResponse;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.WebInterfaceStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.util.HttpUtil;

import app.cookie.HttpGetRequest;
import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.ResolvedStoreRequest;

import java.io.InputStream;

public class PnaIcaUrlService extends ApiService implements IApiService.ResourceApi {

    /**
     * Returns the fetched text for a PNA store, turning an empty body into null so addResource
     * treats it as a failure.
     */
    private String resolveStoreUrl(PnaStore store, String rawUrl) {
        String output = fetchResourceContent(store, null, rawUrl);
        if (output == null || output.isEmpty()) return null;
        return output;
    }

    /**
     * Same as resolveStoreUrl, but for a Web Interface store; only the store argument differs.
     */
    private String resolveWiStoreUrl(WebInterfaceStore store, String rawUrl) {
        String output = fetchResourceContent(null, store, rawUrl);
        if (output == null || output.isEmpty()) return null;
        return output;
    }

    private String fetchResourceContent(PnaStore pnaStore, WebInterfaceStore witStore, String redirectUrl) {

        // Exactly one store argument is expected; with both null the title stays null and is still
        // passed to createParams.
        String title = null;
        if (pnaStore != null) {
            title = pnaStore.getTitle();
        } else if (witStore != null) {
            title = witStore.getTitle();
        }

        AuthManService authManService = ServiceLocator.getAuthRepository();
        AMParams.AMLoginOptions amParams = null;
        try {
            amParams = createParams(title);
        } catch (AMException amException) {
            handleException(amException, amException.getType(), null);
            return null;
        }
        // createParams can return null without throwing, and that case is reported separately from
        // an AMException.
        if (amParams == null) {
            super.setResult(false, ErrorType.ERROR_PNA_ICA_AM_PARAMS_NULL);
            return null;
        }

        HttpGetRequest getRequest = new HttpGetRequest(redirectUrl);
        HttpUtil.setCommonGetHeaders(getRequest);
        HttpUtil.setAcceptHeader(getRequest, HttpUtil.AcceptHeaderType.ACCEPT_PNA_ICA_CONTENT_TYPE);
        getRequest.setRedirecting(true);
        // Cookies held by the Android WebView for this address are copied onto the request, so a
        // session set up in the web view travels with the fetch.
        String cookies = CookieManager.getInstance().getCookie(redirectUrl);
        HttpUtil.setCookie(getRequest, cookies);

        PNAResponse response = null;
        try {
            // fetchPnaResponse may come back with an error object rather than throwing; its error
            // type becomes the result below.
            response = authManService.fetchPnaResponse(amParams, getRequest);
        } catch (AMException amException) {
            handleException(amException, amException.getType(), null);
            return null;
        }

        if (response == null) {
            super.setResult(false, ErrorType.ERROR_PNA_ICA_URL_RESPONSE_NULL);
            return null;
        }

        PNAResponse.PNAError error = response.getError();
        if (error != null) {
            super.setResult(false, error.getErrorType());
            return null;
        }

        InputStream stream = response.getStream();
        if (stream == null) {
            super.setResult(false, ErrorType.ERROR_PNA_ICA_URL_OUTPUT_STREAM_NULL);
            return null;
        }

        // The stream is closed right after it is read.
        String output = readStream(stream);
        AuthManUtils.closeQuietly(stream);
        // A read error already recorded by readStream is kept.
        if ((output == null || output.isEmpty()) && errorType == null) {
            super.setResult(false, ErrorType.ERROR_PNA_ICA_URL_OUTPUT_STREAM_NULL);
        }
        // An empty string can be returned here; the resolve methods turn it into null.
        return output;
    }

    @Override
    public ErrorResponseWithDetails addResource(ResolvedStoreRequest request) {
        // The request is stored before validation, so a rejected request is still the one the
        // response describes.
        this.setRequest(request);
        ErrorType error = validateRequest(request);
        if (error != null) {
            super.setResult(false, error);
            return createResourceResponse(request);
        }

        PnaStore pnaStore = null;
        WebInterfaceStore witStore = null;
        // Store types other than PNA and WI are rejected as an invalid request.
        if (request.getStore().getStoreType() == Store.StoreType.CITRIX_PNA) {
            pnaStore = (PnaStore) request.getStore();
        } else if (request.getStore().getStoreType() == Store.StoreType.CITRIX_WI_STORE) {
            witStore = (WebInterfaceStore) request.getStore();
        } else {
            super.setResult(false, ErrorType.ERROR_PNA_ICA_URL_INVALID_REQUEST);
            return createResourceResponse(request);
        }

        // The request title holds the launch address to fetch.
        String launchUri = request.getTitle();
        if (launchUri == null) {
            super.setResult(false, ErrorType.ERROR_PNA_ICA_URL_LAUNCH_URI_NULL);
            return createResourceResponse(request);
        }

        String destination = null;
        if (pnaStore != null) {
            destination = resolveStoreUrl(pnaStore, launchUri);
        } else if (witStore != null) {
            destination = resolveWiStoreUrl(witStore, launchUri);
        }

        // fetchResourceContent has already passed its error on, so none is set here.
        if (destination == null) {
            return createResourceResponse(request);
        }

        super.setResult(true, null);
        ErrorResponseWithDetails response = createResourceResponse(request);
        // The resolved text travels back as the response details.
        response.setDetails(destination);
        return response;
    }

    @Override
    protected ErrorType createError(ServiceErrorType type) {
        // A null store and a missing store URL get their own codes; every other validation kind
        // becomes ERROR_PNA_ICA_URL_INVALID_REQUEST.
        ErrorType errorType = null;
        switch (type) {
            case STORE_NULL:
                errorType = ErrorType.ERROR_PNA_ICA_URL_STORE_NULL;
                break;
            case STORE_URL_NULL:
                errorType = ErrorType.ERROR_PNA_ICA_URL_NO_STORE_URL;
                break;
            default:
                errorType = ErrorType.ERROR_PNA_ICA_URL_INVALID_REQUEST;
                break;
        }
        return errorType;
    }

    @Override
    protected ResponseType createResponseType(boolean status) {
        if (status) return ResponseType.ICA_FOUND;
        return ResponseType.ICA_NOT_FOUND;
    }
}
