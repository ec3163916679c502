/*
 * Executes a web AJAX request for a StoreFront store and packs the outcome into a
 * ResponseWithExtras. executeRequest validates the request, the store type and the URL. It then
 * either opens a local file for file URLs or sends a GET, HEAD or POST through the AuthManService,
 * using login options built for the store. When the request carries a redirect URL, the response
 * stream is saved to storage under that name and the saved name is reported back. Failure paths
 * record an error through setResult or handleException from the ApiService base before the error
 * response is built.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AuthManService;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.UrlUtils;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.ExtendedRequest;
import app.storeflow.ResponseWithExtras;

import app.auth.AuthResponse;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import app.cookie.HttpGetRequest;
import app.cookie.HttpHeadRequest;
import app.cookie.HttpPostRequest;
import app.cookie.StringBodyEntity;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class WebAjaxService extends ApiService implements IApiService.AjaxApi {
    private enum methodType {GET, POST, HEAD}

    /**
     * Performs a GET, HEAD or POST request on the request's URL, depending on the
     * method given in the request.
     *
     * @param store          the store the request belongs to
     * @param webAjaxRequest the request to perform
     * @return the response, or null if the request could not be performed
     */
    private AuthResponse performRequest(StoreFrontStore store, ExtendedRequest webAjaxRequest) {
        // Get the absolute URL
        AuthResponse authResponse = null;
        // The request URL is resolved against the store's site URL, so a relative path works. A
        // null result ends the call with the malformed-URL error.
        URI uri = UrlUtils.resolveRelative(store.getSiteUrl(), webAjaxRequest.getServerUrl());
        if (null == uri) {
            setResult(Boolean.FALSE, ErrorType.ERROR_SF_WEB_AJAX_MALFORMED_URL);
            return null;
        }

        AuthManService authManService = ServiceLocator.getAuthRepository();

        AMParams.AMLoginOptions loginOptions;
        try {
            // Login options come from the store ID; a thrown AMException keeps its own error type
            // through handleException.
            loginOptions = createParams(store.getStoreId());
        } catch (AMException e) {
            handleException(e, e.getType(), null);
            return null;
        }

        if (null == loginOptions) {
            setResult(Boolean.FALSE, ErrorType.ERROR_SF_WEB_AJAX_PARAMS_NULL);
            return null;
        }

        // The value of getAccountId selects the HTTP method, compared without regard to case, e.g.
        // "post" matches POST. A value that matches none of the three leaves authResponse null,
        // and null is returned without recording a new error.
        if (webAjaxRequest.getAccountId().equalsIgnoreCase(methodType.GET.name())) {
            //  Do an HTTP Get request on this URL
            HttpGetRequest getRequest = new HttpGetRequest(uri);
            HttpUtil.setGetHeaders(getRequest, webAjaxRequest.getHeaders());
            // Do an Http Get Request on this URL using HttpGetRequest
            try {
                // GET uses fetchResultForRequest, while HEAD and POST below use fetchResult and
                // fetchResultForPost.
                authResponse = authManService.fetchResultForRequest(loginOptions, getRequest);
            } catch (AMException e) {
                handleException(e, e.getType(), null);
                return null;
            }

        } else if (webAjaxRequest.getAccountId().equalsIgnoreCase(methodType.HEAD.name())) {
            // Construct a HEAD request
            HttpHeadRequest headRequest = new HttpHeadRequest(uri);
            HttpUtil.setHeadHeaders(headRequest, webAjaxRequest.getHeaders());
            try {
                authResponse = authManService.fetchResult(loginOptions, headRequest);
            } catch (AMException e) {
                handleException(e, e.getType(), null);
                return null;
            }

        } else if (webAjaxRequest.getAccountId().equalsIgnoreCase(methodType.POST.name())) {
            HttpPostRequest postRequest = new HttpPostRequest(uri);
            HttpUtil.setPostHeaders(postRequest, webAjaxRequest.getHeaders());
            // Only a non-null, non-empty getCookie value is attached, as a UTF-8 text/xml body;
            // otherwise the POST is sent without a body.
            if (webAjaxRequest.getCookie() != null && !webAjaxRequest.getCookie().isEmpty()) {
                StringEntity entity;
                try {
                    entity = new StringBodyEntity(webAjaxRequest.getCookie(), "UTF-8");
                    entity.setContentType("text/xml");
                    ((HttpPost) postRequest).setEntity(entity);
                } catch (UnsupportedEncodingException e) {
                    handleException(e, ErrorType.ERROR_SF_WEB_AJAX_CREATE_BODY_AS_ENTITY, null);
                    return null;
                }
            }
            try {
                authResponse = authManService.fetchResultForPost(loginOptions, postRequest);
            } catch (AMException e) {
                // Unlike the other branches there is no return here, but authResponse is still
                // null, so null is returned.
                handleException(e, e.getType(), null);
            }
        }
        return authResponse;
    }

    private AuthResponse loadLocalFile(String filePath) {
        AuthResponse file = null;
        int mErrorCode = 404; //file is not found
        try {
            FileInputStream is = new FileInputStream(URI.create(filePath).getPath());
            mErrorCode = 200; //success
            file = new AuthResponse(mErrorCode, is, null);
        } catch (FileNotFoundException | IllegalArgumentException e) {
            AppLog.error("AjaxService", AppLog.getStackTrace(e));
            file = new AuthResponse(mErrorCode, null, null);
        }

        return file;
    }

    /**
     * Returns 0 after storing the stream under the given name and putting the returned file name
     * in the token, which successResponse then sends as the message. Returns -1 and records the
     * saving error when storage gives back no name.
     */
    private int saveResponseToFile(StoreFrontStore store, String mFileName, AuthResponse responseWithExtras) {
        String fileName = ServiceLocator.getStorage().saveAjaxFile(store, mFileName, responseWithExtras
                .getStream());
        if (fileName == null) {
            setResult(Boolean.FALSE, ErrorType.ERROR_SF_WEB_AJAX_SAVING_FILE_PATH_NULL);
            return -1;
        }
        responseWithExtras.setToken(fileName);
        return 0;
    }

    /**
     * A null error skips setResult and keeps whatever result was recorded earlier, such as one
     * from handleException. The result is recorded before createAjaxResponse runs. The message
     * becomes the response's error type name, and the retry count is always 404.
     */
    private ResponseWithExtras errorResponse(ExtendedRequest request, ErrorType error) {
        if (error != null) {
            setResult(false, error);
        }
        final ResponseWithExtras response = createAjaxResponse(request);
        if (null != response) {
            response.setMessage(response.getErrorType().name());
            response.setRetryCount(404);
        }
        return response;
    }

    /**
     * Copies the status code from the AuthResponse into the retry count, the token into the
     * message (the saved file name when a redirect URL was given) and the response headers into
     * the extras.
     */
    private ResponseWithExtras successResponse(ExtendedRequest request, AuthResponse authResponse) {
        setResult(true, null);
        final ResponseWithExtras successResponse = createAjaxResponse(request);
        successResponse.setRetryCount(authResponse.getType());
        successResponse.setMessage(authResponse.getToken());
        successResponse.setExtras(authResponse.getHeaderMap());
        return successResponse;
    }

    @Override
    public ResponseWithExtras executeRequest(ExtendedRequest request) {
        // The request is stored before any check. The checks then run in order: validateRequest,
        // store type, then URL, and each returns an error response on failure.
        setRequest(request);
        final ErrorType validationError = validateRequest(request);
        if (null != validationError) {
            return errorResponse(request, validationError);
        }
        StoreFrontStore store = null;
        // A store of any other type, or no store at all, counts as invalid.
        if (request.getStore() instanceof StoreFrontStore) {
            store = (StoreFrontStore) request.getStore();
        }
        if (null == store) {
            return errorResponse(request, ErrorType.ERROR_SF_WEB_AJAX_INVALID_STORE);
        }

        final String url = request.getServerUrl();
        if (url == null || url.isEmpty()) {
            return errorResponse(request, ErrorType.ERROR_SF_WEB_AJAX_INVALID_URL);
        }

        AuthResponse authResponse;

        // Device wants to  load a local file. Uri starts with file
        if (UrlUtils.isFileUrl(url)) {
            // File URLs are read from local storage and never go through the auth service.
            authResponse = loadLocalFile(url);
        } else {   // FIRE A REQUEST TO THE SERVER.
            authResponse = performRequest(store, request);
        }
        if (authResponse != null) {
            if (request.getRedirectUrl() != null && !request.getRedirectUrl().isEmpty()) {
                // A non-empty redirect URL is used as the name to save the response stream under;
                // a failed save turns the whole call into an error.
                if (saveResponseToFile(store, request.getRedirectUrl(), authResponse) != 0) {
                    return errorResponse(request, ErrorType.ERROR_SF_WEB_AJAX_FILE_RESPONSE_COPY_EXCEPTION);
                }
            }
        } else {
            // A user cancellation recorded in errorType is passed on unchanged; every other null
            // response is reported as the generic AuthMan exception error.
            return errorResponse(request, errorType == ErrorType.ERROR_AUTHMAN_CANCELLED_BY_USER ? errorType
                    : ErrorType.ERROR_SF_WEB_AJAX_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        }
        // A local file that was not found also reaches here, carrying 404 as its retry count.
        return successResponse(request, authResponse);
    }

    @Override
    protected ErrorType createError(ServiceErrorType code) {
        // STORE_NULL and STORE_URL_NULL have their own web AJAX error types, and every other code
        // becomes the invalid-request error.
        switch (code) {
            case STORE_NULL:
                return ErrorType.ERROR_SF_WEB_AJAX_STORE_NULL;
            case STORE_URL_NULL:
                return ErrorType.ERROR_SF_WEB_AJAX_NO_STORE_URL_NO_GATEWAY_URL;
            default:
                return ErrorType.ERROR_SF_WEB_AJAX_INVALID_REQUEST;

        }
    }

    @Override
    protected ResponseType createResponseType(boolean success) {
        // Maps the success flag to the web AJAX success or failure response type.
        return success ? ResponseType.WEB_AJAX_SUCCESS : ResponseType.WEB_AJAX_FAILED;
    }

}
