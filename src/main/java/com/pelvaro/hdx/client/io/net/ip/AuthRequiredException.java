package com.pelvaro.hdx.client.io.net.ip;

import java.io.IOException;

/**
 * Thrown when authentication is required by the server
 * in order to access the resource.
 * @see AuthHeaderParser
 */
public class AuthRequiredException extends IOException {

    public final AuthHeaderParser parser;

    /**
     * Package-private, so only this package can raise it, carrying the parsed challenge for the
     * caller to answer.
     */
    AuthRequiredException(AuthHeaderParser authParser) {
        parser = authParser;
    }
}
