/*
 * Signals denied access; AuthManException.accessDenied logs the message, then builds one.
 */
package com.pelvaro.auth.exceptions;

public class AccessDeniedException extends AuthManException {
    private static final long serialVersionUID = -5734942186726716480L;

    public AccessDeniedException(String theMessage) {
        super(theMessage);
    }
}
