package com.pelvaro.shield.crypto.custom

// DO NOT CHANGE these values
const val ctxSymKeyFormat: String = "RAW"
/**
 * Format and algorithm names as used by Java key specs; other code relies on these exact strings.
 */
const val ctxSymKeyAlg: String = "AES"

/**
 * An AES key held in memory from raw bytes (the native lease library hands them over); destroy
 * wipes the bytes, after which the key can't be used.
 */
class CtxAESSymKey(key: ByteArray) : javax.crypto.SecretKey {
    private val keyBytes: ByteArray = key.copyOf()
    private var destroyed = false

    override fun getAlgorithm(): String = ctxSymKeyAlg

    override fun getFormat(): String = ctxSymKeyFormat

    override fun getEncoded(): ByteArray {
        check(!destroyed) { "Key has been destroyed" }
        return keyBytes.copyOf()
    }

    override fun destroy() {
        keyBytes.fill(0)
        destroyed = true
    }

    override fun isDestroyed(): Boolean = destroyed
}
