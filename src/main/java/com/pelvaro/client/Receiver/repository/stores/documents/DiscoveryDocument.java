/*
 * Collects what a discovery response supplies: an auth endpoint URL, a main endpoint URL, up to
 * four extra URLs and a single annotated service. Every field starts null and is filled through
 * setters. toString always prints the two endpoint URLs, then only the service and extra URLs that
 * are set.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import com.pelvaro.client.Receiver.util.AppLog;

import java.net.URL;

public class DiscoveryDocument {
    /**
     * The single annotated service, null until setService is called.
     */
    private AnnotatedService service = null;

    private URL authEndPointUrl;

    private URL endPointUrl;

    private URL extraUrl2;

    private URL extraUrl3;

    private URL extraUrl4;

    private URL extraUrl1;

    public URL getAuthEndPointUrl() {
        return authEndPointUrl;
    }

    public URL getExtraUrl1() {
        return extraUrl1;
    }

    public URL getEndPointUrl() {
        return endPointUrl;
    }

    public URL getExtraUrl2() {
        return extraUrl2;
    }

    public URL getExtraUrl3() {
        return extraUrl3;
    }

    public AnnotatedService getService() {
        return service;
    }

    public URL getExtraUrl4() {
        return extraUrl4;
    }

    public void setAuthEndPointUrl(URL authEndPointUrl) {
        this.authEndPointUrl = authEndPointUrl;
    }

    public void setExtraUrl1(URL extraUrl1) {
        this.extraUrl1 = extraUrl1;
    }

    public void setEndPointUrl(URL endPointUrl) {
        this.endPointUrl = endPointUrl;
    }

    public void setExtraUrl2(URL extraUrl2) {
        this.extraUrl2 = extraUrl2;
    }

    public void setExtraUrl3(URL extraUrl3) {
        this.extraUrl3 = extraUrl3;
    }

    public void setService(AnnotatedService service) {
        // A second call is not refused: the warning is logged and the new service replaces the old
        // one.
        if (this.service != null) {
            AppLog.warn("DiscoveryDoc", "Discovery document cannot have more than one service");
        }
        this.service = service;
    }

    public void setExtraUrl4(URL extraUrl4) {
        this.extraUrl4 = extraUrl4;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DiscoveryDocument{\n");
        sb.append("mAuthEndPointUrl=").append(authEndPointUrl);
        sb.append(", mEndPointUrl=").append(endPointUrl);
        sb.append("\n");

        if (service != null) {
            sb.append(service.toString());
        }

        // Extra URLs print without labels, one per line, in order 1 to 4, skipping any left null.
        if (extraUrl1 != null) {
            sb.append(extraUrl1).append("\n");
        }
        if (extraUrl2 != null) {
            sb.append(extraUrl2).append("\n");
        }
        if (extraUrl3 != null) {
            sb.append(extraUrl3).append("\n");
        }
        if (extraUrl4 != null) {
            sb.append(extraUrl4).append("\n");
        }
        sb.append("\n");

        sb.append('}').append("\n");
        return sb.toString();
    }
}
