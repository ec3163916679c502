/*
 * Converts strings to and from Base64 text around an Encryption object's byte-level encrypt and
 * decrypt, and a null input returns null without touching the Encryption.
 */
package com.pelvaro.client.Receiver.repository.keystore

import android.util.Base64

class EncryptionHelper {

    companion object {

        @JvmStatic
        fun decrypt(encryption: Encryption, s: String?): String? {
            return s?.let {
                val encryptedBytes = Base64.decode(it, Base64.NO_WRAP)
                val decryptedBytes: ByteArray = encryption.decrypt(encryptedBytes)
                // The return exits decrypt directly with the plaintext, decoded from the bytes as
                // UTF-8. This gives the same result the let expression would.
                return String(decryptedBytes)
            }
        }

        @JvmStatic
        fun encrypt(encryption: Encryption, s: String?): String? {
            return s?.let {
                val decryptedBytes = it.toByteArray()
                Base64.encodeToString(encryption.encrypt(decryptedBytes), Base64.NO_WRAP)
            }
        }
    }
}
