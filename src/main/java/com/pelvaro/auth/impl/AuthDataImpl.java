package com.pelvaro.auth.impl;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.GatewayInfo;

import java.util.Objects;

public class AuthDataImpl implements AuthMan.StringSupplier {
    private final String token ;
    public AuthDataImpl() {
        token = null;
    }
    @Override
    public String getString() {
        return token;
    }
    /**
     * Checks only that a gateway is given; no token is kept, so getString returns null.
     */
    public AuthDataImpl(GatewayInfo gatewayInfo) {
        Objects.requireNonNull(gatewayInfo, "AgAuthDataImpl was given a null GatewayInfo");
        token = null;
    }
    /**
     * Requires a session and stores its session token; the other getter calls keep nothing.
     */
    public AuthDataImpl(AgSession session, String token) {
        Objects.requireNonNull(session, "AgAuthDataImpl was given a null AgSession");
        session.getSessionGateway().getUrl();
        session.getCookies();
        session.isVpnCapable();
        session.getVpnConfigFileLocation();
        this.token = session.getSessionToken();
    }
}
