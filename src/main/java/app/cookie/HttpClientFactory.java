/*
 * Builds Apache DefaultHttpClient instances. Each one has a plain http scheme and an https scheme
 * backed by SslSocketFactoryProvider, both on a ThreadSafeClientConnManager. Per-client flags
 * optionally add gzip request and response interceptors and swap the stock cookie interceptor for
 * CookieInterceptor. Each created client is kept in a static field, so
 * clearClientCertificateSelector can later reach its https socket factory and reset a smartcard
 * certificate selector. That reset only acts after createHttpClient has run at least once.
 */
package app.cookie;

import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory;
import com.pelvaro.client.Receiver.exceptions.HttpClientException;
import com.pelvaro.client.Receiver.exceptions.SSLFactoryException;
import com.pelvaro.client.Receiver.injection.SslSocketFactoryProvider;
import com.pelvaro.client.Receiver.repository.smartcard.SmartcardCertificateSelector;
import com.pelvaro.client.Receiver.util.AppLog;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.protocol.HttpContext;

/**
 * <p>Factory for creating {@link HttpClient}s.</p>
 *
 *
 */
public class HttpClientFactory {
    /**
     * Holds the client from the latest createHttpClient call. While it is null,
     * clearClientCertificateSelector returns without doing anything.
     */
    static HttpClient httpClient;

    private static void configureCookies(DefaultHttpClient client) {
        // The stock RequestAddCookies step is removed first, so CookieInterceptor stands in its
        // place rather than running alongside it.
        client.removeRequestInterceptorByClass(RequestAddCookies.class);
        client.addRequestInterceptor(new CookieInterceptor());
    }

    private static void configureInterceptors(DefaultHttpClient client) {
        // The request lambda asks for gzip, and the response lambda unwraps gzip bodies. Both are
        // registered together, so compressed replies are always decoded.
        client.addRequestInterceptor((request, context) -> HttpClientFactory.addAcceptEncoding(request, context));
        client.addResponseInterceptor((response, context) -> HttpClientFactory.decodeGzipResponse(response, context));
    }

    public static void clearClientCertificateSelector() {
        if (httpClient == null) {
            return;
        }
        SchemeRegistry registry = httpClient.getConnectionManager().getSchemeRegistry();
        Scheme scheme = registry.getScheme("https");
        SocketFactory socketFactory = scheme.getSocketFactory();
        // The reset happens only when the https factory is a CitrixSSLSocketFactory that has a
        // selector. A selector of any type other than SmartcardCertificateSelector ends in the
        // logged ClassCastException instead of a reset.
        if ((socketFactory instanceof CitrixSSLSocketFactory) && ((CitrixSSLSocketFactory) socketFactory).getClientCertificateSelector() != null) {
            try {
                ((SmartcardCertificateSelector) ((CitrixSSLSocketFactory) socketFactory).getClientCertificateSelector()).reset();
            } catch (ClassCastException exception) {
                AppLog.error("HttpClientHelper", AppLog.getStackTrace(exception));
            }
        }
    }

    public static HttpClient createHttpClient(HttpClientParams2 httpClientParams, Boolean smartcard) throws HttpClientException {
        SslSocketFactoryProvider factory;
        SchemeRegistry registry;
        ThreadSafeClientConnManager connManager;
        DefaultHttpClient httpClient;

        factory = SslSocketFactoryProvider.LayeredSslSocketFactory.createSocketFactory(httpClientParams.getTrustManager());
        registry = new SchemeRegistry();
        try {

            // Calling getSocketFactory here makes an SSLFactoryException surface before any scheme
            // is registered. It is logged and rethrown as HttpClientException carrying the same
            // message.
            CitrixSSLSocketFactory citrixSocketFactory = (CitrixSSLSocketFactory) factory.getSocketFactory();
        } catch (SSLFactoryException sslFE) {
            AppLog.error("HttpClientHelper", AppLog.getStackTrace(sslFE));
            throw new HttpClientException(sslFE.getMessage());
        }
        // Unboxing the Boolean means a null argument throws NullPointerException at this point.
        if (smartcard) {
            factory.setClientCertificateSelector(SmartcardCertificateSelector.getInstance());
        }

        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", factory, 443));
        // When the connection manager is finalized, shutdown runs on a new thread rather than on
        // the finalizer thread. Any error it raises is only logged.
        connManager = new ThreadSafeClientConnManager(httpClientParams.getParams(), registry) {
            @Override
            protected void finalize() throws Throwable {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            shutdown();

                        } catch (Throwable ex) {
                            AppLog.error("HttpClientHelper", AppLog.getStackTrace(ex));
                        }
                    }
                }).start();
            }
        };
        // The same HttpParams object configures both the connection manager and the client.
        httpClient = new DefaultHttpClient(connManager, httpClientParams.getParams());
        if (httpClientParams.isAddGzipSupport()) {
            configureInterceptors(httpClient);
        }
        if (httpClientParams.isHeaderOverrideCookies()) {
            configureCookies(httpClient);
        }
        // The cookie store is set whether or not the header-override cookie handling was enabled.
        httpClient.setCookieStore(httpClientParams.getCookieStore());
        // This replaces any earlier client, so only the newest one can have its selector cleared.
        HttpClientFactory.httpClient = httpClient;
        return httpClient;
    }

    /**
     * <p>Appends GZIP header to the request.</p>
     */
    private static void addAcceptEncoding(final HttpRequest request,
                                          final HttpContext context)
                                          throws HttpException, IOException {
        // A caller's own Accept-Encoding header is kept. For example, a request already carrying
        // "identity" is not changed to gzip.
        if (!request.containsHeader("Accept-Encoding")) {
            request.addHeader("Accept-Encoding", "gzip");
        }
    }

    /**
     * <p>Wraps a gzip-encoded response entity in a decoding entity.</p>
     */
    private static void decodeGzipResponse(final HttpResponse response,
                                           final HttpContext context)
                                           throws HttpException, IOException {
        final HttpEntity entity = response.getEntity();

        if (entity != null) {
            final Header ceheader = entity.getContentEncoding();
            if (ceheader != null) {
                // Content-Encoding may list several codings, for example "gzip, deflate". The
                // first element named gzip, in any letter case, triggers the wrapping, and the
                // return stops the entity from being wrapped twice.
                final HeaderElement[] codecs = ceheader.getElements();
                for (final HeaderElement codec : codecs) {
                    if ("gzip".equalsIgnoreCase(codec.getName())) {
                        response.setEntity(new GzipDecodingEntity(response.getEntity()));
                        return;
                    }
                }
            }
        }
    }

}
