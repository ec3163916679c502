/*
 * Signals malformed data; AuthManException.formatError builds it and can attach an inner cause.
 */
package com.pelvaro.auth.exceptions;

public class FormatException extends AuthManException {
    private static final long serialVersionUID = -4958679240822242931L;

    FormatException(String theMessage) {
        super(theMessage);
    }
}
