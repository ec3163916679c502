/*
 * Performs gateway single sign-on for one logon: create stores the start URL, checks for
 * cancellation and calls doAuthenticate. doAuthenticate rewrites that URL through the gateway
 * session, posts the auth parameters as XML with the session's proxy headers and the context
 * cookies, and turns the HTTP outcome into either a parsed TokenResult or a typed
 * AuthManException. The fields directUrl, actualUrl and lastResponse are set during a call and
 * read by describe, logSsoFailure and the finally block of create, so calls on one instance must
 * not overlap.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.PrimaryAuthException;

import com.pelvaro.auth.impl.AuthProtocol.AuthParams;
import com.pelvaro.auth.impl.AuthProtocol.TokenResult;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Document;

//--------------------------------------------------------------------------------------------
public class AGSSOAuthenticator implements AuthRequestFactory
{
  //--------------------------------------------------------------------------------------------
  enum SsoMode
  {
    /**
     * Only NoPassword changes behaviour here: logSsoFailure adds user-name guidance when a
     * BadCredentials failure happens in that mode; both values appear in describe.
     */
    Password,
    NoPassword,
  }

  /**
   * Supplies the cookies, the cancellation check and the HTTP execution provider used for the
   * POST.
   */
  private final InternalRequestParams context;
  /**
   * Start URL given to create; doAuthenticate translates this field rather than its own argument.
   */
  private AMUrl directUrl;
  /**
   * Gateway-translated form of directUrl, set in doAuthenticate before the request is sent, so
   * failure logs always show it.
   */
  private AMUrl actualUrl;
  private SsoMode ssoMode;
  /**
   * Kept in a field so the finally block in create can consume the response entity whether
   * doAuthenticate returned or threw.
   */
  private HttpResponse lastResponse;

  //--------------------------------------------------------------------------------------------
  public AGSSOAuthenticator(InternalRequestParams context, SsoMode ssoMode)
  {
    this.context = context;
    this.ssoMode = ssoMode;
  }

  //--------------------------------------------------------------------------------------------
  private TokenResult doAuthenticate(AMUrl startUrl, AuthParams authParams, AgSession agSession) throws AuthManException
  {
    AuthUtils.logTrace("AGSSOAuthenticator.authenticateImpl");

    // This should only be called when we have a session
    AuthUtils.assertTrue(agSession != null, "AGSSO logon must be via a gateway");
    // Example in SG mode: a start URL with path /a?b=1 becomes the session gateway's scheme, host
    // and port followed by /a?b=1.
    actualUrl = agSession.translateUrl(directUrl);
    AuthUtils.logFormattedInfo("AGSSO Logon URL is '%s'", actualUrl);

    // Always Post
    HttpPost httpPost = new HttpPost();
    httpPost.setURI(actualUrl.getUri());

    // Adds the session's cookie string and gateway host header, as built by
    // AgSession.getProxyAccessHeaders.
    AuthHttpUtils.setHeaderArray(httpPost, agSession.getProxyAccessHeaders());
    httpPost.setHeader(new BasicHeader("Content-Type", "application/vnd.citrix.requesttoken+xml"));
    httpPost.setHeader(new BasicHeader("Accept", "application/vnd.citrix.requesttokenresponse+xml"));

    AuthHttpUtils.setHeaders(context.getCookies(), httpPost);

    // Body is the auth parameters serialised to XML, matching the request-token content type set
    // above.
    httpPost.setEntity(AuthHttpUtils.toXmlEntity(authParams));

    String contextMessage = AuthUtils.format("IOException during AGSSOAuthenticator.authenticate startUrl='%s'", startUrl);

    lastResponse = HttpClientWrapper.executeWithProvider(context, httpPost, contextMessage);

    // Checked before the status switch because an ended session arrives as a 302 or 403; without
    // this, a 403 expiry would be reported as an SSO failure and a 302 as an unexpected status.
    if (AgSession.isInvalidSession(agSession, lastResponse))
    {
      throw AuthManException.primaryAuthError(PrimaryAuthException.ErrorCode.InvalidGatewaySession);
    }

    int statusCode = lastResponse.getStatusLine().getStatusCode();
    AuthUtils.logFormattedWarning("statusCode=%d", statusCode);

    switch (statusCode)
    {
      case HttpStatus.SC_OK:
        break;
      // A 401 is reported as UnsuitableProtocol rather than a credential error.
      case HttpStatus.SC_UNAUTHORIZED:
        throw AuthManException.primaryAuthError(PrimaryAuthException.ErrorCode.UnsuitableProtocol);
      case HttpStatus.SC_FORBIDDEN:
      {
        String failureReason = AuthHttpUtils.getFirstHeaderValue(lastResponse, "X-Citrix-SSOFailure-Reason");

        // Only the exact value BadCredentials counts as a credential failure; equals is null-safe
        // on its argument, so a null reason is simply no match and leads to the generic service
        // error.
        boolean invalidAuthPass = "BadCredentials".equals(failureReason);

        logSsoFailure(failureReason, invalidAuthPass);

        if (invalidAuthPass)
        {
          AuthUtils.logWarning("The server indicated the credentials cached in the AG session were not valid; returning BadGatewaySessionCredentials so the session will be trashed");
          throw AuthManException.primaryAuthError(PrimaryAuthException.ErrorCode.BadGatewaySessionCredentials);
        }
        else
        {
          throw AuthManException.authServiceError("AGSSO failed");
        }
      }
      default:
        throw AuthManException.protocolError("An unexpected HTTP status was received from the server: %d", statusCode);
    }

    // A 200 is accepted only with the request-token response content type; any other type is a
    // protocol error raised before the body is parsed.
    if (!AuthHttpUtils.responseContentTypeMatches(lastResponse, "application/vnd.citrix.requesttokenresponse+xml"))
    {
      throw AuthManException.protocolError("An unexpected content type was received from the server: %s", AuthHttpUtils.getContentType(lastResponse));
    }

    Document doc = XmlUtils.parseXmlResponse(lastResponse);
    TokenResult result = TokenResult.fromDocument(doc);

    AuthUtils.logWarning("Authentication succeeded");
    return result;
  }

  //--------------------------------------------------------------------------------------------
  private String describe()
  {
    // Called only from logSsoFailure, by which point both URLs are already set.
    return AuthUtils.format("During AGSSO; direct url='%s'; actual url='%s'; SSO mode='%s'",
      directUrl, actualUrl, ssoMode);
  }

  //--------------------------------------------------------------------------------------------
  private void logSsoFailure(String failureReason, boolean invalidAuthPass)
  {
    StringBuilder guidance = new StringBuilder();
    // Guidance is added only for a BadCredentials failure in NoPassword mode; otherwise the
    // builder stays empty and the message ends with an empty segment.
    if (invalidAuthPass && ssoMode == SsoMode.NoPassword)
    {
      guidance.append("This failure typically occurs with certificate based authentication when ");
      guidance.append("the StoreFront authentication service rejects the user name which Access Gateway extracted from the ");
      guidance.append("client certificate. Check that the User Name Field of the Access Gateway authentication server/request profile ");
      guidance.append("is set to 'SubjectAltName:PrincipalName'.");
    }

    AuthUtils.logError(AuthUtils.format("A logon using gateway single sign-on failed; the reason provided by the server was %s. %s. %s", failureReason, describe(), guidance.toString()));
  }

  //--------------------------------------------------------------------------------------------
  @Override
  public TokenResult create(AMUrl startUrl, AuthParams authParams, AgSession agSession) throws AuthManException
  {
    // The duration is logged in the finally block, so failed and cancelled logons are timed too.
    OperationTimer timer = new OperationTimer("AGSSOAuthenticator::authenticate");
    AuthUtils.logTrace("AGSSOAuthenticator.authenticate");
    AuthUtils.assertTrue(agSession != null, "AGSSO logon must be via a gateway");

    // Must be set before doAuthenticate runs, since it translates directUrl rather than its
    // startUrl argument.
    directUrl = startUrl;
    try
    {
      // Cancellation is checked once, before any network I/O; a cancel during the POST is not seen
      // here.
      context.checkCancelled();
      return doAuthenticate(startUrl, authParams, agSession);
    }
    catch (AuthManException authManException)
    {
      // Adds the start URL as context and rethrows the same exception, so the error code chosen in
      // doAuthenticate is kept.
      authManException.addInfo("During AGSSOAuthenticator.authenticate startUrl='%s'", startUrl);
      throw authManException;
    }
    finally
    {
      // Releases the response entity on every exit path, including after the body has been parsed.
      AuthHttpUtils.consumeEntity(lastResponse);
      timer.logDuration();
    }
  }
}
