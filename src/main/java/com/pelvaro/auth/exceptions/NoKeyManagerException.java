/*
 * Signals that certificate logon to a gateway failed for lack of a KeyManager.
 */
package com.pelvaro.auth.exceptions;

public class NoKeyManagerException extends AuthManException {
    private static final long serialVersionUID = -4532743128746839716L;

    public NoKeyManagerException(String theMessage) {
        super(theMessage);
    }
}
