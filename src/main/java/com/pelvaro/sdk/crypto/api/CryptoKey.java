package com.pelvaro.sdk.crypto.api;

import java.security.Key;
import java.security.KeyPair;

/**
 * A named key: a symmetric key or an RSA key pair.
 */
public class CryptoKey {
    private final String alias;
    private final Key key;
    private final KeyPair keyPair;
    private boolean fromKeyStore;

    public CryptoKey(String alias, Key key) {
        this.alias = alias;
        this.key = key;
        this.keyPair = null;
    }

    public CryptoKey(String alias, KeyPair keyPair) {
        this.alias = alias;
        this.key = null;
        this.keyPair = keyPair;
    }

    public String getAlias() {
        return alias;
    }

    public Key getKey() {
        return key;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    /** True when the key lives in the Android key store rather than in memory. */
    public boolean isFromKeyStore() {
        return fromKeyStore;
    }

    public void setFromKeyStore(boolean fromKeyStore) {
        this.fromKeyStore = fromKeyStore;
    }

    @Override
    public String toString() {
        return "CryptoKey{" + alias + "}";
    }
}
