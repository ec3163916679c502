package com.pelvaro.client.Receiver.contracts;

/**
 * TLS version modes for the SSL SDK.
 */
public enum PreferencesContract$SSLSdkSetting {
        SSLSDK_TLSV_DEFAULT,
        SSLSDK_TLSV_TLS11,
        SSLSDK_TLSV_TLS12,
        SSLSDK_TLSV_NETSCALER_COMPATIBILITY_MODE
    }
