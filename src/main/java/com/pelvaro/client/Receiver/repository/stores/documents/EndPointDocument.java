/*
 * Maps each endpoint id to its EndPoint and answers URL lookups for known ids. addEndPoint admits
 * an endpoint only when the endpoint reports that it matches the id it is filed under; otherwise
 * it logs an error and drops it. Each URL getter checks hasEndPoint first and returns null when
 * the id is absent, so callers must handle null rather than expect an exception.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import com.pelvaro.client.Receiver.util.AppLog;

import java.net.URL;
import java.util.HashMap;
import java.util.Set;

public class EndPointDocument {

    /**
     * One entry per id: adding a second endpoint under the same id replaces the first.
     */
    private final HashMap<EndPoint.EPID, EndPoint> endPoints =
            new HashMap<EndPoint.EPID, EndPoint>();

    public void addEndPoint(EndPoint.EPID id, EndPoint endPoint) {
        // Relies on EndPoint.matchesId, so an endpoint filed under the wrong id never enters the
        // map, and later lookups for that id still give null.
        if (endPoint.matchesId(id)) {
            endPoints.put(id, endPoint);
        } else {
            AppLog.error("EPDoc", "Invalid EP for type:" + id + " : " + endPoint.toString());
        }
    }

    public boolean hasEndPoint(EndPoint.EPID id) {
        return endPoints.containsKey(id);
    }

    /**
     * Every URL getter below has the same shape: an absent id gives null, and a present id gives
     * whatever that endpoint's getUrl returns.
     */
    public URL getCasTicketUrl() {
        if (!hasEndPoint(EndPoint.EPID.CAS_TICKET)) {
            return null;
        }
        return getEndPoint(EndPoint.EPID.CAS_TICKET).getUrl();
    }

    public EndPoint getEndPoint(EndPoint.EPID id) {
        return endPoints.get(id);
    }

    public URL getIdpClientConfigurationUrl() {
        if (!hasEndPoint(EndPoint.EPID.IDP_CLIENT_CONFIGURATION)) {
            return null;
        }
        return getEndPoint(EndPoint.EPID.IDP_CLIENT_CONFIGURATION).getUrl();
    }

    /**
     * true looks up RESOURCE_LIST_AP and false looks up RESOURCE_LIST. Neither falls back to the
     * other, so a missing id gives null even when the other id is present.
     */
    public URL getResourceListUrl(boolean isLocalAppAccess) {
        if (isLocalAppAccess) {
            if (!hasEndPoint(EndPoint.EPID.RESOURCE_LIST_AP)) {
                return null;
            }
            return getEndPoint(EndPoint.EPID.RESOURCE_LIST_AP).getUrl();
        } else {
            if (!hasEndPoint(EndPoint.EPID.RESOURCE_LIST)) {
                return null;
            }
            return getEndPoint(EndPoint.EPID.RESOURCE_LIST).getUrl();
        }
    }

    public URL getSessionListUrl() {
        if (!hasEndPoint(EndPoint.EPID.SESSION_LIST)) {
            return null;
        }
        return getEndPoint(EndPoint.EPID.SESSION_LIST).getUrl();
    }

    public URL getTokenServiceUrl() {
        if (!hasEndPoint(EndPoint.EPID.TOKEN_SERVICE)) {
            return null;
        }
        return getEndPoint(EndPoint.EPID.TOKEN_SERVICE).getUrl();
    }

    public URL getTokenValidationServiceUrl() {
        if (!hasEndPoint(EndPoint.EPID.TOKEN_VALIDATION_SERVICE)) {
            return null;
        }
        return getEndPoint(EndPoint.EPID.TOKEN_VALIDATION_SERVICE).getUrl();
    }

    public URL getTrampolineServiceUrl() {
        if (!hasEndPoint(EndPoint.EPID.TRAMPOLINE_SERVICE)) {
            return null;
        }
        return getEndPoint(EndPoint.EPID.TRAMPOLINE_SERVICE).getUrl();
    }

    public URL getWebUiAuthUrl() {
        if (!hasEndPoint(EndPoint.EPID.WEB_UI_AUTH)) {
            return null;
        }
        return getEndPoint(EndPoint.EPID.WEB_UI_AUTH).getUrl();
    }

    public URL getWebSaasPolicySecureCertUrl() {
        if (!hasEndPoint(EndPoint.EPID.WEB_SAAS_POLICY_SECURE_CERT)) {
            return null;
        }
        return getEndPoint(EndPoint.EPID.WEB_SAAS_POLICY_SECURE_CERT).getUrl();
    }

    public URL getWebSaasPolicySecureUrl() {
        if (!hasEndPoint(EndPoint.EPID.WEB_SAAS_POLICY_SECURE)) {
            return null;
        }
        return getEndPoint(EndPoint.EPID.WEB_SAAS_POLICY_SECURE).getUrl();
    }

    public URL getWebSaasPolicyUrl() {
        if (!hasEndPoint(EndPoint.EPID.WEB_SAAS_POLICY)) {
            return null;
        }
        return getEndPoint(EndPoint.EPID.WEB_SAAS_POLICY).getUrl();
    }

    public URL getWebUiUrl() {
        if (!hasEndPoint(EndPoint.EPID.WEB_UI)) {
            return null;
        }
        return getEndPoint(EndPoint.EPID.WEB_UI).getUrl();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("EndPointDocument{\n");
        // Endpoints print one per line in HashMap order, which is unspecified, followed by a blank
        // line and the closing brace.
        Set<EndPoint.EPID> keys = endPoints.keySet();
        for (EndPoint.EPID key : keys) {
            sb.append(endPoints.get(key).toString()).append("\n");
        }
        sb.append("\n");

        sb.append('}').append("\n");
        return sb.toString();
    }
}
