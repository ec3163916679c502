/*
 * Process-wide debug switch, off at start; HttpTransport and ProxyFinder print diagnostics to
 * standard output only while it is on.
 */
package com.pelvaro.hdx.client.io.net.ip;

class DebugFlag {
    private static boolean enabled = false;

    DebugFlag() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    static void setEnabled(boolean mode) {
        enabled = mode;
    }
}
