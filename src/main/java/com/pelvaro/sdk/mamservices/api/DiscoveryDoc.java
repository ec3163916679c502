package com.pelvaro.sdk.mamservices.api;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Model all Discovery information.
 *
 * <p>
 * {@link DiscoveryDoc} object holds the discovery information: end-points, stores
 * and service properties. It contains {@link StoreInfo} and {@link GatewayInfo}
 * objects that model stores and gateway information.
 * </p>
 */
public class DiscoveryDoc implements Serializable {

  /**
   * The URL rewrite modes.
   */
  public enum UrlRewriteMode {
    /**
     * Do not rewrite URL.
     */
    NO_REWRITE,
    /**
     * Enterprise CVPN rewrite mode.
     */
    ENT_CVPN,
    /**
     * SG rewrite mode.
     */
    SG
  }

  /**
   * GatewayInfo models a Gateway listed for a store.
   *
   * This object holds:
   * <ul>
   *   <li>type - distinguishes Standard, Advanced and Enterprise Gateway types</li>
   *   <li>whether the gateway is the default gateway</li>
   *   <li>gateway name (user friendly name for Gateway)</li>
   *   <li>location</li>
   *   <li>auth methods</li>
   *   <li>edition</li>
   * </ul>
   */
  public static class GatewayInfo implements Serializable {
    /** Gateway Type used for unknown Gateway types. */
    public static final int GATEWAY_TYPE_UNKNOWN = -2;

    /** Gateway Type marked as unused. */
    public static final int GATEWAY_TYPE_UNUSED = -1;
    /** Standard Gateway type. */
    public static final int GATEWAY_TYPE_STANDARD = 0;
    /** Advanced Gateway type. */
    public static final int GATEWAY_TYPE_ADVANCED = 1;
    /** Enterprise Gateway type. */
    public static final int GATEWAY_TYPE_ENTERPRISE = 2;

    /**
     * Authentication method codes stored in auth; the values run from 1 to 6 with -1 for an
     * unknown method, and 0 is not used.
     */
    public static final int GATEWAY_AUTH_TYPE_UNKNOWN = -1;
    public static final int GATEWAY_AUTH_TYPE_DOMAIN = 1;
    public static final int GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY = 2;
    public static final int GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID = 3;
    public static final int GATEWAY_AUTH_TYPE_CERT_ONLY = 4;
    public static final int GATEWAY_AUTH_TYPE_CERT_DOMAIN = 5;
    public static final int GATEWAY_AUTH_TYPE_CERT_RSA = 6;

    /** True if this is the default gateway of the store. */
    public boolean bDefault;
    /** Gateway name used for display purposes. */
    public String name;
    /** Gateway URL used to locate Gateway address. */
    public URI location;

    /** Url rewrite mode. */
    public UrlRewriteMode rewriteMode;

    /**
     * Gateway Type:
     * <ul>
     * <li>0 -- Standard</li>
     * <li>1 -- Advanced </li>
     * <li>2 -- Enterprise</li>
     * <li>-1 -- unused</li>
     * <li>-2 -- unknown</li>
     * </ul>
     */
    public int gatewayType = GATEWAY_TYPE_UNKNOWN;

    /**
     * Enterprise Gateway Edition.
     */
    public int edition  = 2;

    /**
     * Enterprise Gateway authentication methods:
     * <ul>
     *   <li> 1 -- Domain</li>
     *   <li> 2 -- RSA securID</li>
     *   <li> 3 -- Domain+RSA securID</li>
     *   <li> 4 -- Cert Only</li>
     *   <li> 5 -- Cert + Domain</li>
     *   <li> 6 -- Cert + RSA</li>
     * </ul>
     */
    public int auth = 3;

    /**
     * Constructor.
     *
     * @param name Display name of the Gateway.
     * @param bDefault true if the Default Gateway.
     * @param location Gateway address as a string.
     * @param gatewayType Gateway type: {@link GatewayInfo#GATEWAY_TYPE_STANDARD},
     *                    {@link GatewayInfo#GATEWAY_TYPE_ENTERPRISE}, {@link GatewayInfo#GATEWAY_TYPE_ADVANCED}
     * @throws URISyntaxException
     */
    public GatewayInfo(final String name, final boolean bDefault, final String location, int gatewayType) throws URISyntaxException {
      // No argument is checked for null here; equals and hashCode later dereference name, so a
      // null name makes them throw NullPointerException.
      this.name = name;
      this.bDefault = bDefault;
      // The URI is parsed before gatewayType is assigned, so a malformed location throws
      // URISyntaxException and no object is created.
      this.location = new URI(location);
      this.gatewayType = gatewayType;
    }

    /**
     * Equality compares name, location, edition, auth and rewriteMode but ignores bDefault and
     * gatewayType, so two gateways that differ only in type or default flag count as equal.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj instanceof GatewayInfo) {
        final GatewayInfo other = ((GatewayInfo) obj);
        return name.equals(other.name) &&
               location.equals(other.location) &&
               edition == other.edition &&
               auth == other.auth &&
               rewriteMode == other.rewriteMode;
      }
      return false;
    }

    /**
     * Hashes exactly the fields that equals compares, keeping equal gateways in the same hash
     * bucket.
     */
    @Override
    public int hashCode() {
      // The constant 17 * 31 = 527 is added to the name hash rather than used as a seed; this
      // changes the result but not the pairing with equals.
      int hash = name.hashCode() + 17 * 31;
      hash = hash * 31 + location.hashCode();
      hash = hash * 31 + edition;
      hash = hash * 31 + auth;
      // rewriteMode is never set by the constructor and starts out null, so a null mode hashes
      // as 0.
      hash = hash * 31 + (rewriteMode == null ? 0 : rewriteMode.hashCode());
      return hash;
    }
  }

  /**
   * This object stores store information:
   *
   * <ul>
   * <li><code>name</code> -- the store name
   * <li><code>srid</code> -- the store ID
   * <li><code>discoveryUrl</code> -- the store discovery URL
   * <li><code>gateways</code> -- list of Gateways
   * <li><code>beacons</code> -- list of beacons
   * </ul>
   */
  public static class StoreInfo implements Serializable {
    /** Store ID as a String. */
    public String srid;
    /** Store Name. */
    public String name;

    /**
     * Discovery URL for this Store.
     */
    public URL discoveryUrl;
    /** Gateways supporting accesses to this Store. */
    public ArrayList<GatewayInfo> gateways;
    /** List of beacons for this Store. */
    public ArrayList<Beacon> beacons;

    /**
     * Constructor. Since it can throw {@link MalformedURLException}, {@link StoreInfo}
     * objects needs to be constructed within a <code>try/catch</code> block.
     *
     * @param srid Store ID of this Store.
     * @param name Store name, "friendly name".
     * @param url Discovery URL of the Store.
     * @param gateways Gateways of this Store.
     * @param beacons Beacon information.
     * @throws MalformedURLException
     */
    public StoreInfo(final String srid, final String name, final String url, final ArrayList<GatewayInfo> gateways, final ArrayList<Beacon> beacons) throws MalformedURLException {
      this.srid = srid;
      this.name = name;
      // The URL is parsed before the lists are stored, so a malformed URL throws
      // MalformedURLException before any list is attached; the lists are kept by reference and are
      // not copied.
      this.discoveryUrl = new URL(url);
      this.gateways = gateways;
      this.beacons = beacons;
    }

    /**
     * Returns default Gateway used to access this Store.
     *
     * @return Gateway with its <code>bDefault</code> flag set to true, or null.
     */
    public GatewayInfo getDefaultGateway() {
      // Returns the first gateway whose flag is set, so if several are marked default, the
      // earliest in the list is the one returned; a null gateways list throws
      // NullPointerException.
      for (final GatewayInfo gw : gateways) {
        if (gw.bDefault)
          return gw;
      }
      return null;
    }

    @Override
    public String toString() {
      final StringBuilder builder = new StringBuilder();
      // Lines are indented two spaces for the store and four for its fields so they nest under the
      // "Discovery:" heading in DiscoveryDoc.toString.
      builder.append("  ").append("StoreInfo").append(": ").append('\n');
      builder.append("    ").append("Name").append("=").append(this.name).append('\n');
      builder.append("    ").append("SRID").append("=").append(this.srid).append('\n');
      if (this.discoveryUrl != null) {
        builder.append("    ").append("Discovery URL").append("=").append(this.discoveryUrl.toString()).append('\n');
      }
      return builder.toString();
    }
  }

  /**
   * Beacon definition: a URL with its beacon type.
   */
  public static class Beacon implements Serializable {
    /** Beacon type: internal and external. */
    public enum BeaconType {
      /**
       * Internal Beacon type.
       */
      INTERNAL,
      /**
       * External Beacon type.
       */
      EXTERNAL,
    };
    /** Beacon URL. */
    public URL url;
    /** Beacon Type. */
    public BeaconType beaconType;

    /**
     * Constructor. Beacon objects need to be created inside a <code>try/catch</code> block.
     *
     * @param url Beacon URL string.
     * @param beaconType Beacon Type.
     * @throws MalformedURLException
     */
    public Beacon(final String url, final BeaconType beaconType) throws MalformedURLException {
      // A malformed URL string throws MalformedURLException, so no Beacon is ever created with a
      // null url.
      this.url = new URL(url);
      this.beaconType = beaconType;
    }
  }

  /** List of Stores. */
  public ArrayList<StoreInfo> stores = new ArrayList<StoreInfo>();
  /** Authentication end-point service URL. */
  public String authEndPointServiceUrl;
  /** End-point service URL. */
  public String endPointServiceUrl;
  /** Server ID. */
  public String serverId;
  /** List of {@link ServiceProperty} objects. */
  public ArrayList<ServiceProperty> serviceProperties = new ArrayList<ServiceProperty>();


  /**
   * Returns {@link URL} of the {@link StoreInfo} for the first Store if this
   * {@link DiscoveryDoc} contains one, or null.
   *
   * @return {@link URL} of the first Store (which is <code>stores[0].discoveryUrl</code>).
   */
  public URL getFirstStoreURL() {
    // An empty list returns null, and a null first entry also returns null rather than moving on
    // to the next store.
    if (stores.size() > 0) {
      final StoreInfo storeInfo = stores.get(0);
      if (storeInfo != null)
        return storeInfo.discoveryUrl;
    }
    return null;
  }

  /**
   * This is an inner class, not a static one, so every instance holds a reference to its enclosing
   * DiscoveryDoc and must be created through one, as in doc.new ServiceProperty(k, v).
   */
  public class ServiceProperty implements Serializable {
    private String key;  //name of the property
    private String value; //value for the given property

    public ServiceProperty(String key, String value) {
      this.key = key;
      this.value = value;
    }

    /**
     * Get the property key
     * @return property name
     */
    public String getKey() {
      return key;
    }

    /**
     * Get the property value
     * @return value of property
     */
    public String getValue() {
      return value;
    }
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();

    builder.append("==================================================================");
    builder.append('\n');

    builder.append("Discovery").append(": ").append('\n');
    builder.append("  ").append("AuthEnd-point").append("=").append(this.authEndPointServiceUrl).append('\n');
    builder.append("  ").append("End-point").append("=").append(this.endPointServiceUrl).append('\n');

    // The list fields are public and can be reassigned, which is why they are checked for null
    // here even though they start out initialised.
    if (stores != null) {
      for (final StoreInfo info : stores) {
        builder.append(info.toString());
      }
    }
    if (serviceProperties != null) {
      builder.append("  ").append("ServiceProperties").append(": ").append('\n');
      for (final ServiceProperty property : serviceProperties) {
        // Reads the private fields directly, which Java permits because ServiceProperty is nested
        // in this class.
        builder.append("    ").append(property.key).append("=").append(property.value).append('\n');
      }
    }

    builder.append('\n');

    return builder.toString();
  }
}
