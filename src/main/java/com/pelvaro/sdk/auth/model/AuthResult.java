package com.pelvaro.sdk.auth.model;

import com.pelvaro.sdk.auth.exception.AuthenticationException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * What AuthSDK answers for an AuthRequest: the token on SUCCESS, the server's own answer on
 * FAILURE_RESPONSE, the error otherwise.
 * Getters are written out: Kotlin callers compile against this source, where Lombok's don't exist.
 */
public class AuthResult {

    public enum AuthResultStatus { SUCCESS, FAILURE, FAILURE_RESPONSE, CANCELLED, CANCELLED_APP_IN_BACKGROUND }

    private final AuthResultStatus status;
    private final String token;
    private final Response failureResponse;
    private final ResponseBody failureResponseBody;
    private final AuthenticationException exception;

    public AuthResult(AuthResultStatus status, String token, Response failureResponse,
                      ResponseBody failureResponseBody, AuthenticationException exception) {
        this.status = status;
        this.token = token;
        this.failureResponse = failureResponse;
        this.failureResponseBody = failureResponseBody;
        this.exception = exception;
    }

    public AuthResultStatus getStatus() { return status; }

    public String getToken() { return token; }

    public Response getFailureResponse() { return failureResponse; }

    public ResponseBody getFailureResponseBody() { return failureResponseBody; }

    public AuthenticationException getException() { return exception; }
}
