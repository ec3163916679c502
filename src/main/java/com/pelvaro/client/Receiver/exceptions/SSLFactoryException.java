/*
 * An IOException with a message and a cause; getSocketFactory throws it when socket factory setup
 * fails.
 */
package com.pelvaro.client.Receiver.exceptions;

import java.io.IOException;

public class SSLFactoryException extends IOException {
    public SSLFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
