package com.pelvaro.client.Receiver.repository.keystore;

import android.content.Context;

/**
 * The app's one Encryption, shared by the tables and preferences that keep secrets.
 */
public class KeyStoreCipher extends Encryption {

    private static final KeyStoreCipher INSTANCE = new KeyStoreCipher();

    private KeyStoreCipher() {
    }

    /** The key is the app's own, so the context only names whose key store is used. */
    public KeyStoreCipher(Context context) {
    }

    public static KeyStoreCipher getInstance() {
        return INSTANCE;
    }

    public static Encryption getEncryption() {
        return INSTANCE;
    }
}
