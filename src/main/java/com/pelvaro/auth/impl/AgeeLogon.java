/*
 * Drives the HTTP exchanges of a gateway logon, logoff and session setup over one shared
 * HttpTransaction, which each step resets and refills, so every status, header and cookie check
 * reads the most recent response. Public entry points call the private fetch helpers, which send
 * GET requests carrying the stored headers, then check 302/200 statuses, the Location header and
 * session cookies, throwing AuthManException on anything unexpected. doLegacyPostLogon reads the
 * response already in the transaction, so a request that left a 302 there must run first; it then
 * follows any post-auth EPA skip and runs finalizeSession. The androidClient flag and the saved
 * response body are instance state set during finalizeSession.
 */
package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.LogonCallback;
import com.pelvaro.auth.ResourceProvider;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.exceptions.PrimaryAuthException;
import com.pelvaro.auth.exceptions.SSLFailureException;

import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class AgeeLogon {

    /**
     * Outcome of extractAuthResult: sessionId holds the formatted NSC_AAAC cookie on success,
     * while vpnError is set instead, with sessionId left null, when the gateway reports invalid
     * credentials.
     */
    public static class LogonResult
    {
        public String sessionId;
        public boolean vpnError = false;
    }

    /**
     * Filled by doLegacyPreLogon; the defaults (empty nscValue, pwCount 0, null authType) remain
     * when the gateway sends no matching cookie or header.
     */
    public static class PreLogonInfo
    {
        public String nscValue = "";
        public int pwCount = 0;
        public String authType = null;
    }

    /**
     * Receives the proxy mode during legacy post-logon and, for andr client sessions, the VPN
     * capability and config path chosen at the end of finalizeSession.
     */
    public interface ProxyConfigurator
    {
        void setProxyMode(GatewayProxyMode mode);
        void setVpnCapable(boolean capable);
        void setConfigPath(String configPath);
    }

    /**
     * Set by determineSessionType and read at the end of finalizeSession to decide whether the
     * device response is fetched.
     */
    private boolean androidClient;

    /**
     * Extra request headers attached to every GET sent through fetchPage and to the EPA and
     * session transfer requests.
     */
    private Header[] headers;
    private AMUrl gatewayUrl;
    private HttpTransaction transaction;

    /**
     * Body of the /cgi/setclient response saved by finalizeSession, or null when it could not be
     * read as UTF-8 text.
     */
    private String responseBody;

    public AgeeLogon(HttpTransaction transaction, Header[] headers, AMUrl gatewayUrl, ResourceProvider resourceProvider) {
        this.transaction = transaction;
        this.headers = headers;
        this.gatewayUrl = gatewayUrl;
    }

    /**
     * Follows two 302 redirects starting at the gateway URL and reads the session result from the
     * second response; a 403 on the first request is retried once, and any status other than 302
     * at either step raises a protocol error.
     */
    public LogonResult doAnonymousLogon(InternalRequestParams logonParams) throws AuthManException
    {
        AuthUtils.logNotice("AgeeLogon.doAnonymousLogon");
        int httpStatusCode = fetchStatus(gatewayUrl);

        // If the gateway returns a 403, try again once.
        if (httpStatusCode == 403) {
            AuthUtils.logWarning("AgeeLogon.doAnonymousLogon Got a 403/Forbidden response. Trying again.");
            httpStatusCode = fetchStatus(gatewayUrl);
        }

        if (httpStatusCode != HttpURLConnection.HTTP_MOVED_TEMP)
            throwUnexpectedStatus(httpStatusCode);

        // Location may be relative, so it is resolved against the gateway host before the second
        // request, which replaces the first response in the shared transaction.
        String redirectLocation = transaction.getHeader("Location");
        AMUrl redirectUrl = AuthHttpUtils.buildHostRelativeUrl(gatewayUrl, redirectLocation);

        AuthUtils.logFormattedWarning("redirectLocation 1 =%s", redirectLocation);
        httpStatusCode = fetchStatus(redirectUrl);
        if (httpStatusCode != HttpURLConnection.HTTP_MOVED_TEMP)
            throwUnexpectedStatus(httpStatusCode);

        redirectLocation = transaction.getHeader("Location");
        AuthUtils.logFormattedWarning("redirectLocation 2 =%s", redirectLocation);
        // The cookies checked here come from the second redirect's response; its Location is only
        // logged.
        return extractAuthResult(transaction);
    }

    /**
     * Requires a key manager for the gateway URL before sending anything, then expects a 302 from
     * the gateway (after at most one 403 retry) and reads the session cookies from that response.
     */
    public LogonResult doCertOnlyLogon(InternalRequestParams logonParams) throws AuthManException {
        AuthUtils.logNotice("AgeeLogon.doCertOnlyLogon");
        javax.net.ssl.KeyManager m = logonParams.createKeyManager(gatewayUrl, true);
        if (m == null) throw AuthManException.noKeyManagerForCertificateAuth();

        int httpStatusCode = fetchStatus(gatewayUrl);
        // If the gateway returns a 403, try again once.
        if (httpStatusCode == 403) {
            AuthUtils.logWarning("AgeeLogon.doCertOnlyLogon Got a 403/Forbidden response. Trying again.");
            httpStatusCode = fetchStatus(gatewayUrl);
        }
        if (httpStatusCode!= HttpURLConnection.HTTP_MOVED_TEMP)
            throwUnexpectedStatus(httpStatusCode);

        return extractAuthResult(transaction);
    }

    /**
     * Follows the Location header of the response currently in the transaction with a plain GET,
     * without the stored extra headers, so the redirect page's status, headers and body replace
     * it; the status is only logged, not checked.
     */
    public void fetchFailedLogonCookies() throws AuthManException
    {
        AuthUtils.logNotice("AgeeLogon.getRedirectPageCookiesForFailedLogon");
        String relativeLocation = transaction.getHeader("Location");
        // getHeader returns an empty string when the header is absent, so this test covers both a
        // missing and an empty Location.
        if(TextUtils.isEmpty(relativeLocation))
        {
            throw AuthManException.protocolError("The 302 relative URL location returned from AGEE was empty / missing.");
        }
        AuthUtils.logFormattedWarning("relativeLocation=%s", relativeLocation);
        AMUrl redirectUrl = AuthHttpUtils.buildHostRelativeUrl(gatewayUrl, relativeLocation);
        AuthUtils.logFormattedWarning("redirectUrl=%s", redirectUrl);
        transaction.reset();
        transaction.setRequest(new HttpGet(redirectUrl.getUri()));
        transaction.execute();
        AuthUtils.logFormattedWarning("The request returned status code %s", transaction.getStatusCode());
    }

    /**
     * Expects a 302 to /vpn/index.html, then loads that page and collects the NSC_NAME cookie, the
     * self-declared auth type and the password count into a new PreLogonInfo.
     */
    public PreLogonInfo doLegacyPreLogon() throws AuthManException
    {
        AuthUtils.logNotice("AgeeLogon.doLegacyPreLogon");

        int httpStatusCode = fetchStatus(gatewayUrl);
        // If the gateway returns a 403, try again once.
        if (httpStatusCode == 403) {
            AuthUtils.logWarning("AgeeLogon.doLegacyPreLogon Got a 403/Forbidden response. Trying again.");
            httpStatusCode = fetchStatus(gatewayUrl);
        }
        if (httpStatusCode != HttpURLConnection.HTTP_MOVED_TEMP)
            throwUnexpectedStatus(httpStatusCode);

        // If we got a redirect to /epa/... above, that would indicate that there are pre-auth EPA scan
        // requirements which must be run before the actual logon.
        String redirectLocation = transaction.getHeader("Location");
        // Only the exact path is accepted; a redirect starting with /epa/ gets a specific
        // access-denied error and any other location a generic protocol error.
        if (!"/vpn/index.html".equals(redirectLocation)) {
            if (redirectLocation.startsWith("/epa/"))
                throw AuthManException.accessDenied("The gateway requires a pre-authentication EPA scan; this is not supported");
            throwUnexpectedRedirect(redirectLocation);
        }
        PreLogonInfo state = new PreLogonInfo();

        // Check for NSC_NAME cookie, extract the value if it exists, and ensure it is not expired.
        HttpCookie nscCookie = AuthHttpUtils.findCookieInHeaders("NSC_NAME", transaction.getHeaders());
        // The cookie is read from the 302 response, before the landing page request below replaces
        // it; an expired cookie leaves nscValue empty. A value of a%20b, for example, is stored as
        // "a b".
        if ((nscCookie != null) && !nscCookie.hasExpired()) {
            String decodedValue = null;
            try {
                decodedValue = URLDecoder.decode(nscCookie.getValue(), "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                throw AuthManException.protocolError("Could not decode the NSC_NAME cookie value");
            }
            state.nscValue = decodedValue;
        }

        // Request the landing page named in the "Location" header; only the HTTP status is checked here.
        int getStatusCode = 0;
        try
        {
            getStatusCode = fetchPage(AuthHttpUtils.buildHostRelativeUrl(gatewayUrl, redirectLocation), false);
        }
        catch (SSLFailureException ex) {
            // The retry passes true, so the body is not read and stays null; a second SSL failure
            // propagates to the caller.
            AuthUtils.logError("Received an SSL failure while asking for the redirected landing page. Repeating request and discarding body in case of SSL early termination bug.)");
            // Retry once, discarding the body.
            getStatusCode = fetchPage(AuthHttpUtils.buildHostRelativeUrl(gatewayUrl, redirectLocation), true);
        }

        // Whichever attempt produced the response, it must be a 200.
        if (getStatusCode != HttpURLConnection.HTTP_OK)
            throwUnexpectedStatus(getStatusCode);

        // The gateway may declare its auth type in the response.
        String gatewayType = AuthHttpUtils.getHeaderOrMetaHeader(transaction, "X-Citrix-AM-GatewayAuthType");
        // An empty or missing header leaves authType null.
        if (gatewayType != null && gatewayType.length() > 0)
        {
            AuthUtils.logFormattedInfo("The gateway gave a self declared auth type: '%s'", gatewayType);
            state.authType = gatewayType;
        }

        // Interpret the pwcount cookie, if cookies were returned.
        if (AuthHttpUtils.hasSetCookieHeaders(transaction.getHeaders())) {
            // Once any Set-Cookie header is present, pwcount must be among them.
            HttpCookie pwCountCookie = AuthHttpUtils.findCookieInHeaders("pwcount", transaction.getHeaders());
            if (pwCountCookie == null)
                throwMissingCookie("pwcount");

            String pwCountCookieValue = pwCountCookie.getValue();

            // Maps the cookie value to a count: "0" gives 1 and "2" gives 2, while anything else,
            // such as "1", raises a protocol error; with no Set-Cookie headers at all pwCount is
            // set to 0.
            if ("0".equals(pwCountCookieValue)) {
                state.pwCount = 1;
            }
            else if ("2".equals(pwCountCookieValue)) {
                state.pwCount = 2;
            }
            else {
                throw AuthManException.protocolError("Unexpected cookie value received (pwcountCookieValue=%s)", pwCountCookieValue);
            }
        }
        else {
            state.pwCount = 0;
        }

        return state;
    }

    /**
     * Continues from the response already in the shared transaction, which must be a 302; it sets
     * ENTCVPN proxy mode first, rejects a client-choices redirect, follows an optional post-auth
     * EPA page, and requires the final Location to start with /cgi/setclient.
     */
    public void doLegacyPostLogon(LogonCallback callback, ProxyConfigurator proxyConfigurator, String deviceID, String wicaVersion, AuthResponseSource authResponseSource) throws AuthManException
    {
        AuthUtils.logNotice("AgeeLogon.doLegacyPostLogon");

        proxyConfigurator.setProxyMode(GatewayProxyMode.ENTCVPN);
        // Runs before the 302 check so a redirect to /vpns/choices.html gets its own error instead
        // of the generic one.
        checkClientChoices();

        if (transaction.getStatusCode() != HttpURLConnection.HTTP_MOVED_TEMP)
            throw AuthManException.protocolError("AgeeLogon.doLegacyPostLogon - HTTP status was %s (expected 302)",
                    transaction.getStatusCode());

        String redirectLocation = transaction.getHeader("Location");
        AuthUtils.logFormattedWarning("redirectLocation=%s", redirectLocation);

        // Check for the post-auth EPA scan requirement first, and if there is one, skip it.
        if ("/vpns/postepa.html".equals(redirectLocation)) {
            // Replaces the location with the redirect received after the skip, so the
            // /cgi/setclient check below applies to it.
            redirectLocation = performLegacyPostAuthEpaScan();
            // Fall through to redirect processing below.
        }
        if (!redirectLocation.startsWith("/cgi/setclient"))
            throwUnexpectedRedirect(redirectLocation);

        // Fetch the "client type" indicated in the redirect URL.
        String clientType = AuthHttpUtils.buildHostRelativeUrl(gatewayUrl, redirectLocation).getRawQuery();
        // The raw query of the redirect, e.g. wica in /cgi/setclient?wica, becomes the clientType
        // that selects the session type.
        finalizeSession(callback, clientType, proxyConfigurator, deviceID, wicaVersion, authResponseSource);
    }



    /**
     * Sends the logout requests for the given mode, ignoring their HTTP statuses; the gateway
     * host's cookies are cleared from the store in every case, including when a request fails or
     * the mode is unsupported.
     */
    public void destroySession(GatewayProxyMode proxyMode, AuthCookieStore cookieStore) throws AuthManException {
        AuthUtils.logFormattedNotice("AgeeLogon.destroySession gatewayUrl='%s' proxyMode=%s", gatewayUrl, proxyMode);

        try
        {
            switch (proxyMode)
            {
                case SG:
                    // SG mode requests /logout.aspx and then /vpn/index.html, in that order.
                    fetchPath("/logout.aspx");
                    fetchPath("/vpn/index.html");
                    break;

                case ENTCVPN:
                    fetchPath("/cgi/logout");
                    break;

                default:
                    throw AuthManException.systemError("AgeeLogon.destroySession called with an unexpected proxy mode: %d", proxyMode);
            }

            AuthUtils.logWarning("Done");
        }

        catch (AuthManException e) {
            // Adds the gateway to the exception's context before logging and rethrowing it.
            e.addInfo("During AgeeLogon.destroySession gateway='%s'", gatewayUrl);
            AuthUtils.logException(e);
            throw e;
        }
        finally
        {
            // We are done with the session, clear the gateway's cookies.
            cookieStore.clearCookies(gatewayUrl.getHost());
        }
    }

    /**
     * Maps the clientType case-insensitively: wica to SG, cvpn to ENTCVPN, and andr to ENTCVPN
     * with androidClient set; anything else, including an empty string, throws. For example "CVPN"
     * lowercases to "cvpn" and yields ENTCVPN.
     */
    public GatewayProxyMode determineSessionType(String clientType) throws AuthManException
    {
        AuthUtils.logFormattedNotice("AgeeLogon.determineSessionType clientType=%s", clientType);

        GatewayProxyMode outProxyMode;
        String clientTypeLcase = clientType.toLowerCase(Locale.US);
        // Cleared on every call so an earlier andr result does not carry over.
        androidClient = false;

        if ("wica".equals(clientTypeLcase))
            outProxyMode = GatewayProxyMode.SG;
        else if ("cvpn".equals(clientTypeLcase))
            outProxyMode = GatewayProxyMode.ENTCVPN;
        else if ("andr".equals(clientTypeLcase)) {
            outProxyMode = GatewayProxyMode.ENTCVPN;
            androidClient = true;
        }
        else
            throw AuthManException.protocolError("Received an unexpected clientType from the gateway: '%s'. This may indicate the gateway is not configured correctly.", clientType);

        AuthUtils.logFormattedWarning("outProxyMode=%s", outProxyMode);
        return outProxyMode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    /**
     * Accepts only 200 or 302 as the status of the most recent response.
     */
    private void checkStatus() throws AuthManException
    {
        int status = transaction.getStatusCode();

        boolean wasSuccessful = (302 == status) || (200 == status);

        if (!wasSuccessful)
            throwUnexpectedStatus(status);
    }

    /**
     * One row parsed from the sessions table: the value attribute of an adr input and the text of
     * the table cell that follows it.
     */
    private static class SessionInfo {
        public String sessionId;
        public String ipAddress;
    }

    // Checks the session IDs and IP addresses extracted from the sessions table.
    private boolean validateSessions(List<SessionInfo> sessions)
    {
        // A single session needs only a non-empty ID; with several, each needs a non-empty ID and
        // IP address, and IDs must be unique. An empty list skips the loop and returns true.
        AuthUtils.logNotice("AgeeLogon.checkSessionInfo");

        if(sessions.size() == 1)
        {
            if(TextUtils.isEmpty(sessions.get(0).sessionId))
            {
                AuthUtils.logWarning("Found empty session id");
                return false;
            }
            return true;
        }

        Set<String> sessionIds = new HashSet<String>();
        for (SessionInfo session : sessions)
        {
            if(TextUtils.isEmpty(session.sessionId) || TextUtils.isEmpty(session.ipAddress))
            {
                AuthUtils.logWarning("Found empty session id or IP address");
                return false;
            }

            if(!sessionIds.add(session.sessionId))
            {
                AuthUtils.logWarning("Found duplicate session id");
                return false;
            }
        }

        return true;
    }


    private int fetchStatus(AMUrl gatewayUrl) throws AuthManException
    {
        return fetchPage(gatewayUrl, false);
    }

    /**
     * Resets the transaction, sends a GET with the stored headers and returns its status; with
     * returnBodyToNull true the body is not read and stays null.
     */
    private int fetchPage(AMUrl gatewayUrl, boolean returnBodyToNull) throws AuthManException {
        transaction.reset();
        transaction.setRequest(new HttpGet(gatewayUrl.getUri()));
        transaction.setRequestHeaders(headers);
        transaction.executeAndReceive(returnBodyToNull);
        return transaction.getStatusCode();
    }

    private int fetchPath(String relativePath) throws AuthManException
    {
        // Resolves a path, which may carry a query, against the gateway host.
        AMUrl url = AuthHttpUtils.buildHostRelativeUrl(gatewayUrl, relativePath);
        return fetchStatus(url);
    }

    /**
     * Prefers a non-empty, valid NSC_AAAC cookie as the session ID; otherwise a valid NSC_VPNERR
     * cookie is required, and only the InvalidCredentials code returns normally, with vpnError
     * set. Static so it can be applied to any transaction.
     */
    public static LogonResult extractAuthResult(HttpTransaction transaction) throws AuthManException {
        AuthUtils.logNotice("AgeeLogon.extractAuthenticationResult");
        LogonResult result = new LogonResult();

        // NSC_AAAC is the session cookie. Ensure it exists and is not expired.
        HttpCookie cookie = AuthHttpUtils.findCookieInHeaders("NSC_AAAC", transaction.getHeaders());

        // Check the NSC_AAAC cookie
        // 1) Existence and a non-empty value.
        // 2) Not expired.
        Boolean validCookie = (cookie != null && !TextUtils.isEmpty(cookie.getValue())) && AuthHttpUtils.isCookieValid(cookie);

        if (validCookie)
        {
            result.sessionId = AuthHttpUtils.formatCookie(cookie);
        }
        else
        {
            // Check the NSC_VPNERR cookie and extract the error type, if available.
            HttpCookie vpnErrCookie = AuthHttpUtils.findCookieInHeaders("NSC_VPNERR", transaction.getHeaders());
            boolean vpnCookieIsValid = (vpnErrCookie != null) && AuthHttpUtils.isCookieValid(vpnErrCookie);
            if (!vpnCookieIsValid)
            {
                throw AuthManException.protocolError("The gateway response did not contain an expected cookie (%s or %s)", "NSC_AAAC", "NSC_VPNERR");
            }

            // Convert the cookie from the string received from the gateway, into one of the codes we can
            // process.
            PrimaryAuthException.VpnErrorCookieCode vpnCookieError = PrimaryAuthException.VpnErrorCookieCode.fromCookieString(vpnErrCookie.getValue());
            AuthUtils.logFormattedInfo("NSC_VPNERR cookie received '%s' (%s)", vpnErrCookie, vpnCookieError);

            // InvalidCredentials is only flagged in the result; all other codes raise an exception.
            if (vpnCookieError == PrimaryAuthException.VpnErrorCookieCode.InvalidCredentials)
            {
                result.vpnError = true;
            }
            else
            {
                throw AuthManException.gatewayErrorFromVpnCookie(vpnErrCookie.getValue());
            }
        }

        return result;
    }

    /**
     * Order matters: the clientType is validated and androidClient set before /cgi/setclient is
     * requested under ENTCVPN mode; then the body is saved and the real mode applied, and the 480
     * license check and session transfer run on that response before checkStatus reads whichever
     * response is current.
     */
    private void finalizeSession(LogonCallback callback, String clientType, ProxyConfigurator proxyConfigurator, String deviceID, String wicaVersion, AuthResponseSource authSource) throws AuthManException
    {
        AuthUtils.logFormattedNotice("AgeeLogon.finalizeSession gatewayUrl='%s' clientType=%s",  gatewayUrl, clientType);

        proxyConfigurator.setProxyMode(GatewayProxyMode.ENTCVPN);

        GatewayProxyMode outProxyMode = determineSessionType(clientType);

        // The clientType is the query of the /cgi/setclient redirect (wica, cvpn or andr).
        fetchPath("/cgi/setclient?" + clientType);

        // Saved before performSessionTransfer may replace the response with the /cgi/tlogin one.
        saveResponseBody();
       
        //Change the proxyMode back to actual proxy mode
        proxyConfigurator.setProxyMode(outProxyMode);
        
        checkLicenses();

        performSessionTransfer(callback, clientType);

        // Reads the setclient response if the transfer was skipped, otherwise the /cgi/tlogin
        // response; only 200 or 302 pass.
        checkStatus();

        if(androidClient)
        {
            // Only for andr sessions; the success flag and message of the response configure VPN
            // capability and the config path.
            AuthResponseSource.AuthResponse response = authSource.fetchResponse(gatewayUrl, deviceID, wicaVersion);
            proxyConfigurator.setVpnCapable(response.success);
            proxyConfigurator.setConfigPath(response.message);
        }
    }    
    
    /**
     * Downloads /vpns/postepa.html, which must return 200, then posts to /epaskip instead of
     * scanning; that must return 302, and its Location is returned for the setclient check.
     */
    private String performLegacyPostAuthEpaScan() throws AuthManException
    {
        AuthUtils.logNotice("AgeeLogon.performLegacyPostAuthEpaScan");

        transaction.reset();
        transaction.setRequest(new HttpGet(AuthHttpUtils.buildHostRelativeUrl(gatewayUrl, "/vpns/postepa.html").getUri()));
        transaction.setRequestHeaders(headers);
        transaction.execute();

        int statusCode = transaction.getStatusCode();
        if (200 != statusCode)
            throw AuthManException.protocolError("Received unexpected HTTP status %s while downloading the post-auth EPA scan requirements", statusCode);

        //EPA scan is not implemented

        // Go through with the post-EPA skip action instead of running an EPA scan.
        AuthUtils.logWarning("Skipping EPA");
        transaction.reset();
        transaction.setRequest(new HttpPost(AuthHttpUtils.buildHostRelativeUrl(gatewayUrl, "/epaskip").getUri()));
        transaction.setRequestHeaders(headers);
        transaction.execute();

        statusCode = transaction.getStatusCode();
        if (302 != statusCode)
            throw AuthManException.protocolError("Received unexpected HTTP status %s after skipping the post-auth EPA scan", Integer.valueOf(statusCode));

        String redirectLocation = transaction.getHeader("Location");
        AuthUtils.logFormattedWarning("redirectLocation=%s", redirectLocation);
        return redirectLocation;
    }

    // Transfers an existing NSG session by posting the first session ID found in the
    // response body to /cgi/tlogin. Skipped for non-200 responses and wica sessions.
    private  void performSessionTransfer(LogonCallback callback, String clientType) throws AuthManException
    {
        final String ENCODING_UTF8 = "UTF-8";
        final String CONTENT_TYPE = "application/x-www-form-urlencoded";

        AuthUtils.logNotice("AgeeLogon.performSessionTransfer");

        if(200 != transaction.getStatusCode()) {
            AuthUtils.logWarning("Not needed (not a 200 response)");
            return;
        }

        if("wica".equalsIgnoreCase(clientType)) {
            AuthUtils.logWarning("Not needed (wica/sg mode session)");
            return;
        }

        // The body must be parsed here, before the reset below discards the setclient response.
        SessionInfo[] sessionInfo = extractSessions(transaction.getBodyAsString());
        if (sessionInfo.length == 0)
        {
            // No sessions to transfer.
            return;
        }

        String nsgSessionId = sessionInfo[0].sessionId;

        if (TextUtils.isEmpty(nsgSessionId))
        {
            throw AuthManException.cancelledByUser("The user cancelled NSG session transfer");
        }

        // The form body becomes adr=<id>&cm=Transfer, URL-encoded as UTF-8.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("adr",nsgSessionId));
        nameValuePairs.add(new BasicNameValuePair("cm","Transfer"));

        transaction.reset();
        transaction.setRequest(new HttpPost(AuthHttpUtils.buildHostRelativeUrl(gatewayUrl, "/cgi/tlogin").getUri()));
        transaction.setRequestHeaders(headers);
        transaction.setContentType(CONTENT_TYPE);

        try {
            transaction.setBody(new UrlEncodedFormEntity(nameValuePairs, ENCODING_UTF8));
        } catch (UnsupportedEncodingException e) {
            throw AuthManException.systemError("Failed to URL encode a session transfer post data");
        }

        transaction.execute();

        // A non-302 is only logged; checkStatus in finalizeSession then judges this response,
        // passing only 200 or 302.
        if (transaction.getStatusCode() != HttpURLConnection.HTTP_MOVED_TEMP)
        {
            AuthUtils.logFormattedWarning("Transfer logon response HTTP status was not a 302! (status=%s)", transaction.getStatusCode());
        }

        AuthUtils.logWarning("Done");
    }

    /**
     * Falls back to null when the body is missing or cannot be decoded, instead of failing the
     * logon.
     */
    private void saveResponseBody()
    {
        try {
			responseBody = transaction.getBodyAsString();
		} catch (AuthManException e) {
            responseBody = null;
		}
    }

    private void checkClientChoices() throws AuthManException
    {
        // The gateway may be configured to let the user choose between modes; that is not supported.

        if (302 == transaction.getStatusCode()) {
            String redirectLocation = transaction.getHeader("Location");
            if ("/vpns/choices.html".equals(redirectLocation))
                throw AuthManException.protocolError("The gateway is configured for client choices; this is not supported");
        }
    }

    private void checkLicenses() throws AuthManException
    {
        // Status 480 on the setclient response maps to an out-of-licenses error before any session
        // transfer runs.
        if (480 == transaction.getStatusCode())
            throw AuthManException.outOfLicenses();
    }

    private void throwMissingCookie(String cookieName) throws AuthManException
    {
        throw AuthManException.protocolError("The gateway response did not contain the expected cookie (%s)", cookieName);
    }

    private void throwUnexpectedRedirect(String redirectLocation) throws AuthManException
    {
        throw AuthManException.protocolError("Received an unexpected redirect location from the gateway: location=%s", redirectLocation);
    }

    private void throwUnexpectedStatus(int status) throws AuthManException {
        throw AuthManException.protocolError("Received an unexpected HTTP status %s from the gateway", status);
    }

    /**
     * Scans the HTML for each adr value attribute and the first table cell after it, decodes and
     * trims both, and returns the rows only if validateSessions accepts them, else an empty array.
     */
    SessionInfo[] extractSessions(String htmlContent) throws AuthManException
    {
        AuthUtils.logNotice("AgeeLogon.tryExtractSessionInfo");

        ArrayList<SessionInfo> sessionInfoList = new ArrayList<SessionInfo>();

        //Assuming the markup for results page with non empty results looks like this (New)
        //name="preauth"/><form name="frmSelectAdr"
        //method="POST"action="/cgi/tlogin"/><table id="tblSessions" class="SessionsTable">
        //<tr class="rowhdr"><th>Select</th><th>ID</th><th>Address</th><th>Start Time</th><th>Status</th></tr>
        //<tr class="rowodd"><td><input type="radio" name="adr" value="VfjWxjKvlzUAA2oAVikjZDNh2mA5VSE7ZEE6"
        //checked="checked"></td><td>5BCD41BC</td><td>192.168.1.11</td><td>5/9/2013 2:31 AM</td><td>Active</td></tr></table>

        int currIndex  = 0;

        try {
            // Matched literally; each offset below equals its pattern's length, e.g. 17 here, so
            // beginIndex lands on the first character of the value.
            final String sessionIDPattern = "name=\"adr\"value=\"";
            final int sessionIDOffset = 17; //string length of sessionIDPattern
            final String ipAddressPattern = "<td>";
            final int ipAddressOffset = 4; //string length of ipAddressPattern
            final String ipAddressEndPattern = "</td>";
            final int ipAddressEndOffset = 5; //string length of ipAddressEndPattern

            while( -1 != (currIndex = htmlContent.indexOf(sessionIDPattern, currIndex)) ) {
                // Parse the value attribute up to the closing quote and store it as Session ID.
                int beginIndex = (currIndex + sessionIDOffset);
                int quoteIndex = htmlContent.indexOf('"', beginIndex);
                // A value with no closing quote ends the scan, dropping that last row.
                if( -1 == quoteIndex ) break;
                String sessionID = htmlContent.substring(beginIndex, quoteIndex);
                SessionInfo sessionInfo = new SessionInfo();
                sessionInfo.sessionId = sessionID;

                //The session id may be HTML encoded.
                sessionInfo.sessionId = AuthUtils.decodeHtml(sessionInfo.sessionId);
                sessionInfo.sessionId = sessionInfo.sessionId.trim();
                AuthUtils.logFormattedWarning("sessionId length=%s", sessionInfo.sessionId.length());

                // Move the offset pointer to next session ID
                currIndex = quoteIndex + 1;

                //Read the IP address.

                int ipIndex = htmlContent.indexOf(ipAddressPattern, quoteIndex);
                // Takes the text of the first <td>…</td> after the value, e.g. <td>x</td> gives x;
                // without one the IP stays null, which validateSessions rejects when there are
                // several rows.
                if( -1 != ipIndex)
                {
                    beginIndex = (ipIndex + ipAddressOffset);
                    quoteIndex = htmlContent.indexOf(ipAddressEndPattern, beginIndex);
                    if( -1 != quoteIndex )
                    {
                        sessionInfo.ipAddress =  htmlContent.substring(beginIndex, quoteIndex);

                        //The ip address may be HTML encoded.

                        sessionInfo.ipAddress = AuthUtils.decodeHtml(sessionInfo.ipAddress);
                        sessionInfo.ipAddress = sessionInfo.ipAddress.trim();

                        // Move the offset pointer to next Ip Address.
                        currIndex = quoteIndex + ipAddressEndOffset;
                    }
                }

                AuthUtils.logFormattedWarning("ip=%s", sessionInfo.ipAddress);
                sessionInfoList.add(sessionInfo);
            }
        }
        catch( FormatException consumed ) {
            // Any FormatException from the loop discards every row parsed so far.
            AuthUtils.logFormattedError("Caught exception: %s", consumed.getMessage());
            sessionInfoList.clear();
        }

        // One invalid row empties the whole result.
        if (!validateSessions(sessionInfoList))
            sessionInfoList.clear();

        return sessionInfoList.toArray(new SessionInfo[sessionInfoList.size()]);
    }
    
}
