/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package com.pelvaro.client.Receiver.exceptions;

public class CitrixApplicationException extends RuntimeException {

    public CitrixApplicationException(final String message) {
        super(message);
    }
}
