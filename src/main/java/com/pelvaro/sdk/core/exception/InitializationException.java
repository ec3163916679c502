package com.pelvaro.sdk.core.exception;

/**
 * The Core SDK could not set up one of its parts (such as logging).
 */
public class InitializationException extends RuntimeException {

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
