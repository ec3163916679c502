package com.pelvaro.mvpn.exception;

/** Thrown when a call needs the network tunnel and it has not been started. */
public class NetworkTunnelNotStartedException extends MvpnException {
    public NetworkTunnelNotStartedException(String message) {
        super(message);
    }
}
