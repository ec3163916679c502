/*
 * Loads and initializes the CCK native libraries once per process, registers the CCK JCE and JSSE
 * providers ahead of the platform ones, and prepares the key chain. It also keeps a single shared
 * instance that records the SSL setup mode. Smart card mode connects CCK to a PKCS#11 function
 * table built from the smart card middleware and sets a smart card certificate selector on the CCK
 * socket factory.
 */
package com.pelvaro.client.Receiver.injection;

import com.galrinex.android.middleware.FipsOpenSSL;
import com.galrinex.android.middleware.JniMiddleware;
import com.pelvaro.cck.CCK;
import com.pelvaro.cck.jce.CitrixJCE;
import com.pelvaro.cck.jsse.CitrixJSSE;
import com.pelvaro.cck.jsse.keystore.CitrixKeyChain;
import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.smartcard.BaiNative;
import com.pelvaro.client.Receiver.repository.smartcard.SmartcardCertificateSelector;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.EspressoHelper;

import java.security.Security;

/**
 * Sets up the CCK security providers and switches the CCK SSL socket factory
 * between default and smart card mode.
 */
public class CSSLSocketFactory {
    static {
        // The static initializer runs once, when the class is loaded, so the providers are
        // registered before any instance exists.
        initSecurityProviders();
    }

    private static CSSLSocketFactory instance = null;
    SSLSDKSetup sslSetupMode = SSLSDKSetup.NOTSET;

    /**
     * Synchronized lazy creation, so concurrent callers all get the same instance.
     */
    public synchronized static CSSLSocketFactory getInstance() {
        if (instance == null) {
            instance = new CSSLSocketFactory();
        }
        return instance;
    }

    static void initSecurityProviders() {
        // Under Robolectric the native libraries and provider registration are skipped entirely,
        // and the key chain is not prepared.
        if (!EspressoHelper.isRobolectric()) {
            CCK.loadLibraryCCKAll();
            CCK.enableTraces(false);
            CCK.init();
            // Position 1 puts the CCK JCE provider ahead of the platform providers, so it is
            // chosen first; JSSE follows at 2.
            Security.insertProviderAt(new CitrixJCE(false), 1);
            Security.insertProviderAt(new CitrixJSSE(), 2);
            CitrixKeyChain.prepareForUse(CitrixApplication.getAppContext(), "workspace");
        }
    }

    public synchronized void useDefaultMode() {
        sslSetupMode = SSLSDKSetup.DEFAULT;
    }

    public synchronized void toggleSmartCardMode() {

        // Both NOTSET and DEFAULT lead to smart card setup, so the first toggle after startup
        // always enables smart card mode.
        if (sslSetupMode != SSLSDKSetup.SCARD) {
            AppLog.debug("CSSLSocketFactory", "CCK is in normal mode, so changing it smart card mode");
            JniMiddleware jniMiddleware = new JniMiddleware(new FipsOpenSSL(CitrixApplication.getApplication().getCurrentActivity()));
            BaiNative baiNative = new BaiNative(jniMiddleware);

            CitrixSSLSocketFactory.setupPKCS11(baiNative.getBaiFunctionTable(), SmartcardCertificateSelector.getInstance());
            sslSetupMode = SSLSDKSetup.SCARD;
            CitrixSSLSocketFactory.getSocketFactory().setClientCertificateSelector(SmartcardCertificateSelector.getInstance());
        } else {
            AppLog.debug("CSSLSocketFactory", "CCK is already in smartcard mode so changing it normal mode");

            // Only the recorded mode changes here; no CCK call is made on this path.
            sslSetupMode = SSLSDKSetup.DEFAULT;
        }
    }

    enum SSLSDKSetup {
        SCARD,
        DEFAULT,
        NOTSET
    }
}
