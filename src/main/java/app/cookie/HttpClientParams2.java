/*
 * Holds the settings for building an HttpClient: a BasicHttpParams set to HTTP/1.1 that the
 * setters fill with redirect, timeout and user-agent values, plus the trust manager, cookie store,
 * gzip flag and cookie-override flag. HttpClientFactory.createHttpClient reads all of these.
 * Setter values land in the params object that the factory hands to the client it builds.
 */
package app.cookie;

import com.pelvaro.client.Receiver.util.EnforcementUtils;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * <p>Parameters used to build an <code>HttpClient</code>.</p>
 *
 */
public class HttpClientParams2 {
    /**
     * Created once in the constructor and never replaced; getParams returns this same instance,
     * not a copy.
     */
    private final BasicHttpParams params;
    private final boolean headerOverrideCookies;
    private final CookieStore cookieStore;
    private final X509TrustManager trustManager;
    private final boolean addGzipSupport;

    public HttpClientParams2(final X509TrustManager trustManager,
                            final KeyManager keyManager,
                            final boolean addGzipSupport,
                            final boolean headerOverrideCookies,
                            final CookieStore cookieStore) {
        params = new BasicHttpParams();
        this.trustManager = trustManager;
        this.addGzipSupport = addGzipSupport;
        this.headerOverrideCookies = headerOverrideCookies;
        this.cookieStore = cookieStore;
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    }

    public void setHandleRedirects(boolean handleRedirects) {
        // Stored as a Boolean under ClientPNames.HANDLE_REDIRECTS, which the client reads to
        // decide whether to follow redirects by itself.
        params.setParameter(ClientPNames.HANDLE_REDIRECTS, Boolean.valueOf(handleRedirects));
    }

    public CookieStore getCookieStore() {
        return cookieStore;
    }

    public BasicHttpParams getParams() {
        return params;
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    public boolean isAddGzipSupport() {
        return addGzipSupport;
    }

    public boolean isHeaderOverrideCookies() {
        return headerOverrideCookies;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        // Zero or a negative value becomes 10000 ms. For example, setConnectionTimeout(0) stores
        // 10 seconds, while 2500 is stored as given.
        if (connectionTimeout <= 0) {
            connectionTimeout = 10000;
        }
        HttpConnectionParams.setConnectionTimeout(this.params, connectionTimeout);
    }

    /**
     * Sets the socket timeout, using a default when the given value is not positive.
     */
    public void setSocketTimeout(int socketTimeout) {
        if (socketTimeout <= 0) {
            // A non-positive value becomes 300000 ms, which is five minutes; for example -1 is
            // stored as 300000.
            socketTimeout = 300000;
        }
        HttpConnectionParams.setSoTimeout(this.params, socketTimeout);
    }

    /**
     * Sets the user agent, using the default one when the given value is null or empty.
     */
    public void setUserAgent(String userAgent) {
        if (userAgent == null || userAgent.isEmpty()) {
            // The user agent comes from EnforcementUtils when none is given.
            userAgent = EnforcementUtils.getUserAgent();
        }
        HttpProtocolParams.setUserAgent(this.params, userAgent);
    }

    @Override
    public String toString() {
        // The trust manager is not part of this string.
        return "HttpClientParams{" +
               "mParams=" + params +
               ", mHeaderOverrideCookies=" + headerOverrideCookies +
               ", mCookieStore=" + cookieStore +
               ", mAddGZipSupport=" + addGzipSupport +
               '}';
    }
}
