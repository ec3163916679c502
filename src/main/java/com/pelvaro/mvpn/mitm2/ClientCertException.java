package com.pelvaro.mvpn.mitm2;

import javax.net.ssl.SSLException;

/**
 * The target asked for a client certificate that the proxy cannot give; the request is retried
 * on a direct connection.
 */
public class ClientCertException extends SSLException {
    public ClientCertException(String message) {
        super(message);
    }
}
