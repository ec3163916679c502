/*
 * Builds a session's TLS settings from a profile property source: whether TLS is on, the proxy
 * host and port, the security level and whether peers are strictly checked. Most values are looked
 * up first under a plain key, then under the same key scoped to user and WFClient, with a built-in
 * default last. After construction, setProxyHost, setPeerName and setChecker adjust the result,
 * and toString summarises it for logs.
 */
package com.pelvaro.hdx.client.io.net.ip;

import com.pelvaro.hdx.client.gui.ReceiverConfigManager;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.icaprofile.PropertySource.PropertyReader;

public class SSLConfig {
  private HostPort checker;
  private boolean enabled;
  private String peerName;
  private String proxyHost;
  private final boolean verifyPeer;
  private final int securityLevel;
  private int proxyPort;

  /**
   * If neither the plain key nor the user key is present, TLS stays disabled; only an explicit
   * value from one of them can enable it.
   */
  SSLConfig(PropertySource propertySource) {
    this.enabled = false;

    Boolean enabled = PropertyReader.getOptionalBoolean(propertySource, "SSLEnable");
    if (enabled == null) {
      enabled =
          PropertyReader.getOptionalBoolean(
              propertySource, PropertyReader.buildKey("user", "WFClient", "SSLEnable"));
    }

    if (enabled == null) {
      this.enabled = false;
    } else {
      this.enabled = enabled.booleanValue();
    }

    // A null from the plain key means it is absent, so the user-scoped key is tried with '*' as
    // its default; '*' stands for any host, which is what isAnyHost tests.
    this.proxyHost = propertySource.getProperty("SSLProxyHost");
    if (this.proxyHost == null) {
      this.proxyHost =
          PropertyReader.getString(
              propertySource,
              PropertyReader.buildKey("user", "WFClient", "SSLProxyHost"),
              "*");
    }

    // An empty value from either key is treated as unset and also becomes '*'.
    if ("".equals(this.proxyHost)) {
      this.proxyHost = "*";
    }

    // A port written after the last colon wins over the port keys; for example 'host:8443' gives
    // host 'host' and port 8443. A non-numeric suffix makes parseInt throw NumberFormatException
    // out of the constructor.
    int idx = proxyHost.lastIndexOf(':');
    if (idx != -1) {
      this.proxyPort = Integer.parseInt(proxyHost.substring(idx + 1));
      this.proxyHost = proxyHost.substring(0, idx);
    } else {
      // -1 marks the plain key as absent, so the user-scoped key is read next, and 443 is used
      // when that is missing too.
      this.proxyPort = PropertyReader.getInt(propertySource, "SSLProxyPortNumber", 10, -1);
      if (this.proxyPort == -1) {
        this.proxyPort =
            PropertyReader.getInt(
                propertySource,
                PropertyReader.buildKey("user", "WFClient", "SSLProxyPortNumber"),
                10,
                443);
      }
    }

    String sslCipher = propertySource.getProperty("SSLCiphers");
    if (sslCipher == null) {
      sslCipher =
          PropertyReader.getString(
              propertySource, PropertyReader.buildKey("user", "WFClient", "SSLCiphers"), "");
    }

    String revocationPropertyString =
        propertySource.getProperty("SSLCertificateRevocationCheckPolicy");
    if (revocationPropertyString == null) {
      revocationPropertyString =
          PropertyReader.getString(
              propertySource,
              PropertyReader.buildKey(
                  "user", "WFClient", "SSLCertificateRevocationCheckPolicy"),
              "CheckWithNoNetworkAccess");
    }

    if (revocationPropertyString.equalsIgnoreCase("NoCheck"));
    else if (revocationPropertyString.equalsIgnoreCase("CheckWithNoNetworkAccess"));
    else if (revocationPropertyString.equalsIgnoreCase("FullAccessCheck"));
    else if (revocationPropertyString.equalsIgnoreCase("FullAccessCheckAndCRLRequired"));

    if ("Com".equalsIgnoreCase(sslCipher));
    else if ("Gov".equalsIgnoreCase(sslCipher));

    // A nonzero protocol number from the app settings overrides the profile; 0 means none is set,
    // and the profile's TLS version key is then read with 1 as its default.
    int tlsVersion = ReceiverConfigManager.getSettings().getSslSdkProtocolNumber();

    if(tlsVersion == 0) {
      this.securityLevel = PropertyReader.getInt(propertySource, ICAProfile.sslsdkTlsVersionKey, 10, 1);
    } else {
      this.securityLevel = tlsVersion;
    }

    // Strict certificate validation stays off unless the profile turns it on.
    this.verifyPeer =
        PropertyReader.getBoolean(propertySource, ICAProfile.strictCertificateValidationKey, false);
  }

  /**
   * The given name is kept only when the proxy host is the '*' wildcard; with a named proxy host,
   * the peer name becomes that host and the argument is ignored.
   */
  public void setPeerName(String peerName) {
    this.peerName = isAnyHost() ? peerName : this.proxyHost;
  }

  public boolean isAnyHost() {
    return "*".equals(this.proxyHost);
  }

  public HostPort getChecker() {
    // checker is held per instance, so each session keeps the value it set.
    return checker;
  }

  public int getSecurityLevel() {
    return this.securityLevel;
  }

  public String getProxyHost() {
    return this.proxyHost;
  }

  public int getProxyPort() {
    return this.proxyPort;
  }

  public boolean isVerifyPeer() {
    return this.verifyPeer;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  public void setChecker(HostPort checker) {
    this.checker = checker;
  }

  /**
   * A null host resets the wildcard '*'; the port read at construction is left unchanged.
   */
  public void setProxyHost(String host) {
    if (host != null) {
      this.proxyHost = host;
    } else {
      this.proxyHost = "*";
    }
  }

  /**
   * Gives 'SSLConfig disabled' when TLS is off; otherwise it gives the host, the peer name in
   * brackets if set, and the port, such as 'SSLConfig *(server)/443'.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("SSLConfig ");

    if (this.enabled) {

      String host = this.proxyHost;
      if (peerName != null) {
        host = proxyHost + "(" + this.peerName + ")";
      }
      sb.append(host);
      sb.append("/");
      sb.append(this.proxyPort);
    } else {
      sb.append("disabled");
    }

    return sb.toString();
  }
}
