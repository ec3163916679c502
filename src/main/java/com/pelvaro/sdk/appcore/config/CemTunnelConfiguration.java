/*
 * Builds the SDK-app-mode tunnel configuration as a lazily created singleton from the enrollment
 * configuration, optional MamSdk arguments and client properties. The result is written to secure
 * storage under KEY_TUNNEL_CONFIGURATION. objectCreator rebuilds an instance from those stored
 * JSON bytes. Later, refreshTunnelConfiguration applies the current policies to an instance.
 * resetConfig does nothing, so the values set at creation stay in place.
 */
package com.pelvaro.sdk.appcore.config;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.sdk.appcore.api.MamSdkArgs;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.model.GatewayConfiguration;
import com.pelvaro.sdk.appcore.model.PolicyHelper;
import com.pelvaro.sdk.appcore.model.SplitTunnelRules;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.appcore.model.VpnSdkMode;
import com.pelvaro.sdk.appcore.gateway.UserAgent;
import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.model.EnrollmentConfig;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 *
 * Tunnel configuration for SDK app mode.
 * Provide default MVPN configurations for platform.
 *
 */
public class CemTunnelConfiguration extends TunnelConfiguration {
    private static final Logger LOG = Logger.getLogger("CEMTunnelConfig");

    /**
     * Default exclusion list to bypass the tunnel for proxy
     */
    private final static List<String> DEFAULT_PROXY_EXCLUSIONS =
            Collections.unmodifiableList(new ArrayList<>(Arrays.asList("*.service.example")));

    /**
     * Hold a reference to this singleton.
     */
    static CemTunnelConfiguration instance = null;

    /**
     * Lets the storage layer rebuild an instance from stored bytes by way of fromBytes.
     */
    public static final ExtJsonObject.IObjectCreator<CemTunnelConfiguration> objectCreator = CemTunnelConfiguration::fromBytes;

    /**
     * explicitly private. used only to create the singleton instance.
     */
    private CemTunnelConfiguration() {
    }

    public CemTunnelConfiguration(String jsonString) throws JSONException {
        super(jsonString);
    }

    /**
     * Get the singleton instance.
     * This method will set the values based on properties send to configure VPN.
     * It returns null when no enrollment configuration is available.
     */
    public synchronized static CemTunnelConfiguration getInstance(Context context) {
        // Creation is guarded by the class lock. If no enrollment config exists, instance stays
        // null, null is returned, and the next call tries again.
        if (instance == null) {
            EnrollmentConfig enrollmentConfig = EnrollmentConfig.load(context);
            if (enrollmentConfig != null) {
                instance = new CemTunnelConfiguration();
                // Must run before getVpnExclusionListFromProperties below, which starts from this
                // default list.
                instance.setDefaultProxyExclusionList(DEFAULT_PROXY_EXCLUSIONS);

                String agUrl = null;
                MamSdkArgs mamSdkArgs = MamSdkArgs.load(context);
                if (mamSdkArgs != null) {
                    GatewayConfiguration gwConfig = mamSdkArgs.gatewayConfiguration;
                    // A gateway URL from the SDK arguments takes precedence. The enrollment's app
                    // controller URL is used only when none is given.
                    if (gwConfig != null && !TextUtils.isEmpty(gwConfig.getGatewayUrl())) {
                        agUrl = mamSdkArgs.gatewayConfiguration.getGatewayUrl();
                    }
                }
                if (agUrl == null) {
                    agUrl = enrollmentConfig.getAppcUrlString();
                }

                if (agUrl != null && agUrl.length() > 0) {
                    String agHost;
                    if (agUrl.contains("https://")) {
                        agHost = agUrl.substring(8);
                    } else if (agUrl.contains("http://")) {
                        agHost = agUrl.substring(7);
                    } else {
                        agHost = agUrl;
                    }

                    int slashIndex = agHost.indexOf('/');
                    if (slashIndex >= 0) {
                        agHost = agHost.substring(0, slashIndex);
                    }

                    instance.setAgHost(agHost);
                    // The full URL, scheme and path included, is kept as the address, while only
                    // the stripped part becomes the host.
                    instance.setAgAddress(agUrl);
                }
                instance.setUserAgent(UserAgent.getUserAgent());
                instance.setNsSplitTunnelMode(SplitTunnelRules.SplitTunnelMode.REVERSE);
                instance.setDebugEnabled(true);
                instance.setTrustAllCerts(false);

                // A null FIPS flag counts as disabled.
                instance.setFipsMode(enrollmentConfig.getEnableFIPSMode() != null && enrollmentConfig.getEnableFIPSMode());

                instance.vpnSdkMode = instance.getVpnSdkModeFromProperties(enrollmentConfig.getClientProperties());

                List<String> vpnExclusionList = instance.getVpnExclusionListFromProperties(enrollmentConfig.getClientProperties());
                // The result holds the defaults followed by any validated domains from the client
                // properties.
                instance.setProxyExclusionList(vpnExclusionList);

                // The finished instance is persisted once, at creation. Values set later through
                // refreshTunnelConfiguration are not written here.
                SecureStorageAPI.getInstance().putJsonObject(context, KEY_TUNNEL_CONFIGURATION, instance, 0);
            }
        }
        return instance;
    }

    /**
     * Generate the instance from the byte-buffer.
     */
    private static CemTunnelConfiguration fromBytes(byte[] data) throws JSONException, IOException {
        // Decodes the bytes with the platform default charset before parsing them as JSON.
        return new CemTunnelConfiguration(new String(data));
    }

    @Override
    public List<String> getVpnExclusionListFromProperties(Map<String, String> properties) {
        // The list is copied first, so adding the property domains never touches the shared
        // default list. With null properties, only the defaults are returned.
        List<String> vpnExclusionList = new ArrayList<>(getDefaultProxyExclusionList());
        if (properties != null) {
            vpnExclusionList.addAll(validateDomainList(properties.get("WORKSPACE_VPN_EXCLUSION_LIST")));
        }
        return vpnExclusionList;
    }

    @Override
    public VpnSdkMode getVpnSdkModeFromProperties(Map<String, String> properties) {
        VpnSdkMode vpnSdkMode = VpnSdkMode.APACHE_HTTP;   // by default, use apache http
        if (properties != null) {
            String mode = properties.get("VPNSDK_MODE");
            if (mode != null) {
                // Matching ignores case and surrounding spaces, so " AndroidNative " selects
                // ANDROID_NATIVE. Any other value, or a missing key, keeps APACHE_HTTP.
                mode = mode.toLowerCase().trim();
                if ("androidnative".equals(mode)) {
                    vpnSdkMode = VpnSdkMode.ANDROID_NATIVE;
                }
            }
        }
        return vpnSdkMode;
    }

    @Override
    public boolean isSDKAppMode() {
        return true;
    }

    @Override
    public TunnelConfiguration refreshTunnelConfiguration(Context ctx)
            throws MamSdkException
    {
        LOG.enter("refreshTunnelConfiguration");

        // When policies are available, the background services, management mode, MVPN network
        // access and excluded domains are all set from them. When they are not, those fields keep
        // their earlier values and only a warning is logged.
        Policies policies = ConfigAPI.getInstance().getPolicies(ctx);
        if (policies != null) {
            ArrayList<String> backgroundServices = PolicyHelper.getBackgroundServicesList(policies);
            setXmsBackgroundServices(backgroundServices);
            PolicyHelper.ManagementMode managementMode = PolicyHelper.ManagementMode.SDKApp;
            // The management mode is always SDKApp here, whatever the policies contain.
            setManagementMode(managementMode);
            PolicyHelper.MamSdkMvpnNetworkAccess mvpnNetworkAccess = PolicyHelper.getMvpnNetworkAccess(policies);
            setMvpnNetworkAccess(mvpnNetworkAccess);
            ArrayList<String> mvpnExcludeDomains = PolicyHelper.getMvpnExcludeDomains(policies);
            setXmsReverseExcludedDomainList(mvpnExcludeDomains);

        } else {
            LOG.warning("Unable to get policies");
        }

        LOG.exit("refreshTunnelConfiguration", toString());
        // Returns this same object, so callers holding the singleton see the updated fields.
        return this;
    }

    /**
     * Left empty on purpose, so a reset request leaves the singleton's values unchanged.
     */
    @Override
    public void resetConfig() {
        // Ignore the reset call
    }
}
