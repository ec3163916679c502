package com.pelvaro.client.Receiver.exceptions;

/**
 * Thrown by the document parsers when a store document can't be read.
 */
public class ParserException extends Exception {

    public ParserException(String message) {
        super(message);
    }

    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
