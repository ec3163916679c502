/*
 * Wraps a gateway's connection details (logon point URL, authentication type and gateway type) and
 * carries out logon and logoff against it. logOn tries the NGS authenticator first when the
 * gateway type is NGS and the store parameters carry an auth value. Otherwise, on the final
 * attempt only, it probes for forms support and logs on with forms if it is offered, and in every
 * other case it falls back to the legacy authenticator. The class also builds the gateway header
 * sent with proxied requests and decides from a response whether the session behind it has ended.
 * Two gateways are equal when their logon point URLs match, and hashCode throws, so gateways
 * cannot be hash keys.
 */
package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.LogonCallback;
import com.pelvaro.auth.ResourceProvider;
import com.pelvaro.auth.exceptions.AuthManException;

import app.auth2.AuthManRequestParams;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;

//--------------------------------------------------------------------------------------------
public class Gateway implements Serializable
{

  private static final long serialVersionUID = 2857141057885241901L;
  private final GatewayInfo m_gatewayInfo;

  //--------------------------------------------------------------------------------------------
  private Gateway(GatewayInfo gatewayInfo)
  {
    m_gatewayInfo = gatewayInfo;
  }

  //--------------------------------------------------------------------------------------------
  public static Gateway create(GatewayInfo gatewayInfo)
  {
    // A null info gives a null Gateway rather than an exception.
    return (gatewayInfo == null) ? null : new Gateway(gatewayInfo);
  }

  //--------------------------------------------------------------------------------------------
  private SessionInfo performLegacyLogon(final InternalRequestParams context, LogonCallback logonCallback) throws AuthManException
  {
    ResourceProvider resourceProvider = context.getConfiguration().getResourceProvider();
    return new LegacyAuthenticator(resourceProvider).authenticate(logonCallback, m_gatewayInfo, context);
  }

  //--------------------------------------------------------------------------------------------
  public static ArrayList<Header> getProxyHeaders(AMUrl logonPointUrl)
  {
    // Header order is the gateway header, then Accept-Language.
    ArrayList<Header> headers = new ArrayList<Header>();
    headers.add(createGatewayHeader(logonPointUrl));
    headers.add(AuthHttpUtils.createAcceptLanguageHeader());
    return headers;
  }

  //--------------------------------------------------------------------------------------------
  public static Header createGatewayHeader(AMUrl logonPointUrl)
  {
    // Only the host of the logon point URL is sent; scheme, port and path are left out.
    return new BasicHeader("X-Citrix-Gateway", logonPointUrl.getHost());
  }

  //--------------------------------------------------------------------------------------------
  // True if session expired
  //--------------------------------------------------------------------------------------------
  public static boolean isSessionExpired(HttpResponse response)
  {
    String header = AuthHttpUtils.getFirstHeaderValue(response, "X-Citrix-Session-Expired");
    // equalsIgnoreCase is false for null, so only a value of true, in any case, counts as expired.
    return "true".equalsIgnoreCase(header);
  }

  //--------------------------------------------------------------------------------------------
  public Gateway withSessionUrl(AMUrl sessionUrl) throws AuthManException
  {
    // Keeps this gateway's authentication and gateway types; only the logon point URL is replaced.
    return create(new GatewayInfo(sessionUrl, m_gatewayInfo.getAuthenticationType(), m_gatewayInfo.getGatewayType()));
  }

  //--------------------------------------------------------------------------------------------
  public GatewayInfo getGatewayInfo()
  {
    return m_gatewayInfo;
  }

  //--------------------------------------------------------------------------------------------
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    // Requires the exact same class, so a subclass instance never equals a Gateway.
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    // Equality rests on isSameUrl of the logon point URLs; all other GatewayInfo fields are
    // ignored.
    return getUrl().isSameUrl(((Gateway)o).getUrl());
  }

  //--------------------------------------------------------------------------------------------
  public AMUrl getUrl()
  {
    return m_gatewayInfo.getLogonPointUrl();
  }

  //--------------------------------------------------------------------------------------------
  public Header getGatewayHeader()
  {
    return createGatewayHeader(getUrl());
  }

  //--------------------------------------------------------------------------------------------
  @Override
  public int hashCode()
  {
    // be a reminder that Gateways are NEVER compared or stored using hashCode
    throw new RuntimeException("Don't use Gateway like this");
  }

  //--------------------------------------------------------------------------------------------
  // HTTP response is assumed to have been issued by the Citrix gateway product
  //--------------------------------------------------------------------------------------------
  public boolean isSessionInvalid(HttpResponse httpResponse)
  {
    // Check for 302 redirect status and the presence of the gateway-style Location header.
    int statusCode = httpResponse.getStatusLine().getStatusCode();
    // A 302 counts only when Location is exactly /vpn/index.html, so a 302 to /vpn/index.html?x
    // does not match; a 403 counts only with the session-expired header; every other status is
    // treated as valid.
    switch (statusCode)
    {
      case 302:
        Header locationHeader = httpResponse.getFirstHeader("Location");
        return locationHeader != null && "/vpn/index.html".equals(locationHeader.getValue());
      case 403:
        return isSessionExpired(httpResponse);
      default:
        return false;
    }
  }

  //--------------------------------------------------------------------------------------------
  public void logOff(RequestClientProvider transactionCreator,
                     Header[] proxyHeaders,
                     GatewayProxyMode proxyMode,
                     AGAuthProtocolType authType,
                     AMUrl logoffUrl,
                     ResourceProvider resourceProvider,
                     AuthCookieStore cstore) throws AuthManException {
    AuthUtils.logNotice("Gateway.logOff");

    // authType must be non-null, since switching on a null enum throws before any branch runs.
    switch (authType) {
    case Forms:
      HttpTransaction transaction = new HttpTransaction(transactionCreator);
      GatewayFormsAuth.destroySession(transaction, logoffUrl, proxyHeaders, cstore);
      break;
    case Legacy:
      HttpTransaction transactionLegacy = new HttpTransaction(transactionCreator);
      // Legacy logoff uses this gateway's logon point URL and the proxy mode; the logoffUrl
      // argument is ignored on this path.
      AgeeLogon ageeLogon = new AgeeLogon(transactionLegacy, proxyHeaders, m_gatewayInfo.getLogonPointUrl(), resourceProvider);
      ageeLogon.destroySession(proxyMode, cstore);
      break;
    default:
      String msg = "Unhandled AGAuthProtocolType enum: " + authType.name();
      AuthUtils.logFormattedError("ERROR: %s", msg);
      throw AuthManException.systemError(msg);
    }
  }

  //--------------------------------------------------------------------------------------------
  public SessionInfo logOn(InternalRequestParams context, HttpRequestBase accessor, boolean isFinalAttempt) throws AuthManException
  {
    final LogonCallback logonCallback = context.createLogonCallback();
    // Registers NSC_AAAC against the logon point host in the cookie store before any authenticator
    // runs.
    context.getCookieStore().addCookie("NSC_AAAC", m_gatewayInfo.getLogonPointUrl().getHost());

    // onRetry runs before each attempt and onComplete in the outer finally, so every call pairs
    // them even when it fails.
    logonCallback.onRetry();
    try
    {
      try
      {
        // The store auth value is treated as a smart card token; it stays null when there are no
        // store params.
        String smartCardToken = null;
        AuthManRequestParams storeLogon = context.getStoreParams();

        if (storeLogon != null)
        {
          smartCardToken = storeLogon.getAuthValue();
        }

        // NGS gateways with a non-empty token go straight to NGS authentication and skip both the
        // forms probe and legacy logon.
        if (m_gatewayInfo.getGatewayType() == GatewayInfo.GatewayType.NGS && !TextUtils.isEmpty(smartCardToken))
        {
          NgsAuthenticator ngsAuthenticator = new NgsAuthenticator(m_gatewayInfo, context, accessor);
          return ngsAuthenticator.authenticate();
        }

        AuthUtils.logTrace("attemptNFactorAuth ? " + isFinalAttempt);
        // Forms probing happens only on the final attempt; earlier attempts go straight to legacy
        // logon.
        if (isFinalAttempt)
        {
          FormsProbeResult probeResult = GatewayFormsAuth.probeFormsSupport(context, m_gatewayInfo.getLogonPointUrl());
          // Both flags must be true; a failed probe, or one that finds no forms support, falls
          // through to legacy logon.
          if (probeResult.probeSucceeded && probeResult.supportsForms)
          {
            return GatewayFormsAuth.authenticate(m_gatewayInfo, context, logonCallback, probeResult.formsStartPath);
          }
          AuthUtils.logTrace("NFactor probing failed...");
        }
        AuthUtils.logTrace("Attempting legacy login...");
        return performLegacyLogon(context, logonCallback);
      }
      catch (AuthManException authManException)
      {
        // The error reaches the callback before onComplete runs in the outer finally.
        logonCallback.onError(authManException);
        throw authManException;
      }
    }
    finally
    {
      logonCallback.onComplete();
    }
  }

  //--------------------------------------------------------------------------------------------
  @Override
  public String toString()
  {
    return AuthUtils.format("Gateway(url=%s)", m_gatewayInfo.getLogonPointUrl());
  }
}
