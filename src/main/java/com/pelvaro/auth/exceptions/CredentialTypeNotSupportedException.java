/*
 * Signals an unsupported credential type; it carries only its message, with no cause attached.
 */
package com.pelvaro.auth.exceptions;

public class CredentialTypeNotSupportedException extends AuthManException {
    private static final long serialVersionUID = 88395679500190622L;

    public CredentialTypeNotSupportedException(String theMessage) {
        super(theMessage);
    }
}
