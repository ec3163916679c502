/*
 * Holds, in static state, the version numbers exchanged with the overlay service. One is a fixed
 * client version and the other is a peer version that stays 0.0 until setPeerSupportedVersion
 * stores the service's value. Reading the client version and setting the peer version both write
 * the value to the log.
 */
package com.pelvaro.hdxrtme.videomixingoverlayclient;

import android.util.Log;

public final class AIDLClientVersionManager {

    private static double peerSupportedVersion = 0.0;
    private static final double SUPPORTED_VERSION = 1.2;
    private static final String TAG = "AIDLVersionManager";

    public static double getPeerSupportedVersion() {
        return peerSupportedVersion;
    }

    public static double getSupportedVersion() {
        Log.i(TAG, "Client Version = " + SUPPORTED_VERSION);
        return SUPPORTED_VERSION;
    }

    public static void setPeerSupportedVersion(double peerSupportedVersion) {
        AIDLClientVersionManager.peerSupportedVersion = peerSupportedVersion;

        Log.i(TAG, "Service Version = " + peerSupportedVersion);
    }
}
