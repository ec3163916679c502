/*
 * Logs on to a gateway in two HTTP steps and returns a SessionInfo describing the session.
 * authenticate switches the store's route to a direct connection and sends a clone of the
 * configured request to /cgi/login on the logon point's host. It expects a 302 response and builds
 * the session from that response's NSC_AAAC cookie via buildAaacResult. followSetClientRedirect
 * then follows the response's Location, reads the client type from its query to set the proxy mode
 * and VPN flag, requires another 302, and records the response body and a VPN config file
 * location. The previous route is restored in a finally block whatever the outcome.
 */
package com.pelvaro.auth.impl;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

/**
 * Performs NetScaler Gateway authentication.
 */
public class NgsAuthenticator {

    /**
     * Validated client type information
     */
    private class ClientTypeInfo {
        /**
         * Mode chosen for the client type: SG for wica, ENTCVPN for cvpn and andr.
         */
        GatewayProxyMode mode;
        /**
         * Defaults to false and is set only for the andr client type.
         */
        boolean androidClient;
    }

    /**
     * Name of the cookie whose formatted form becomes SessionInfo.label.
     */
    private static final String NGS_AAAC_COOKIE = "NSC_AAAC";

    private GatewayInfo gatewayInfo;

    /**
     * authenticate temporarily replaces the route held here, so this object shares mutable routing
     * state with whoever owns storeParams.
     */
    private InternalRequestParams storeParams;

    /**
     * Template request. authenticate only sends clones of it, so its own URI is never changed
     * here.
     */
    private HttpRequestBase request;

    /**
     * Creates an instance of the NGS authenticator
     * @param gatewayInfo The information about the gateway needed to authenticate against it
     * @param storeParams The request parameters used in requests to the gateway
     * @param request The request to send, or null to POST to the gateway's logon point
     */
    NgsAuthenticator(GatewayInfo gatewayInfo, InternalRequestParams storeParams, HttpRequestBase request) {

        this.gatewayInfo = gatewayInfo;
        this.storeParams = storeParams;
        // With no request supplied, a POST to the logon point URL is built instead. authenticate
        // rewrites the clone's URI to /cgi/login, so only the method, headers and body of this
        // default carry through.
        if (request != null)
            this.request = request;
        else {
            this.request = new HttpPost(gatewayInfo.getLogonPointUrl().getUri());
        }
    }

    /**
     * Given the client type string from the NGS response, determine what mode we should be operating in
     * and what specialty support we need in that mode.
     *
     * @param clientType Possible values are 'wica' (Secure Gateway), 'cvpn' (Enterprise VPN), or 'andr' (Android)
     * @return structure containing the GatewayProxyMode and the needed client options
     */
    private ClientTypeInfo parseClientType(String clientType) throws AuthManException {

        // A fixed locale keeps case folding independent of the device locale, so "WICA" or "Andr"
        // still match.
        String clientTypeNormailized = clientType.toLowerCase(Locale.US);

        ClientTypeInfo result = new ClientTypeInfo();

        // The whole query string is the client type. A Location ending in ?cvpn gives ENTCVPN,
        // ?ANDR gives ENTCVPN plus androidClient, and anything else, including extra parameters,
        // is rejected.
        if ("wica".equals(clientTypeNormailized)) {
            result.mode = GatewayProxyMode.SG;

        } else if ("cvpn".equals(clientTypeNormailized)) {
            result.mode = GatewayProxyMode.ENTCVPN;

        } else if ("andr".equals(clientTypeNormailized)) {
            result.mode = GatewayProxyMode.ENTCVPN;
            result.androidClient = true;

        } else {
            AuthUtils.logFormattedError("Received an unexpected clientType from NGS: '%s'.", clientType);
            throw AuthManException.protocolError("Received an unexpected clientType from the gateway: '%s'. This may indicate the gateway is not configured correctly.", clientType);
        }

        return result;
    }

    /**
     * Reuses the request already sent to /cgi/login, so the setclient call carries the same
     * method, headers and body. Only the URI changes.
     */
    private SessionInfo followSetClientRedirect(HttpRequestBase request, HttpResponse postResponse, AMUrl gateway, SessionInfo info) throws AuthManException {

        Header locationHeader = postResponse.getFirstHeader("Location");

        // The Location value is resolved with buildHostRelativeUrl against the logon point URL.
        AMUrl gotoSetClient = AuthHttpUtils.buildHostRelativeUrl(gateway, locationHeader.getValue());

        ClientTypeInfo clientTypeInfo = parseClientType(gotoSetClient.getRawQuery());

        // Save the proxy mode.
        info.proxyMode = clientTypeInfo.mode;
        // Save whether the gateway reported an Android client type.
        info.vpnCapable = clientTypeInfo.androidClient;

        // Changes the cloned request passed in by authenticate. The template request is
        // unaffected.
        request.setURI(gotoSetClient.getUri());
        HttpResponse setClientResponse = new AuthManRequestImpl(request, storeParams).execute();
        StatusLine statusLine = setClientResponse.getStatusLine();

        int statusCode = statusLine.getStatusCode();
        // Checks for an out-of-licenses status before the generic status check, so that case gets
        // its own exception.
        checkLicenseStatus(statusCode);

        // Only 302 counts as success. Any other status, including 200, is a protocol error.
        if (statusCode != HttpStatus.SC_MOVED_TEMPORARILY) {
            AuthUtils.logFormattedError("Unexpected status code returned from NGS setclient.  Status code = %d, reason = '%s'", statusLine.getStatusCode(), statusLine.getReasonPhrase());
            throw AuthManException.protocolError("Unexpected status code returned from NGS setclient.  Status code = %d, reason = '%s'", statusLine.getStatusCode(), statusLine.getReasonPhrase());
        }

        // Store the response body.
        HttpEntity entity = setClientResponse.getEntity();
        try {
            // Keeps the whole body as extraInfo. A read failure becomes a protocol error, and no
            // session is returned.
            String responseBody = EntityUtils.toString(entity);
            info.extraInfo = responseBody;
        }
        catch (IOException e) {
            AuthUtils.logError("Failed to read response from setclient call.");
            throw AuthManException.protocolError("Failed to read response from setclient call.");
        }

        Context context = this.storeParams.getContext();
        String uri = null;

        try {
            // Any exception while hashing is swallowed and "undefined" is used instead, so a
            // config location is still looked up.
            uri = VpnConfigResolver.computeConfigHash(gotoSetClient, null);
        }
        catch (Exception e) {
            AuthUtils.logFormattedError("Failed generate hash for the vpn config.", e);
            uri = "undefined";
        }

        try {
            // Looks up the config file by the setclient URL's host and the hash. An IOException
            // here fails the whole authentication.
            info.vpnConfigFileLocation = CitrixVpnServiceWrapper.getNgsDefaultConfigurationFile(context, gotoSetClient.getHost(), uri);
        }
        catch (IOException e) {
            throw AuthManException.systemError(e, "Failed to get default NGS VPN config");
        }

        return info;
    }

    /**
     * The session's gateway is the root of the logon host, not the logon point URL. The protocol
     * and proxy mode start fixed at Legacy and ENTCVPN, and followSetClientRedirect may then
     * replace the proxy mode.
     */
    private SessionInfo buildAaacResult(HttpResponse postResponse, AMUrl gateway) throws AuthManException {

        SessionInfo result = new SessionInfo();
        result.protocolType = AGAuthProtocolType.Legacy;
        result.formsLogoffUrl = null;
        result.proxyMode = GatewayProxyMode.ENTCVPN;
        result.gateway = gateway;

        Header[] headers = postResponse.getAllHeaders();

        HttpCookie aaacCookie = AuthHttpUtils.findCookieInHeaders(NGS_AAAC_COOKIE, headers);
        // A missing cookie, an empty value, and a cookie that isCookieValid rejects all fail with
        // the same protocol error.
        if (aaacCookie == null || TextUtils.isEmpty(aaacCookie.getValue()) || !AuthHttpUtils.isCookieValid(aaacCookie)) {
            AuthUtils.logError("Failed to get AAAC cookie from NGS.");
            throw AuthManException.protocolError("The gateway response did not contain an expected cookie (%s)", NGS_AAAC_COOKIE);
        }

        result.label = AuthHttpUtils.formatCookie(aaacCookie);

        return result;
    }

    /**
     * Only the setclient response goes through this check. A 480 from /cgi/login instead fails the
     * generic 302 check as an unexpected status.
     */
    private void checkLicenseStatus(int statusCode) throws AuthManException {

        // 480 is the status the gateway uses when it is out of licenses.
        if (480 == statusCode) {
            throw AuthManException.outOfLicenses();
        }
    }

    public SessionInfo authenticate() throws AuthManException {

        AMUrl gateway;

        // Backup any current route and set the route to a direct connection.
        Route previous = this.storeParams.getStoreParams().getRoute();

        // The try covers the route change, so the finally restores the previous route even if the
        // clone or a request fails.
        try {

            this.storeParams.getStoreParams().setRoute(Route.direct());

            // Cloning keeps this.request reusable, because the URI changes below and in
            // followSetClientRedirect touch only the copy.
            HttpRequestBase clonedRequest = (HttpRequestBase) request.clone();

            gateway = gatewayInfo.getLogonPointUrl();

            // Both URLs keep the logon point's host but replace its path: one is the login target,
            // the other becomes the session's gateway.
            AMUrl cgiLoginUrl = AuthHttpUtils.buildHostRelativeUrl(gateway, "/cgi/login");
            AMUrl cgiRootUrl = AuthHttpUtils.buildHostRelativeUrl(gateway, "/");

            clonedRequest.setURI(cgiLoginUrl.getUri());
            HttpResponse response = new AuthManRequestImpl(clonedRequest, storeParams).execute();
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            // The login step must redirect. Any other status ends authentication before the cookie
            // is read.
            if (statusCode != HttpStatus.SC_MOVED_TEMPORARILY) {
                AuthUtils.logFormattedError("Unexpected status code returned from NGS.  Status code = %d, reason = '%s'", statusLine.getStatusCode(), statusLine.getReasonPhrase());
                throw AuthManException.protocolError("Unexpected status code returned from NGS.  Status code = %d, reason = '%s'", statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }

            // Reads the cookie from the login response before the redirect is followed. The same
            // response object then supplies the Location header.
            SessionInfo sessionInfo = buildAaacResult(response, cgiRootUrl);

            // Try to perform the SetClient and follow the redirect
            return followSetClientRedirect(clonedRequest, response, gateway, sessionInfo);

        } catch (CloneNotSupportedException e) {

            // clone declares CloneNotSupportedException, and here it is turned into a system
            // error.
            AuthUtils.logError("HttpRequestBase clone not supported.");
            throw AuthManException.systemError(e, "Failed to clone HttpRequest.");

        } finally {
            // Restore the previous route.
            this.storeParams.getStoreParams().setRoute(previous);
        }
    }
}
