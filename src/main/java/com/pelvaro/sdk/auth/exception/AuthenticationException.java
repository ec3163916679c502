package com.pelvaro.sdk.auth.exception;

/** Thrown or carried by AuthSDK when authentication fails; the cause is the library's error. */
public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }
}
