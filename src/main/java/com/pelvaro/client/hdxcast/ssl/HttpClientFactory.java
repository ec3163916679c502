/*
 * Builds and caches a single Apache HttpClient. Its http scheme uses plain sockets and its https
 * scheme uses the TLS socket factory with a HubTrustManager. getClient creates the client on first
 * use with a 10-second connect timeout, port 55555 for http and the current httpsPort for https.
 * resetClient drops the cached client, so a port set with setHttpsPort is used by the next
 * getClient.
 */
package com.pelvaro.client.hdxcast.ssl;

import android.util.Log;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {
    /**
     * Null until the first getClient call and again after resetClient.
     */
    private static HttpClient client = null;
    /**
     * Read only when a client is built, so changing it has no effect on an already cached client.
     */
    private static int httpsPort = 55556;


    public static HttpClient getClient() throws SSLFactoryException
    {
        if (client == null) {

            Log.i("HubScreen","getClientForHB.in");
            HttpParams params = new BasicHttpParams();
            // Only the connect timeout is set here, so the read timeout stays at the params
            // default.
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            client = createClient(params, 55555, getHttpsPort());
        }

        return client;
    }

    /**
     * The ports become the registry's default ports, used when a URL names none.
     * SchemePortRoutePlanner is given the same registry.
     */
    public static HttpClient createClient(HttpParams httpParams, int httpPort,int httpsPort) throws SSLFactoryException {
        TlsSocketFactory<javax.net.ssl.SSLSocketFactory> factory =
                TlsSocketFactory.ProtocolSocketFactory.createSocketFactory(new HubTrustManager(),null);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), httpPort));
        registry.register(new Scheme("https", factory, httpsPort));

        ThreadSafeClientConnManager mgr =
                new ThreadSafeClientConnManager(httpParams, registry) {
                    @Override
                    protected void finalize() throws Throwable {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    super.finalize();
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    thread.start();
                    }
                };
            DefaultHttpClient httpClient = new DefaultHttpClient(mgr, httpParams);
            httpClient.setRoutePlanner(new SchemePortRoutePlanner(registry));
            return httpClient;
    }


    /**
     * The next getClient builds a fresh client with the httpsPort current at that time.
     */
    public static void resetClient() {
		client = null;
	}

    public static int getHttpsPort() {
        return httpsPort;
    }

    /**
     * Affects only clients built later, so call it before the first getClient or follow it with
     * resetClient.
     */
    public static void setHttpsPort(int httpsPort) {
        HttpClientFactory.httpsPort = httpsPort;
    }

}
