/*
 * Sends a demo-account registration request through the authentication handler and returns the
 * JSON response body as a stream.
 */
package com.pelvaro.client.Receiver.repository.authMan.api;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils;

import app.auth.AuthHandler;

import java.io.InputStream;

import app.cookie.HttpPostRequest;

import org.apache.http.HttpResponse;

public class DemoApi {


    /**
     * @return Json stream for demo account
     */
    public InputStream registerDemoAccount(AuthHandler amProvider,
                                           AMParams.AMLoginOptions authManLoginOptions, HttpPostRequest httpRequest)
            throws AMException {
        // Failures while creating the request and while executing it are each mapped to their own
        // demo-register error type.
        HttpResponse response = AuthManUtils.executeRequest(amProvider, authManLoginOptions, httpRequest, ErrorType.ERROR_DEMO_REGISTER_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_DEMO_REGISTER_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        InputStream content = null;
        try {
            // The response must have a JSON content type before the body is read. A failure in the
            // check or in the read is passed to logAndRethrowDetailed together with the options,
            // request and response.
            AuthManUtils.checkResponse(response, "application/json", ErrorType.ERROR_DEMO_REGISTER_RESPONSE_UNEXPECTED);

            content = AuthManUtils.getContentStream(response, ErrorType.ERROR_DEMO_REGISTER_RESPONSE_COPY_EXCEPTION);
        } catch (AMException e) {
            AuthManUtils.logAndRethrowDetailed(authManLoginOptions, httpRequest, response, e);
        }
        return content;
    }

}
