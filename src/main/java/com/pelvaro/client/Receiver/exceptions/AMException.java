/*
 * Wraps a caught exception with an ErrorType, so callers can branch on the category and still
 * reach the original exception. The original exception is also passed to the superclass as the
 * cause.
 */
package com.pelvaro.client.Receiver.exceptions;

import com.pelvaro.client.Receiver.config.ErrorType;

/**
 * This will include the Exception type and the original exception
 */
public class AMException extends Exception {

    private final ErrorType type;
    private final Exception mOriginalException;

    public AMException(ErrorType type, Exception originalException) {
        super(originalException);
        this.type = type;
        mOriginalException = originalException;
    }

    public Exception getOriginalException() {
        return mOriginalException;
    }

    public ErrorType getType() {
        return type;
    }

    /**
     * Same as the two-argument constructor, with a detail message added; the type and the cause
     * are stored the same way.
     */
    public AMException(ErrorType type, String detailMessage, Exception originalException) {
        super(detailMessage, originalException);
        this.type = type;
        mOriginalException = originalException;
    }

}
