package com.pelvaro.mvpn.mitm2;

import java.io.IOException;

/**
 * The gateway refused a proxied request (an expired session, for one); the detail is handed to
 * the proxy manager.
 */
public class GatewayException extends IOException {
    private final String detail;

    public GatewayException(String detail) {
        super(detail);
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }
}
