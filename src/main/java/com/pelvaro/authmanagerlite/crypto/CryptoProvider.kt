/*
 * Encrypts and decrypts strings for storage. On Marshmallow or later, text is encrypted by AES-GCM
 * with a keystore key and Base64-encoded; older builds pass strings through unchanged and log it.
 * The key is fetched once at construction, and both methods repeat the same build check.
 */
package com.pelvaro.authmanagerlite.crypto

import android.util.Base64
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.BuildUtils
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.crypto.impl.AesGcmCrypto
import com.pelvaro.authmanagerlite.crypto.impl.AndroidKeyStoreWrapper
import org.koin.core.inject
import javax.crypto.SecretKey

internal class CryptoProvider : AMLKoinComponent {
    private val TAG = "CryptoProvider"

    private val aemGcmCrypto: AesGcmCrypto by inject()
    private val keyStoreWrapper: AndroidKeyStoreWrapper by inject()
    private val KEYSTORE_ALIAS = "amlauth"
    private val buildUtils: BuildUtils by inject()
    /**
     * Set only on Marshmallow or later, so it is read only behind the same build check.
     */
    private lateinit var key: SecretKey
    private val logger: ILogger by inject()

    init {
        // The key is only set up where encryption is done at all
        if (buildUtils.isMarshmallowOrLater()) {
            key = keyStoreWrapper.getSecretKey(KEYSTORE_ALIAS)
        }
    }

    fun getCipherFromPlainText(plainText: String): String {
        return if (buildUtils.isMarshmallowOrLater()) {
            Base64.encodeToString(aemGcmCrypto.encrypt(key, plainText.toByteArray()), Base64.DEFAULT)
        } else {
            logger.info(TAG, "!@ not encrypting data...");
            plainText
        }
    }

    fun getPlainTextFromCipher(cipher: String): String {
        return if (buildUtils.isMarshmallowOrLater()) {
            // Undoes the steps of getCipherFromPlainText in reverse order: Base64-decode, then
            // decrypt. Both sides use Kotlin's UTF-8 default for the bytes.
            String(aemGcmCrypto.decrypt(key, Base64.decode(cipher, Base64.DEFAULT)))
        } else {
            logger.info(TAG, "!@ not decrypting data...");
            cipher
        }
    }
}
