package com.pelvaro.client.module.vd.videomixingoverlaysdk;

/**
 * The overlay service's side of the interface version exchange: the version it supports and the
 * one its client reported (0.0 until the client sends it).
 */
public final class AIDLServiceVersionManager {
    private static final double SUPPORTED_VERSION = 1.2;
    private static volatile double peerSupportedVersion = 0.0;

    private AIDLServiceVersionManager() {
    }

    public static double getSupportedVersion() {
        return SUPPORTED_VERSION;
    }

    public static double getPeerSupportedVersion() {
        return peerSupportedVersion;
    }

    public static void setPeerSupportedVersion(double version) {
        peerSupportedVersion = version;
        RTOPLogger.i("AIDLVersionManager", "Client Version = " + version);
    }
}
