package com.pelvaro.sdk.crypto.api;

import java.security.Key;

/**
 * Raw AES key bytes, as derived by the native crypto implementation.
 */
public class SimpleKey implements Key {
    private final byte[] value;

    public SimpleKey(byte[] value) {
        this.value = value;
    }

    @Override
    public String getAlgorithm() {
        return "AES";
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return value;
    }
}
