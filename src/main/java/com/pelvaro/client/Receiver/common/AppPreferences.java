package com.pelvaro.client.Receiver.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.pelvaro.client.Receiver.repository.keystore.KeyStoreCipher;

/**
 * The app's default shared preferences, read and written by key. The encrypted methods store
 * Base64 keystore ciphertext under the same key space, as SecurePrefs does.
 */
public class AppPreferences {

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * A value that was never stored, or that can't be decrypted, reads as the default.
     */
    public String getEncryptedString(String key, String defaultValue) {
        String stored = preferences.getString(key, null);
        if (stored == null) {
            return defaultValue;
        }
        try {
            return new String(KeyStoreCipher.getEncryption().decrypt(Base64.decode(stored, Base64.NO_WRAP)));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A null value, or one that can't be encrypted, removes the key rather than storing plain text.
     */
    public void putEncryptedString(String key, String value) {
        String encrypted = null;
        if (value != null) {
            try {
                encrypted = Base64.encodeToString(KeyStoreCipher.getEncryption().encrypt(value.getBytes()), Base64.NO_WRAP);
            } catch (Exception e) {
                encrypted = null;
            }
        }
        preferences.edit().putString(key, encrypted).apply();
    }
}
