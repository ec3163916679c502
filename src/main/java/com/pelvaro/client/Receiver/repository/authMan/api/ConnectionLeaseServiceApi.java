package com.pelvaro.client.Receiver.repository.authMan.api;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils;

import app.auth.AuthHandler;
import app.cookie.HttpGetRequest;
import app.cookie.HttpPostRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

import java.io.InputStream;

/**
 * Wraps the connection lease service's HTTP calls (call home, lease properties, lease service
 * endpoints) the way StoreFrontApi wraps the store's: execute, check the status, copy the stream.
 * Lease documents are checked by status only.
 */
public class ConnectionLeaseServiceApi {

    private static final ConnectionLeaseServiceApi INSTANCE = new ConnectionLeaseServiceApi();

    public static ConnectionLeaseServiceApi getInstance() {
        return INSTANCE;
    }

    public InputStream postCallHomePayload(AuthHandler authHandler, AMParams.AMLoginOptions options,
                                           HttpPostRequest request) throws AMException {
        return fetch(authHandler, options, request,
                ErrorType.ERROR_LEASE_CALL_HOME_CREATE_REQUEST_AUTHMAN_EXCEPTION,
                ErrorType.ERROR_LEASE_CALL_HOME_EXECUTE_REQUEST_AUTHMAN_EXCEPTION,
                ErrorType.ERROR_LEASE_CALL_HOME_RESPONSE_UNEXPECTED,
                ErrorType.ERROR_LEASE_CALL_HOME_RESPONSE_COPY_EXCEPTION);
    }

    public InputStream downloadLeasePropertiesDocument(AuthHandler authHandler, AMParams.AMLoginOptions options,
                                                       HttpGetRequest request) throws AMException {
        return fetch(authHandler, options, request,
                ErrorType.ERROR_LEASE_PROPERTIES_DOWNLOAD_CREATE_REQUEST_AUTHMAN_EXCEPTION,
                ErrorType.ERROR_LEASE_PROPERTIES_DOWNLOAD_EXECUTE_REQUEST_AUTHMAN_EXCEPTION,
                ErrorType.ERROR_LEASE_PROPERTIES_DOWNLOAD_RESPONSE_UNEXPECTED,
                ErrorType.ERROR_LEASE_PROPERTIES_DOWNLOAD_RESPONSE_COPY_EXCEPTION);
    }

    public InputStream downloadLeaseServiceDocument(AuthHandler authHandler, AMParams.AMLoginOptions options,
                                                    HttpGetRequest request) throws AMException {
        return fetch(authHandler, options, request,
                ErrorType.ERROR_LEASE_SERVICE_DOWNLOAD_CREATE_REQUEST_AUTHMAN_EXCEPTION,
                ErrorType.ERROR_LEASE_SERVICE_DOWNLOAD_EXECUTE_REQUEST_AUTHMAN_EXCEPTION,
                ErrorType.ERROR_LEASE_SERVICE_DOWNLOAD_RESPONSE_UNEXPECTED,
                ErrorType.ERROR_LEASE_SERVICE_DOWNLOAD_RESPONSE_COPY_EXCEPTION);
    }

    /** Executes, checks the status and copies the stream; gateway calls share it. */
    InputStream fetch(AuthHandler authHandler, AMParams.AMLoginOptions options, HttpRequestBase request,
                              ErrorType createRequestError, ErrorType executeRequestError,
                              ErrorType badResponseError, ErrorType contentStreamError) throws AMException {
        HttpResponse response = AuthManUtils.executeRequest(authHandler, options, request,
                createRequestError, executeRequestError);
        InputStream result = null;
        try {
            AuthManUtils.checkStatusReturningCode(response, null, badResponseError);
            result = AuthManUtils.getContentStream(response, contentStreamError);
        } catch (AMException e) {
            if (request instanceof HttpPostRequest) {
                AuthManUtils.logAndRethrowDetailed(options, (HttpPostRequest) request, response, e);
            }
            AuthManUtils.logAndRethrowBasic(options, (HttpGetRequest) request, response, e);
        }
        return result;
    }
}
