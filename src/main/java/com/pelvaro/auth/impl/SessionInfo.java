/*
 * Plain mutable record of one session's gateway, proxy and protocol settings, logon flags and VPN
 * details, filled and read field by field.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;

public class SessionInfo {
    public AMUrl gateway;
    public GatewayProxyMode proxyMode;
    public AGAuthProtocolType protocolType;
    public AMUrl formsLogoffUrl;
    public boolean passwordLogon;
    public boolean anonLogon;
    public boolean vpnCapable;
    public String vpnConfigFileLocation;
    public String label;
    public String extraInfo;

    /**
     * Formats through AuthUtils.format, so Locale.US applies; label and extraInfo are left out of
     * the text.
     */
    @Override
    public String toString() {
        return AuthUtils.format("Session gateway='%s' Proxy mode='%s' ProtocolType='%s' FormsLogoffUrl='%s' PasswordLogon=%s " +
                "AnonLogon=%s VPN capable=%s VpnConfigFileLocation='%s'",
                gateway,
                proxyMode,
                protocolType, formsLogoffUrl,
                passwordLogon,
                anonLogon,
                vpnCapable,
                vpnConfigFileLocation);
    }
}
