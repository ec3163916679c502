package com.pelvaro.mvpn.mitm2;

/**
 * Whether the proxy blocks the network: set when the gateway's TLS fails in gateway mode, after
 * which new client connections are refused.
 */
public final class LogUtil {
    private static volatile boolean networkBlocked;

    private LogUtil() {
    }

    public static boolean isNetworkBlocked() {
        return networkBlocked;
    }

    public static void setNetworkBlocked(boolean blocked) {
        networkBlocked = blocked;
    }
}
