/*
 * Base class for the micro-VPN settings. Subclasses fill the protected fields and supply reset,
 * refresh and the VPN SDK mode from properties, while this class holds the shared JSON form and
 * the accessors. The JSON constructor reads back the keys that toJSONObject writes, so a
 * configuration rebuilt from storage restores the same values. Enum fields are stored by name and
 * come back null when the name is missing or unknown, except vpnSdkMode, which falls back to
 * APACHE_HTTP. Pinned keys, the default proxy exclusion list and the split-tunnel rules are not
 * part of the JSON.
 */
package com.pelvaro.sdk.appcore.model;

import android.content.Context;

import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.apputils.model.ExtJsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the micro-VPN needs to reach the gateway: its address and host, the session cookie, the
 * split-tunnel lists and modes, and the policies that shape network access. Each kind of managed
 * client builds it its own way; it is stored as JSON under KEY_TUNNEL_CONFIGURATION.
 */
public abstract class TunnelConfiguration implements ExtJsonObject.IObjectWriter {

    public static final String KEY_TUNNEL_CONFIGURATION = "TunnelConfiguration";

    /**
     * Accepts labels of letters, digits and hyphens joined by dots, with an optional leading "*.".
     * "*.corp.example" and "intranet" match. "*corp", "a..b" and "a_b" do not.
     */
    private static final Pattern DOMAIN_PATTERN = Pattern.compile("^(\\*\\.)?[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*$");

    protected String agHost;
    protected String gatewayAddress;
    protected String cookie;
    protected boolean cookieExpired;
    protected String userAgent;
    protected long expiration;
    protected boolean debugEnabled;
    protected boolean trustAllCerts;
    protected boolean fipsMode;
    protected boolean secureHubTunnelConfig;
    protected SplitTunnelRules.SplitTunnelMode nsSplitTunnelMode;
    protected List<String> nsIntranetIpList;
    protected List<String> nsIntranetAppList;
    protected List<String> nsSuffixList;
    protected List<String> tunnelExcludeIpList;
    protected List<String> tunnelExcludeDomainList;
    protected ArrayList<String> mvpnExcludeDomains;
    protected ArrayList<String> backgroundServices;
    protected PolicyHelper.ManagementMode managementMode;
    protected PolicyHelper.MamSdkMvpnNetworkAccess mvpnNetworkAccess;
    /**
     * Used for a new object and whenever stored JSON has no valid mode name.
     */
    protected VpnSdkMode vpnSdkMode = VpnSdkMode.APACHE_HTTP;
    protected List<String> proxyExclusionList;
    /**
     * Starts as an immutable empty list, so the base getVpnExclusionListFromProperties returns an
     * empty list rather than null until a subclass sets one.
     */
    private List<String> defaultProxyExclusionList = Collections.emptyList();
    protected java.util.HashMap<String, ArrayList<String>> pinnedPublicKeys;
    protected byte[] userAcceptedCertKeyStore;
    protected char[] userAcceptedCertKeyStorePassword;
    /**
     * Built from this object the first time getSplitTunnelRules is called, then reused.
     * setSplitTunnelRules replaces it.
     */
    private SplitTunnelRules splitTunnelRules;

    protected TunnelConfiguration() {
    }

    /**
     * Missing string keys become null, missing booleans false and missing longs 0.
     */
    protected TunnelConfiguration(String json) throws JSONException {
        ExtJsonObject o = new ExtJsonObject(json);
        agHost = o.optString("agHost", null);
        gatewayAddress = o.optString("gatewayAddress", null);
        cookie = o.optString("cookie", null);
        cookieExpired = o.optBoolean("cookieExpired");
        userAgent = o.optString("userAgent", null);
        expiration = o.optLong("expiration");
        debugEnabled = o.optBoolean("debugEnabled");
        trustAllCerts = o.optBoolean("trustAllCerts");
        fipsMode = o.optBoolean("fipsMode");
        secureHubTunnelConfig = o.optBoolean("secureHubTunnelConfig");
        // An absent or unknown name leaves the split-tunnel mode null.
        nsSplitTunnelMode = enumOf(SplitTunnelRules.SplitTunnelMode.class, o.optString("nsSplitTunnelMode", null));
        nsIntranetIpList = o.optArrayListString("nsIntranetIpList");
        nsIntranetAppList = o.optArrayListString("nsIntranetAppList");
        nsSuffixList = o.optArrayListString("nsSuffixList");
        tunnelExcludeIpList = o.optArrayListString("tunnelExcludeIpList");
        tunnelExcludeDomainList = o.optArrayListString("tunnelExcludeDomainList");
        mvpnExcludeDomains = o.optArrayListString("mvpnExcludeDomains");
        backgroundServices = o.optArrayListString("backgroundServices");
        managementMode = enumOf(PolicyHelper.ManagementMode.class, o.optString("managementMode", null));
        mvpnNetworkAccess = enumOf(PolicyHelper.MamSdkMvpnNetworkAccess.class, o.optString("mvpnNetworkAccess", null));
        VpnSdkMode mode = enumOf(VpnSdkMode.class, o.optString("vpnSdkMode", null));
        // Only vpnSdkMode has a fallback, so after this constructor it is never null.
        vpnSdkMode = mode != null ? mode : VpnSdkMode.APACHE_HTTP;
        proxyExclusionList = o.optArrayListString("proxyExclusionList");
        userAcceptedCertKeyStore = o.optByteArray("userAcceptedCertKeyStore");
        userAcceptedCertKeyStorePassword = o.optCharArray("userAcceptedCertKeyStorePassword");
    }

    /**
     * Turns an absent name, or one the enum lacks, into null instead of throwing. Enum.valueOf is
     * case-sensitive: "SDKApp" gives ManagementMode.SDKApp, but "sdkapp" gives null.
     */
    private static <E extends Enum<E>> E enumOf(Class<E> type, String name) {
        try {
            return name == null ? null : Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The tunnel configuration of the client that manages this app. */
    public static TunnelConfiguration getInstance(Context context) {
        // Delegates to the MamSdk instance for this context and returns the configuration it
        // holds.
        return MamSdk.getInstance(context, null).getTunnelConfiguration();
    }

    public abstract void resetConfig();

    /**
     * The base version ignores properties and returns the default list, which stays empty until
     * setDefaultProxyExclusionList is called.
     */
    public List<String> getVpnExclusionListFromProperties(Map<String, String> properties) {
        return getDefaultProxyExclusionList();
    }

    public abstract VpnSdkMode getVpnSdkModeFromProperties(Map<String, String> properties);

    public abstract TunnelConfiguration refreshTunnelConfiguration(Context context) throws MamSdkException;

    public boolean isSDKAppMode() {
        // The base answer is false. Subclasses may override it.
        return false;
    }

    /** Keeps the well-formed domain names (optionally "*."-prefixed) of a comma-separated list. */
    protected List<String> validateDomainList(String domains) {
        // splitList splits on commas or semicolons and trims each entry before matching. For
        // example, "a.com; *.b.com, bad_host" keeps [a.com, *.b.com], and bad_host fails on its
        // underscore.
        List<String> valid = new ArrayList<>();
        for (String domain : PolicyHelper.splitList(domains)) {
            if (DOMAIN_PATTERN.matcher(domain).matches()) {
                valid.add(domain);
            }
        }
        return valid;
    }

    public boolean isValidCookie() {
        // A cookie counts only if it is non-empty and not flagged expired. The expiration value is
        // not consulted here.
        return cookie != null && !cookie.isEmpty() && !cookieExpired;
    }

    public SplitTunnelRules getSplitTunnelRules() {
        // The rules are built from this configuration once and then returned on every later call.
        if (splitTunnelRules == null) {
            splitTunnelRules = new SplitTunnelRules(this);
        }
        return splitTunnelRules;
    }

    public void setSplitTunnelRules(SplitTunnelRules splitTunnelRules) { this.splitTunnelRules = splitTunnelRules; }
    public String getAgHost() { return agHost; }
    public void setAgHost(String agHost) { this.agHost = agHost; }
    public String getAgAddress() { return gatewayAddress; }
    public void setAgAddress(String agAddress) { this.gatewayAddress = agAddress; }
    /**
     * getUrl and getAgAddress both return the gateway address field.
     */
    public String getUrl() { return gatewayAddress; }
    public String getCookie() { return cookie; }
    public void setCookie(String cookie) { this.cookie = cookie; }
    public boolean isCookieExpired() { return cookieExpired; }
    public void setCookieExpired(boolean cookieExpired) { this.cookieExpired = cookieExpired; }
    public String getUserAgent() { return userAgent; }
    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
    public long getExpiration() { return expiration; }
    public void setExpiration(long expiration) { this.expiration = expiration; }
    public boolean isDebugEnabled() { return debugEnabled; }
    public void setDebugEnabled(boolean debugEnabled) { this.debugEnabled = debugEnabled; }
    public boolean isTrustAllCerts() { return trustAllCerts; }
    public void setTrustAllCerts(boolean trustAllCerts) { this.trustAllCerts = trustAllCerts; }
    public boolean isFipsMode() { return fipsMode; }
    public void setFipsMode(boolean fipsMode) { this.fipsMode = fipsMode; }
    public boolean isSecureHubTunnelConfig() { return secureHubTunnelConfig; }
    public SplitTunnelRules.SplitTunnelMode getNsSplitTunnelMode() { return nsSplitTunnelMode; }
    public void setNsSplitTunnelMode(SplitTunnelRules.SplitTunnelMode mode) { this.nsSplitTunnelMode = mode; }
    public List<String> getNsIntranetIpList() { return nsIntranetIpList; }
    public void setNsIntranetIpList(List<String> list) { this.nsIntranetIpList = list; }
    public List<String> getNsIntranetAppList() { return nsIntranetAppList; }
    public void setNsIntranetAppList(List<String> list) { this.nsIntranetAppList = list; }
    public List<String> getNsSuffixList() { return nsSuffixList; }
    public void setNsSuffixList(List<String> list) { this.nsSuffixList = list; }
    public List<String> getTunnelExcludeIpList() { return tunnelExcludeIpList; }
    public List<String> getTunnelExcludeDomainList() { return tunnelExcludeDomainList; }
    public void setTunnelExcludeDomainList(List<String> list) { this.tunnelExcludeDomainList = list; }
    /**
     * These accessors read and write mvpnExcludeDomains and backgroundServices under different
     * names.
     */
    public ArrayList<String> getXmsReverseExcludedDomainList() { return mvpnExcludeDomains; }
    public void setXmsReverseExcludedDomainList(ArrayList<String> list) { this.mvpnExcludeDomains = list; }
    public ArrayList<String> getXmsBackgroundServices() { return backgroundServices; }
    public void setXmsBackgroundServices(ArrayList<String> list) { this.backgroundServices = list; }
    public PolicyHelper.ManagementMode getManagementMode() { return managementMode; }
    public void setManagementMode(PolicyHelper.ManagementMode mode) { this.managementMode = mode; }
    public PolicyHelper.MamSdkMvpnNetworkAccess getMvpnNetworkAccess() { return mvpnNetworkAccess; }
    public void setMvpnNetworkAccess(PolicyHelper.MamSdkMvpnNetworkAccess access) { this.mvpnNetworkAccess = access; }
    public VpnSdkMode getVpnSdkMode() { return vpnSdkMode; }
    public void setVpnSdkMode(VpnSdkMode mode) { this.vpnSdkMode = mode; }
    public List<String> getProxyExclusionList() { return proxyExclusionList; }
    public void setProxyExclusionList(List<String> list) { this.proxyExclusionList = list; }
    public List<String> getDefaultProxyExclusionList() { return defaultProxyExclusionList; }
    public void setDefaultProxyExclusionList(List<String> list) { this.defaultProxyExclusionList = list; }
    public java.util.HashMap<String, ArrayList<String>> getPinnedPublicKeys() { return pinnedPublicKeys; }
    public byte[] getUserAcceptedCertKeyStore() { return userAcceptedCertKeyStore; }
    public char[] getUserAcceptedCertKeyStorePassword() { return userAcceptedCertKeyStorePassword; }

    @Override
    public JSONObject toJSONObject() throws JSONException, IOException {
        ExtJsonObject o = new ExtJsonObject();
        o.put("agHost", agHost);
        o.put("gatewayAddress", gatewayAddress);
        o.put("cookie", cookie);
        o.put("cookieExpired", cookieExpired);
        o.put("userAgent", userAgent);
        o.put("expiration", expiration);
        o.put("debugEnabled", debugEnabled);
        o.put("trustAllCerts", trustAllCerts);
        o.put("fipsMode", fipsMode);
        o.put("secureHubTunnelConfig", secureHubTunnelConfig);
        o.put("nsSplitTunnelMode", nsSplitTunnelMode == null ? null : nsSplitTunnelMode.name());
        o.putListString("nsIntranetIpList", nsIntranetIpList);
        o.putListString("nsIntranetAppList", nsIntranetAppList);
        o.putListString("nsSuffixList", nsSuffixList);
        o.putListString("tunnelExcludeIpList", tunnelExcludeIpList);
        o.putListString("tunnelExcludeDomainList", tunnelExcludeDomainList);
        o.putListString("mvpnExcludeDomains", mvpnExcludeDomains);
        o.putListString("backgroundServices", backgroundServices);
        o.put("managementMode", managementMode == null ? null : managementMode.name());
        o.put("mvpnNetworkAccess", mvpnNetworkAccess == null ? null : mvpnNetworkAccess.name());
        // Written without a null check, so vpnSdkMode must not be null when the configuration is
        // saved.
        o.put("vpnSdkMode", vpnSdkMode.name());
        o.putListString("proxyExclusionList", proxyExclusionList);
        // The key store and its password are written only when present. On load, the opt readers
        // handle the absent keys.
        if (userAcceptedCertKeyStore != null) {
            o.putByteArray("userAcceptedCertKeyStore", userAcceptedCertKeyStore);
        }
        if (userAcceptedCertKeyStorePassword != null) {
            o.putCharArray("userAcceptedCertKeyStorePassword", userAcceptedCertKeyStorePassword);
        }
        return o;
    }

    @Override
    public String toString() {
        // Shows only host, SDK mode and network access. The cookie and the key store are left out.
        return getClass().getSimpleName() + "{host=" + agHost + ", mode=" + vpnSdkMode + ", access=" + mvpnNetworkAccess + "}";
    }
}
