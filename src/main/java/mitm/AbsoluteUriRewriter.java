/*
 * Turns a request whose request line holds an absolute URI into one carrying only the path, query
 * and fragment, keeping the method, headers and any entity. rewrite passes only the request and
 * context to the static helper and ignores the other arguments.
 */
package mitm;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.protocol.HttpContext;

import gateway.ProxyManager;

public class AbsoluteUriRewriter implements RequestRewriter {
    private static HttpRequest toRelativeRequest(HttpRequest aReq, HttpContext aContext) {
        String uriStr = aReq.getRequestLine().getUri();
        URI u;
        try {
            // If the URI does not parse, the request is returned unchanged and the context
            // attribute is not set.
            u = URI.create(uriStr);
        } catch (IllegalArgumentException e) {
            return aReq;
        }
        // Set to FALSE on every parsed URI, whether or not the request is rewritten.
        aContext.setAttribute("UrlRewritten", Boolean.FALSE);
        if (!u.isAbsolute()) {
            return aReq;
        }
        String host = u.getHost();
        int port = u.getPort();
        String scheme = u.getScheme();
        try {
            URI base = new URI(scheme
                    + "://"
                    + host
                    + (port == -1 ? "" : ":" + Integer.toString(port))
                    + "/"
            );
            URI rel = base.relativize(u);
            BasicHttpEntityEnclosingRequest res = new BasicHttpEntityEnclosingRequest(
                    aReq.getRequestLine().getMethod(),
                    "/" + rel.toString()
            );
            res.setHeaders(aReq.getAllHeaders());
            if (aReq instanceof HttpEntityEnclosingRequest) {
                HttpEntityEnclosingRequest req = (HttpEntityEnclosingRequest)aReq;
                // The body is carried over only when the original request encloses an entity.
                res.setEntity(req.getEntity());
            }
            return res;
        } catch (URISyntaxException e) {
            return aReq;
        }
    }

    @Override
    public HttpRequest rewrite(HttpRequest aReq, String aScheme, String aHost, String aPort, ProxyManager aProxyMgr, HttpContext aContext) {
        return toRelativeRequest(aReq, aContext);
    }

}
