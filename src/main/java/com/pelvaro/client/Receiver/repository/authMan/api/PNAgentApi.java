/*
 * Fetches PNAgent resources through an AuthHandler: the configuration file, a resource document
 * and an ICA file, the last by either POST or GET. Each method has AuthManUtils create and run the
 * request, then checks the response and opens its body as a stream. The resource-document and ICA
 * methods first turn the status code into a PNAResponse.PNAError via AuthManUtils.getPnaError.
 * Only when that gives null is the content type checked and the body read, so the returned
 * PNAResponse holds content or an error. Each method uses its own ErrorType values, so a failure
 * shows which request and which step went wrong.
 */
package com.pelvaro.client.Receiver.repository.authMan.api;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.authMan.PNAResponse;
import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils;
import com.pelvaro.client.Receiver.util.AppLog;

import app.auth.AuthHandler;

import java.io.InputStream;

import app.cookie.HttpGetRequest;
import app.cookie.HttpPostRequest;

import org.apache.http.HttpResponse;

public class PNAgentApi {

    public PNAgentApi() {
    }

    /**
     * @return config stream
     */
    public InputStream downloadConfig(AuthHandler amProvider,
                                      AMParams.AMLoginOptions authManLoginOptions, HttpGetRequest httpRequest) throws AMException {
        // The config download expects a text/xml body. Failures in the check or the read are
        // passed to logAndRethrowBasic with the options, request and response.
        HttpResponse response = AuthManUtils.executeRequest(amProvider, authManLoginOptions, httpRequest, ErrorType.ERROR_PNA_CONFIG_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_PNA_CONFIG_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        InputStream content = null;
        try {
            AuthManUtils.checkResponse(response, "text/xml", ErrorType.ERROR_PNA_CONFIG_RESPONSE_UNEXPECTED);
            content = AuthManUtils.getContentStream(response, ErrorType.ERROR_PNA_CONFIG_RESPONSE_COPY_EXCEPTION);
        } catch (AMException e) {
            AuthManUtils.logAndRethrowBasic(authManLoginOptions, httpRequest, response, e);
        }
        return content;
    }

    /**
     * @return pnAgent ICA file
     */
    public PNAResponse getPNAICA(AuthHandler amProvider,
                                 AMParams.AMLoginOptions authManLoginOptions, HttpPostRequest httpRequest) throws
            AMException {
        // ICA by POST: a response that is not a PNA error must have the type application/x-ica.
        HttpResponse response = AuthManUtils.executeRequest(amProvider, authManLoginOptions, httpRequest, ErrorType.ERROR_PNA_ICA_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_PNA_ICA_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        PNAResponse.PNAError error = null;
        InputStream content = null;
        try {
            try {
                // The status is read first so that a PNA error status is recognised without a
                // content-type check. A status that getPnaError maps to an error skips both the
                // type check and the body read.
                int statusCode = response.getStatusLine().getStatusCode();
                error = AuthManUtils.getPnaError(statusCode, response);
                if (error == null)
                    AuthManUtils.checkContentType(response, "application/x-ica", statusCode);
            } catch (AuthManException ica) {
                // An AuthManException from the status or content-type check becomes
                // ERROR_PNA_ICA_RESPONSE_UNEXPECTED. Being thrown inside the outer try, that
                // AMException then also reaches the outer catch.
                AppLog.error("PNAapi", AppLog.getStackTrace(ica));
                throw new AMException(ErrorType.ERROR_PNA_ICA_RESPONSE_UNEXPECTED, ica);
            }

            // The body is opened only when no PNA error was found, so content stays null
            // otherwise.
            if (error == null) {
                content = AuthManUtils.getContentStream(response, ErrorType.ERROR_PNA_ICA_RESPONSE_COPY_EXCEPTION);
            }
        } catch (AMException e) {
            // Failures from either inner step end up here and go to logAndRethrowDetailed with the
            // options, request and response.
            AuthManUtils.logAndRethrowDetailed(authManLoginOptions, httpRequest, response, e);
        }

        return new PNAResponse(content, error);
    }

    /**
     * @return pnAgent resource document
     */
    public PNAResponse getPNAResourceDocument(AuthHandler amProvider,
                                              AMParams.AMLoginOptions authManLoginOptions, HttpPostRequest httpRequest) throws
            AMException {

        // Follows the same flow as the POST ICA request, but a successful response must be
        // text/xml.
        HttpResponse response = AuthManUtils.executeRequest(amProvider, authManLoginOptions, httpRequest, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        PNAResponse.PNAError error = null;
        InputStream content = null;
        try {
            try {
                int statusCode = response.getStatusLine().getStatusCode();
                error = AuthManUtils.getPnaError(statusCode, response);
                if (error == null)
                    AuthManUtils.checkContentType(response, "text/xml", statusCode);
            } catch (AuthManException ica) {
                AppLog.error("PNAapi",
                        AppLog.getStackTrace(ica));
                throw new AMException(ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_RESPONSE_UNEXPECTED, ica);
            }

            if (error == null) {
                // Content is read only when getPnaError returned null. The resulting PNAResponse
                // holds either the stream or the error.
                content = AuthManUtils.getContentStream(response, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_RESPONSE_COPY_EXCEPTION);
            }
        } catch (AMException e) {
            AuthManUtils.logAndRethrowDetailed(authManLoginOptions, httpRequest, response, e);
        }
        return new PNAResponse(content, error);
    }

    /**
     * @return pnAgent ICA file from url
     */
    public PNAResponse getPNAICA(AuthHandler amProvider,
                                 AMParams.AMLoginOptions authManLoginOptions, HttpGetRequest httpRequest) throws
            AMException {
        // GET overload of the ICA request. It uses the same status, application/x-ica and body
        // steps as the POST version, but with URL-specific error types and logAndRethrowBasic for
        // failures.
        HttpResponse response = AuthManUtils.executeRequest(amProvider, authManLoginOptions, httpRequest, ErrorType.ERROR_PNA_ICA_URL_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_PNA_ICA_URL_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        PNAResponse.PNAError error = null;
        InputStream content = null;
        try {
            try {
                int statusCode = response.getStatusLine().getStatusCode();
                error = AuthManUtils.getPnaError(statusCode, response);

                if (error == null)
                    AuthManUtils.checkContentType(response, "application/x-ica", statusCode);

            } catch (AuthManException ica) {
                AppLog.error("PNAapi",
                        AppLog.getStackTrace(ica));
                throw new AMException(ErrorType.ERROR_PNA_ICA_URL_RESPONSE_UNEXPECTED, ica);
            }

            if (error == null) {
                content = AuthManUtils.getContentStream(response, ErrorType.ERROR_PNA_ICA_URL_RESPONSE_COPY_EXCEPTION);
            }
        } catch (AMException e) {
            AuthManUtils.logAndRethrowBasic(authManLoginOptions, httpRequest, response, e);
        }

        return new PNAResponse(content, error);
    }
}
