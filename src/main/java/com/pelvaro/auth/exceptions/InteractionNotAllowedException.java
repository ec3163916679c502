/*
 * Signals that user interaction was needed but the request flags forbid it.
 */
package com.pelvaro.auth.exceptions;

public class InteractionNotAllowedException extends AuthManException {
    private static final long serialVersionUID = -7343839370966737565L;

    protected InteractionNotAllowedException(String theMessage) {
        super(theMessage);
    }
}
