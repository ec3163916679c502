/*
 * Supplies a fixed tunnel configuration for unmanaged apps: unrestricted network access, native
 * Android VPN mode and only the default proxy exclusion list, with property maps ignored.
 */
package com.pelvaro.sdk.appcore.unmanaged;

import android.content.Context;

import com.pelvaro.sdk.appcore.model.PolicyHelper;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.appcore.model.VpnSdkMode;

import java.util.List;
import java.util.Map;

public class UnmanagedTunnelConfiguration extends TunnelConfiguration {

    public UnmanagedTunnelConfiguration() {
        // unmanaged grants unrestricted network access.
        mvpnNetworkAccess = PolicyHelper.MamSdkMvpnNetworkAccess.MvpnNetworkAccessUnrestricted;
    }

    /**
     * Left empty, so the network access value set in the constructor survives a reset.
     */
    @Override
    public void resetConfig() {

    }

    @Override
    public List<String> getVpnExclusionListFromProperties(Map<String, String> properties) {
        // Only the default proxy exclusion list in default mode.
        return getDefaultProxyExclusionList();
    }

    @Override
    public TunnelConfiguration refreshTunnelConfiguration(Context context) {
        // Returns itself unchanged, so a refresh never replaces or reloads this configuration.
        return this;
    }

    @Override
    public VpnSdkMode getVpnSdkModeFromProperties(Map<String, String> properties) {
        return VpnSdkMode.ANDROID_NATIVE;
    }
}
