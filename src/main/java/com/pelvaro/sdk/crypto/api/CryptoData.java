/*
 * Holds cipher text together with its IV and an optional salt in mutable fields. The arrays are
 * stored and returned as given.
 */
package com.pelvaro.sdk.crypto.api;

/**
 * Cipher text and the IV it was made with.
 */
public class CryptoData {
    private byte[] bytes;
    private byte[] iv;
    private byte[] salt;

    public CryptoData() {
    }

    public CryptoData(byte[] bytes, byte[] iv) {
        this.bytes = bytes;
        this.iv = iv;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getIv() {
        return iv;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    public byte[] getSalt() {
        return salt;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    @Override
    public String toString() {
        // Prints only the array lengths, never their contents, and leaves out the salt.
        return "CryptoData{bytes=" + (bytes == null ? "null" : bytes.length) + ", iv=" + (iv == null ? "null" : iv.length) + "}";
    }
}
