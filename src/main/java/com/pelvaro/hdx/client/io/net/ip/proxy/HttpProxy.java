/*
 * Opens an HTTP proxy tunnel to the target and answers proxy authentication challenges along the
 * way. Each AuthRequiredException from HttpTransport picks a scheme, updates credentials and sets
 * the token sent on the next try. Credentials for reusable schemes sit in a static table shared by
 * every HttpProxy and keyed by proxy endpoint, so a later instance for the same proxy starts from
 * the stored state.
 */
package com.pelvaro.hdx.client.io.net.ip.proxy;

import display.DeviceUtils;

import com.pelvaro.hdx.client.io.net.ip.AuthHandler;
import com.pelvaro.hdx.client.io.net.ip.AuthHeaderParser;
import com.pelvaro.hdx.client.io.net.ip.AuthRequiredException;
import com.pelvaro.hdx.client.io.net.ip.AuthScheme;
import com.pelvaro.hdx.client.io.net.ip.CgpEventListener;
import com.pelvaro.hdx.client.io.net.ip.HostPort;
import com.pelvaro.hdx.client.io.net.ip.HttpTransport;
import com.pelvaro.hdx.client.io.net.ip.NamedFlag;
import com.pelvaro.hdx.client.io.net.ip.NtlmAuthenticator;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class HttpProxy extends AuthProxy {
  private static final Hashtable authStateCache = new Hashtable();
  private final boolean secureAuth;
  private final boolean keepAlive;
  private String authToken = null;

  public HttpProxy(
      HostPort endPoint,
      AuthHandler authHandler,
      String userName,
      String password,
      boolean secureAuth,
      boolean keepAlive) {
    super(endPoint, authHandler, userName, password);
    this.secureAuth = secureAuth;
    this.keepAlive = keepAlive;
  }

  protected Hashtable getAuthStateTable() {
    return authStateCache;
  }

  public Socket connect(Socket sock, HostPort target, CgpEventListener listener)
      throws ProxyException, RetryException {
    // Up to 3 tries for connection-based schemes; other schemes leave through RetryException, and
    // running out of tries ends in FatalProxyException.
    int attempts = 0;
    while (attempts < 3) {
      try {
        String host = target.host;
        int port = target.port;
        return HttpTransport.connectThroughProxy(
            sock, host, port, host, port, this.authToken, this.keepAlive);
      } catch (AuthRequiredException exc) {
        AuthHeaderParser parser = exc.parser;
        Set proxySchemes = parser.getSchemeNames();
        AuthScheme selectedScheme = AuthScheme.selectScheme(proxySchemes, target.toString(), this.secureAuth);
        // With no usable scheme, the NTLM-specific error is raised only when
        // isDisabledFor(secureAuth) holds, the proxy offers NTLM and no NTLM authenticator is
        // available; otherwise the raw header goes into the message.
        if (selectedScheme == null) {
          if (DeviceUtils.isDisabledFor(this.secureAuth)
              && proxySchemes.contains("NTLM")
              && !NtlmAuthenticator.isAvailable()) {
            throw new ProxyException(
                "PRXY_UNSUPPORTED_NTLMAUTH",
                exc,
                "PRXY_TUNNEL_ERROR",
                new Object[] {DeviceUtils.getJavaVersion()});
          }
          throw new ProxyException(
              "PRXY_UNSUPPORTED_HTTPAUTH", exc, "PRXY_TUNNEL_ERROR", new Object[] {parser.getHeader()});
        }
        Map params = parser.getParams(selectedScheme.getSchemeName());
        if (selectedScheme.isReusable()) {
          NamedFlag creds = null;
          // On the first challenge for this endpoint the constructor's username and password are
          // stored and tried with no failure counted. Later challenges ask the authenticator: at
          // count 0 it is asked and the count goes to 1; at 1 or 2 with no authentication required
          // it stops; at 3 it stops; null credentials also stop. Each stop clears the stored
          // state.
          if (getAuthState() == null) {
            creds = new NamedFlag(this.username, this.password);
            storeAuthState(creds);
          } else {
            if (hasExceededRetries()) {
              clearAuthState();
              throw new FatalProxyException("PRXY_AUTH_FAILED_ERROR", "PRXY_TUNNEL_ERROR");
            }
            if ((getFailureCount() != 0) && (!this.authenticator.requiresAuthentication())) {
              clearAuthState();
              throw new FatalProxyException("PRXY_AUTH_FAILED_ERROR", "PRXY_TUNNEL_ERROR");
            }
            // The challenge's realm is used for the prompt, or the target string when the
            // challenge has none.
            String realm = (String) params.get("realm");
            if (realm == null) {
              realm = target.toString();
            }
            creds = this.authenticator.createCredentials(realm, this.endpoint.toString());
            if (creds == null) {
              clearAuthState();
              throw new FatalProxyException("PRXY_AUTH_FAILED_ERROR", "PRXY_TUNNEL_ERROR");
            }
            incrementFailureCount();
            storeAuthState(creds);
          }
          selectedScheme.applyCredentials(target.toString(), creds);
        }
        selectedScheme.parseChallenge(params);
        // Non-connection-based schemes keep the new token and throw RetryException, leaving the
        // retry to the caller; connection-based ones loop again on this same socket.
        if (!selectedScheme.isConnectionBased()) {
          this.authToken = selectedScheme.getCredentials();
          throw new RetryException();
        }
        attempts++;

        this.authToken = selectedScheme.getCredentials();
        if (this.authToken == null) {
          throw new FatalProxyException("PRXY_AUTH_FAILED_ERROR", "PRXY_TUNNEL_ERROR");
        }
      } catch (IOException exc) {
        throw new ProxyException("PRXY_GENERAL_CONNECTION_ERROR", exc, "PRXY_TUNNEL_ERROR");
      }
    }
    throw new FatalProxyException("PRXY_AUTH_FAILED_ERROR", "PRXY_TUNNEL_ERROR");
  }
}
