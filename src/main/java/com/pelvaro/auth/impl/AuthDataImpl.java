/*
 * Supplies a token and a location string through the StringSupplier interface, with getString and
 * getContent both returning the same token. Only the session constructor fills the fields, taking
 * the session token and the VPN configuration file location from the session; the other two
 * constructors leave both null.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.GatewayInfo;

import java.util.Objects;

public class AuthDataImpl implements AuthMan.StringSupplier {
    private final String token ;
    private final String location;
    /**
     * Leaves both fields null, so every getter returns null for an instance built this way.
     */
    public AuthDataImpl() {
        token = null;
        location = null;
    }
    @Override
    public String getString() {
        return token;
    }

    @Override
    public String getContent() {
        return token;
    }

    @Override
    public String getLocation() {
        return location;
    }
    public AuthDataImpl(GatewayInfo gatewayInfo) {
        Objects.requireNonNull(gatewayInfo, "AgAuthDataImpl was given a null GatewayInfo");
        token = null;
        location = null;
    }
    /**
     * Requires a session and keeps its session token and its configuration file location.
     */
    public AuthDataImpl(AgSession session, String token) {
        Objects.requireNonNull(session, "AgAuthDataImpl was given a null AgSession");
        session.getSessionGateway().getUrl();
        session.getCookies();
        session.isVpnCapable();
        this.location = session.getVpnConfigFileLocation();
        this.token = session.getSessionToken();
    }
}
