package com.pelvaro.sdk.appcore.model;

/**
 * How tunnelled connections are made: through Apache HTTP or the platform's own stack.
 */
public enum VpnSdkMode {
    APACHE_HTTP,
    ANDROID_NATIVE
}
