/*
 * Returns the AES key stored under an alias in the device key store, and creates it with the
 * injected key generator when the store has none. Koin supplies both the key store and the
 * generator. A new key is made for GCM encryption and decryption with no padding.
 */
package com.pelvaro.authmanagerlite.crypto.impl

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.pelvaro.authmanagerlite.AMLKoinComponent
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import org.koin.core.inject

/** The AES key of the device key store that the auth manager encrypts with, made on first use. */
internal class AndroidKeyStoreWrapper : AMLKoinComponent {
    private val keyStore: KeyStore by inject()
    private val keyGenerator: KeyGenerator by inject()

    /**
     * Synchronized so two threads cannot both find the alias missing and both generate a key for
     * it.
     */
    @Synchronized
    fun getSecretKey(alias: String): SecretKey {
        // The key store must be loaded before it is read; null means there is no stream or
        // password to load from.
        keyStore.load(null)
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        // Turning off the randomized-encryption requirement lets the caller supply its own GCM IV.
        keyGenerator.init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(false)
                .build())
        // A key store key generator saves the new key under the alias, so the next call finds it.
        return keyGenerator.generateKey()
    }
}
