/*
 * Performs gateway forms logon and reads the session it produces. authenticate sends a GET to the
 * session URL with the context and proxy headers. It then lets CommonFormsAuth finish the form
 * exchange, and parseGatewaySession turns the final response's NSC_AAAC cookie and XML body into a
 * SessionInfo. For full-VPN sessions, the token cache is then asked for session state, which
 * overwrites the VPN fields. probeFormsSupport sends a HEAD to /cgi/authenticate to learn whether
 * the host answers with the forms content type, and destroySession sends a GET to a session URL
 * and then clears that host's cookies.
 */
package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.LogonCallback;
import com.pelvaro.auth.exceptions.AuthManException;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A class for working with FormsAuth protocol.
 */
public class GatewayFormsAuth {

    /**
     * Built once in the static block below; it maps prefix "p" to the gateway session namespace so
     * the "p:" XPath expressions in parseGatewaySession resolve.
     */
    public static final NamespaceContext namespaceContext;

    static {
        NamespaceContextBuilder ctxBuilder = new NamespaceContextBuilder();

        // Argument order is namespace URI first, then prefix.
        ctxBuilder.addPrefix("http://pelvaro.com/gateway/session/1", "p");

        namespaceContext = ctxBuilder.getNamespaceContext();
    }

    /**
     * A routine which goes to an AG to perform authentication procedure
     * with FormsAuth protocol.
     *
     * @param gatewayInfo       is an AG server information
     * @param requestParams     is an AG request data and parameters
     * @param logonProgressCallback is a callback
     * @param gatewaySessionInformationUrl is a session information URL
     * @return a SessionInfo object.
     * @throws AuthManException
     */
    public static SessionInfo authenticate(GatewayInfo gatewayInfo, InternalRequestParams requestParams,
                                           LogonCallback logonProgressCallback, String gatewaySessionInformationUrl) throws AuthManException {
        SessionInfo sessionInfo;
        AMUrl logonPointUrl;

        try {
            AuthUtils.logTrace("AGFormsAuthImpl.authenticate starts");
            logonPointUrl = gatewayInfo.getLogonPointUrl();
            // A null or empty session information URL falls back to "/cgi/authenticate"; either
            // path is combined with the logon point URL through buildHostRelativeUrl.
            AMUrl serviceUrl = !TextUtils.isEmpty(gatewaySessionInformationUrl) ?
                    AuthHttpUtils.buildHostRelativeUrl(logonPointUrl, gatewaySessionInformationUrl)
                    : AuthHttpUtils.buildHostRelativeUrl(logonPointUrl, "/cgi/authenticate");

            // One list serves both the first request and every request CommonFormsAuth sends.
            List<Header> requestHeaders = buildRequestHeaders(requestParams.getAuthManContext(), logonPointUrl);
            HttpResponse response = sendAuthenticateRequest(requestParams, serviceUrl, requestHeaders);
            CommonFormsAuth headerFormsLogon = new CommonFormsAuth("AGForms",
                    requestParams, logonProgressCallback, requestHeaders);
            HttpResponse sessionResponse = headerFormsLogon.execute(serviceUrl, response,
                    "application/vnd.citrix.gatewaysession-1+xml");

            sessionInfo = GatewayFormsAuth.parseGatewaySession(serviceUrl, sessionResponse);

            // Set after parsing because parseGatewaySession resets passwordLogon to false.
            sessionInfo.passwordLogon = headerFormsLogon.isAgForms();
            // Only sessions that report FullVpn query the token cache, and its success flag then
            // replaces vpnCapable, so a capable session can end up marked not capable.
            if (sessionInfo.vpnCapable) {
                fetchSessionInfo(requestParams, serviceUrl, sessionInfo);
            }

            AuthUtils.logFormattedInfo("AGFormsAuthImpl.authenticate succeeded. Session data is: %s", sessionInfo);

            return sessionInfo;

        } catch (AuthManException e) {
            AuthUtils.logFormattedInfo("AGFormsAuthImpl.authenticate FAILED. Caught AuthManException: %s", e);
            throw e;
        } catch (Throwable ex) {
            AuthUtils.logFormattedInfo("AGFormsAuthImpl.authenticate FAILED. Caught throwable: %s", ex);
            // AuthManException passes through unchanged, and any other throwable is wrapped as a
            // system error.
            throw AuthManException.systemError(ex, "AGFormsAuthImpl.authenticate FAILED");
        } finally {
            AuthUtils.logTrace("AGFormsAuthImpl.authenticate finishes");
        }
    }

    /**
     * A routine for destroying session described by an HTTP transaction object
     * and specified HTTP headers.
     *
     * @param cgio          is an HTTP transaction object
     * @param serviceUrl    is a session information URL
     * @param requestHeaders  are parameters of an HTTP request
     * @param cookieMan     is a cookie manager object
     * @throws AuthManException
     */
    public static void destroySession(HttpTransaction cgio, AMUrl serviceUrl,
                                      Header[] requestHeaders, AuthCookieStore cookieMan) throws AuthManException {
        // The request and headers are loaded into the caller's transaction object, which then
        // carries this GET.
        cgio.setRequest(new HttpGet(serviceUrl.getCanonicalUrlStr()));
        cgio.setRequestHeaders(requestHeaders);
        try {
            cgio.execute();
        } catch (AuthManException e) {
            AuthUtils.logTrace("AGFormsAuthImpl.destroySession failed due to exception: %s" + e.getMessage());
            throw e;
        } finally {
            // The host's cookies are cleared even when the request throws.
            cookieMan.clearCookies(serviceUrl.getHost());
        }
    }



    /**
     * Checks if a service that represented by specified serviceUrl does support FormsAuth.
     *
     * @param requestParams a parameters used to access the listed resources
     * @param serviceUrl a service URL to be probed
     * @return the probe result
     */
    public static FormsProbeResult probeFormsSupport(InternalRequestParams requestParams, AMUrl serviceUrl) {
        AuthUtils.logTrace("doFormsSupportProbe starts");
        boolean forms;

        // Starts as a failed probe; each early return below reports probeSucceeded and
        // supportsForms as false.
        FormsProbeResult result = new FormsProbeResult();
        result.probeSucceeded = false;
        result.supportsForms = false;

        try {
            // serviceUrl is rebuilt with an empty relative path, and the forms URL is derived from
            // that result.
            serviceUrl = AuthHttpUtils.buildHostRelativeUrl(serviceUrl, "");
            AMUrl formsAuth = AuthHttpUtils.buildHostRelativeUrl(serviceUrl, "/cgi/authenticate");
            HttpTransaction httpHead = new HttpTransaction(requestParams);
            List<Header> requestHeaders = buildRequestHeaders(requestParams.getAuthManContext(), serviceUrl);


            // HttpTransaction takes an array, so the list is converted; the Accept value is the
            // one authenticate also uses.
            int accessResult = sendProbeHead(httpHead, formsAuth, requestHeaders.toArray(new Header[requestHeaders.size()]),
                    GatewayFormsAuth.getAcceptValue());
            if (accessResult != HttpStatus.SC_OK) {
                return result;
            }

            // A 200 reply with another content type counts as no forms support.
            forms = httpHead.hasContentType("application/vnd.citrix.authenticateresponse-1+xml");
            if (!forms) {
                return result;
            }

            // From here supportsForms stays true even if reading the start header fails, while
            // probeSucceeded is set only at the end.
            result.supportsForms = true;

            final String formsStartUrlHeaderValue = httpHead.getHeader("X-Citrix-Forms-Start");
            // formsStartPath is set only for a non-empty header value.
            if (formsStartUrlHeaderValue.length() > 0) {
                result.formsStartPath = formsStartUrlHeaderValue;
            }
            result.probeSucceeded = true;
        } catch (AuthManException ex) {
            // Only AuthManException is caught; the result is returned with whatever flags were set
            // before the failure.
            AuthUtils.logTrace("AGFormsAuthImpl.doFormsSupportProbe caught AuthManException: %s" + ex);
        } finally {
            AuthUtils.logFormattedInfo("doFormsSupportProbe finishes with result: %s", result);
        }
        return result;
    }

    private static int sendProbeHead(HttpTransaction httpHead, AMUrl serviceUrl,
                                     Header[] headers, String acceptValue) throws AuthManException {
        // Reset first so nothing from an earlier request on this transaction carries over.
        httpHead.reset();
        httpHead.setRequest(new HttpHead(serviceUrl.getUri()));
        httpHead.setRequestHeaders(headers);
        // Accept is only overridden when a value is given; a null value leaves the transaction's
        // default.
        if (acceptValue != null)
            httpHead.setAcceptHeader(acceptValue);
        httpHead.executeAndReceive(true);
        return httpHead.getStatusCode();

    }
    /**
     * Gets headers used for HTTP requests.
     *
     * @param authManContext is a context providing the common headers
     * @param logonPointUrl is a logon point URL used for the proxy headers
     * @return the request headers
     */
    private static List<Header> buildRequestHeaders(AuthManContext authManContext, AMUrl logonPointUrl) {
        ArrayList<Header> requestHeaders = new ArrayList<Header>();
        // Context headers come first and proxy headers for the logon point follow, in that order.
        requestHeaders.addAll(authManContext.getHeaders());
        requestHeaders.addAll(Gateway.getProxyHeaders(logonPointUrl));
        return requestHeaders;
    }

    private static void fetchSessionInfo(InternalRequestParams requestParams, AMUrl serviceUrl,
                                         SessionInfo sessionInfo) throws AuthManException {
        // The session label, which holds the formatted NSC_AAAC cookie, is the key for the cached
        // response.
        AuthResponseSource tokenCache = requestParams.getStoreTokenCache();
        AuthResponseSource.AuthResponse sessionStateResponse = tokenCache.fetchResponse(serviceUrl, sessionInfo.label, "");
        sessionInfo.vpnCapable = sessionStateResponse.success;
        sessionInfo.vpnConfigFileLocation = sessionStateResponse.message;
    }

    /**
     * A routine for parsing of a given Gateway session.
     *
     * @param serviceUrl      is a service URL used to access the session
     * @param serviceResponse is a response holding the session document that should be parsed
     * @return a sessionInfo object encapsulating session data
     * @throws AuthManException
     */
    public static SessionInfo parseGatewaySession(AMUrl serviceUrl, HttpResponse serviceResponse) throws AuthManException {
        try {
            SessionInfo sessionInfo = new SessionInfo();
            sessionInfo.protocolType = AGAuthProtocolType.Forms;
            // The gateway is recorded as the service URL rebuilt with path "/".
            sessionInfo.gateway = AuthHttpUtils.buildHostRelativeUrl(serviceUrl, "/");
            sessionInfo.passwordLogon = false;

            HttpCookie cookie = AuthHttpUtils.findCookieInResponse("NSC_AAAC", serviceResponse);
            // The cookie must exist, have a non-empty value and pass isCookieValid; otherwise a
            // protocol error is thrown before the body is parsed.
            if (cookie == null || TextUtils.isEmpty(cookie.getValue()) || !AuthHttpUtils.isCookieValid(cookie)) {
                throw AuthManException.protocolError(
                        "The %s cookie was not present as expected in the gateway response.",
                        "NSC_AAAC");
            } else {
                sessionInfo.label = AuthHttpUtils.formatCookie(cookie);
            }

            Document sessionDoc = XmlUtils.parseXmlResponse(serviceResponse);

            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xPath = xPathFactory.newXPath();
            xPath.setNamespaceContext(namespaceContext);

            String xpath = "p:GatewaySession/p:SessionInformation";
            // The SessionInformation node is located once, and each later expression is evaluated
            // relative to it.
            Node sessionInformationNode = (Node) xPath.evaluate(xpath, sessionDoc, XPathConstants.NODE);

            xpath = "p:UrlRewriteRule";
            // A string XPath result for a missing element is "", which parseProxyMode rejects with
            // a protocol error.
            String urlRewriteRule = (String) xPath.evaluate(xpath, sessionInformationNode, XPathConstants.STRING);
            sessionInfo.proxyMode = parseProxyMode(urlRewriteRule);

            xpath = "p:SecureBrowsePrefix";
            String secureBrowsePrefix = (String) xPath.evaluate(xpath, sessionInformationNode, XPathConstants.STRING);

            xpath = "p:FullVpn";
            // "TRUE" gives true; a missing FullVpn element gives "" and so false.
            sessionInfo.vpnCapable = isTrue((String) xPath.evaluate(xpath, sessionInformationNode, XPathConstants.STRING));

            xpath = "p:LogOff";
            String logoffUrl = (String) xPath.evaluate(xpath, sessionInformationNode, XPathConstants.STRING);
            // The LogOff value is resolved with buildHostRelativeUrl against the service URL.
            sessionInfo.formsLogoffUrl = AuthHttpUtils.buildHostRelativeUrl(serviceUrl, logoffUrl);

            return sessionInfo;
        } catch (XPathExpressionException e) {
            // XPath failures are reported as protocol errors, not system errors.
            throw AuthManException.protocolError("Failed to parse the Gateway session document due to %s", e.getMessage());
        } finally {
            // Releases the response entity whether parsing succeeds or throws.
            AuthHttpUtils.consumeEntity(serviceResponse);
        }
    }

    /**
     * Parses a proxy mode.
     *
     * @param value is a proxy mode as a string
     * @return the parsed proxy mode
     */
    private static GatewayProxyMode parseProxyMode(String value) throws AuthManException {
        // A case-insensitive exact match: "EntCVPN" gives ENTCVPN, "SG" gives SG, and anything
        // else, including "", throws a protocol error.
        if ("entcvpn".compareToIgnoreCase(value) == 0)
            return GatewayProxyMode.ENTCVPN;
        else if ("sg".compareToIgnoreCase(value) == 0)
            return GatewayProxyMode.SG;
        else
            throw AuthManException.protocolError(
                    "Failed to parse the Gateway session document's UrlRewriteRule '%s'",
                    value);
    }

    private static boolean isTrue(String value) {
        // Only a case-insensitive "true" counts; "1" or "yes" give false.
        return "true".compareToIgnoreCase(value) == 0;
    }

    private static HttpResponse sendAuthenticateRequest(InternalRequestParams requestParams,
                                                        AMUrl serviceUrl, List<Header> requestHeaders) throws AuthManException {
        HttpRequestBase authenticateRequest =
                new HttpGet(serviceUrl.getCanonicalUrlStr());
        // Shared headers are set first, so the setHeader call below replaces any Accept header
        // among them.
        authenticateRequest.setHeaders(requestHeaders.toArray(new Header[requestHeaders.size()]));
        authenticateRequest.setHeader(new BasicHeader("Accept", getAcceptValue()));
        return HttpClientWrapper.executeWithProvider(requestParams, authenticateRequest,
                "IOException during CommonFormsAuth while posting a form");
    }

    private static String getAcceptValue() {
        // Shared by the authenticate request and the probe, so both advertise the same two
        // response types.
        return "application/vnd.citrix.authenticateresponse-1+xml, application/vnd.citrix.gatewaysession-1+xml";
    }



}
