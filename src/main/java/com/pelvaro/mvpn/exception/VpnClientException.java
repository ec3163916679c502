package com.pelvaro.mvpn.exception;

import java.io.IOException;

/** The proxy's client connection failed in the VPN client itself; the proxy drops that connection. */
public class VpnClientException extends IOException {
    public VpnClientException(String message) {
        super(message);
    }
}
