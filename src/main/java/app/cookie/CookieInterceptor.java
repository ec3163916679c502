/*
 * Merges cookies already written into a request's Cookie headers with matching, unexpired cookies
 * from the context's cookie store, then rewrites those headers in the format of the request's
 * cookie policy. parseCookies turns the raw header text into plain name/value cookies, and
 * containsCookie checks names case-insensitively, so a cookie already in a header wins over a
 * stored cookie with the same name. process reads the store, the spec registry, the target host
 * and the connection from the HttpContext and builds a CookieOrigin from them. It then leaves the
 * chosen spec and origin in the context, where HttpClient's response-side cookie handling looks
 * for them.
 */
package app.cookie;

import android.text.TextUtils;

import com.pelvaro.client.Receiver.util.AppLog;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.ProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecRegistry;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

class CookieInterceptor implements HttpRequestInterceptor
{
    private static final String LOG_TAG = "CookieIncptor";
    /**
     * Splits each header value on ';' and each part on its first '=' only; for example "a=1;
     * b=x=y; c" yields a=1 and b with value "x=y", while "c" has no '=' and is skipped. A null
     * header array yields an empty list, and the cookies carry no domain or path.
     */
    private static List<Cookie> parseCookies(Header[] cookieHeaders)
    {
        List<Cookie> cookies = new ArrayList<Cookie>();
        if (cookieHeaders != null)
        {
            for (Header h : cookieHeaders)
            {
                String headerValue = h.getValue();
                if (!TextUtils.isEmpty(headerValue))
                {
                    String[] cookieValues = headerValue.split(";");
                    if (cookieValues != null && cookieValues.length > 0)
                    {
                        for (String cV : cookieValues)
                        {
                            String[] cookieToken = cV.split("=", 2);
                            if (cookieToken != null && cookieToken.length == 2)
                            {
                                String cKey = cookieToken[0].trim();
                                String cValue = cookieToken[1].trim();
                                if (!TextUtils.isEmpty(cKey) && !TextUtils.isEmpty(cValue))
                                {
                                    // Trimming happens before the emptiness check, so a part like
                                    // " = x" is dropped rather than producing an empty name.
                                    cookies.add(new BasicClientCookie(cKey, cValue));
                                }
                            }
                        }
                    }
                }
            }
        }
        return cookies;
    }

    /**
     * Linear scan matching on name alone, ignoring case, domain and path, so a stored "SID" counts
     * as present when the header already holds "sid".
     */
    private static boolean containsCookie(final List<Cookie> cookies, final Cookie cookie)
    {
        boolean result = false;
        for (Cookie c : cookies)
        {
            if (c.getName().equalsIgnoreCase(cookie.getName()))
            {
                result = true;
                break;
            }
        }

        return result;
    }

    @Override
    public void process(final HttpRequest request, final HttpContext context)
            throws HttpException, IOException
    {
        if (request == null)
        {
            throw new HttpException("HTTP request may not be null");
        }
        if (context == null)
        {
            throw new HttpException("HTTP context may not be null");
        }

        // CONNECT requests set up a proxy tunnel and get no cookies at all.
        String method = request.getRequestLine().getMethod();
        if (method.equalsIgnoreCase("CONNECT"))
        {
            return;
        }

        // A missing store or registry only logs and returns, leaving the request's headers as they
        // were, whereas a missing host or connection below throws.
        CookieStore cookieStore = (CookieStore) context.getAttribute(ClientContext.COOKIE_STORE);
        if (cookieStore == null)
        {
            AppLog.info(LOG_TAG, "Cookie store not available in HTTP context");
            return;
        }

        CookieSpecRegistry registry = (CookieSpecRegistry) context.getAttribute(ClientContext.COOKIESPEC_REGISTRY);
        if (registry == null)
        {
            AppLog.info(LOG_TAG, "CookieSpec registry not available in HTTP context");
            return;
        }

        HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

        if (targetHost == null)
        {
            throw new HttpException("Target Host not specified in HTTP context");
        }

        ManagedClientConnection conn = (ManagedClientConnection) context.getAttribute(ExecutionContext.HTTP_CONNECTION);

        if (conn == null)
        {
            throw new HttpException("Client connection not specified in HTTP context");
        }

        String policy = HttpClientParams.getCookiePolicy(request.getParams());

        URI requestURI = null;

        // A request that is not an HttpUriRequest has its request-line URI parsed here, and a
        // malformed one becomes a ProtocolException.
        if (request instanceof org.apache.http.client.methods.HttpUriRequest)
        {
            requestURI = ((org.apache.http.client.methods.HttpUriRequest) request).getURI();
        }
        else
        {
            try
            {
                requestURI = new URI(request.getRequestLine().getUri());
            }
            catch (URISyntaxException ex)
            {
                throw new ProtocolException("Invalid request URI: " + request.getRequestLine().getUri(), ex);
            }
        }

        String hostName = targetHost.getHostName();
        int port = targetHost.getPort();
        // HttpHost reports -1 when no port was given, so the connection's remote port is used
        // instead, giving the origin a concrete value such as 443.
        if (port < 0)
        {
            port = conn.getRemotePort();
        }

        CookieOrigin cookieOrigin = new CookieOrigin(hostName, port, requestURI.getPath(),
                conn.isSecure());

        CookieSpec defaultSpec = registry.getCookieSpec(policy, request.getParams());

        // Working on a copy keeps the loop below independent of later changes to the store.
        List<Cookie> cookies = new ArrayList<Cookie>(cookieStore.getCookies());
        List<Cookie> existingCookies = new ArrayList<Cookie>(parseCookies(request.getHeaders("Cookie")));

        request.removeHeaders("Cookie");

        // A stored cookie is added only if it is unexpired now, matches the origin under the spec,
        // and its name is not already in the list.
        for (final Cookie cookie : cookies)
        {
            if (!cookie.isExpired(new Date()) && defaultSpec.match(cookie, cookieOrigin))
            {
                if (!containsCookie(existingCookies, cookie))
                {
                    existingCookies.add(cookie);
                }
            }
        }

        // With an empty list no Cookie header is written, so the request goes out without one.
        if (!existingCookies.isEmpty())
        {
            for (final Header header : defaultSpec.formatCookies(existingCookies))
            {
                request.addHeader(header);
            }
        }

        final int version = defaultSpec.getVersion();

        // A version header is added only when the spec's version is above 0 and at least one
        // cookie's version differs from it; cookies parsed from headers keep BasicClientCookie's
        // unset version of 0, so a version-1 spec with any header cookie gets the header, provided
        // the spec returns one.
        if (version > 0)
        {
            boolean needVersionHeader = false;
            for (final Cookie cookie : existingCookies)
            {
                if (version != cookie.getVersion())
                {
                    needVersionHeader = true;
                }
            }

            if (needVersionHeader)
            {
                final Header header = defaultSpec.getVersionHeader();
                if (header != null)
                {
                    request.addHeader(header);
                }
            }
        }

        context.setAttribute(ClientContext.COOKIE_SPEC, defaultSpec);
        context.setAttribute(ClientContext.COOKIE_ORIGIN, cookieOrigin);
    }
}
