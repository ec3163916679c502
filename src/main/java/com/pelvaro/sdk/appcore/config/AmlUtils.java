/*
 * Holds process-wide settings for the AuthManagerLite library and hands that library one
 * IAMLClientDependency that forwards each call to an optional app-supplied dependency, or falls
 * back to values stored here. The stored values come from three places: configureFromServices
 * copies the store URL and User-Agent from MAMServices, configureOidc builds the OIDC
 * configuration once, and setClientDependency installs the optional delegate. When the library
 * reports a logout, the wrapper forwards it and then notifies registered AmlEventListeners on a
 * new background thread. The fallback OkHttp builder uses the platform default trust store.
 */
package com.pelvaro.sdk.appcore.config;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.authmanagerlite.IAMLClientDependency;
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration;
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.mamservices.model.EnrollmentConfig;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Utility class for AuthManagerLite.
 * Provides an IAMLClientDependency that delegates to an optional client dependency
 * and otherwise falls back to the configured store URL and User-Agent.
 */
public class AmlUtils {
    private static final Logger LOG = Logger.getLogger("AMLUtils");

    /**
     * Monitor held by each notification thread while it walks the listener list, so notification
     * passes run one at a time.
     */
    private static Object lock = new Object();
    /**
     * Listeners are held weakly, so a listener that has been garbage-collected yields null and is
     * skipped during notification.
     */
    private static List<WeakReference<AmlEventListener>> listeners = new ArrayList<>();

    /**
     * The fallback fields below are static and shared by every caller of the wrapper in the
     * process.
     */
    private static String userAgent;
    private static String citrixStoreUrl;
    private static IAMLClientDependency clientDependency;
    private static OIDCConfiguration oidcConfiguration;

    /**
     * A null argument keeps the existing delegate, so a delegate can be replaced but never
     * cleared. The method always returns the wrapper, not the argument, so callers hand
     * AuthManagerLite an object whose fallbacks still apply.
     */
    public static synchronized IAMLClientDependency setClientDependency(IAMLClientDependency dependency) {
        if (dependency != null) {
            clientDependency = dependency;
        }
        return AmlUtils.dependency;
    }

    /**
     * Sets the OIDC configuration once, from the given config and the enrollment configuration.
     */
    public static synchronized void configureOidc(Context appContext, MamSdk.OidcConfig oidcConfig) {
        // Runs only while no configuration exists. If the enrollment config is missing or a value
        // is empty, the field stays null and a later call tries again.
        if (oidcConfiguration == null) {
            LOG.debug1("Setting OIDC configuration.");
            EnrollmentConfig enrollmentConfig = EnrollmentConfig.load(appContext);

            if (enrollmentConfig != null) {
                String oidcClientId;
                // A client id passed by the caller wins. An empty or null one falls back to the
                // enrollment's id.
                if (TextUtils.isEmpty(oidcConfig.getClientId())) {
                    oidcClientId = enrollmentConfig.getOidcAthenaClientId();
                } else {
                    oidcClientId = oidcConfig.getClientId();
                }
                String redirectURI = oidcConfig.getRedirectURI();
                String discoveryEndpoint = enrollmentConfig.getOidcDiscoveryEndpoint();

                // All three values must be non-empty, otherwise no configuration is built. The
                // fixed scope "offline_access" is passed to the library.
                if (!TextUtils.isEmpty(oidcClientId) && !TextUtils.isEmpty(redirectURI) && !TextUtils.isEmpty(discoveryEndpoint)) {
                    oidcConfiguration = new OIDCConfiguration(oidcClientId, redirectURI, discoveryEndpoint, "offline_access", false, false, null);
                }

                LOG.debug1("OIDC Configuration: client id = " + oidcClientId);
                LOG.debug1("OIDC Configuration: redirect uri = " + redirectURI);
                LOG.debug1("OIDC Configuration: discovery endpoint = " + discoveryEndpoint);
            }
        }
    }

    /**
     * Not synchronized. The store URL is overwritten only when the enrollment reports one, but the
     * User-Agent is always overwritten, even with null.
     */
    public static void configureFromServices(MAMServices services) {
        URL appControllerURL = services.getEnrollmentConfig().getCitrixStoreURL();
        if (appControllerURL != null) {
            citrixStoreUrl = appControllerURL.toString();
        }

        userAgent = services.getUserAgent();
    }

    public interface AmlEventListener {
        void onEvent(String logoutReason);
    }

    static void notifyLoggedOut (String reason) {
        notifyListeners(reason);
    }

    /**
     * Each call starts its own thread, so callbacks never run on the thread that reported the
     * logout and the caller does not wait for them.
     */
    private static void notifyListeners(final String reason) {
        new Thread() {
            @Override
            public void run() {
                synchronized(lock) {
                    for (Iterator<WeakReference<AmlEventListener>> it = listeners.iterator(); it.hasNext();) {
                        AmlEventListener l = it.next().get();

                        if (l != null) {
                            try {
                                l.onEvent(reason);
                            } catch (Exception e) {
                                LOG.error("AMLUtils callback threw Exception", e);
                            }
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Static wrapper returned by setClientDependency. Every method reads the current delegate at
     * call time, so a delegate set later takes effect on the next call.
     */
    private static IAMLClientDependency dependency = new IAMLClientDependency() {
        @Override
        public String getActiveStoreUrl() {
            if (clientDependency != null) {
                return clientDependency.getActiveStoreUrl();
            }
            return citrixStoreUrl;
        }

        @Override
        public OIDCConfiguration getOIDCConfiguration(String s) {
            // The argument is ignored. The result is whatever configureOidc stored, and it may be
            // null.
            return oidcConfiguration;
        }

        @Override
        public okhttp3.OkHttpClient.Builder getOkHttpClientBuilder() {
            if (clientDependency != null) {
                return clientDependency.getOkHttpClientBuilder();
            }
            // Without a delegate, each call builds a new builder with its own SSL context.
            return createOkHttpClientBuilder();
        }

        @Override
        public IHttpAMLCookieJarProvider getOkHttpCookieJarProvider() {
            if (clientDependency != null) {
                return clientDependency.getOkHttpCookieJarProvider();
            }
            return null;
        }

        @Override
        public String getUserAgent() {
            if (clientDependency != null) {
                return clientDependency.getUserAgent();
            }
            return userAgent;
        }

        @Override
        public Boolean leverageWebViewForAuthLogin() {
            if (clientDependency != null) {
                return clientDependency.leverageWebViewForAuthLogin();
            }
            // Without a delegate, authentication does not use a WebView.
            return false;
        }

        @Override
        public void onEvent(String event) {
            if (clientDependency != null) {
                clientDependency.onEvent(event);
            }
            // The events are ordinary ones (sign-in, tokens); a logout reaches listeners through
            // onLoggedOut.
        }

        @Override
        public void onLoggedOut(String reason) {
            if (clientDependency != null) {
                clientDependency.onLoggedOut(reason);
            }
            // The delegate hears of the logout first, then listeners are notified asynchronously.
            notifyLoggedOut(reason);
        }
    };


    public AmlUtils() {
    }

    public static OIDCConfiguration getOidcConfiguration () {
        return oidcConfiguration;
    }


    /**
     * Checked exceptions from the JSSE lookups are rethrown unchecked, so a failure here surfaces
     * at the call site in getOkHttpClientBuilder.
     */
    static private okhttp3.OkHttpClient.Builder createOkHttpClientBuilder() {
        try {
            // Use the platform's default trust store to validate certificate chains
            final TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore makes the factory use the platform's default
            // trusted CAs.
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            // Requests a TLSv1.2 context explicitly, not the platform default protocol.
            final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustManagers, new java.security.SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            final okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            // OkHttp takes the trust manager together with the socket factory. The first trust
            // manager from the default factory is cast to X509TrustManager.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustManagers[0]);

            return builder;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


}
