/*
 * Holds the service URLs and the single annotated service from a discovery response, as a mutable
 * bean filled by setters and read by getters. Every field starts null and stays null until its
 * setter runs, so any getter can return null. setService is the only setter with a check, and
 * toString renders the contents for logging.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import com.pelvaro.client.Receiver.util.AppLog;

import java.net.URL;

public class DiscoveryDocument {
    private AnnotatedService service = null;

    private URL authEndPointUrl;

    private URL endPointUrl;

    private URL leasingServiceUrl;

    private URL leasingSyncServiceUrl;

    private URL webSaaSServicesEndpointUrl;

    private URL deviceRegistrationUrl;

    public URL getAuthEndPointUrl() {
        return authEndPointUrl;
    }

    public URL getDeviceRegistrationUrl() {
        return deviceRegistrationUrl;
    }

    public URL getEndPointUrl() {
        return endPointUrl;
    }

    public URL getLeasingServiceUrl() {
        return leasingServiceUrl;
    }

    public URL getLeasingSyncServiceUrl() {
        return leasingSyncServiceUrl;
    }

    public AnnotatedService getService() {
        return service;
    }

    public URL getWebSaaSServicesEndpointUrl() {
        return webSaaSServicesEndpointUrl;
    }

    public void setAuthEndPointUrl(URL authEndPointUrl) {
        this.authEndPointUrl = authEndPointUrl;
    }

    public void setDeviceRegistrationUrl(URL deviceRegistrationUrl) {
        this.deviceRegistrationUrl = deviceRegistrationUrl;
    }

    public void setEndPointUrl(URL endPointUrl) {
        this.endPointUrl = endPointUrl;
    }

    public void setLeasingServiceUrl(URL leasingServiceUrl) {
        this.leasingServiceUrl = leasingServiceUrl;
    }

    public void setLeasingSyncServiceUrl(URL leasingSyncServiceUrl) {
        this.leasingSyncServiceUrl = leasingSyncServiceUrl;
    }

    /**
     * A call made while a service is already held logs a warning but still assigns, so the latest
     * value wins. A first call, or one made after the service was set back to null, is silent.
     */
    public void setService(AnnotatedService service) {
        if (this.service != null) {
            AppLog.warn("DiscoveryDoc", "Discovery document cannot have more than one service");
        }
        this.service = service;
    }

    public void setWebSaaSServicesEndpointUrl(URL webSaaSServicesEndpointUrl) {
        this.webSaaSServicesEndpointUrl = webSaaSServicesEndpointUrl;
    }

    @Override
    public String toString() {
        // The auth and endpoint URLs are always written with labels, and print "null" when unset.
        // The service text and the other four URLs follow only when non-null, with no labels, and
        // each URL sits on its own line. For example, with only the leasing URL set, the output
        // ends with that URL, a blank line and "}".
        final StringBuilder sb = new StringBuilder("DiscoveryDocument{\n");
        sb.append("mAuthEndPointUrl=").append(authEndPointUrl);
        sb.append(", mEndPointUrl=").append(endPointUrl);
        sb.append("\n");

        if (service != null) {
            sb.append(service.toString());
        }

        if (deviceRegistrationUrl != null) {
            sb.append(deviceRegistrationUrl).append("\n");
        }
        if (leasingServiceUrl != null) {
            sb.append(leasingServiceUrl).append("\n");
        }
        if (leasingSyncServiceUrl != null) {
            sb.append(leasingSyncServiceUrl).append("\n");
        }
        if (webSaaSServicesEndpointUrl != null) {
            sb.append(webSaaSServicesEndpointUrl).append("\n");
        }
        sb.append("\n");

        sb.append('}').append("\n");
        return sb.toString();
    }
}
