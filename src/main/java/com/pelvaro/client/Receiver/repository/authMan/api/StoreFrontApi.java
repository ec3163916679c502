package com.pelvaro.client.Receiver.repository.authMan.api;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.AuthHttpUtils;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.authMan.SFWebCacheResponse;
import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils;

import app.auth.AuthHandler;
import app.auth.AuthResponse;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import app.cookie.ClonedHeader;
import app.cookie.HttpGetRequest;
import app.cookie.HttpHeadRequest;
import app.cookie.HttpPostRequest;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * This class wraps StoreFront HTTP calls. Each method executes a request, then checks the status
 * and usually the MIME type, then copies the content stream. Any AMException is logged and
 * rethrown, so a returned stream has passed those checks. Only the AJAX methods and isURLReachable
 * return a non-success status to the caller instead of throwing.
 */
public class StoreFrontApi {
    /**
     * Helper to get the Content-Type header, or an empty string if not present
     */
    static String getContentType(HttpResponse response) {
        String contentType = "";
        Header contentTypeHeader = response.getFirstHeader("Content-Type");
        if (contentTypeHeader != null) {
            contentType = contentTypeHeader.getValue();
        }
        return contentType;
    }

    /**
     * Execute a store front authentication request using store front web.
     *
     * @param authHandler        The auth handler
     * @param options            Various options to use when executing the request
     * @param httpPostRequest    HTTP request to execute
     * @return                   The result, holding only the SFWebCacheResponse.ResultType
     *                           (AUTH_SUCCESS or AUTH_FAILED)
     * @throws AMException       Thrown when an authMan error occurs
     */
    public SFWebCacheResponse authenticateWeb(AuthHandler authHandler,
                                                    AMParams.AMLoginOptions options,
                                                    HttpPostRequest httpPostRequest) throws AMException {
        final ErrorType createRequestError = ErrorType.ERROR_SF_WEB_AUTHENTICATION_CREATE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType executeRequestError = ErrorType.ERROR_SF_WEB_AUTHENTICATION_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType responseUnexpectedError = ErrorType.ERROR_SF_WEB_AUTHENTICATION_RESPONSE_UNEXPECTED;

        HttpResponse response = AuthManUtils.executeRequest(authHandler, options, httpPostRequest,
                createRequestError, executeRequestError);
        // AUTH_FAILED is the default. AUTH_SUCCESS is only set after the status check returns
        // without throwing. A failure goes to the catch, so the result type is only replaced when
        // the check passes.
        SFWebCacheResponse.ResultType resultType = SFWebCacheResponse.ResultType.AUTH_FAILED;
        try {
            // No expected MIME type is passed here. Only the status is judged, because this call
            // keeps no content.
            AuthManUtils.checkStatusReturningCode(response, null, responseUnexpectedError);
            resultType = SFWebCacheResponse.ResultType.AUTH_SUCCESS;
            AuthHttpUtils.consumeEntity(response);
        } catch (AMException e) {
            // POST-based calls in this class use detailed logging and GET-based calls use basic
            // logging. The one exception is downloadIdpClientConfiguration, which is a GET despite
            // its parameter name.
            AuthManUtils.logAndRethrowDetailed(options, httpPostRequest, response, e);
        }
        // Both the stream and the headers are always null here. Only the result type carries
        // information.
        return new SFWebCacheResponse(resultType, null, null); // no content stream is returned
    }

    /**
     * Download the store front accounts document.
     *
     * @param authHandler        The auth handler
     * @param options            Various options to use when executing the request
     * @param httpGetRequest     HTTP request to execute
     * @param acceptAllCerts     Flag passed on when executing the request
     * @return                   The response data, including the response and stream result if any
     * @throws AMException       Thrown when an authMan error occurs
     */
    public ResponseData downloadAccountDocument(AuthHandler authHandler,
                                                AMParams.AMLoginOptions options,
                                                HttpGetRequest httpGetRequest,
                                                boolean acceptAllCerts) throws AMException {
        final ErrorType createRequestError = ErrorType.ERROR_ACCOUNTS_DOCUMENT_CREATE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType executeRequestError = ErrorType.ERROR_ACCOUNTS_DOCUMENT_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
        final String expectedResponseMimeType = "application/vnd.citrix.roamingaccounts+xml";
        final ErrorType badResponseError = ErrorType.ERROR_ACCOUNTS_DOCUMENT_RESPONSE_UNEXPECTED;
        final ErrorType contentStreamError = ErrorType.ERROR_ACCOUNTS_DOCUMENT_RESPONSE_COPY_EXCEPTION;

        // This is the only method that passes acceptAllCerts on, through
        // executeRequestWithOptions.
        final HttpResponse response = AuthManUtils.executeRequestWithOptions(authHandler, options, httpGetRequest,
                createRequestError, executeRequestError, acceptAllCerts);
        InputStream resultDataAsStream = null;
        try {
            // The response must match the roaming-accounts MIME type before its stream is copied.
            // A mismatch raises badResponseError, which is logged and rethrown.
            AuthManUtils.checkResponse(response, expectedResponseMimeType, badResponseError);
            resultDataAsStream = AuthManUtils.getContentStream(response, contentStreamError);
        } catch (AMException e) {
            AuthManUtils.logAndRethrowBasic(options, httpGetRequest, response, e);
        }
        // The raw response is returned beside the stream, so callers can read headers or status.
        // The stream is null only if the rethrow helper returns normally.
        return new ResponseData(response, resultDataAsStream);
    }

    /**
     * Download the store front auth end point document.
     *
     * @param authHandler        The auth handler
     * @param options            Various options to use when executing the request
     * @param httpGetRequest     HTTP request to execute
     * @return                   The response stream
     * @throws AMException       Thrown when an authMan error occurs
     */
    public InputStream downloadAuthEndPointDocument(AuthHandler authHandler,
                                                    AMParams.AMLoginOptions options,
                                                    HttpGetRequest httpGetRequest) throws AMException {
        final ErrorType createRequestError = ErrorType.ERROR_ENDPOINT_DOCUMENT_CREATE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType executeRequestError = ErrorType.ERROR_ENDPOINT_DOCUMENT_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
        final String expectedResponseMimeType = "application/vnd.citrix.endpoints+xml";
        final ErrorType badResponseError = ErrorType.ERROR_ENDPOINT_DOCUMENT_RESPONSE_UNEXPECTED;
        final ErrorType contentStreamError = ErrorType.ERROR_ENDPOINT_DOCUMENT_RESPONSE_COPY_EXCEPTION;

        HttpResponse response = AuthManUtils.executeRequest(authHandler, options, httpGetRequest,
                createRequestError, executeRequestError);
        InputStream resultDataAsStream = null;
        try {
            AuthManUtils.checkResponse(response, expectedResponseMimeType, badResponseError);
            resultDataAsStream = AuthManUtils.getContentStream(response, contentStreamError);
        } catch (AMException e) {
            AuthManUtils.logAndRethrowBasic(options, httpGetRequest ,response, e);
        }
        return resultDataAsStream;
    }

    /**
     * Download the store front discovery document.
     *
     * @param authHandler        The auth handler
     * @param options            Various options to use when executing the request
     * @param httpGetRequest     HTTP request to execute
     * @return                   The response data, including the response and stream result if any
     * @throws AMException       Thrown when an authMan error occurs
     */
    public ResponseData downloadDiscoveryDocument(AuthHandler authHandler,
                                                  AMParams.AMLoginOptions options,
                                                  HttpGetRequest httpGetRequest) throws AMException {
        final ErrorType createRequestError = ErrorType.ERROR_DISCOVERY_DOCUMENT_CREATE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType executeRequestError = ErrorType.ERROR_DISCOVERY_DOCUMENT_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
        final String expectedResponseMimeType = "application/vnd.citrix.discovery+xml";
        final ErrorType badResponseError = ErrorType.ERROR_DISCOVERY_DOCUMENT_RESPONSE_UNEXPECTED;
        final ErrorType contentStreamError = ErrorType.ERROR_DISCOVERY_DOCUMENT_RESPONSE_COPY_EXCEPTION;

        final HttpResponse response = AuthManUtils.executeRequest(authHandler, options, httpGetRequest,
                createRequestError, executeRequestError);
        InputStream resultDataAsStream = null;
        try {
            AuthManUtils.checkResponse(response, expectedResponseMimeType, badResponseError);
            resultDataAsStream = AuthManUtils.getContentStream(response, contentStreamError);
        } catch (AMException e) {
            AuthManUtils.logAndRethrowBasic(options, httpGetRequest, response, e);
        }
        // Like the accounts document, this returns the response along with the stream.
        return new ResponseData(response, resultDataAsStream);
    }

    /**
     * Download a store front end point document.
     *
     * @param authHandler        The auth handler
     * @param options            Various options to use when executing the request
     * @param httpGetRequest     HTTP request to execute
     * @return                   The response stream
     * @throws AMException       Thrown when an authMan error occurs
     */
    public InputStream downloadEndPointDocument(AuthHandler authHandler,
                                                AMParams.AMLoginOptions options,
                                                HttpGetRequest httpGetRequest) throws AMException {
        // This method has the same error types and MIME type as downloadAuthEndPointDocument.
        // Failures from the two are reported the same way.
        final ErrorType createRequestError = ErrorType.ERROR_ENDPOINT_DOCUMENT_CREATE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType executeRequestError = ErrorType.ERROR_ENDPOINT_DOCUMENT_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
        final String expectedResponseMimeType = "application/vnd.citrix.endpoints+xml";
        final ErrorType badResponseError = ErrorType.ERROR_ENDPOINT_DOCUMENT_RESPONSE_UNEXPECTED;
        final ErrorType contentStreamError = ErrorType.ERROR_ENDPOINT_DOCUMENT_RESPONSE_COPY_EXCEPTION;

        final HttpResponse response = AuthManUtils.executeRequest(authHandler, options, httpGetRequest,
                createRequestError, executeRequestError);
        InputStream resultDataAsStream = null;
        try {
            AuthManUtils.checkResponse(response, expectedResponseMimeType, badResponseError);
            resultDataAsStream = AuthManUtils.getContentStream(response, contentStreamError);
        } catch (AMException e) {
            AuthManUtils.logAndRethrowBasic(options, httpGetRequest, response, e);
        }
        return resultDataAsStream;
    }

    /**
     * Download ICA file using store front.
     *
     * @param authHandler        The auth handler
     * @param options            Various options to use when executing the request
     * @param httpPostRequest    HTTP request to execute
     * @return                   The response stream
     * @throws AMException       Thrown when an authMan error occurs
     */
    public InputStream downloadICA(AuthHandler authHandler,
                                         AMParams.AMLoginOptions options,
                                         HttpPostRequest httpPostRequest) throws AMException {
        final ErrorType createRequestError = ErrorType.ERROR_SF_ICA_CREATE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType executeRequestError = ErrorType.ERROR_SF_ICA_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
        final String expectedResponseMimeType = "application/vnd.citrix.launchdata+xml";
        final ErrorType badResponseError = ErrorType.ERROR_SF_ICA_RESPONSE_UNEXPECTED;
        final ErrorType contentStreamError = ErrorType.ERROR_SF_ICA_RESPONSE_COPY_EXCEPTION;

        HttpResponse response = AuthManUtils.executeRequest(authHandler, options, httpPostRequest,
                createRequestError, executeRequestError);
        InputStream resultDataAsStream = null;
        try {
            AuthManUtils.checkResponse(response, expectedResponseMimeType, badResponseError);
            resultDataAsStream = AuthManUtils.getContentStream(response, contentStreamError);
        } catch (AMException e) {
            AuthManUtils.logAndRethrowDetailed(options, httpPostRequest, response, e);
        }
        return resultDataAsStream;
    }

    /**
     * Download the identity provider client configuration.
     *
     * @param authHandler        The auth handler
     * @param options            Various options to use when executing the request
     * @param httpPostRequest    HTTP request to execute
     * @return                   The response stream
     * @throws AMException       Thrown when an authMan error occurs
     */
    public InputStream downloadIdpClientConfiguration(AuthHandler authHandler,
                                                      AMParams.AMLoginOptions options,
                                                      HttpGetRequest httpPostRequest) throws AMException {
        final ErrorType createRequestError = ErrorType.ERROR_IDP_CONFIGURATION_CREATE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType executeRequestError = ErrorType.ERROR_IDP_CONFIGURATION_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
        // The request parameter is named httpPostRequest, but it is a GET request.
        final String expectedResponseMimeType = "application/json";
        final ErrorType badResponseError = ErrorType.ERROR_IDP_CONFIGURATION_UNEXPECTED_RESPONSE;
        final ErrorType contentStreamError = ErrorType.ERROR_IDP_CONFIGURATION_RESPONSE_COPY_EXCEPTION;

        HttpResponse response = AuthManUtils.executeRequest(authHandler, options, httpPostRequest,
                createRequestError, executeRequestError);
        InputStream resultDataAsStream = null;
        try {
            AuthManUtils.checkResponse(response, expectedResponseMimeType, badResponseError);
            resultDataAsStream = AuthManUtils.getContentStream(response, contentStreamError);
        } catch (AMException e) {
            AuthManUtils.logAndRethrowBasic(options, httpPostRequest, response, e);
        }
        return resultDataAsStream;
    }

    /**
     * Download an image.
     *
     * @param authHandler        The auth handler
     * @param options            Various options to use when executing the request
     * @param httpGetRequest     HTTP request to execute
     * @return                   The response stream
     * @throws AMException       Thrown when an authMan error occurs
     */
    public InputStream downloadImage(AuthHandler authHandler,
                                     AMParams.AMLoginOptions options,
                                     HttpGetRequest httpGetRequest) throws AMException {
        final ErrorType createRequestError = ErrorType.ERROR_SF_IMAGE_CREATE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType executeRequestError = ErrorType.ERROR_SF_IMAGE_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
        final String expectedResponseMimeType = "image/png";
        final ErrorType badResponseError = ErrorType.ERROR_SF_IMAGE_RESPONSE_UNEXPECTED;
        final ErrorType contentStreamError = ErrorType.ERROR_SF_IMAGE_RESPONSE_COPY_EXCEPTION;

        final HttpResponse response = AuthManUtils.executeRequest(authHandler, options, httpGetRequest,
                createRequestError, executeRequestError);
        InputStream resultDataAsStream = null;
        try {
            AuthManUtils.checkResponse(response, expectedResponseMimeType, badResponseError);
            resultDataAsStream = AuthManUtils.getContentStream(response, contentStreamError);
        } catch (AMException e) {
            AuthManUtils.logAndRethrowBasic(options, httpGetRequest, response, e);
        }
        return resultDataAsStream;
    }

    /**
     * Download store front available resource document.
     *
     * @param authHandler        The auth handler
     * @param options            Various options to use when executing the request
     * @param httpGetRequest     HTTP request to execute
     * @return                   The response stream
     * @throws AMException       Thrown when an authMan error occurs
     */
    public InputStream downloadResourceDocument(AuthHandler authHandler,
                                                AMParams.AMLoginOptions options,
                                                HttpGetRequest httpGetRequest) throws AMException {
        final ErrorType createRequestError = ErrorType.ERROR_SF_RESOURCE_DOCUMENT_CREATE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType executeRequestError = ErrorType.ERROR_SF_RESOURCE_DOCUMENT_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
        final String expectedResponseMimeType = "application/vnd.citrix.resources+xml";
        final ErrorType badResponseError = ErrorType.ERROR_SF_RESOURCE_DOCUMENT_RESPONSE_UNEXPECTED;
        final ErrorType contentStreamError = ErrorType.ERROR_SF_RESOURCE_DOCUMENT_RESPONSE_COPY_EXCEPTION;

        final HttpResponse response = AuthManUtils.executeRequest(authHandler, options, httpGetRequest,
                createRequestError, executeRequestError);
        InputStream resultDataAsStream = null;
        try {
            AuthManUtils.checkResponse(response, expectedResponseMimeType, badResponseError);
            resultDataAsStream = AuthManUtils.getContentStream(response, contentStreamError);
        } catch (AMException e) {
            AuthManUtils.logAndRethrowBasic(options, httpGetRequest, response, e);
        }
        return resultDataAsStream;
    }

    /**
     * Download store front web config info.
     *
     * @param authHandler        The auth handler
     * @param options            Various options to use when executing the request
     * @param httpPostRequest    HTTP request to execute
     * @return                   The response stream
     * @throws AMException       Thrown when an authMan error occurs
     */
    public InputStream downloadSFWebConfig(AuthHandler authHandler,
                                          AMParams.AMLoginOptions options,
                                          HttpPostRequest httpPostRequest) throws AMException {
        final ErrorType createRequestError = ErrorType.ERROR_SF_WEB_CONFIG_CREATE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType executeRequestError = ErrorType.ERROR_SF_WEB_CONFIG_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
        final String expectedResponseMimeType = "application/xml";
        final ErrorType badResponseError = ErrorType.ERROR_SF_WEB_CONFIG_RESPONSE_UNEXPECTED;
        final ErrorType contentStreamError = ErrorType.ERROR_SF_WEB_CONFIG_RESPONSE_COPY_EXCEPTION;

        final HttpResponse response = AuthManUtils.executeRequest(authHandler, options, httpPostRequest,
                createRequestError, executeRequestError);
        InputStream resultDataAsStream = null;
        try {
            AuthManUtils.checkResponse(response, expectedResponseMimeType, badResponseError);
            resultDataAsStream = AuthManUtils.getContentStream(response, contentStreamError);
        } catch (AMException e) {
            AuthManUtils.logAndRethrowDetailed(options, httpPostRequest, response, e);
        }
        return resultDataAsStream;
    }

    /**
     * Download user name using store front web.
     *
     * @param authHandler        The auth handler
     * @param options            Various options to use when executing the request
     * @param httpPostRequest    HTTP request to execute
     * @return                   The response stream
     * @throws AMException       Thrown when an authMan error occurs
     */
    public InputStream downloadSFWebUserName(AuthHandler authHandler,
                                            AMParams.AMLoginOptions options,
                                            HttpPostRequest httpPostRequest) throws AMException {
        final ErrorType createRequestError = ErrorType.ERROR_SF_WEB_USERNAME_CREATE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType executeRequestError = ErrorType.ERROR_SF_WEB_USERNAME_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
        // Only "text" is passed as the expected type. Whether subtypes such as "text/plain" match
        // is up to checkResponse.
        final String expectedResponseMimeType = "text";
        final ErrorType badResponseError = ErrorType.ERROR_SF_WEB_USERNAME_RESPONSE_UNEXPECTED;
        final ErrorType contentStreamError = ErrorType.ERROR_SF_WEB_USERNAME_RESPONSE_COPY_EXCEPTION;

        HttpResponse response = AuthManUtils.executeRequest(authHandler, options, httpPostRequest,
                createRequestError, executeRequestError);
        InputStream resultDataAsStream = null;
        try {
            AuthManUtils.checkResponse(response, expectedResponseMimeType, badResponseError);
            resultDataAsStream = AuthManUtils.getContentStream(response, contentStreamError);
        } catch (AMException e) {
            AuthManUtils.logAndRethrowDetailed(options, httpPostRequest, response, e);
        }
        return resultDataAsStream;
    }

    /**
     * Web file download using store front.
     *
     * @param authHandler        The auth handler
     * @param options            Various options to use when executing the request
     * @param httpGetRequest     HTTP request to execute
     * @return                   The SFWebCacheResponse.ResultType and, for new data, the content stream
     *                           and response headers
     * @throws AMException       Thrown when an authMan error occurs
     */
    public SFWebCacheResponse downloadWebFile(AuthHandler authHandler,
                                                            AMParams.AMLoginOptions options,
                                                            HttpGetRequest httpGetRequest) throws AMException {
        final ErrorType createRequestError = ErrorType.ERROR_SF_WEB_CACHE_FILE_CREATE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType executeRequestError = ErrorType.ERROR_SF_WEB_CACHE_FILE_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType badResponseError = ErrorType.ERROR_SF_WEB_CACHE_FILE_RESPONSE_UNEXPECTED;
        final ErrorType contentStreamError = ErrorType.ERROR_SF_WEB_CACHE_FILE_RESPONSE_COPY_EXCEPTION;

        HttpResponse response = AuthManUtils.executeRequest(authHandler, options, httpGetRequest,
                createRequestError, executeRequestError);
        InputStream contentStream = null;
        ArrayList<ClonedHeader> headers = null;
        // This default applies only until the status check succeeds.
        SFWebCacheResponse.ResultType resultType = SFWebCacheResponse.ResultType.NEW_DATA;
        try {
            AuthManUtils.checkResponseStatus(response, null, badResponseError);
            // The result type read from the response replaces the NEW_DATA default. This only
            // happens once the status check has passed. If the check throws, the default is never
            // overwritten.
            resultType = AuthManUtils.getResultType(response);
            // The content stream and the headers are read only for NEW_DATA. For any other result
            // type, both stay null in the returned SFWebCacheResponse. Callers must test the
            // result type before touching either value.
            if (resultType == SFWebCacheResponse.ResultType.NEW_DATA) {
                contentStream = AuthManUtils.getContentStream(response, contentStreamError);
                headers = AuthManUtils.getHeaders(response);
            }
        } catch (AMException e) {
            AuthManUtils.logAndRethrowBasic(options, httpGetRequest, response, e);
        }
        return new SFWebCacheResponse(resultType, contentStream, headers);
    }

    /**
     * Download web HTML or manifest using store front web cache API.
     *
     * @param authHandler        The auth handler
     * @param options            Various options to use when executing the request
     * @param httpGetRequest     HTTP request to execute
     * @param isDownloadHtml     true => download HTML, false => download manifest
     * @return                   The result data, including the data as a stream, response headers and
     *                           SFWebCacheResponse.ResultType
     * @throws AMException       Thrown when an authMan error occurs
     */
    public SFWebCacheResponse downloadWebHtmlorManifest(AuthHandler authHandler,
                                                        AMParams.AMLoginOptions options,
                                                        HttpGetRequest httpGetRequest,
                                                        boolean isDownloadHtml) throws AMException {
        // The error types and the MIME type are picked from isDownloadHtml before the request is
        // run. Every failure is then reported under the HTML or the manifest codes.
        ErrorType createRequestError = null;
        ErrorType executeRequestError = null;
        ErrorType badResponseError = null;
        ErrorType contentStreamError = null;
        String expectedMimeType = null;
        if (isDownloadHtml) {
            createRequestError = ErrorType.ERROR_SF_WEB_HTML_CREATE_REQUEST_AUTHMAN_EXCEPTION;
            executeRequestError = ErrorType.ERROR_SF_WEB_HTML_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
            badResponseError = ErrorType.ERROR_SF_WEB_HTML_RESPONSE_UNEXPECTED;
            contentStreamError = ErrorType.ERROR_SF_WEB_HTML_RESPONSE_COPY_EXCEPTION;
            expectedMimeType = "text/html";
        } else {
            createRequestError = ErrorType.ERROR_SF_WEB_MANIFEST_CREATE_REQUEST_AUTHMAN_EXCEPTION;
            executeRequestError = ErrorType.ERROR_SF_WEB_MANIFEST_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
            badResponseError = ErrorType.ERROR_SF_WEB_MANIFEST_RESPONSE_UNEXPECTED;
            contentStreamError = ErrorType.ERROR_SF_WEB_MANIFEST_RESPONSE_COPY_EXCEPTION;
            expectedMimeType = "text/cache-manifest";
        }

        HttpResponse response = AuthManUtils.executeRequest(authHandler, options, httpGetRequest,
                createRequestError, executeRequestError);
        InputStream contentStream = null;
        // This stays NEW_DATA only if getResultType is never reached.
        SFWebCacheResponse.ResultType resultType = SFWebCacheResponse.ResultType.NEW_DATA;
        ArrayList<ClonedHeader> headers = null;
        try {
            // For new data this call passes the expected MIME type into the status check,
            // "text/html" or "text/cache-manifest". A 304 has no body, so no content type is
            // checked and no stream is read, as in downloadWebFile, which passes null.
            AuthManUtils.checkResponseStatus(response, AuthManUtils.getResultType(response) == SFWebCacheResponse.ResultType.NEW_DATA ? expectedMimeType : null, badResponseError);
            // Unlike downloadWebFile, this method clones every header whatever result type comes
            // back. The result type is passed through beside them.
            resultType = AuthManUtils.getResultType(response);
            if (resultType == SFWebCacheResponse.ResultType.NEW_DATA) {
                contentStream = AuthManUtils.getContentStream(response, contentStreamError);
            }
            ArrayList<ClonedHeader> cloneHeaders = null;
            // Each header is copied into a ClonedHeader. This means the returned list does not
            // keep the original header objects of the response.
            Header[] orignalHeaders = response.getAllHeaders();
            // The list is sized to the exact header count. When there are no headers, it is empty,
            // not null.
            cloneHeaders = new ArrayList<ClonedHeader>(orignalHeaders.length);
            // headers cloned before a failure are still returned
            headers = cloneHeaders;
            for (Header originalHeader : orignalHeaders) {
                cloneHeaders.add(new ClonedHeader(originalHeader));
            }
        } catch (AMException e) {
            AuthManUtils.logAndRethrowBasic(options, httpGetRequest, response, e);
        }
        return new SFWebCacheResponse(resultType, contentStream, headers);
    }

    /**
     * Download a web SaaS Policy Certificate.
     *
     * @param authHandler        The auth handler
     * @param options            Various options to use when executing the request
     * @param httpGetRequest     HTTP request to execute
     * @return                   The response stream
     * @throws AMException       Thrown when an authMan error occurs
     */
    public InputStream downloadWebSaaSPolicyCertificate(AuthHandler authHandler,
                                                      AMParams.AMLoginOptions options,
                                                      HttpGetRequest httpGetRequest) throws AMException {
        // The create, execute and copy errors use the policy-signing-certificate types. The
        // unexpected-response error uses the web SaaS policy type.
        final ErrorType createRequestError = ErrorType.ERROR_POLICY_SIGNING_CERT_CREATE_REQUEST_EXCEPTION;
        final ErrorType executeRequestError = ErrorType.ERROR_POLICY_SIGNING_CERT_EXECUTE_REQUEST_EXCEPTION;
        final String expectedResponseMimeType = "application/x-x509-ca-cert";
        final ErrorType badResponseError = ErrorType.ERROR_WEB_SAAS_POLICY_RESPONSE_UNEXPECTED;
        final ErrorType contentStreamError = ErrorType.ERROR_POLICY_SIGNING_CERT_RESPONSE_COPY_EXCEPTION;

        HttpResponse response = AuthManUtils.executeRequest(authHandler, options, httpGetRequest,
                createRequestError, executeRequestError);
        InputStream resultDataAsStream = null;
        try {
            AuthManUtils.checkResponse(response, expectedResponseMimeType, badResponseError);
            resultDataAsStream = AuthManUtils.getContentStream(response, contentStreamError);
        } catch (AMException e) {
            AuthManUtils.logAndRethrowBasic(options, httpGetRequest, response, e);
        }
        return resultDataAsStream;
    }

    /**
     * Execute an AJAX HEAD request, which doesn't ordinarily result in any data being returned in
     * the response. In the case of a success response, any data in the response is ignored and
     * only the response headers are kept.
     *
     * @param authHandler    The auth handler
     * @param options        Various options to use when executing the request
     * @param httpRequest    HTTP request to execute
     * @return               The status code and, on success, the response headers
     * @throws AMException   Thrown when an authMan error occurs
     */
    public AuthResponse executeAjaxRequest(AuthHandler authHandler,
                                                 AMParams.AMLoginOptions options,
                                                 HttpHeadRequest httpRequest) throws AMException {
        final ErrorType createRequestError = ErrorType.ERROR_SF_WEB_AJAX_CREATE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType executeRequestError = ErrorType.ERROR_SF_WEB_AJAX_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;

        HttpResponse response = AuthManUtils.executeRequest(authHandler, options, httpRequest,
                createRequestError, executeRequestError);
        // The status code is read before any check, so every status reaches the caller through
        // AuthResponse. No status here raises an AMException.
        int statusCode = response.getStatusLine().getStatusCode();
        ArrayList<ClonedHeader> headers = null;
        // Headers are collected only for exactly 200. Other 2xx codes, such as 204, return null
        // headers. No content stream is ever returned from this HEAD variant.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            headers = AuthManUtils.getHeaders(response);
        }
        // The content is always null here. A HEAD response carries no body to keep.
        return new AuthResponse(statusCode, null, headers);
    }

    /**
     * Execute a cas ticket request.
     *
     * @param authHandler    The auth handler
     * @param options        Various options to use when executing the request
     * @param httpRequest    HTTP request to execute
     * @return               The response stream
     * @throws AMException   Thrown when an authMan error occurs
     */
    public InputStream getCasTicket(AuthHandler authHandler,
                                    AMParams.AMLoginOptions options,
                                    HttpPostRequest httpRequest) throws AMException {
        final ErrorType createRequestError = ErrorType.ERROR_CAS_TICKET_CREATE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType executeRequestError = ErrorType.ERROR_CAS_TICKET_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
        final String expectedResponseMimeType = "application/vnd.citrix.requestcasticketresponse+xml";
        final ErrorType badResponseError = ErrorType.ERROR_CAS_TICKET_RESPONSE_UNEXPECTED;
        final ErrorType contentStreamError = ErrorType.ERROR_CAS_TICKET_RESPONSE_COPY_EXCEPTION;

        HttpResponse response = AuthManUtils.executeRequest(authHandler, options, httpRequest,
                createRequestError, executeRequestError);
        InputStream resultDataAsStream = null;
        try {
            AuthManUtils.checkResponse(response, expectedResponseMimeType, badResponseError);
            resultDataAsStream = AuthManUtils.getContentStream(response, contentStreamError);
        } catch (AMException e) {
            AuthManUtils.logAndRethrowDetailed(options, httpRequest, response, e);
        }
        return resultDataAsStream;
    }

    /**
     * Get SF active session list.
     *
     * @param authHandler    The auth handler
     * @param options        Various options to use when executing the request
     * @param httpRequest    HTTP request to execute
     * @return               The response stream
     * @throws AMException   Thrown when an authMan error occurs
     */
    public InputStream getSFActiveSessionList(AuthHandler authHandler,
                                              AMParams.AMLoginOptions options,
                                              HttpPostRequest httpRequest) throws AMException {
        final ErrorType createRequestError = ErrorType.ERROR_SF_ACTIVE_SESSION_LIST_CREATE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType executeRequestError = ErrorType.ERROR_SF_ACTIVE_SESSION_LIST_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
        final String expectedResponseMimeType = "application/vnd.citrix.sessionstate+xml";
        final ErrorType badResponseError = ErrorType.ERROR_SF_ACTIVE_SESSION_LIST_RESPONSE_UNEXPECTED;
        final ErrorType contentStreamError = ErrorType.ERROR_SF_ACTIVE_SESSION_LIST_RESPONSE_COPY_EXCEPTION;

        final HttpResponse response = AuthManUtils.executeRequest(authHandler, options, httpRequest,
                createRequestError, executeRequestError);
        InputStream resultDataAsStream = null;
        try {
            AuthManUtils.checkResponse(response, expectedResponseMimeType, badResponseError);
            resultDataAsStream = AuthManUtils.getContentStream(response, contentStreamError);
        } catch (AMException e) {
            AuthManUtils.logAndRethrowDetailed(options, httpRequest, response, e);
        }
        return resultDataAsStream;
    }

    /**
     * Get SaaS app url using Store Front.
     *
     * @param authHandler    The auth handler
     * @param options        Various options to use when executing the request
     * @param httpRequest    HTTP request to execute
     * @return               The response stream
     * @throws AMException   Thrown when an authMan error occurs
     */
    public InputStream getSFSaaSAppUrl(AuthHandler authHandler, AMParams.AMLoginOptions options,
            HttpPostRequest httpRequest) throws AMException {
        HttpResponse response = AuthManUtils.executeRequest(authHandler, options, httpRequest,
                ErrorType.GET_SAAS_APP_CREATE_REQUEST_AUTHMAN_EXCEPTION,
                ErrorType.GET_SAAS_APP_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        try {
            // This checks only the status code, not the content type. Its AuthManException is
            // wrapped in an AMException with the unexpected-response error type, so callers see
            // the same exception type as in the other methods.
            AuthManUtils.checkStatusCode(response.getStatusLine().getStatusCode());
            return AuthManUtils.getContentStream(response, ErrorType.GET_SAAS_APP_RESPONSE_COPY_EXCEPTION);
        } catch (AMException e) {
            // AMException from the status check or from copying the stream is logged and rethrown
            // with details.
            AuthManUtils.logAndRethrowDetailed(options, httpRequest, response, e);
        } catch (AuthManException e) {
            AuthManUtils.logAndRethrowDetailed(options, httpRequest, response, new AMException(
                    ErrorType.GET_SAAS_APP_RESPONSE_UNEXPECTED, e));
        }
        // This is reached only when the rethrow helper in a catch returns instead of throwing. A
        // successful call always returns from inside the try.
        return null;
    }

    /**
     * Get share file secondary token using GET.
     *
     * @param authHandler    The auth handler
     * @param options        Various options to use when executing the request
     * @param httpRequest    HTTP request to execute
     * @return               The response stream
     * @throws AMException   Thrown when an authMan error occurs
     */
    public InputStream getSharefileSecondaryTokenUsingGet(AuthHandler authHandler,
                                                          AMParams.AMLoginOptions options,
                                                          HttpGetRequest httpRequest) throws AMException {
        final ErrorType createRequestError = ErrorType.ERROR_SHAREFILESSON_CREATE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType executeRequestError = ErrorType.ERROR_SHAREFILESSON_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType contentStreamError = ErrorType.ERROR_SHAREFILESSON_RESPONSE_COPY_EXCEPTION;

        HttpResponse response = AuthManUtils.executeRequest(authHandler, options, httpRequest,
                createRequestError, executeRequestError);
        InputStream resultDataAsStream = null;
        try {
            // Only the status is checked before the stream is read. No content-type check is made.
            AuthManUtils.checkStatusReturningCode(response, null,
                    ErrorType.ERROR_SHAREFILESSON_RESPONSE_UNEXPECTED);
            resultDataAsStream = AuthManUtils.getContentStream(response, contentStreamError);
        } catch (AMException e) {
            AuthManUtils.logAndRethrowBasic(options, httpRequest, response, e);
        }
        return resultDataAsStream;
    }

    /**
     * Get store user name using store front.
     *
     * @param authHandler    The auth handler
     * @param options        Various options to use when executing the request
     * @param httpRequest    HTTP request to execute
     * @return               The response stream
     * @throws AMException   Thrown when an authMan error occurs
     */
    public InputStream getStoreUserName(AuthHandler authHandler,
                                        AMParams.AMLoginOptions options,
                                        HttpGetRequest httpRequest) throws AMException {
        // This method shares the user-name error types with downloadSFWebUserName, but expects a
        // claims-identity MIME type.
        final ErrorType createRequestError = ErrorType.ERROR_SF_WEB_USERNAME_CREATE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType executeRequestError = ErrorType.ERROR_SF_WEB_USERNAME_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
        final String expectedResponseMimeType = "application/vnd.citrix.claimsidentity+xml";
        final ErrorType badResponseError = ErrorType.ERROR_SF_WEB_USERNAME_RESPONSE_UNEXPECTED;
        final ErrorType contentStreamError = ErrorType.ERROR_SF_WEB_USERNAME_RESPONSE_COPY_EXCEPTION;

        HttpResponse response = AuthManUtils.executeRequest(authHandler, options, httpRequest,
                createRequestError, executeRequestError);
        InputStream resultDataAsStream = null;
        try {
            AuthManUtils.checkResponse(response, expectedResponseMimeType, badResponseError);
            resultDataAsStream = AuthManUtils.getContentStream(response, contentStreamError);
        } catch (AMException e) {
            AuthManUtils.logAndRethrowBasic(options, httpRequest, response, e);
        }
        return resultDataAsStream;
    }

    /**
     * Check whether the given URL is reachable or not.
     *
     * @param authHandler    The auth handler
     * @param options        Various options to use when executing the request
     * @param httpRequest    HTTP request to execute
     * @return               true => reachable, false => not reachable
     * @throws AMException   Thrown when an authMan error occurs
     */
    public boolean isURLReachable(AuthHandler authHandler,
                                  AMParams.AMLoginOptions options,
                                  HttpGetRequest httpRequest) throws AMException {
        boolean isReachable = false;
        // One error type is used for both the create and the execute failure, so callers cannot
        // tell these two cases apart by error type.
        final ErrorType createRequestError = ErrorType.ERROR_SF_ICA_INVALID_REQUEST;
        // This has to stay equal to createRequestError for the shared error type above to hold.
        final ErrorType executeRequestError = createRequestError;

        HttpResponse response = AuthManUtils.executeRequest(authHandler, options, httpRequest,
                createRequestError, executeRequestError);
        int statusCode = response.getStatusLine().getStatusCode();
        // The range test treats 200 to 399 as reachable, and also 401 to 403. Any other status
        // counts as unreachable, including 400, 404 and all 5xx codes. So 302 or 403 gives true,
        // while 404 or 503 gives false. An auth challenge or refusal still proves the server
        // answered. The body is never read here.
        if ((statusCode >= HttpURLConnection.HTTP_UNAUTHORIZED && statusCode <= HttpURLConnection.HTTP_FORBIDDEN) ||
                (statusCode >= HttpURLConnection.HTTP_OK && statusCode < HttpURLConnection.HTTP_BAD_REQUEST)) {
            isReachable = true;
        }
        // No AMException comes from the status itself. Only request creation or execution can
        // throw.
        return isReachable;
    }


    /**
     * Pre share file secondary token using post request.
     *
     * @param authHandler    The auth handler
     * @param options        Various options to use when executing the request
     * @param httpRequest    HTTP request to execute
     * @return               The response stream
     * @throws AMException   Thrown when an authMan error occurs
     */
    public InputStream preRequestSharefileSecondaryTokenUsingPost(AuthHandler authHandler,
                                                                  AMParams.AMLoginOptions options,
                                                                  HttpPostRequest httpRequest) throws AMException {
        final ErrorType createRequestError = ErrorType.ERROR_SHAREFILESSON_CREATE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType executeRequestError = ErrorType.ERROR_SHAREFILESSON_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
        final String expectedResponseMimeType = "application/json";
        final ErrorType badResponseError = ErrorType.ERROR_SHAREFILESSON_RESPONSE_UNEXPECTED;
        final ErrorType contentStreamError = ErrorType.ERROR_SHAREFILESSON_RESPONSE_COPY_EXCEPTION;

        // This goes through executeSfRequest, not executeRequest. All other methods in this class
        // use executeRequest.
        HttpResponse response = AuthManUtils.executeSfRequest(authHandler, options, httpRequest,
                createRequestError, executeRequestError);
        InputStream resultDataAsStream = null;
        try {
            AuthManUtils.checkResponse(response, expectedResponseMimeType, badResponseError);
            resultDataAsStream = AuthManUtils.getContentStream(response, contentStreamError);
        } catch (AMException e) {
            AuthManUtils.logAndRethrowDetailed(options, httpRequest, response, e);
        }
        // This is the same check, copy and rethrow pattern as the other POST downloads.
        return resultDataAsStream;
    }

    /**
     * Update a store front resource subscription.
     *
     * @param authHandler            The auth handler
     * @param options                Various options to use when executing the request
     * @param httpPostRequest        HTTP request to execute
     * @return                       The response stream
     * @throws AMException           Thrown when an authMan error occurs
     */
    public InputStream updateSFResourceSubscription(AuthHandler authHandler,
                                                    AMParams.AMLoginOptions options,
                                                    HttpPostRequest httpPostRequest) throws AMException {
        // This method reuses the ICA error types, so subscription failures are reported under
        // those codes.
        final ErrorType createRequestError = ErrorType.ERROR_SF_ICA_CREATE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType executeRequestError = ErrorType.ERROR_SF_ICA_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
        final String expectedResponseMimeType = "application/vnd.citrix.subscriptionresult+xml";
        final ErrorType badResponseError = ErrorType.ERROR_SF_ICA_RESPONSE_UNEXPECTED;
        final ErrorType contentStreamError = ErrorType.ERROR_SF_ICA_RESPONSE_COPY_EXCEPTION;

        HttpResponse response = AuthManUtils.executeRequest(authHandler, options, httpPostRequest,
                createRequestError, executeRequestError);
        // The content type read here is not used. The check below looks at the content type again
        // itself.
        getContentType(response);
        InputStream resultDataAsStream = null;
        try {
            AuthManUtils.checkResponse(response, expectedResponseMimeType, badResponseError);
            resultDataAsStream = AuthManUtils.getContentStream(response, contentStreamError);
        } catch (AMException e) {
            AuthManUtils.logAndRethrowDetailed(options, httpPostRequest, response, e);
        }
        return resultDataAsStream;
    }

    /**
     * Execute an AJAX GET request. In the case of a success response, the content stream and
     * the response headers are returned.
     *
     * @param authHandler    The auth handler
     * @param options        Various options to use when executing the request
     * @param httpRequest    HTTP request to execute
     * @return               The status code and, on success, the content stream and response headers
     * @throws AMException   Thrown when an authMan error occurs
     */
    public AuthResponse executeAjaxRequest(AuthHandler authHandler,
                                                 AMParams.AMLoginOptions options,
                                                 HttpGetRequest httpRequest) throws AMException {
        final ErrorType createRequestError = ErrorType.ERROR_SF_WEB_AJAX_CREATE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType executeRequestError = ErrorType.ERROR_SF_WEB_AJAX_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType contentStreamError = ErrorType.ERROR_SF_WEB_AJAX_FILE_RESPONSE_COPY_EXCEPTION;

        HttpResponse response = AuthManUtils.executeRequest(authHandler, options, httpRequest,
                createRequestError, executeRequestError);
        int statusCode = response.getStatusLine().getStatusCode();
        InputStream resultDataAsStream = null;
        ArrayList<ClonedHeader> headers = null;
        // Only exactly 200 reads the stream and the headers. Any other status returns both as
        // null, with the code still set. Because the copy only runs on 200, its failure is the
        // only failure that gets logged and rethrown.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            try {
                resultDataAsStream = AuthManUtils.getContentStream(response, contentStreamError);
                headers = AuthManUtils.getHeaders(response);
            } catch (AMException e) {
                AuthManUtils.logAndRethrowBasic(options, httpRequest, response, e);
            }
        }
        // A non-200 status is not an error here. The caller decides what to do from statusCode.
        return new AuthResponse(statusCode, resultDataAsStream, headers);
    }

    /**
     * Execute an AJAX POST request. In the case of a success response, the content stream and
     * the response headers are returned.
     *
     * @param authHandler    The auth handler
     * @param options        Various options to use when executing the request
     * @param httpRequest    HTTP request to execute
     * @return               The status code and, on success, the content stream and response headers
     * @throws AMException   Thrown when an authMan error occurs
     */
    public AuthResponse executeAjaxRequest(AuthHandler authHandler,
                                                 AMParams.AMLoginOptions options,
                                                 HttpPostRequest httpRequest) throws AMException {
        final ErrorType createRequestError = ErrorType.ERROR_SF_WEB_AJAX_CREATE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType executeRequestError = ErrorType.ERROR_SF_WEB_AJAX_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
        final ErrorType contentStreamError = ErrorType.ERROR_SF_WEB_AJAX_FILE_RESPONSE_COPY_EXCEPTION;

        HttpResponse response = AuthManUtils.executeRequest(authHandler, options, httpRequest,
                createRequestError, executeRequestError);
        int statusCode = response.getStatusLine().getStatusCode();
        InputStream resultDataAsStream = null;
        ArrayList<ClonedHeader> headers = null;
        // This works like the GET variant, but failures are logged with details, not basic
        // logging.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            try {
                resultDataAsStream = AuthManUtils.getContentStream(response, contentStreamError);
                headers = AuthManUtils.getHeaders(response);
            } catch (AMException e) {
                AuthManUtils.logAndRethrowDetailed(options, httpRequest, response, e);
            }
        }
        return new AuthResponse(statusCode, resultDataAsStream, headers);
    }
}
