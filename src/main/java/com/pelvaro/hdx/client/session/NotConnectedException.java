package com.pelvaro.hdx.client.session;

/**
 * Thrown by Session when an operation needs a stack and none exists.
 */
public class NotConnectedException extends Exception {
    NotConnectedException(String msg) {
        super(msg);
    }
}
