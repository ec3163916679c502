/*
 * Reads proxy, bypass-list, SSL and CGP settings from a PropertySource once, in the constructor,
 * and exposes them through getters. Most keys are looked up plainly first and then under the key
 * built from "user", "WFClient" and the same name. Boolean flags are true when either lookup is
 * true, except PermitCGP, which needs both. The debug flag is read first because later readers
 * print diagnostics when it is set. readProxySettings picks the proxy type, runs the reader for
 * that type to fill proxy and credentials, then reads the exclusion list regardless of type.
 */
package com.pelvaro.hdx.client.io.net.ip;

import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

public final class ProxySettings {
    private boolean debug = false;
    private HostPort proxy;
    private String username;
    private String password;
    private ExclusionMatcher exclusions = null;
    private String scriptUrl;
    private boolean permitCgp;
    private HostPort cgpAddress;
    private boolean cgpSecurityTicket;
    private long parallelConnectDelay;
    private long connectIntervalBackground;
    private String hdxOverUdp;
    private final int proxyType;
    private final SSLConfig config;
    private boolean ntlmOnWin98 = false;
    private boolean useFqdn = false;

    public ProxySettings(PropertySource propertySource) {
        this.debug = PropertySource.PropertyReader.getBoolean(propertySource, "ProxyDebug", false)
                || PropertySource.PropertyReader.getBoolean(propertySource, PropertySource.PropertyReader.buildKey("user", "WFClient", "ProxyDebug"), false);
        this.ntlmOnWin98 = PropertySource.PropertyReader.getBoolean(propertySource, "EnableNTLMonWindows98", false)
                || PropertySource.PropertyReader.getBoolean(propertySource, PropertySource.PropertyReader.buildKey("user", "WFClient", "EnableNTLMonWindows98"), false);
        this.useFqdn = PropertySource.PropertyReader.getBoolean(propertySource, "ProxyUseFQDN", false)
                || PropertySource.PropertyReader.getBoolean(propertySource, PropertySource.PropertyReader.buildKey("user", "WFClient", "ProxyUseFQDN"), false);
        DebugFlag.setEnabled(this.debug);
        // proxyType is final and set here. The per-type readers called from here also fill proxy,
        // username, password or scriptUrl.
        this.proxyType = readProxySettings(propertySource);
        this.config = new SSLConfig(propertySource);
        readCgpSettings(propertySource);
    }

    /**
     * Matches the ProxyType text case-insensitively: Auto gives 7, Socks 1, SocksV4 2, SocksV5 3,
     * Secure 4 and Script 5. An absent or unrecognized value falls through to
     * ICASOCKSProtocolVersion.
     */
    private int readProxyType(PropertySource propertySource) {
        String property = propertySource.getProperty("ProxyType");
        if (property == null) {
            property = propertySource.getProperty(PropertySource.PropertyReader.buildKey("user", "WFClient", "ProxyType"));
        }
        boolean debugEnabled = this.debug;
        if (debugEnabled) {
            System.out.println("ProxyType read from the profile is " + property);
        }
        if (property != null) {
            if (property.equalsIgnoreCase("Auto")) {
                return 7;
            }
            if (property.equalsIgnoreCase("Socks")) {
                return 1;
            }
            if (property.equalsIgnoreCase("SocksV4")) {
                return 2;
            }
            if (property.equalsIgnoreCase("SocksV5")) {
                return 3;
            }
            if (property.equalsIgnoreCase("Secure")) {
                return 4;
            }
            if (property.equalsIgnoreCase("Script")) {
                return 5;
            }
        }
        // -2 is the default for a missing key and triggers the user-section lookup. -1, or a key
        // still missing after that lookup, gives type 0.
        int socksVersion = PropertySource.PropertyReader.getInt(propertySource, "ICASOCKSProtocolVersion", 10, -2);
        if (socksVersion == -2) {
            socksVersion = PropertySource.PropertyReader.getInt(propertySource, PropertySource.PropertyReader.buildKey("user", "WFClient", "ICASOCKSProtocolVersion"), 10, -2);
        }
        if (debugEnabled) {
            System.out.println("Socks Version = " + socksVersion);
        }
        if (socksVersion == -2 || socksVersion == -1) {
            return 0;
        }
        // Old-style SOCKS settings are flagged with the sign bit
        if (socksVersion != 4) {
            // Example: version 4 gives -2147483646 (sign bit plus 2), version 5 gives -2147483645
            // (sign bit plus 3), and any other version gives -2147483647 (sign bit plus 1).
            if (socksVersion != 5) {
                return -2147483647;
            }
            return -2147483645;
        }
        return -2147483646;
    }

    private int autoProxyType() {
        return 8;
    }

    private void readCgpSettings(PropertySource propertySource) {
        String address = propertySource.getProperty("CGPAddress");
        // Both values are parsed in base 10 and read only from the plain keys, with defaults 2000
        // and 300000.
        this.parallelConnectDelay = PropertySource.PropertyReader.getLong(propertySource, "CGPParallelConnectTCPDelay", 10, 2000L);
        this.connectIntervalBackground = PropertySource.PropertyReader.getLong(propertySource, "CGPConnectIntervalBackground", 10, 300000L);
        // Read only from the plain key. isHdxOverUdpPreferred is true only for "preferred", in any
        // case.
        this.hdxOverUdp = PropertySource.PropertyReader.getString(propertySource, "HDXoverUDP", "off");
        // CGPAddress falls back to the user section only when it is absent, not when it is empty,
        // and ends as "" if both lookups miss.
        if (address == null) {
            address = PropertySource.PropertyReader.getString(propertySource, PropertySource.PropertyReader.buildKey("user", "WFClient", "CGPAddress"), "");
        }
        this.cgpAddress = new HostPort(address, 2598);
        PropertySource.PropertyReader.getInt(propertySource, "SessionReliabilityTTL", 10,
                PropertySource.PropertyReader.getInt(propertySource, PropertySource.PropertyReader.buildKey("user", "WFClient", "SessionReliabilityTTL"), 10, 180));
        this.cgpSecurityTicket = PropertySource.PropertyReader.getBoolean(propertySource, "CGPSecurityTicket", false) || PropertySource.PropertyReader.getBoolean(propertySource, PropertySource.PropertyReader.buildKey("user", "WFClient", "CGPSecurityTicket"), false);
        // PermitCGP defaults to true, and a false value in either location turns it off.
        this.permitCgp = PropertySource.PropertyReader.getBoolean(propertySource, "PermitCGP", true) && PropertySource.PropertyReader.getBoolean(propertySource, PropertySource.PropertyReader.buildKey("user", "WFClient", "PermitCGP"), true);
    }

    private void readExclusions(PropertySource propertySource) {
        String property = propertySource.getProperty("ProxyExcludeList");
        if (property == null) {
            property = propertySource.getProperty(PropertySource.PropertyReader.buildKey("user", "WFClient", "ProxyExcludeList"));
        }
        // The primary list falls back only when absent, so an empty primary value yields no
        // exclusions. exclusions stays null when there is no list, so getExclusions can return
        // null.
        if (!HdxUtil.isNullOrEmpty(property)) {
            createExclusions(property);
        }
        if (this.debug) {
            System.out.println("readGeneralProxySettings() >>>>>>  bypassList = " + property);
        }
    }

    private void readHttpSettings(PropertySource propertySource) {
        if (this.debug) {
            System.out.println("readHTTPSettings() >>>>>> ");
        }
        readProxyHost(propertySource, 80);
        readCredentials(propertySource);
    }

    private void readOldSocksSettings(PropertySource propertySource) {
        int port;
        // Username and password fall back to the user section only when the plain key is absent,
        // so an empty value is kept.
        String user = propertySource.getProperty("ICASOCKSrfc1929UserName");
        this.username = user;
        if (user == null) {
            this.username = propertySource.getProperty(PropertySource.PropertyReader.buildKey("user", "WFClient", "ICASOCKSrfc1929UserName"));
        }
        String secret = propertySource.getProperty("ICASOCKSrfc1929Password");
        this.password = secret;
        if (secret == null) {
            this.password = propertySource.getProperty(PropertySource.PropertyReader.buildKey("user", "WFClient", "ICASOCKSrfc1929Password"));
        }
        String proxyHost = propertySource.getProperty("ICASOCKSProxyHost");
        // Unlike the credentials, the host falls back when empty as well as when absent.
        if (HdxUtil.isNullOrEmpty(proxyHost)) {
            proxyHost = propertySource.getProperty(PropertySource.PropertyReader.buildKey("user", "WFClient", "ICASOCKSProxyHost"));
        }
        if (!HdxUtil.isNullOrEmpty(proxyHost)) {
            // The port is looked up only when a host is set. -1 marks a missing plain key, and the
            // user key is then read with 1080 as its default. With no host, the port is 1080.
            port = PropertySource.PropertyReader.getInt(propertySource, "ICASOCKSProxyPortNumber", 10, -1);
            if (port == -1) {
                port = PropertySource.PropertyReader.getInt(propertySource, PropertySource.PropertyReader.buildKey("user", "WFClient", "ICASOCKSProxyPortNumber"), 10, 1080);
            }
        } else {
            port = 1080;
        }
        if (this.debug) {
            System.out.println("readOldSOCKSSettings() >>>>>>  proxyHostname = " + proxyHost);
            System.out.println("readOldSOCKSSettings() >>>>>>  proxyPort = " + port);
        }
        // proxyHost may be null or empty here when neither key has a value.
        this.proxy = new HostPort(proxyHost, port, false);
    }

    private void readProxyHost(PropertySource propertySource, int port) {
        String property = propertySource.getProperty("ProxyHost");
        if (HdxUtil.isNullOrEmpty(property)) {
            property = PropertySource.PropertyReader.getString(propertySource, PropertySource.PropertyReader.buildKey("user", "WFClient", "ProxyHost"), "");
        }
        if (this.debug) {
            System.out.println("readProxyHost() >>>>>>  proxyHostname = " + property);
            System.out.println("readProxyHost() >>>>>>  proxyPort = " + port);
        }
        this.proxy = new HostPort(property, port);
    }

    /**
     * 1, 2 and 3 read ProxyHost with port 1080 plus credentials, and 4 reads ProxyHost with port
     * 80 plus credentials. 5 reads only the script URL, and 7 becomes 8 without reading a host.
     * The sign-flagged codes read the old SOCKS keys. 0 reads nothing, leaving proxy, username and
     * password null.
     */
    private int readProxySettings(PropertySource propertySource) {
        int type = readProxyType(propertySource);
        if (type != 1 && type != 2 && type != 3) {
            if (type != 4) {
                if (type != 5) {
                    if (type != 7) {
                        switch (type) {
                            case -2147483647:
                            case -2147483646:
                            case -2147483645:
                                // Clearing the sign bit maps the old-style codes back to 1, 2 or
                                // 3, the same values as the named SOCKS types.
                                type &= Integer.MAX_VALUE;
                                readOldSocksSettings(propertySource);
                                break;
                            default:
                                break;
                        }
                    } else {
                        type = autoProxyType();
                    }
                } else {
                    readScriptSettings(propertySource);
                }
            } else {
                readHttpSettings(propertySource);
            }
        } else {
            readSocksSettings(propertySource);
        }
        // Runs for every type, including 0, so a bypass list is kept even without a proxy.
        readExclusions(propertySource);
        return type;
    }

    private void readCredentials(PropertySource propertySource) {
        // Same absent-only fallback as the old SOCKS credentials: an empty plain value is kept.
        String user = propertySource.getProperty("ProxyUsername");
        this.username = user;
        if (user == null) {
            this.username = propertySource.getProperty(PropertySource.PropertyReader.buildKey("user", "WFClient", "ProxyUsername"));
        }
        String secret = propertySource.getProperty("ProxyPassword");
        this.password = secret;
        if (secret == null) {
            this.password = propertySource.getProperty(PropertySource.PropertyReader.buildKey("user", "WFClient", "ProxyPassword"));
        }
    }

    private void readSocksSettings(PropertySource propertySource) {
        if (this.debug) {
            System.out.println("readSOCKSSettings() >>>>>> ");
        }
        readProxyHost(propertySource, 1080);
        readCredentials(propertySource);
    }

    private void readScriptSettings(PropertySource propertySource) {
        String property = propertySource.getProperty("ProxyAutoConfigURL");
        this.scriptUrl = property;
        // Unlike the credentials, the URL falls back when empty as well as when absent.
        if (HdxUtil.isNullOrEmpty(property)) {
            this.scriptUrl = propertySource.getProperty(PropertySource.PropertyReader.buildKey("user", "WFClient", "ProxyAutoConfigURL"));
        }
        if (this.debug) {
            System.out.println("readScriptSettings() >>>>>>  proxyScriptURL = " + this.scriptUrl);
        }
    }

    private void createExclusions(String excludeList) {
        this.exclusions = new ExclusionMatcher(excludeList);
    }

    public boolean isUseFqdn() {
        return this.useFqdn;
    }

    public boolean isNtlmOnWin98() {
        return this.ntlmOnWin98;
    }

    public long getConnectIntervalBackground() {
        return this.connectIntervalBackground;
    }

    public HostPort getCgpAddress() {
        return this.cgpAddress;
    }

    public long getParallelConnectDelay() {
        return this.parallelConnectDelay;
    }

    public ExclusionMatcher getExclusions() {
        return this.exclusions;
    }

    public HostPort getProxy() {
        return this.proxy;
    }

    public String getPassword() {
        return this.password;
    }

    public int getProxyType() {
        return this.proxyType;
    }

    public String getUsername() {
        return this.username;
    }

    public SSLConfig getConfig() {
        return this.config;
    }

    public boolean isPermitCgp() {
        return this.permitCgp;
    }

    public boolean isCgpSecurityTicket() {
        return this.cgpSecurityTicket;
    }

    public boolean isHdxOverUdpPreferred() {
        String value = this.hdxOverUdp;
        return value != null && value.equalsIgnoreCase("preferred");
    }

    public boolean isReliable() {
        return this.config.isEnabled();
    }
}
