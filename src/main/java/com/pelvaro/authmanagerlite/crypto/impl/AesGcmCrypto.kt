/*
 * Encrypts and decrypts byte arrays with AES in GCM mode, sharing one Cipher instance across
 * calls. Encrypt draws a fresh random 12-byte IV per call and writes it, with its length, ahead of
 * the ciphertext. Decrypt reads that same layout back. Any failure is logged and rethrown wrapped
 * in AemGcmCryptoException.
 */
package com.pelvaro.authmanagerlite.crypto.impl

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.AemGcmCryptoException
import com.pelvaro.authmanagerlite.crypto.contracts.ICrypto
import org.koin.core.inject
import java.nio.ByteBuffer
import java.security.Key
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

internal class AesGcmCrypto : ICrypto, AMLKoinComponent {
    private val TAG = "AesGcmCrypto"

    private val logger: ILogger by inject()
    private val cipher: Cipher = Cipher.getInstance("AES/GCM/NoPadding")
    private val secureRandom: SecureRandom = SecureRandom()

    /**
     * Both methods re-initialise and use the single shared Cipher, so they are synchronized to
     * keep one call from changing its state during another.
     */
    @Synchronized
    override fun encrypt(secretKey: Key, rawData: ByteArray): ByteArray {
        try {
            val mIv = ByteArray(12)
            // A new random IV per call, because reusing an IV with the same key under GCM breaks
            // its confidentiality.
            secureRandom.nextBytes(mIv)

            val cipher = cipher
            val gcmSpec = GCMParameterSpec(128, mIv)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec)

            val encryptedData = cipher.doFinal(rawData)
            // Output layout: IV length (int), IV, ciphertext with GCM tag
            val buffer = ByteBuffer.allocate(Integer.SIZE / java.lang.Byte.SIZE + mIv.size + encryptedData.size)
            // For example, a 5-byte input gives 5 + 16 tag bytes = 21 bytes of ciphertext, so the
            // buffer holds 4 + 12 + 21 = 37 bytes.
            buffer.putInt(mIv.size)
            buffer.put(mIv)
            buffer.put(encryptedData)

            return buffer.array()
        } catch (e: Exception) {
            logger.error(TAG, "!@ cannot encrypt $e")
            throw AemGcmCryptoException("Cannot encrypt ", e)
        }
    }

    @Synchronized
    override fun decrypt(secretKey: Key, encryptedData: ByteArray): ByteArray {
        try {
            val buffer = ByteBuffer.wrap(encryptedData)
            // Reads the 4-byte length prefix that encrypt wrote, then that many IV bytes.
            // Everything left after the IV is the ciphertext plus the tag.
            val mIv = ByteArray(buffer.int)
            buffer.get(mIv)
            val data = ByteArray(buffer.remaining())
            buffer.get(data)

            val cipher = cipher
            val gcmSpec = GCMParameterSpec(128, mIv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)

            // doFinal checks the 128-bit tag. A wrong key or altered bytes throw here and reach
            // the caller as AemGcmCryptoException.
            return cipher.doFinal(data)
        } catch (e: Exception) {
            logger.error(TAG, "!@ cannot decrypt $e")
            throw AemGcmCryptoException("Cannot decrypt ", e)
        }
    }

    companion object {
        const val IV_LENGTH_BYTE = 12
        const val TAG_LENGTH_BIT = 128
        const val TRANSFORMATION_ALGORITHM = "AES/GCM/NoPadding"
    }
}
