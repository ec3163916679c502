package com.pelvaro.mvpn.mitm2;

import com.pelvaro.sdk.logging.api.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * The TLS material of the micro-VPN proxy: the trust managers for the servers it reaches (the
 * user-accepted certificates over the platform's) and the key managers with the client
 * certificate; null means the platform's own.
 */
public final class DeviceInfo {
    public static final Logger logger = Logger.getLogger("MVPN-MITM");
    private static volatile TrustManager[] appTrustManagers;
    private static volatile KeyManager[] keyManagers;

    private DeviceInfo() {
    }

    public static void setAppTrustManagers(TrustManager[] trustManagers) {
        appTrustManagers = trustManagers;
    }

    public static TrustManager[] getAppTrustManagers() {
        return appTrustManagers;
    }

    public static void setKeyManagers(KeyManager[] managers) {
        keyManagers = managers;
    }

    public static KeyManager[] getKeyManagers() {
        return keyManagers;
    }
}
