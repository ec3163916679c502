/*
 * Encrypts and decrypts byte arrays with AES/GCM, returning or taking the IV followed by the
 * ciphertext and its tag. Both directions get their key from getKey. getKey returns the key under
 * ALIAS in the Android key store, creating it there on first use. Where no such provider is
 * registered, it uses a 256-bit key kept only in a static field, so data sealed by one process
 * cannot be opened by a later one.
 */
package com.pelvaro.client.Receiver.repository.keystore;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

/**
 * Encrypts the secrets that the app saves (AES/GCM, a random IV put before the ciphertext).
 * The key lives in the Android key store under one alias; where the platform has no key store
 * (the JVM host), a key is made for the life of the process.
 */
public class Encryption {

    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String ALIAS = "ReceiverSecretsKey";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static SecretKey processKey;

    public byte[] encrypt(byte[] plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey());
        // No IV was passed to init, so the provider makes a random one; decrypt takes the first
        // IV_LENGTH bytes as this IV.
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(plain);
        // For example, a 5-byte input gives 5 cipher bytes plus a 16-byte tag, so 12 + 21 = 33
        // bytes come out.
        return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
    }

    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        // A tag alone is already 16 bytes, so inputs just over IV_LENGTH still fail later, in
        // doFinal.
        if (data == null || data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Invalid encrypted data");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        // doFinal checks the tag and throws if the data or key do not match.
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    /**
     * Synchronized so that two threads cannot each create a key at once.
     */
    private static synchronized SecretKey getKey() throws GeneralSecurityException {
        if (Security.getProvider(KEY_STORE) == null) {
            if (processKey == null) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                processKey = generator.generateKey();
            }
            return processKey;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            if (keyStore.containsAlias(ALIAS)) {
                return (SecretKey) keyStore.getKey(ALIAS, null);
            }
        } catch (java.io.IOException e) {
            throw new GeneralSecurityException(e);
        }
        // The key store provider saves the new key under ALIAS, so later calls find it through
        // containsAlias.
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
