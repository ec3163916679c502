package com.pelvaro.client.Receiver.common;

/**
 * Reported through a stream's error channel when a session (the gateway's NGS session) can't be
 * had.
 */
public class SessionFailedError extends Exception {

    public SessionFailedError(String message) {
        super(message);
    }
}
