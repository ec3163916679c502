/*
 * Builds a tunnel configuration from the string, list and int extras of an Android Bundle. The
 * constructor rejects a missing gateway address or cookie, derives the gateway host, and fixes the
 * management mode and network access. It then maps the split-tunnel mode, turns absent lists into
 * empty ones, explicitly nulls several inherited lists, and picks the VPN SDK mode from an
 * optional string. The split-tunnel rules are built last, from this half-set object, after the
 * settings they could read are in place. resetConfig does nothing and refreshTunnelConfiguration
 * returns null.
 */
package com.pelvaro.mvpn.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvaro.mvpn.api.WorkspaceBundleConstants;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.model.PolicyHelper;
import com.pelvaro.sdk.appcore.model.SplitTunnelRules;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.appcore.model.VpnSdkMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Tunnel configuration for the MITM Proxy Server, built from the extras of a bundle.
 */
public class BundleTunnelConfiguration extends TunnelConfiguration {

    /**
     * A null extras fails on the first getString; a missing agAddress or aaacCookie throws
     * IllegalArgumentException before any setter runs.
     */
    public BundleTunnelConfiguration(Bundle extras) {
        final String agAddress = extras.getString("agAddress");
        final String cookie = extras.getString("aaacCookie");
        final String userAgent = extras.getString("userAgent");
        String vpnSdkMode = extras.getString("vpnSdkClientMode");
        final ArrayList<String> intranetAppList =
                extras.getStringArrayList("intranetAppsList");
        // Bundle.getInt returns 0 when the key is absent, so fromValue then receives 0.
        final WorkspaceBundleConstants.SplitTunnelMode splitTunnelMode =
                WorkspaceBundleConstants.SplitTunnelMode.fromValue(extras.getInt("splitTunnelMode"));

        ArrayList<String> proxyExclusionList =
                extras.getStringArrayList("proxyExclusionList");

        if (agAddress == null || cookie == null) {
            throw new IllegalArgumentException("ag address or cookie is null");
        }

        setAgAddress(agAddress);
        // set agHost from agAddress
        setAgHost(Uri.parse(agAddress).getHost());

        setXmsReverseExcludedDomainList(null);
        setXmsBackgroundServices(null);

        setManagementMode(PolicyHelper.ManagementMode.SDKApp);
        setMvpnNetworkAccess(PolicyHelper.MamSdkMvpnNetworkAccess.MvpnNetworkAccessTunneledWebSSO);
        setCookie(cookie);
        setUserAgent(userAgent);

        setNsIntranetIpList(null);

        setNsSuffixList(null);

        // Starting at OFF means any mode other than ON or REVERSE, including whatever fromValue
        // gives for 0, leaves split tunnelling off.
        SplitTunnelRules.SplitTunnelMode tunnelMode = SplitTunnelRules.SplitTunnelMode.OFF;

        switch (splitTunnelMode) {
            case ON:
                tunnelMode= SplitTunnelRules.SplitTunnelMode.ON;
                break;
            case REVERSE:
                tunnelMode= SplitTunnelRules.SplitTunnelMode.REVERSE;
                break;
            default:
                break;
        }

        setNsSplitTunnelMode(tunnelMode);

        // Copying into a fresh list means a missing key gives an empty list rather than null.
        ArrayList<String> nsIntranetAppList = new ArrayList<>();

        if (intranetAppList != null) {
            nsIntranetAppList.addAll(intranetAppList);
        }

        setNsIntranetAppList(nsIntranetAppList);

        // This runs after the split mode and intranet app list are set, so rules built from this
        // configuration see those values.
        setSplitTunnelRules(new SplitTunnelRules(this));

        VpnSdkMode mode = VpnSdkMode.APACHE_HTTP;

        // The extra goes through getVpnSdkModeFromProperties as a one-entry map under VPNSDK_MODE,
        // so both paths parse alike. With no extra, APACHE_HTTP stays.
        if (vpnSdkMode != null) {
            Map<String, String> properties = new HashMap<>();
            properties.put("VPNSDK_MODE", vpnSdkMode);
            mode = getVpnSdkModeFromProperties(properties);
        }

        setVpnSdkMode(mode);

        // A missing exclusion list becomes empty, so the setter is not given null.
        if (proxyExclusionList == null) {
            proxyExclusionList = new ArrayList<>();
        }

        setProxyExclusionList(proxyExclusionList);
    }

    @Override
    public void resetConfig() {
        // No-Op
    }

    /**
     * Returns the VpnSdkMode from configuration properties
     * @param properties  configuration properties
     */
    @Override
    public VpnSdkMode getVpnSdkModeFromProperties(Map<String, String> properties) {
        // Only "androidnative", compared after lower-casing and trimming, selects ANDROID_NATIVE.
        // For example, " AndroidNative " becomes " androidnative ", trims to a match, and gives
        // ANDROID_NATIVE. Any other text, a missing key or a null map gives APACHE_HTTP.
        VpnSdkMode mode = VpnSdkMode.APACHE_HTTP;

        if (properties != null) {
            String modeStr = properties.get("VPNSDK_MODE");

            if (modeStr != null) {
                modeStr = modeStr.toLowerCase().trim();
                if ("androidnative".equals(modeStr)) {
                    mode = VpnSdkMode.ANDROID_NATIVE;
                }
            }
        }

        return mode;
    }

    @Override
    public TunnelConfiguration refreshTunnelConfiguration(Context context) throws MamSdkException {
        // Always returns null, so callers asking for a refresh get no new configuration.
        return null;
    }
}
