/*
 * Authenticates the user against a StoreFront store. It does this by POSTing to the store's site
 * URI through the auth repository and requiring the cached web response to report AUTH_SUCCESS.
 * executeRequest checks the request, the store type and the site URI, then calls authenticate. On
 * success it marks the store as needing a fetch. Every path returns createStoreResponse, and the
 * outcome is carried only by the result recorded beforehand through setResult or handleException.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.SFWebCacheResponse;
import com.pelvaro.client.Receiver.repository.authMan.AuthManService;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.util.HttpUtil;

import app.storeflow.UserInputRequest2;
import app.storeflow.Response;

import java.net.URI;

import app.cookie.HttpPostRequest;

/**
 * Authenticates the user against a StoreFront web store.
 */

public class WebAuthService extends ApiService implements IApiService.StoreApi {

    /**
     * Posts to the given URI and checks that the authentication succeeded.
     */

    private int authenticate(URI url, String sessionInfo) {

        // Returns 0 on success and -1 on failure. Each failure records its own error before
        // returning, so the caller only needs to build the response.
        AuthManService authManService = ServiceLocator.getAuthRepository();
        AMParams.AMLoginOptions loginOptions;
        try {
            loginOptions = createParams(sessionInfo);
        } catch (AMException e) {
            handleException(e, e.getType(), null);
            return -1;
        }

        if (null == loginOptions) {
            setResult(Boolean.FALSE, ErrorType.ERROR_SF_WEB_AUTHENTICATION_PARAMS_NULL);
            return -1;
        }

        HttpPostRequest httpPostRequest = new HttpPostRequest(url);
        // Only the common POST headers are set, and no body is attached.
        HttpUtil.setCommonPostHeaders(httpPostRequest);
        SFWebCacheResponse webResponse;
        try {
            webResponse = authManService.fetchWebCacheResponseForResponse(loginOptions, httpPostRequest);
        } catch (AMException e) {
            handleException(e, e.getType(), null);
            return -1;
        }

        // Any result type other than AUTH_SUCCESS counts as failure, even when the request itself
        // completed without an exception.
        if (webResponse.getResultType() != SFWebCacheResponse.ResultType.AUTH_SUCCESS) {
            setResult(Boolean.FALSE, ErrorType.ERROR_SF_WEB_AUTHENTICATION_RESPONSE_UNEXPECTED);
            return -1;
        }

        return 0;
    }


    /* From Interface*/

    @Override
    public Response executeRequest(UserInputRequest2 inputRequest) {
        // The request is stored before validation, so createStoreResponse can build a response for
        // it on every path.
        setRequest(inputRequest);
        final ErrorType validationError = validateRequest(inputRequest);
        if (null != validationError) {
            setResult(false, validationError);
            return createStoreResponse(inputRequest);
        }
        StoreFrontStore store = null;
        if (inputRequest.getStore() instanceof StoreFrontStore) {
            store = (StoreFrontStore) inputRequest.getStore();
        }


        if (null == store) {
            setResult(Boolean.FALSE, ErrorType.ERROR_SF_WEB_AUTHENTICATION_INVALID_STORE);
            return createStoreResponse(inputRequest);
        }

        URI uri = store.getSiteUri();
        if (null == uri) {
            setResult(Boolean.FALSE, ErrorType.ERROR_SF_WEB_AUTHENTICATION_URI_NULL);
            return createStoreResponse(inputRequest);
        }

        // The store id is passed as the sessionInfo that createParams uses to build the login
        // options.
        if (authenticate(uri, inputRequest.getStore().getStoreId()) != 0) {
            return createStoreResponse(inputRequest);
        }
        // The store is flagged for a new fetch only after authentication succeeds.
        store.setFetchRequired(true);
        // Lets setup the response properly because we have successfully performed the authentication.
        setResult(Boolean.TRUE, null);
        return createStoreResponse(inputRequest);
    }

    /*  End Interface*/


    @Override
    protected ErrorType createError(ServiceErrorType errorCode) {
        switch (errorCode) {
            case STORE_NULL:
                return ErrorType.ERROR_SF_WEB_AUTHENTICATION_STORE_NULL;
            case STORE_URL_NULL:
                return ErrorType.ERROR_SF_WEB_AUTHENTICATION_NO_STORE_URL_NO_GATEWAY_URL;
            default:
                return ErrorType.ERROR_SF_WEB_AUTHENTICATION_INVALID_REQUEST;

        }
    }

    @Override
    protected ResponseType createResponseType(boolean success) {
        // If the web auth is success then return success declare success.
        return (success) ? ResponseType.WEB_AUTH_SUCCESS : ResponseType.WEB_AUTH_FAILED;
    }

}
