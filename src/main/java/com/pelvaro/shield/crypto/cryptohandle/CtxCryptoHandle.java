package com.pelvaro.shield.crypto.cryptohandle;

/**
 * The key material the native lease library works with under one crypto handle
 * (CtxShieldCrypto.cryptoHandleMap): a symmetric key, and either the endpoint's full RSA key or
 * the name of a persistent key in the Android key store, with the public key as a JWK string.
 */
public class CtxCryptoHandle {
    private byte[] symmetricKey = new byte[0];
    private byte[] endpointsFullRSAKey = new byte[0];
    private byte[] persistentKeyName = new byte[0];
    private boolean usePersistentKey;
    private String publicKeyJWKString = "";

    public byte[] getSymmetricKey() {
        return symmetricKey;
    }

    public void setSymmetricKey(byte[] symmetricKey) {
        this.symmetricKey = symmetricKey;
    }

    public byte[] getEndpointsFullRSAKey() {
        return endpointsFullRSAKey;
    }

    public void setEndpointsFullRSAKey(byte[] endpointsFullRSAKey) {
        this.endpointsFullRSAKey = endpointsFullRSAKey;
    }

    public byte[] getPersistentKeyName() {
        return persistentKeyName;
    }

    public void setPersistentKeyName(byte[] persistentKeyName) {
        this.persistentKeyName = persistentKeyName;
    }

    public boolean getUsePersistentKey() {
        return usePersistentKey;
    }

    public void setUsePersistentKey(boolean usePersistentKey) {
        this.usePersistentKey = usePersistentKey;
    }

    public String getPublicKeyJWKString() {
        return publicKeyJWKString;
    }

    public void setPublicKeyJWKString(String publicKeyJWKString) {
        this.publicKeyJWKString = publicKeyJWKString;
    }
}
