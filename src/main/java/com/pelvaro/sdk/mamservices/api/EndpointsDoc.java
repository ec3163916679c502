/*
 * Holds a map from service name to Endpoint, plus an MDM enrollment flag. Callers register each
 * endpoint under a name, usually one of the constants below, and look it up again by that exact
 * string. Each Endpoint parses its URL when built and may carry a list of capability strings. The
 * map is created in the constructor and handed out as is by getEndpoints, so changes made through
 * that map show up here.
 */
package com.pelvaro.sdk.mamservices.api;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Service endpoints, keyed by service name.
 */
public class EndpointsDoc implements Serializable {

  /** Endpoint for "WebUIAuthentication". */
  public static final String ENDPOINT_WEBUI_AUTHENTICATION_SERVICE = "WebUIAuthentication";
  /** Endpoint for "WebStocktakeService". */
  public static final String ENDPOINT_WEB_STOCKTAKE_SERVICE = "WebStocktakeService";
  /** Endpoint for "WebUI". */
  public static final String ENDPOINT_WEBUI_SERVICE = "WebUI";
  /** Endpoint for "WebLaunchStore". */
  public static final String ENDPOINT_WEB_LAUNCH_SERVICE = "WebLaunchStore";
  /** Endpoint for "PolicyServiceV1". */
  public static final String ENDPOINT_POLICY_SERVICE = "PolicyServiceV1";
  /** Endpoint for "DeviceLogUploadService". */
  public static final String ENDPOINT_DEVICE_LOG_UPLOAD_SERVICE = "DeviceLogUploadService";
  /** Endpoint for "ListResources". */
  public static final String ENDPOINT_LIST_RESOURCES_SERVICE = "ListResources";
  /** Endpoint for "StocktakeService". */
  public static final String ENDPOINT_STOCKTAKE_SERVICE = "StocktakeService";
  /** Endpoint for "DeviceRegistrationServiceV1". */
  public static final String ENDPOINT_DEVICE_REGISTRATION_SERVICE = "DeviceRegistrationServiceV1";
  /** Endpoint for "STATicketServiceV1". */
  public static final String ENDPOINT_STA_TICKET_SERVICE = "STATicketServiceV1";
  /** Endpoint for "ListResourcesWithAutoProvision". */
  public static final String ENDPOINT_LIST_RESOURCES_WITH_AUTO_PROVISION_SERVICE = "ListResourcesWithAutoProvision";
  /** Endpoint for "CertificateService". */
  public static final String ENDPOINT_CERTIFICATE_SERVICE = "CertificateService";

  /** Endpoint for "ShareFileTokenServiceV1". */
  public static final String ENDPOINT_SHAREFILE_TOKEN_SERVICE = "ShareFileTokenServiceV1";
  /** Endpoint for "ShareFileConnectorServiceV1". */
  public static final String ENDPOINT_SHAREFILE_CONNECTOR_SERVICE = "ShareFileConnectorServiceV1";

  /** Endpoint for "MdmServiceV1". */
  public static final String ENDPOINT_MDM_SERVICE = "MdmServiceV1";
  /** Endpoint for "KeyManagementServiceV1". */
  public static final String ENDPOINT_KEY_MANAGEMENT_SERVICE = "KeyManagementServiceV1";

  /**
   * Building one throws MalformedURLException when the string does not parse as a URL, so no
   * Endpoint exists with an unparsed address.
   */
  public static class Endpoint implements Serializable {
    private URL     url;
    private List<String> caps;

    public Endpoint(String url) throws MalformedURLException {
      this.url = new URL(url);
      // With this constructor getEndpointCaps returns null, not an empty list.
      this.caps = null;
    }

    public Endpoint(String url, List<String> caps) throws MalformedURLException {
      this.url = new URL(url);
      // The caller's list is kept by reference, so later changes to that list show up in this
      // endpoint.
      this.caps = caps;
    }

    public List<String> getEndpointCaps() {
      return this.caps;
    }

    public URL getEndpointUrl() {
      return url;
    }

    @Override
    public String toString()
    {
      StringBuilder sb = new StringBuilder();
      sb.append(this.url.toString());

      // Null and empty capability lists both print the URL alone.
      if (this.caps != null && !this.caps.isEmpty()) {
        // The first capability is prefixed with the opening text and the rest with a comma, so
        // caps [a, b] print as "url, caps=[a, b]".
        String separator = ", caps=[";

        for (String cap : this.caps) {
          sb.append(separator);
          sb.append(cap);
          separator = ", ";
        }
        sb.append(']');
      }
      return sb.toString();
    }
  }

  /**
   * Keys are service names compared by exact string; a HashMap gives no fixed iteration order.
   */
  private Map<String, Endpoint> endpoints;
  /**
   * Stays false until setMdmEnrollmentRequired is called.
   */
  private boolean mdmEnrollmentRequired;

  public EndpointsDoc() {
    endpoints = new HashMap<String, EndpointsDoc.Endpoint>();
  }

  public void addEndpoint(String serviceName, Endpoint endpoint) {
    // A second endpoint added under the same name replaces the first.
    endpoints.put(serviceName, endpoint);
  }

  public Endpoint getEndpoint(String name) {
    // Returns null for a name that was never added.
    return endpoints.get(name);
  }

  public Map<String, Endpoint>  getEndpoints() {
    return endpoints;
  }

  /**
   * Returns whether MDM enrollment is required.
   *
   * @return the MDM enrollment required flag.
   */
  public boolean isMdmEnrollmentRequired() {
    return mdmEnrollmentRequired;
  }
  public void setMdmEnrollmentRequired(final boolean mdmEnrollmentRequired){
    this.mdmEnrollmentRequired = mdmEnrollmentRequired;
  }


  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("==================================================================\n");
    builder.append("Endpoints").append(": ");
    // Entries appear in the map's iteration order, so their order in the output is not fixed.
    for(Map.Entry<String, Endpoint> entry: this.endpoints.entrySet()) {
      Endpoint endpoint = entry.getValue();
      builder.append("  ").append(entry.getKey()).append(" = ").append(endpoint);
      builder.append('\n');
    }
    builder.append('\n');
    return builder.toString();
  }
}
