/*
 * Signals a user-cancelled operation; AuthManException.cancelledByUser logs the message and builds
 * one.
 */
package com.pelvaro.auth.exceptions;

public class CancelledByUserException extends AuthManException {
    private static final long serialVersionUID = 7945026305598051070L;

    public CancelledByUserException(String theMessage) {
        super(theMessage);
    }
}
