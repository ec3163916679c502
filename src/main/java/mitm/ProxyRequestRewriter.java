/*
 * Rewrites a request so it is sent through a gateway, unless the target host is on the excluded
 * list. It forces the Host, Cookie and gateway headers and may replace or extend the User-Agent.
 * It then builds a new request whose path is the gateway proxy prefix, then the scheme, host, port
 * suffix and original path, with the raw query and fragment. The "UrlRewritten" context attribute
 * is FALSE for excluded hosts and TRUE when a rewritten request is returned. Instances come from
 * create.
 */
package mitm;

import android.text.TextUtils;

import clientcert.MvpnLogger;
import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.Helper;
import gateway.GatewayUrls;
import gateway.ProxyManager;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class ProxyRequestRewriter implements RequestRewriter {
    private static MvpnLogger logger = MvpnLogger.getInstance();
    private boolean appendPkOp;
    private ArrayList<String> excludedHosts;

    private ProxyRequestRewriter(boolean bAppendPkOp, ArrayList<String> excludedHosts){
        appendPkOp = bAppendPkOp;
        // The list is copied, so later changes to the caller's list do not change which hosts are
        // skipped.
        this.excludedHosts = new ArrayList<>(excludedHosts);
    }

    /**
     * Joins every Cookie header value with "; " and removes those headers from the request, then
     * appends the cookies held by the proxy manager. Headers "a=1" and "b=2" with manager cookies
     * "s=x" give "a=1; b=2; s=x". With no Cookie headers the result is just the manager's cookies.
     */
    private String buildCookieHeader(HttpRequest aReq) {
        Header[] hs = aReq.getHeaders("Cookie");
        StringBuffer buf = new StringBuffer();
        if (hs != null) {
            for (Header h : hs) {
                buf.append(h.getValue());
                buf.append("; ");
            }
            aReq.removeHeaders("Cookie");
        }
        buf.append(ProxyManager.getInstance().getCookies());
        return buf.toString();
    }

    public static RequestRewriter create(boolean appendPkOp, ArrayList<String> excludedHosts) {
        return new ProxyRequestRewriter(appendPkOp, excludedHosts);
    }

    /**
     * A null list matches nothing, and the match ignores case, so "Host.EXAMPLE" matches
     * "host.example".
     */
    static boolean containsIgnoreCase(ArrayList<String> aList, String aStr){
        if(aList == null) return false;
        for(String item : aList){
            if(item.equalsIgnoreCase(aStr)){
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only when two or more User-Agent headers exist. It joins their values with single
     * spaces and drops the final space, so "A" and "B" give "A B". In every other case it returns
     * an empty string, which the caller takes as "leave the headers alone".
     */
    private static String mergeUserAgents(HttpRequest aHttpRequest) {
        Header userAgents[] = aHttpRequest.getHeaders("User-Agent");
        StringBuilder stringBuilder = new StringBuilder();
        String combinedUserAgent = "";
        if(userAgents != null && userAgents.length > 1) {
            for (Header header : userAgents) {
                stringBuilder.append(header.getValue());
                stringBuilder.append(" ");
            }
            combinedUserAgent = stringBuilder.toString();
            combinedUserAgent = combinedUserAgent.substring(0, combinedUserAgent.length() - 1);
            if(Helper.isDebugEnabled()){
                logger.logInfo("MVPN-MITM-AGRequest", "Combined User-Agents: " + combinedUserAgent);
            }
        }

        return combinedUserAgent;
    }

    @Override
    public HttpRequest rewrite(HttpRequest aReq, String aScheme, String aHost, String aPort, ProxyManager aProxyMgr, HttpContext aContext) {
        // An excluded host gets the original request back untouched, with the flag set to FALSE.
        if(excludedHosts != null && containsIgnoreCase(excludedHosts, aHost)){
            aContext.setAttribute("UrlRewritten", Boolean.FALSE);
            if(Helper.isDebugEnabled()){
                logger.logInfo("MVPN-MITM-AGRequest", "Not rewriting URL :" + aReq.getRequestLine().toString());
            }
            return aReq;
        }else{
            if(Helper.isDebugEnabled()){
                logger.logInfo("MVPN-MITM-AGRequest", "Re-writing URL :" + aReq.getRequestLine().toString());
            }
        }
        // Force some headers
        aReq.setHeader("Host", aProxyMgr.getGatewayHost().toHostString());
        // buildCookieHeader removes the old Cookie headers before this set, so one merged Cookie
        // header remains.
        aReq.setHeader("Cookie", buildCookieHeader(aReq));
        aReq.addHeader("X-Citrix-Gateway", aProxyMgr.getGatewayHost().toHostString());
        // The override applies only when a credential pair exists and its second element is
        // non-empty. A null first element replaces all User-Agent headers. Otherwise only the
        // headers whose value contains the first element are replaced.
        if (Helper.getCredentialPair() != null && !TextUtils.isEmpty(Helper.getCredentialPair().second)) {
            logger.logDebug("MVPN-MITM-AGRequest", "Helper user agent first: " + (Helper.getCredentialPair().first == null ? "null" : Helper.getCredentialPair().first));
            logger.logDebug("MVPN-MITM-AGRequest", "Helper user agent second: " + Helper.getCredentialPair().second);
            if (Helper.getCredentialPair().first == null) {
                // No user agent to match: remove all preexisting User Agent headers and add the supplied one
                logger.logDebug("MVPN-MITM-AGRequest", "Removing all User Agent headers and replacing with: " + Helper.getCredentialPair().second);
                aReq.removeHeaders("User-Agent");
                aReq.addHeader("User-Agent", Helper.getCredentialPair().second);
            } else {
                // Else there is a preexisting User Agent that needs to be replaced
                for (Header curHeader : aReq.getHeaders("User-Agent")) {
                    logger.logDebug("MVPN-MITM-AGRequest", "UserAgent check got: " + curHeader.getValue());
                    // Check allows for possibility to overwrite any User Agent headers that contain previously determined User Agent
                    if (curHeader.getValue().contains(Helper.getCredentialPair().first)) {
                        // Overwrite the User Agent header with the second piece of the pair returned from Helper.getCredentialPair()
                        logger.logDebug("MVPN-MITM-AGRequest", "Replacing User Agent: " + curHeader + " with: " + Helper.getCredentialPair().second);
                        // The loop walks the array fetched once before it starts, so removing and
                        // adding headers here does not change which headers it visits. The
                        // replacement is added as a new header, which mergeUserAgents may later
                        // combine with the others.
                        aReq.removeHeader(curHeader);
                        aReq.addHeader("User-Agent", Helper.getCredentialPair().second);
                    }
                }
            }
        }
        // When enabled, the manager's user agent is appended, after a space, to the first
        // User-Agent value, but only if that agent contains the marker token.
        if (appendPkOp) {
            if (aProxyMgr.getUserAgent().contains("CitrixPKOp")) {
                aReq.setHeader("User-Agent", aReq.getFirstHeader("User-Agent").getValue() + " " + aProxyMgr.getUserAgent());
            }
        }
        HttpRequest result = null;
        String fqdn = UriUtils.buildBase(aScheme, aHost, aPort);
        logger.logInfo("MVPN-MITM-AGRequest", "fqdn formed : " + fqdn);
        String method = aReq.getRequestLine().getMethod();
        String uriStr = aReq.getRequestLine().getUri();
        // A URI beginning with "//" would parse with its first segment as an authority. Dropping
        // one slash keeps it a path, so "//x/y" becomes "/x/y".
        if (uriStr.startsWith("//")) {
            // Drop the leading slash
            uriStr = uriStr.substring(1);
        }
        // A null result means resolving failed, and rewrite then returns null with the context
        // attribute left unset.
        URI newUri = UriUtils.resolveUri(uriStr, fqdn);
        if (newUri != null) {
            String newUrl;
            // For scheme https, host h.example, port 8443 and raw path /a/b this gives prefix +
            // "https/h.example:8443/a/b". An empty path gets "/". Raw components keep the
            // percent-encoding they arrived with.
            String path = GatewayUrls.getProxyPrefix() + aScheme + "/" + aHost + UriUtils.portSuffix(aPort, aScheme);
            String urlPath = newUri.getRawPath();
            if (!TextUtils.isEmpty(urlPath)) {
                path += urlPath;
            } else {
                path += "/";
            }
            newUrl = path;
            logger.logInfo("MVPN-MITM-AGRequest", " url to be accessed : " + newUrl);
            if (!TextUtils.isEmpty(newUri.getRawQuery())) {
                newUrl += "?" + newUri.getRawQuery();
            }
            if (!TextUtils.isEmpty(newUri.getRawFragment())) {
                newUrl += "#" + newUri.getRawFragment();
            }
            if(Helper.isDebugEnabled()){
                logger.logInfo("MVPN-MITM-AGRequest", "Final url after rewriting is : " + newUrl.toString());
            }
            // The new request keeps the original protocol version and takes all headers as edited
            // above.
            BasicHttpEntityEnclosingRequest newReq = new BasicHttpEntityEnclosingRequest(
                    method, newUrl, aReq.getProtocolVersion());
            Header[] hs = aReq.getAllHeaders();
            HttpParams params = aReq.getParams();
            HttpEntity entity = null;
            // The entity is carried over only when the original is an instance of
            // BasicHttpEntityEnclosingRequest.
            if (aReq instanceof BasicHttpEntityEnclosingRequest) {
                BasicHttpEntityEnclosingRequest req = (BasicHttpEntityEnclosingRequest) aReq;
                entity = req.getEntity();
            }
            newReq.setHeaders(hs);
            // Several User-Agent headers, such as those left by the replacement loop, are
            // collapsed into one space-joined header.
            String combinedUserAgent = mergeUserAgents(newReq);
            if(!TextUtils.isEmpty(combinedUserAgent)) {
                newReq.removeHeaders("User-Agent");
                newReq.addHeader("User-Agent", combinedUserAgent);
            }
            newReq.setParams(params);
            if (entity != null) {
                newReq.setEntity(entity);
            }
            // TRUE is set only on this path, where a new request is returned.
            aContext.setAttribute("UrlRewritten", Boolean.TRUE);
            result = newReq;
        }
        return result;
    }

}
