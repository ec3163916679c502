/*
 * Holds the state of one gateway session for a store: the gateway that began the logon, a derived
 * session gateway that serves later requests, the cookie string that authorises them, and flags
 * describing how the logon happened. Other code uses it to rewrite direct URLs into
 * gateway-proxied form, to build the Cookie and gateway headers for proxied requests, and to
 * recognise responses that mean the session has ended. logOff deletes any local VPN configuration
 * file and then asks the session gateway to end the session with the stored protocol type and
 * logoff URL. The session token is transient, so it is not kept across serialisation.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

//--------------------------------------------------------------------------------------------
/**
 * An Agsession represents a connection to a gateway
 */
//--------------------------------------------------------------------------------------------
public class AgSession implements Serializable
{
  /**
   * Fixed stream version so serialised sessions stay readable while the class shape stays
   * compatible.
   */
  private static final long serialVersionUID = 1204128899677834628L;

  // StoreId
  private final String m_storeId;

  // Gateway used to initiate connection
  private final Gateway m_indexGateway;

  // Gateway to use for address requests
  private final Gateway m_sessionGateway;

  // Cookies used authorise address requests
  private final String m_cookies;

  // Id of this session
  private final SessionId m_id;

  // UId of the creds (via a connection to the gateway) used to authorise this session
  private final CredsFamily m_credsFamily;

  /**
   * Selects how translateUrl rewrites URLs (SG or ENTCVPN) and is passed to the gateway on logoff.
   */
  private final GatewayProxyMode m_proxyMode;
  private final boolean m_vpnCapable;

  // This if a path to the VPN local filestore
  private final String m_vpnConfigFileLocation;

  // True if a password was involved in this session
  private final boolean m_passwordLogon;

  // Will be true if we logged on anonymously
  private final boolean m_anonLogon;

  /**
   * Not final because defaultProtocolType fills it in with Legacy when the session info supplied
   * none.
   */
  private AGAuthProtocolType m_agProtocolType;
  /**
   * Used only by Forms logoff; cleared when the protocol type is defaulted to Legacy.
   */
  private AMUrl m_formsLogoffUrl;
  /**
   * Null until setAbandonedDate is called; shown in toString.
   */
  private Date m_abandonedDate = null;

  /**
   * Transient, so after deserialisation this is null even if the session info supplied a value.
   */
  private transient String sessionToken;

  //--------------------------------------------------------------------------------------------
  public AgSession(String storeId, Gateway indexGateway, SessionInfo sessionInfo) throws AuthManException
  {
    m_storeId = storeId;
    m_indexGateway = indexGateway;
    // Keeps the index gateway's authentication and gateway types but takes the URL from the logon
    // result, so the two gateways may compare unequal.
    m_sessionGateway = m_indexGateway.withSessionUrl(sessionInfo.gateway);
    // The session info's label becomes the cookie string sent with every proxied request.
    m_cookies = sessionInfo.label;
    // Id and creds family are newly created for each session object, not taken from the session
    // info.
    m_id = SessionId.create();
    m_credsFamily = CredsFamily.create();
    m_proxyMode = sessionInfo.proxyMode;
    m_vpnCapable = sessionInfo.vpnCapable;
    m_vpnConfigFileLocation = sessionInfo.vpnConfigFileLocation;
    m_passwordLogon = sessionInfo.passwordLogon;
    m_anonLogon = sessionInfo.anonLogon;
    m_agProtocolType = sessionInfo.protocolType;
    m_formsLogoffUrl = sessionInfo.formsLogoffUrl;
    this.sessionToken = sessionInfo.extraInfo;
  }

  //--------------------------------------------------------------------------------------------
  public static boolean isInvalidSession(AgSession agSession, HttpResponse httpResponse)
  {
    // A null session never counts as invalid, so callers without a gateway session can call this
    // unconditionally.
    return agSession != null && agSession.indicatesInvalidSession(httpResponse);
  }

  //--------------------------------------------------------------------------------------------
  private static AMUrl buildCvpnUrl(AMUrl agUrl, AMUrl directUrl, String cvpnRole) throws AuthManException
  {
    String str = AuthUtils.format("%s://%s:%d/%s/%s/%s:%d%s",
      agUrl.getScheme(), agUrl.getHost(), agUrl.getPort(), cvpnRole,
      directUrl.getScheme(), directUrl.getHost(), directUrl.getPort(), directUrl.getRawPathAndQuery());
    return new AMUrl(str);
  }

  //--------------------------------------------------------------------------------------------
  private static AMUrl buildSgUrl(AMUrl agUrl, AMUrl directUrl) throws AuthManException
  {
    String str = AuthUtils.format("%s://%s:%d%s",
      agUrl.getScheme(), agUrl.getHost(), agUrl.getPort(), directUrl.getRawPathAndQuery());
    return new AMUrl(str);
  }

  //--------------------------------------------------------------------------------------------
  public boolean isAnonLogon()
  {
    return m_anonLogon;
  }

  //--------------------------------------------------------------------------------------------
  public boolean isForGateway(Gateway gateway)
  {
    // Gateway.equals matches on logon point URL, so this compares URLs only; Gateway cannot be
    // used in hash-based collections because its hashCode throws.
    return gateway.equals(getIndexGateway());
  }

  //--------------------------------------------------------------------------------------------
  public void deleteVpnConfig()
  {
    // A null path means no VPN config was recorded; deleteQuietly does not throw if the file is
    // missing or cannot be removed.
    if (m_vpnConfigFileLocation != null)
    {
      FileUtils.deleteQuietly(new java.io.File(m_vpnConfigFileLocation));
    }
  }

  //--------------------------------------------------------------------------------------------
  public void defaultProtocolType()
  {
    // Only fills in a missing protocol type; the forms logoff URL is cleared with it because
    // Legacy logoff does not use it.
    if (m_agProtocolType == null)
    {
      m_agProtocolType = AGAuthProtocolType.Legacy;
      m_formsLogoffUrl = null;
    }
  }

  //--------------------------------------------------------------------------------------------
  // HTTP response is assumed to have been issued by the Citrix gateway product
  //--------------------------------------------------------------------------------------------
  public boolean indicatesInvalidSession(HttpResponse httpResponse)
  {
    AuthUtils.logFormattedNotice("AgSession.doesHttpResultIndicateInvalidSession session=%s", this);

    // A null response counts as valid; otherwise the session gateway decides from the status and
    // headers.
    boolean result = httpResponse != null && getSessionGateway().isSessionInvalid(httpResponse);
    AuthUtils.logFormattedWarning("invalid=%s", result);
    return result;
  }

  //--------------------------------------------------------------------------------------------
  public Date getAbandonedDate()
  {
    return m_abandonedDate;
  }

  //--------------------------------------------------------------------------------------------
  public String getCookies()
  {
    return m_cookies;
  }

  //--------------------------------------------------------------------------------------------
  public CredsFamily getCredsFamily()
  {
    return m_credsFamily;
  }

  //--------------------------------------------------------------------------------------------
  public SessionId getSessionId()
  {
    return m_id;
  }

  //--------------------------------------------------------------------------------------------
  public Gateway getIndexGateway()
  {
    return m_indexGateway;
  }

  //--------------------------------------------------------------------------------------------
  public String getSessionToken() {
    return sessionToken;
  }

  //--------------------------------------------------------------------------------------------
  public Header[] getProxyAccessHeaders()
  {
    AuthUtils.logNotice("AgSession.getProxyAccessHeaders");

    List<Header> headers = new ArrayList<Header>();
    // First the stored cookie string, then a header naming the session gateway's host.
    headers.add(new BasicHeader("Cookie", getCookies()));
    headers.add(getSessionGateway().getGatewayHeader());
    return headers.toArray(new Header[headers.size()]);
  }

  //--------------------------------------------------------------------------------------------
  public Gateway getSessionGateway()
  {
    return m_sessionGateway;
  }

  //--------------------------------------------------------------------------------------------
  public String getStoreId()
  {
    return m_storeId;
  }

  //--------------------------------------------------------------------------------------------
  public String getVpnConfigFileLocation()
  {
    return m_vpnConfigFileLocation;
  }

  //--------------------------------------------------------------------------------------------
  public boolean isPasswordLogon()
  {
    return m_passwordLogon;
  }

  //--------------------------------------------------------------------------------------------
  public boolean isVpnCapable()
  {
    return m_vpnCapable;
  }

  //--------------------------------------------------------------------------------------------
  @Override
  public String toString()
  {
    return AuthUtils.format("id=%s credsFamily=%s indexGateway=%s sessionGateway=%s proxyMode=%s abandonedDate=%s",
      m_id, m_credsFamily, m_indexGateway, m_sessionGateway, m_proxyMode, m_abandonedDate);
  }

  //--------------------------------------------------------------------------------------------
  public void logOff(AuthManContext context) throws AuthManException
  {
    // The local VPN file is removed before the network logoff, so it is gone even if that call
    // throws.
    deleteVpnConfig();
    OperationContext request = new OperationContext(context, getStoreId());
    // m_agProtocolType must be non-null here, since Gateway.logOff switches on it;
    // defaultProtocolType is what ensures that.
    getSessionGateway().logOff(request, getProxyAccessHeaders(), m_proxyMode, m_agProtocolType, m_formsLogoffUrl, context.getConfiguration().getResourceProvider(), context.getCookieStore());
  }

  //--------------------------------------------------------------------------------------------
  public void setAbandonedDate(Date abandonedDate)
  {
    m_abandonedDate = abandonedDate;
  }

  //--------------------------------------------------------------------------------------------
  // convert direct url to gateway specific form
  // uses specific gateway url
  //--------------------------------------------------------------------------------------------
  public AMUrl translateUrl(AMUrl directUrl) throws AuthManException
  {
    // The gateway part of the result comes from the session gateway, not the index gateway.
    AMUrl agUrl = getSessionGateway().getUrl();
    switch (m_proxyMode)
    {
      case SG:
        return buildSgUrl(agUrl, directUrl);
      case ENTCVPN:
        return buildCvpnUrl(agUrl, directUrl, "cvpn");
      default:
        AuthUtils.assertFormatted(false, "AgSession.translateUrl unexpected proxy mode (%d)", m_proxyMode);
        throw AuthManException.systemError("AgSession.translateUrl unexpected proxy mode");
    }
  }

}
