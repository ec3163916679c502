/*
 * Builds Apache HttpClient instances that reach plain HTTP and HTTPS on caller-chosen ports. HTTPS
 * sockets come from LayeredSslSocketFactory backed by a fresh HubTrustManager. A single heartbeat
 * client is built lazily and kept in a static field until clearHeartbeatClient drops it.
 * setHeartbeatPort only changes the HTTPS port used the next time that client is built, so a new
 * port needs a clear followed by another getHeartbeatClient call.
 */
package com.pelvaro.client.pasdk.beacon.ssl;

import com.pelvaro.client.hdxcast.ssl.SSLFactoryException;
import com.pelvaro.client.hdxcast.ssl.SchemePortRoutePlanner;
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
     * HTTPS port for the heartbeat client, read only when that client is built.
     */
    private static int heartbeatPort = 55556;
    /**
     * Cached heartbeat client; null means the next getHeartbeatClient call builds a new one.
     */
    private static HttpClient heartbeatClient = null;

    /**
     * Each call makes its own trust manager, socket factory, scheme registry and thread-safe
     * connection manager, so clients share no connection pool. The params passed in are given to
     * both the connection manager and the client.
     */
    public static HttpClient createClient(final HttpParams params, int httpPort, int httpsPort) throws SSLFactoryException {
        final LayeredSslSocketFactory<?> sslSocketFactory;
            final HubTrustManager manager = new HubTrustManager();
            sslSocketFactory = LayeredSslSocketFactory.DefaultLayeredSocketFactory.createSocketFactory(manager, null);
            final SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), httpPort));
            schemeRegistry.register(new Scheme("https", sslSocketFactory, httpsPort));
            final ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(params, schemeRegistry) {

                @Override
                protected void finalize() throws Throwable {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                super.finalize();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            };
            final DefaultHttpClient client = new DefaultHttpClient(connManager, params);
            // The route planner is given the same registry, so routes are planned from the "http"
            // and "https" schemes registered above with their ports.
            client.setRoutePlanner(new SchemePortRoutePlanner(schemeRegistry));
            return client;
    }

    /**
     * Built on first use with a 10000 ms connection timeout, HTTP on 55555 and HTTPS on
     * heartbeatPort; with the default that is 55556, or 443 if setHeartbeatPort(443) ran before
     * the first call.
     */
    public static HttpClient getHeartbeatClient() throws SSLFactoryException {
        if (heartbeatClient == null) {
            final HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            heartbeatClient = createClient(params, 55555, getHeartbeatPort());
			Log.i("BeaconRanger", "create httpclient for heartbeat.ssl port="+ getHeartbeatPort());
        }
        return heartbeatClient;
    }
    public static int getHeartbeatPort() {
        return heartbeatPort;
    }

    public static void clearHeartbeatClient() {
        // The next getHeartbeatClient call then builds a client with the current heartbeatPort.
        heartbeatClient = null;
    }

    public static void setHeartbeatPort(int huhClientPort) {
        heartbeatPort = huhClientPort;
    }	
}
