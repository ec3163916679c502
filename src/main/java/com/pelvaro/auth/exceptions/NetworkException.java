/*
 * Signals a network or connectivity failure; the two-argument constructor records the underlying
 * exception as its cause.
 */
package com.pelvaro.auth.exceptions;

public class NetworkException extends AuthManException {
    private static final long serialVersionUID = -6141187988030800846L;

    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
