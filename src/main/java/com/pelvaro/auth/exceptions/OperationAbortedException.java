package com.pelvaro.auth.exceptions;

/**
 * Additional exception type for cancellation operations.
 */
public class OperationAbortedException extends AuthManException {
    /**
     * Thrown when an operation is cancelled by program code rather than by the user, which uses
     * CancelledByUserException instead.
     */
    private static final long serialVersionUID = -6230719680602001980L;

    public OperationAbortedException(String message) {
        super(message);
    }
}
