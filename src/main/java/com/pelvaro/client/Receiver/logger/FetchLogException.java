/*
 * Checked exception that carries either a text message or another exception as its cause.
 */
package com.pelvaro.client.Receiver.logger;

public class FetchLogException extends Exception {
    private static final long serialVersionUID = 1L;

    public FetchLogException(String message) {
        super(message);
    }

    public FetchLogException(Exception e) {
        super(e);
    }
}
