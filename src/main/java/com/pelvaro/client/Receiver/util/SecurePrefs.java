/*
 * Wraps the application's preferences in a singleton, created on first use, with typed getters and
 * setters. Writes use apply, so they reach memory at once and storage later. Secure strings are
 * encrypted with the keystore cipher and stored as Base64 without line breaks, and reading decodes
 * and decrypts them. Any encryption or decryption failure becomes null rather than an exception.
 */
package com.pelvaro.client.Receiver.util;

import android.content.SharedPreferences;
import android.util.Base64;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.keystore.Encryption;
import com.pelvaro.client.Receiver.repository.keystore.KeyStoreCipher;

public class SecurePrefs {

    private static SecurePrefs instance;
    private final SharedPreferences preferences;

    private SecurePrefs() {
        preferences = CitrixApplication.getApplication().getPreferences();
    }

    /**
     * Created on the first call; the application object must already be available because the
     * constructor reads its preferences.
     */
    public static SecurePrefs getInstance() {
        if (instance == null) {
            instance = new SecurePrefs();
        }
        return instance;
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public String getString(String key, String DefaultValue){
        return preferences.getString(key, DefaultValue);
    }

    public int getInt(String key, int DefaultValue){
        return preferences.getInt(key, DefaultValue);
    }

    public long getLong(String key, long DefaultValue){
        return preferences.getLong(key, DefaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean DefaultValue){
        return preferences.getBoolean(key, DefaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    private Encryption getCipher() {
        return KeyStoreCipher.getEncryption();
    }

    public void putSecureString(String key, String value) {
        String encrypedText = encrypt(value);
        // If encryption fails, null is stored, which SharedPreferences treats as removing the key.
        preferences.edit().putString(key, encrypedText).apply();
    }

    public String getSecureString(String key) {
        // A missing key reads as "" and goes to decrypt like any stored value; a value that fails
        // to decode or decrypt comes back as null.
        String string = preferences.getString(key, "");
        return decrypt(string);
    }
    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    private String decrypt(String encrypted) {
        if (encrypted == null) return encrypted;
        try {
            byte[] encrypedBytes = Base64.decode(encrypted, Base64.NO_WRAP);
            byte[] decrypedBytes = getCipher().decrypt(encrypedBytes);
            // new String uses the default charset, matching the getBytes call in encrypt.
            encrypted = new String(decrypedBytes);
        } catch (Exception e) {
            encrypted = null;
        }

        return encrypted;
    }

    private String encrypt(String data){
        if (data == null) return data;
        try {
            byte[] encrypedBytes = getCipher().encrypt(data.getBytes());
            data = Base64.encodeToString(encrypedBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            data = null;
        }

        return data;
    }
}
