/*
 * Signals a missing or invalid argument; only this package can construct it, through
 * AuthManException.badArgument.
 */
package com.pelvaro.auth.exceptions;

public class BadArgumentException extends AuthManException {
    private static final long serialVersionUID = 383542189500190622L;

    BadArgumentException(String theMessage) {
        super(theMessage);
    }
}
