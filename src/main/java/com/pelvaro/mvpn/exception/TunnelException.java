package com.pelvaro.mvpn.exception;

/** The tunnel could not be set up: a bad configuration or a socket factory that cannot be made. */
public class TunnelException extends MvpnException {
    public TunnelException(String message) {
        super(message);
    }
}
