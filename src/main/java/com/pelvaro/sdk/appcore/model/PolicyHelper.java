/*
 * Static helpers that read string policy values by name from a Policies set and turn them into
 * enums or lists. The management mode decides which network-access policy is read. The list
 * policies share one splitter, which TunnelConfiguration also uses to check domain lists.
 */
package com.pelvaro.sdk.appcore.model;

import com.pelvaro.sdk.apputils.model.Policies;

import java.util.ArrayList;

/**
 * Reads the micro-VPN policies (network access, excluded domains, background services, management
 * mode) out of a policy set.
 */
public final class PolicyHelper {

    public enum ManagementMode {
        MdxApp,
        SDKApp
    }

    public enum MamSdkMvpnNetworkAccess {
        MvpnNetworkAccessUnrestricted,
        MvpnNetworkAccessTunneledWebSSO,
        MvpnNetworkAccessBlocked;

        /** Unknown or missing values give unrestricted access. */
        public static MamSdkMvpnNetworkAccess fromString(String value) {
            for (MamSdkMvpnNetworkAccess access : values()) {
                // Matching is exact and case-sensitive, so "mvpnnetworkaccessblocked" or null
                // falls through to unrestricted.
                if (access.name().equals(value)) {
                    return access;
                }
            }
            return MvpnNetworkAccessUnrestricted;
        }
    }

    private PolicyHelper() {
    }

    /** SDK apps (SDKModeControl "true") read MamSdkMvpnNetworkAccess, others MvpnNetworkAccess. */
    public static MamSdkMvpnNetworkAccess getMvpnNetworkAccess(Policies policies) {
        // When the chosen policy is null, the SDK policy name is tried as a fallback. For SDK apps
        // that just reads the same policy again.
        String name = getManagementMode(policies) == ManagementMode.SDKApp ? "MamSdkMvpnNetworkAccess" : "MvpnNetworkAccess";
        String value = policies.getPolicyValue(name);
        if (value == null) {
            value = policies.getPolicyValue("MamSdkMvpnNetworkAccess");
        }
        return MamSdkMvpnNetworkAccess.fromString(value);
    }

    public static ManagementMode getManagementMode(Policies policies) {
        // The comparison ignores case, so "TRUE" also selects SDKApp. An absent value selects
        // MdxApp.
        return "true".equalsIgnoreCase(policies.getPolicyValue(Policies.POLICY_SDK_MODE_CONTROL)) ? ManagementMode.SDKApp : ManagementMode.MdxApp;
    }

    public static ArrayList<String> getMvpnExcludeDomains(Policies policies) {
        return splitList(policies.getPolicyValue(Policies.POLICY_MVPN_EXCLUDE_DOMAINS));
    }

    public static ArrayList<String> getBackgroundServicesList(Policies policies) {
        return splitList(policies.getPolicyValue("BackgroundServices"));
    }

    /** Comma- or semicolon-separated entries, trimmed, empty ones dropped. */
    static ArrayList<String> splitList(String value) {
        ArrayList<String> list = new ArrayList<>();
        if (value != null) {
            // For example, " a.com;, b.com " splits into " a.com", "" and " b.com ", and gives
            // [a.com, b.com]. Null gives an empty list, never null.
            for (String item : value.split("[,;]")) {
                if (!item.trim().isEmpty()) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }
}
