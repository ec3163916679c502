/*
 * Keeps one Apache HttpClient per host, port, server certificate verifier and key manager, so
 * requests with the same settings reuse a client. Every client gets the user agent read once from
 * the session configuration and shares one AuthCookieStore. createContext hands out contexts that
 * report the user token set during a request; the token is stored under the same key and placed on
 * later contexts for it. The clients and userTokens maps are each guarded by synchronizing on the
 * map itself.
 */
package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.CertificateVerifier;
import com.pelvaro.auth.EnvironmentConfig;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.SystemException;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.HttpContext;

public class HttpClientCache {

    /**
     * Cache key whose equals and hashCode use all four fields, so verifier and key manager match
     * by their own equals. The constructor throws RuntimeException for an empty hostname, a port
     * below 1 or a null verifier; keyManager may be null.
     */
    private static class ClientKey {
        private String hostname;
        private int port;
        private CertificateVerifier serverCertValidator;
        private KeyManager keyManager;

        public ClientKey(String hostname, int port, CertificateVerifier serverCertValidator, KeyManager keyManager) {
            if (TextUtils.isEmpty(hostname)) {
                throw new RuntimeException("HttpClientCache.Key called with empty hostname");
            }
            if (port <= 0) {
                throw new RuntimeException("HttpClientCache.Key called with invalid port");
            }
            if (serverCertValidator == null) {
                throw new RuntimeException("HttpClientCache.Key called with null serverCertValidator");
            }
            this.hostname = hostname;
            this.port = port;
            this.serverCertValidator = serverCertValidator;
            this.keyManager = keyManager;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ClientKey other = (ClientKey) obj;
            if (hostname == null) {
                if (other.hostname != null) {
                    return false;
                }
            } else if (!hostname.equals(other.hostname)) {
                return false;
            }
            if (port != other.port) {
                return false;
            }
            if (serverCertValidator == null) {
                if (other.serverCertValidator != null) {
                    return false;
                }
            } else if (!serverCertValidator.equals(other.serverCertValidator)) {
                return false;
            }
            if (keyManager == null) {
                if (other.keyManager != null) {
                    return false;
                }
            } else if (!keyManager.equals(other.keyManager)) {
                return false;
            }
            return true;
        }

        /**
         * Combines the same fields that equals compares with the usual factor 31, so equal keys
         * hash alike.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((hostname == null) ? 0 : hostname.hashCode());
            result = prime * result + port;
            result = prime * result + ((serverCertValidator == null) ? 0 : serverCertValidator.hashCode());
            result = prime * result + ((keyManager == null) ? 0 : keyManager.hashCode());
            return result;
        }

        /**
         * Lists all four fields, using the verifier's and key manager's own toString.
         */
        @Override
        public String toString() {
            return "Key{" +
                    "hostname='" + hostname + '\'' +
                    ", port=" + port +
                    ", serverCertValidator=" + serverCertValidator +
                    ", keyManager=" + keyManager +
                    '}';
        }
    }


    /**
     * Nothing in this class removes entries, so the map gains one per distinct key.
     */
    private Map<ClientKey, HttpClient> clients = new HashMap<ClientKey, HttpClient>();

    /**
     * User tokens reported by contexts, keyed like clients.
     */
    private Map<ClientKey, Object> userTokens = new HashMap<ClientKey, Object>();
    private String userAgent;
    private AuthManContext session;
    private AuthCookieStore cookieStore = new AuthCookieStore();

    public HttpClientCache(AuthManContext session) {
        userAgent = session.getConfiguration().getUserAgent();
        this.session = session;
    }

    /**
     * Looks up or builds the client while holding the clients lock, so two threads asking for the
     * same key cannot both create one. Each call returns a new HttpClientWrapper around the shared
     * client. If createHttpClient throws SystemException the trace is printed and null is
     * returned, so callers must handle null.
     */
    private HttpClientWrapper getOrCreateClient(String hostname, int port, CertificateVerifier serverVerifier, KeyManager keyManager) throws AuthManException {
        String loggingResult = "";
        HttpClient client = null;
        synchronized (clients) {
            ClientKey key = new ClientKey(hostname, port, serverVerifier, keyManager);
            client = clients.get(key);
            if (client != null) {
                loggingResult += "found a cached HttpClient.";
            } else {
                try {
                    // The trust manager is built from the verifier together with the hostname and
                    // port.
                    client = session.getConfiguration().createHttpClient(
                        X509TrustManagers.createTrustManager(serverVerifier, hostname, port),
                        keyManager,
                        0, 0, true, false, true, userAgent, getCookieStore() );
                    clients.put(key, client);
                    loggingResult += "created a new HttpClient.";
                } catch (SystemException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            AuthUtils.logFormattedInfo("HttpObjectCache %s. There are %s cached items.", loggingResult, clients.size());
            return new HttpClientWrapper(client, keyManager);
        }
    }

    public AuthCookieStore getCookieStore() {
        return cookieStore;
    }

    /**
     * The ClientKey constructor throws RuntimeException when the URL's port is not positive.
     */
    public HttpClientWrapper getClient(AMUrl url, CertificateVerifier serverVerifier, KeyManager keyManager) throws AuthManException {
        final String hostname = url.getHost();
        final int port = url.getPort();
        return getOrCreateClient(hostname, port, serverVerifier, keyManager);
    }

    /**
     * Creates a UserTokenContext whose listener saves each non-null user token under this
     * request's key, and seeds it with any token already saved for that key. "http.user-token" is
     * the context attribute Apache HttpClient consults for connection state.
     */
    public HttpContext createContext(AMUrl url, CertificateVerifier serverVerifier, KeyManager keyManager) {
        if (!EnvironmentConfig.isDisabled()) {
            return null;
        }

        final ClientKey key = new ClientKey(url.getHost(), url.getPort(), serverVerifier, keyManager);

        // remembers the user token the context receives for this key
        UserTokenContext.UserTokenListener listener = new UserTokenContext.UserTokenListener() {
            @Override
            public void onUserToken(Object userToken) {
                if (userToken != null) {
                    synchronized (userTokens) {
                        userTokens.put(key, userToken);
                    }
                }
            }
        };

        HttpContext context = new UserTokenContext(listener);

        // Reading under the lock the listener writes with makes a token stored by another thread
        // visible here.
        synchronized (userTokens) {
            Object token = userTokens.get(key);
            if (token != null) {
                context.setAttribute("http.user-token", token);
            }
            return context;
        }
    }



}
