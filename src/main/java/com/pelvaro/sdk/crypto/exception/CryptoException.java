package com.pelvaro.sdk.crypto.exception;

/**
 * Thrown by the crypto implementations; wraps the cause or carries a message.
 */
public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
