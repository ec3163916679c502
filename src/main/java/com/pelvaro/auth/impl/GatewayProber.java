/*
 * Probes a URL to learn whether it is a gateway and, if so, its gateway type and expected
 * authentication, producing a GatewayInfo. getGatewayInfo first requests /AGServices/discover,
 * where only a 403 with the session-expired marker counts as a gateway. On success it probes
 * /cgi/login?probe for the gateway type and then /vpn/index.html for the authentication type. Each
 * probe method uses a fresh cookie store and consumes its response entity in a finally block.
 * gatewayType must be set by the type probe before the auth-type probe reads it.
 */
package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;

import java.net.HttpCookie;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class GatewayProber {

	private AMUrl url;

	private GatewayInfo gatewayInfo;

	private InternalRequestParams context;

	/**
	 * Stays Unknown until probeGatewayDetails sets it; getGatewayAuthType returns DOMAIN early on
	 * a 302 only when it is NGS.
	 */
	private GatewayInfo.GatewayType gatewayType = GatewayInfo.GatewayType.Unknown;

	public GatewayProber(InternalRequestParams context, String url) throws AuthManException {

		this.context = context;

		// starts with https://?
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "https://" + url;
		}
		this.url = new com.pelvaro.auth.AMUrl(url);
	}

	/**
	 * Each probe carries the header Gateway.createGatewayHeader builds for its target URL.
	 */
	private HttpGet buildGetRequest(AMUrl incomingUrl) {

		HttpGet httpGet = new HttpGet(incomingUrl.getUri());
		httpGet.addHeader(Gateway.createGatewayHeader(incomingUrl));
		return httpGet;
	}

	// find authentication method /vpn/index.html
	private GatewayInfo.AuthenticationType getGatewayAuthType() throws AuthManException {
		AuthUtils.logNotice("getGatewayAuthType");
		AMUrl vpnIndex = AuthHttpUtils.buildHostRelativeUrl(url, "/vpn/index.html");

		GatewayInfo.AuthenticationType gatewayType;

		AuthUtils.logFormattedWarning("Accessing index URL at '%s'", vpnIndex);

		HttpGet httpGet = buildGetRequest(vpnIndex);

		HttpResponse response = null;

		HttpClientWrapper httpClient = getHttpClient();
		HttpContext httpContext = createHttpContext();

		boolean clientCertAuth = false;

		try {
			response = httpClient.executeRequest(httpGet, httpContext, "During getGatewayAuthType");
			int httpStatus = response.getStatusLine().getStatusCode();
			if (httpStatus == HttpStatus.SC_MOVED_TEMPORARILY) // redirect case
			{
				HttpCookie authCookie = AuthHttpUtils.findCookieInResponse("NSC_AAAC", response);
				if (authCookie == null || authCookie.hasExpired()) {
					authCookie = AuthHttpUtils.findCookieInResponse("NSC_CERT", response);
					if (authCookie != null && !authCookie.hasExpired()) {
						clientCertAuth = true;
						String location = AuthHttpUtils.getRequiredHeaderValue(response, "Location");
						AMUrl redirectUrl = AuthHttpUtils.buildHostRelativeUrl(url, location);
						AuthUtils.logFormattedWarning("Accessing redirect index URL at '%s'", redirectUrl);

						// The first response is consumed before the client is reused. The status
						// is re-read so that the 200 check below judges the redirected page.
						httpGet = buildGetRequest(redirectUrl);
						AuthHttpUtils.consumeEntity(response);
						response = httpClient.executeRequest(httpGet, httpContext, "During getGatewayPasswordCount");
						httpStatus = response.getStatusLine().getStatusCode();
					}
				} else {
					// logged on already: log out again and tell certificate auth from none
					boolean hasClientCert = httpClient.getKeyManager() != null;
					httpGet = buildGetRequest(AuthHttpUtils.buildHostRelativeUrl(url, "/cgi/logout"));
					AuthHttpUtils.consumeEntity(response);
					// Stored in response so the finally block consumes it; the logout status is
					// not checked.
					response = httpClient.executeRequest(httpGet, httpContext, "During getGatewayAuthType");
					return hasClientCert ? GatewayInfo.AuthenticationType.CERT : GatewayInfo.AuthenticationType.NONE;
				}

				if (this.gatewayType == GatewayInfo.GatewayType.NGS) {
					gatewayType = GatewayInfo.AuthenticationType.DOMAIN;
					return gatewayType;
				}
			}

			if (httpStatus != HttpStatus.SC_OK) {
				throw AuthManException.protocolError("Unexpected HTTP status (%d) received from URL '%s'", httpStatus,
						vpnIndex);
			}

			// A type declared in a header or meta header wins over the cookie fallback below.
			GatewayInfo.AuthenticationType selfDeclaredAuthType = parseAuthTypeHeader(response);
			if (selfDeclaredAuthType != null) {
				AuthUtils.logTrace("getGatewayAuthType returning gateway type from self declared auth header: "
						+ selfDeclaredAuthType);
				gatewayType = selfDeclaredAuthType;
				return gatewayType;
			}

            /* fall back - decide auth types based on cookies and client cert status */
			if (AuthHttpUtils.hasSetCookie(response)) {
				HttpCookie authCookie = AuthHttpUtils.requireCookie("pwcount", response);

                /*
                 * Check the pwcount cookie to see if the gateway requires domain authentication, RSA tokens or both
                 * pwcount=0 indicates only domain auth is required ; cert auth may be required as well
                 * pwcount=2 indicates domain and RSA auth is required (2FA)
                 */
				if ("0".equals(authCookie.getValue())) {
					AuthUtils.logWarning("Password count is 1");
					gatewayType = clientCertAuth ? GatewayInfo.AuthenticationType.CERT_AND_DOMAIN : GatewayInfo.AuthenticationType.DOMAIN;
				} else if ("2".equals(authCookie.getValue()) && !clientCertAuth) {
					AuthUtils.logWarning("Password count is 2");
					gatewayType = GatewayInfo.AuthenticationType.DOMAIN_AND_RSA;
				} else {
					throw AuthManException.protocolError("Unexpected cookie value received (%s=%s) clientCertAuth=%s",
							authCookie.getName(), authCookie.getValue(), clientCertAuth);
				}
			} else {
				// With no Set-Cookie at all, only the client-cert flag decides.
				gatewayType = clientCertAuth ? GatewayInfo.AuthenticationType.CERT_AND_DOMAIN : GatewayInfo.AuthenticationType.DOMAIN;
			}

			return gatewayType;
		} finally {
			AuthHttpUtils.consumeEntity(response);
		}
	}

	private HttpClientWrapper getHttpClient() throws AuthManException {
		return context.getConnectionForUrl(url);
	}

	/**
	 * Each probe method creates one context, so cookies carry only between its own requests, such
	 * as the redirect and logout in getGatewayAuthType.
	 */
	private HttpContext createHttpContext() {
		HttpContext httpContext = new BasicHttpContext();
		httpContext.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
		return httpContext;
	}

	/**
	 * The UTF-8 body is read so the lookup can search meta headers in it too; a failed read passes
	 * a null body. Returns null for an empty, missing or unparsable value.
	 */
	private static GatewayInfo.AuthenticationType parseAuthTypeHeader(HttpResponse response) {
		String responseBody = null;
		try {
			responseBody = AuthHttpUtils.getResponseBodyAsUtf8String(response);
		} catch (AuthManException e) {
			/* ignored intentionally - the lookup goes on without a body */
		}

		final String gatewayAuthTypeHeaderName = "X-Citrix-AM-GatewayAuthType";
		String authTypeString = AuthHttpUtils.getHeaderOrMetaHeaderFromResponse(response, responseBody, gatewayAuthTypeHeaderName);
		if (authTypeString != null && authTypeString.length() > 0) {
			try {
				return LegacyAuthenticator.parseAuthType(authTypeString);
			} catch (FormatException e) {
				/* intentional fall through - can't parse it, so assume we don't know this gateway type */
			}
		}
		return null;
	}

	/**
	 * The finally block consumes the discover response whether the check returns or throws.
	 */
	private boolean probeForGateway() throws AuthManException {
		AuthUtils.logNotice("probeForGateway");
		AMUrl discover = AuthHttpUtils.buildHostRelativeUrl(url, "/AGServices/discover");

		HttpResponse response = null;
		try {
			HttpGet httpGet = buildGetRequest(discover);
			HttpClientWrapper httpClient = getHttpClient();

			HttpContext httpContext = createHttpContext();
			response = httpClient.executeRequest(httpGet, httpContext, "During probeForGateway");

			int httpStatus = response.getStatusLine().getStatusCode();
			AuthUtils.logFormattedWarning("httpStatus: %s", httpStatus);

			response.getEntity();

			return isGatewayResponse(response);

		} finally {
			AuthHttpUtils.consumeEntity(response);
		}
	}

	/**
	 * Both conditions are required: a 403 without the session-expired marker, or a 200 with it,
	 * returns false.
	 */
	private static boolean isGatewayResponse(HttpResponse httpResponse) {
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		AuthUtils.logFormattedWarning("httpStatus: %s", httpStatus);

		if (httpStatus != HttpStatus.SC_FORBIDDEN) {
			AuthUtils.logWarning("Not a gateway (incorrect status)");
			return false;
		}

		if (!Gateway.isSessionExpired(httpResponse)) {
			AuthUtils.logWarning("Not a gateway (session expired header not present)");
			return false;
		}
		AuthUtils.logWarning("Got gateway response (403 with session expired header)");
		return true;
	}

	/**
	 * gatewayType is assigned before getGatewayAuthType runs, because that method reads it. The
	 * resulting GatewayInfo points at the host root "/" of the probed URL.
	 */
	private void probeGatewayDetails() throws AuthManException {
		AuthUtils.logNotice("probeGatewayDetails");

		gatewayType = probeGatewayType();

		gatewayInfo = new GatewayInfo(AuthHttpUtils.buildHostRelativeUrl(url, "/"), getGatewayAuthType(), gatewayType);
	}

	/**
	 * 404 gives NotConfigured and 401 with a non-empty WWW-Authenticate gives NGS. Anything else,
	 * including a 401 without that header, gives NSG.
	 */
	private GatewayInfo.GatewayType probeGatewayType() throws AuthManException {
		AuthUtils.logNotice("probeGatewayType");

		HttpResponse probeResponse = null;
		try {
			// try probe on /cgi/login to find out type of gateway NetScaler
			AMUrl probe = AuthHttpUtils.buildHostRelativeUrl(url, "/cgi/login?probe");
			HttpGet httpGet = buildGetRequest(probe);
			HttpClientWrapper httpClient = getHttpClient();

			HttpContext httpContext = createHttpContext();

			probeResponse = httpClient.executeRequest(httpGet, httpContext, "During probeGatewayType");

			int httpStatus = probeResponse.getStatusLine().getStatusCode();
			AuthUtils.logFormattedWarning("httpStatus: %s", httpStatus);

			probeResponse.getEntity();

			Header wwwAuthHeader = probeResponse.getFirstHeader("WWW-Authenticate");
			String wwwAuth = wwwAuthHeader != null ? wwwAuthHeader.getValue() : "";

			if (httpStatus == HttpStatus.SC_NOT_FOUND) {
				// NetScaler gateway for service not configured
				return GatewayInfo.GatewayType.NotConfigured;
			} else if (httpStatus == HttpStatus.SC_UNAUTHORIZED /* 401 */ && !TextUtils.isEmpty(wwwAuth)) {
				return GatewayInfo.GatewayType.NGS;
			} else {
				// by elimination
				return GatewayInfo.GatewayType.NSG;
			}

		} finally {
			AuthHttpUtils.consumeEntity(probeResponse);
		}

	}

	/**
	 * Probes details only after discovery succeeds; otherwise it returns gatewayInfo as it stands,
	 * null unless an earlier call set it.
	 */
	public GatewayInfo getGatewayInfo() throws AuthManException {
		if (probeForGateway()) {
			probeGatewayDetails();
		}
		return gatewayInfo;
	}
}
