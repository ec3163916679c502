/*
 * Contract for turning a proxied request into the request actually sent, given the target scheme,
 * host, port and proxy state.
 */
package mitm;

import gateway.ProxyManager;

import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;

public interface RequestRewriter {
    HttpRequest rewrite(HttpRequest aReq, String aScheme, String aHost, String aPort, ProxyManager aProxyMgr, HttpContext aContext);
}
