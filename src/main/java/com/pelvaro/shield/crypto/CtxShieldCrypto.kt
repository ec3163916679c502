package com.pelvaro.shield.crypto

import android.content.Context
import com.pelvaro.shield.crypto.CtxCryptoCommon.Companion.logCryptoException
import com.pelvaro.shield.crypto.cryptohandle.CtxCryptoHandle
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicInteger

/**
 * The settings CtxShieldCrypto starts with (LeaseUtils.getCryptoConfig): the endpoint's device id
 * and the algorithms the Java crypto path (CtxAndroidCrypto) uses.
 */
data class CtxCryptoConfig(
    val endpointDeviceId: String,
    val messageDigestAlgorithm: String = "SHA-256",
    val digitalSignatureAlgorithm: String = "SHA256withRSA",
    val rsaDecryptChunkSize: Int = 256
)

/**
 * The process's Shield crypto state: the Android key store that holds the endpoint key pair
 * ("CwaShieldKeyPair"), the algorithms in use, and the crypto handles the native lease library
 * works through (CtxCryptoBridge). The application starts it once (initializeShieldCrypto); where
 * the key store can't be opened, isKeyStoreInitialized stays false and the bridge refuses its calls.
 */
class CtxShieldCrypto {

    /** Encrypts the connection-lease files that are stored on the device. */
    object ClSyncHelpers {
        private const val clSyncKeyAlias = "CwaShieldClSyncKey"

        /** Base64 (URL-safe) of IV and ciphertext under the device's lease-file key; "" on failure. */
        fun performEncryptionFor(data: ByteArray): String {
            val keyStore = getAndroidKeyStore() ?: return ""
            if (!keyStore.containsAlias(clSyncKeyAlias)) {
                generateSymmetricKey(clSyncKeyAlias)
            }
            return encryptUsingSymmetricKey(data, clSyncKeyAlias)
        }
    }

    companion object {
        private const val endpointKeyPairAlias = "CwaShieldKeyPair"
        private val nextCryptoHandle = AtomicInteger(1)
        private var config = CtxCryptoConfig("")

        @get:JvmName("androidKeyStoreValue")
        var androidKeyStore: KeyStore? = null

        @JvmStatic
        @Volatile
        var isKeyStoreInitialized: Boolean = false

        @JvmStatic
        val cryptoHandleMap: MutableMap<Int, CtxCryptoHandle> = java.util.concurrent.ConcurrentHashMap()

        @JvmStatic
        val cwaEndpointDeviceId: String
            get() = config.endpointDeviceId

        /**
         * Opens the Android key store and makes the endpoint key pair on first use. A key store
         * that can't be opened is logged and leaves the crypto uninitialized.
         */
        @JvmStatic
        fun initializeShieldCrypto(context: Context, cryptoConfig: CtxCryptoConfig) {
            config = cryptoConfig
            try {
                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                keyStore.load(null)
                androidKeyStore = keyStore
                if (!keyStore.containsAlias(endpointKeyPairAlias)) {
                    generateAsymmetricKeyPair()
                }
                isKeyStoreInitialized = true
            } catch (e: Exception) {
                logCryptoException("Shield crypto not initialized", e)
            }
        }

        @JvmStatic
        fun getAndroidKeyStore(): KeyStore? = androidKeyStore

        @JvmStatic
        fun getCwaRSADecryptChunkSize(): Int = config.rsaDecryptChunkSize

        @JvmStatic
        fun getMessageDigestAlgorithm(): String = config.messageDigestAlgorithm

        @JvmStatic
        fun getDigitalSignatureAlgorithm(): String = config.digitalSignatureAlgorithm

        /** Registers an empty handle for the native library and returns its number. */
        @JvmStatic
        fun getNewCryptoHandle(): Int {
            val handle = nextCryptoHandle.getAndIncrement()
            cryptoHandleMap[handle] = CtxCryptoHandle()
            return handle
        }

        /** The endpoint's public key as a JWK (JSON text) with the device id as its key id, or null. */
        @JvmStatic
        fun fetchEndpointPublicKeypairInJwk(endpointDeviceId: String): String? {
            val jwk = getEndpointPublicKeyInJWK(true, null) ?: return null
            jwk.addProperty("kid", endpointDeviceId)
            return jwk.toString()
        }
    }
}
