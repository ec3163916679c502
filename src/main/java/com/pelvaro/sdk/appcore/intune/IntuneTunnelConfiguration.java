/*
 * Tunnel configuration for Intune-managed apps, restored from stored JSON through jsonCreator and
 * refreshed from the Intune app configuration. refreshTunnelConfiguration narrows that
 * configuration to eleven policy keys and stores the result through ConfigAPI. It then copies the
 * gateway address, excluded domains, background services, management mode and network access into
 * the inherited fields. VPN exclusions and SDK mode come from fixed defaults, not from the client
 * properties passed in.
 */
package com.pelvaro.sdk.appcore.intune;

import android.content.Context;
import android.util.ArraySet;

import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.model.PolicyHelper;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.appcore.model.VpnSdkMode;
import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.config.api.ConfigAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Tunnel configuration for apps managed through Intune.
 */

public class IntuneTunnelConfiguration extends TunnelConfiguration {

  /**
   * The public route by which IntuneMamClient.loadTunnelConfiguration lets secure storage rebuild
   * an instance from stored bytes, since the constructor is private.
   */
  public static final ExtJsonObject.IObjectCreator<IntuneTunnelConfiguration> jsonCreator = IntuneTunnelConfiguration::createFromBytes;
  private static IntuneTunnelConfiguration instance = null;
  /** The dictionaries of Intune's app configuration; the Intune SDK is absent here, so none are given. */
  private List<Map<String, String>> appConfigData;

  private IntuneTunnelConfiguration(final String tunnelConfig) throws JSONException {
    super(tunnelConfig);
  }

  private static final List<String> loginHosts = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(
      "login.microsoftonline.com",
      "login.windows.net")));

  private static IntuneTunnelConfiguration createFromBytes(byte[] data) throws JSONException,
      IOException {
    // Decodes the bytes with the platform default charset, then leaves parsing to the parent
    // constructor, which may throw JSONException.
    final String tunnelConfigJson = new String (data);

    return new IntuneTunnelConfiguration(tunnelConfigJson);
  }

  @Override
  public List<String> getVpnExclusionListFromProperties(
      Map<String, String> mamClientProperties) {
    // Ignores the given properties and returns the parent's default proxy exclusion list.
    return getDefaultProxyExclusionList();
  }


  @Override
  public VpnSdkMode getVpnSdkModeFromProperties(final Map<String, String> mamClientProperties) {
    return VpnSdkMode.APACHE_HTTP;
  }


  /*
   * Reloads the MVPN, logging and background service policies from the Intune app configuration.
   */
  @Override
  public TunnelConfiguration refreshTunnelConfiguration(
      Context context) throws MamSdkException {

    // Keys outside this set are dropped by the parser before anything is stored.
    Set<String> ALL_POLICES_FILTER = new ArraySet<>(Arrays.asList(
        "MvpnGatewayAddress",
        "MvpnExcludeDomains",
        "MamSdkMvpnNetworkAccess",
        "MvpnNetworkAccess",
        "SDKModeControl",
        "DefaultLoggerLevel",
        "DefaultLoggerOutput",
        "MaxLogFileSize",
        "MaxLogFiles",
        "BlockLogs",
        "BackgroundServices"
    ));

    // Throws MamSdkException when appConfigData is null or holds none of these keys. In that case
    // nothing is stored and the fields below keep their earlier values.
    Policies policies = IntunePolicyParser.parsePolicies(ALL_POLICES_FILTER, appConfigData);

    if (policies != null) {
      ConfigAPI.getInstance().putPolicies(context, policies);

      // The gateway address is read raw and the other fields through PolicyHelper, each only after
      // the policies have been stored.
      gatewayAddress = policies.getPolicyValue("MvpnGatewayAddress");
      mvpnExcludeDomains = PolicyHelper.getMvpnExcludeDomains(policies);
      backgroundServices = PolicyHelper.getBackgroundServicesList(policies);
      managementMode = PolicyHelper.getManagementMode(policies);
      mvpnNetworkAccess = PolicyHelper.getMvpnNetworkAccess(policies);
    }
    return this;
  }

  @Override
  public void resetConfig() {
  }
}
