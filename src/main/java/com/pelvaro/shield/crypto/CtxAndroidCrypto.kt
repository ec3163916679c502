/*
 * Wraps the Android Keystore and standard Java crypto classes for RSA-OAEP encryption and
 * decryption, AES-CBC encryption and decryption, message digests, signatures and RSA JWK
 * conversion. Keys are either persisted in the AndroidKeyStore under an alias or passed in
 * directly. AES output is the 16-byte IV followed by the ciphertext, encoded as URL-safe Base64,
 * and the symmetric decrypt functions read back exactly that layout. Alias-based calls only work
 * after generateAsymmetricKeyPair or generateSymmetricKey has created the matching key. Every
 * function catches its exceptions, logs them through logCryptoException, and returns null, false,
 * an empty array or an empty string instead of throwing.
 */
package com.pelvaro.shield.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.pelvaro.shield.crypto.CtxCryptoCommon.Companion.divideArray
import com.pelvaro.shield.crypto.CtxCryptoCommon.Companion.logCryptoException
import com.pelvaro.shield.crypto.cryptohandle.CtxCryptoHandle
import com.pelvaro.shield.crypto.custom.CtxAESSymKey
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.nimbusds.jose.jwk.JWK
import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/**
 * Compares two digests byte for byte with MessageDigest.isEqual; any exception is logged and
 * reported as a mismatch.
 */
internal fun compareMessageDigests(digest1: ByteArray?, digest2: ByteArray): Boolean {
    return try {
        MessageDigest.isEqual(
            digest1,
            digest2
        )
    } catch (exg: Exception) {
        logCryptoException("Exception in compareMessageDigests", exg)
        false
    }
}

/**
 * Splits the input into blocks of getCwaRSADecryptChunkSize bytes, decrypts each block on its own,
 * and joins the plaintexts in order; with a chunk size of 256, a 512-byte input is decrypted as
 * two independent OAEP blocks.
 */
private fun decryptUsingAsymmetricKey(keyAliasInKeyStore: String, input: ByteArray): ByteArray? {
    var decryptedMessage: ByteArray? = null
    try {
        // If the keystore is null or has no private-key entry under the alias, this cast throws
        // and control goes to the catch.
        val entry = CtxShieldCrypto.getAndroidKeyStore()?.getEntry(keyAliasInKeyStore, null)
                as KeyStore.PrivateKeyEntry

        val cwaRsaOAEPCipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
        // These OAEP settings (SHA-1 digest, MGF1 with SHA-1) must match encryptUsingPublicKey,
        // and the keystore key must allow SHA-1, as generateAsymmetricKeyPair sets up.
        val oaepParams = OAEPParameterSpec(
            "SHA-1", "MGF1",
            MGF1ParameterSpec.SHA1,
            PSource.PSpecified.DEFAULT
        )
        cwaRsaOAEPCipher.init(
            Cipher.DECRYPT_MODE, entry.privateKey,
            oaepParams
        )
        val cipherResponseInEachChunkDecrypted = divideArray(input,
            CtxShieldCrypto.getCwaRSADecryptChunkSize()
        )
        val osResponse = ByteArrayOutputStream()
        // When divideArray returns null, the loop is skipped and an empty array is returned.
        cipherResponseInEachChunkDecrypted?.forEach { cbArray ->
            val plainTextPartial: ByteArray = cwaRsaOAEPCipher.doFinal(cbArray)
            osResponse.write(plainTextPartial)
        }
        return osResponse.toByteArray()
    } catch (e: Exception) {
        // On failure, control falls through to return decryptedMessage, which is still null.
        logCryptoException("Exception while decryptUsingAsymmetricKey Exception ", e)
    }
    return decryptedMessage
}

internal fun decryptUsingEndPointKey(cipherBytes: ByteArray): ByteArray? {
    return try {
        // Decrypts with the key pair that generateAsymmetricKeyPair stores under this alias.
        decryptUsingAsymmetricKey("CwaShieldKeyPair", cipherBytes)
    } catch (e: Exception) {
        logCryptoException("Exception while decryptUsingEndPointKey Exception ", e)
        null
    }
}

/**
 * Expects URL-safe Base64 of IV plus ciphertext, as written by encryptUsingSymmetricKey. An empty
 * result also stands for failure.
 */
internal fun decryptUsingSymmetricKey(cipherBase64: String, alias: String): ByteArray {
    try {
        val decodedCipherText = Base64.decode(cipherBase64, Base64.URL_SAFE)
        // The first 16 bytes (one AES block) are the CBC IV; decoded input shorter than 16 bytes
        // makes copyOfRange throw, so the result is empty.
        val iv = decodedCipherText.copyOfRange(0, 16)
        val cipherTextDynamic = decodedCipherText.copyOfRange(16, decodedCipherText.size)
        // Read the SecretKeyEntry, based on the alias
        val entry = CtxShieldCrypto.getAndroidKeyStore()?.getEntry(alias, null)
                as KeyStore.SecretKeyEntry

        // Initialize the Cipher for decryption
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.DECRYPT_MODE, entry.secretKey, IvParameterSpec(iv))

        // Decrypt the ciphertext
        return cipher.doFinal(cipherTextDynamic)
    } catch (e: Exception) {
        logCryptoException("Exception while decryptUsingSymmetricKey Exception ", e)
    }
    return byteArrayOf()
}

/**
 * Encrypts the input as a single OAEP block, so it must fit in one RSA block. The padding
 * parameters match both decrypt functions.
 */
internal fun encryptUsingPublicKey(publicKey: PublicKey, input: ByteArray): ByteArray? {
    return try {
        //Cipher Initialise with OAEP algorithm
        val cwaRsaOAEPCipher = Cipher.getInstance("RSA/ECB/OAEPPadding")

        // Cipher OAEP settings
        val oaepParams = OAEPParameterSpec(
            "SHA-1", "MGF1",
            MGF1ParameterSpec.SHA1,
            PSource.PSpecified.DEFAULT
        )
        cwaRsaOAEPCipher.init(Cipher.ENCRYPT_MODE, publicKey, oaepParams)
        cwaRsaOAEPCipher.doFinal(input)
    } catch (e: Exception) {
        logCryptoException("Exception while encryptUsingPublicKey Exception ", e)
        null
    }
}

/**
 * Returns URL-safe Base64 of IV followed by ciphertext. For example, 20 bytes of data are padded
 * to 32 bytes, the 16-byte IV is prepended to give 48 bytes, and these encode to 64 Base64
 * characters.
 */
internal fun encryptUsingSymmetricKey(data: ByteArray, alias: String): String {
    try {
        // Read the SecretKeyEntry, based on the alias
        val entry = CtxShieldCrypto.getAndroidKeyStore()?.getEntry(alias, null)
                as KeyStore.SecretKeyEntry

        // Initialize the Cipher for encryption
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        // No IV is passed here: the key was generated with randomized encryption required, so the
        // keystore picks a fresh IV, which is read back on the next line.
        cipher.init(Cipher.ENCRYPT_MODE, entry.secretKey)
        val iv: ByteArray = cipher.iv
        val encryptedData = cipher.doFinal(data)

        // Combine IV and encrypted data
        val outputStream = ByteArrayOutputStream()
        outputStream.write(iv)
        outputStream.write(encryptedData)
        val combinedData = outputStream.toByteArray()

        // Encode the combined data in Base64
        return Base64.encodeToString(combinedData, Base64.URL_SAFE)
    } catch (e: Exception) {
        logCryptoException("Exception while encryptUsingSymmetricKey Exception  ", e)
    }
    // An empty string is returned on any failure.
    return ""
}

/**
 * Creates a 2048-bit RSA key pair under the alias that the endpoint functions use. SHA-1 is
 * allowed so that OAEP decryption with SHA-1 works. SHA-256 and PKCS#1 padding are allowed for
 * signatures, so getDigitalSignatureAlgorithm must use one of these for signing with this key to
 * work.
 */
internal fun generateAsymmetricKeyPair() {
    try {
       val kpg: KeyPairGenerator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore"
        )
        val spec = KeyGenParameterSpec.Builder(
            "CwaShieldKeyPair",
            KeyProperties.PURPOSE_ENCRYPT
                    or KeyProperties.PURPOSE_DECRYPT
                    or KeyProperties.PURPOSE_SIGN
                    or KeyProperties.PURPOSE_VERIFY
        )
        .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
        .setKeySize(2048)
        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
        .build()
        kpg.initialize(spec)
        // The returned pair is not kept; the keys stay in the AndroidKeyStore and are read back by
        // alias.
        kpg.generateKeyPair()
    } catch (e: Exception) {
        logCryptoException("Exception while generateAsymmetricKeyPair Exception ", e)
    }
}
internal fun generateMessageDigest(data: ByteArray): ByteArray? {
    return try {
        // The algorithm name comes from CtxShieldCrypto; an unknown name throws and yields null.
        val messageDigest: MessageDigest =
            MessageDigest.getInstance(CtxShieldCrypto.getMessageDigestAlgorithm())
        messageDigest.digest(data)
    } catch (e: Exception) {
        logCryptoException("Exception in generateMessageDigest ", e)
        null
    }
}

    /**
     * Creates a 256-bit AES key under the alias for CBC mode with PKCS7 padding. Use of the key
     * needs no user authentication, and the keystore must generate each IV itself.
     */
    internal fun generateSymmetricKey(alias: String) {
        try {
            val kpg: KeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            val spec = KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT
                        or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build()
            kpg.init(spec)
            kpg.generateKey()
        } catch (e: Exception) {
            logCryptoException("Exception while generateSymmetricKeyPair Exception ", e)
        }
    }

internal fun getEndpointPrivateKey(keystore: KeyStore?): PrivateKey? {
    return try {
        // Returns a keystore handle to the private key rather than its raw bytes; a null keystore
        // or a missing alias gives null.
        keystore?.getKey("CwaShieldKeyPair", null) as PrivateKey?
    } catch (e: Exception) {
        logCryptoException("Exception while getEndpointPrivateKey Exception ", e)
        null
    }
}

internal fun getEndpointPublicKey(keystore: KeyStore?): PublicKey? {
    return try {
        val entry = keystore?.getEntry("CwaShieldKeyPair", null)
                as KeyStore.PrivateKeyEntry

        // The public key is read from the certificate that the keystore keeps with the private-key
        // entry.
        entry.certificate?.publicKey
    } catch (e: Exception) {
        logCryptoException("Exception while getEndpointPublicKey Exception ", e)
        null
    }
}

/** The private key of a full RSA JWK (JSON text); null when the text is no RSA JWK with a private part. */
internal fun getRSAPrivateFromJWK(jwk: String): PrivateKey? {
    return try {
        JWK.parse(jwk).toRSAKey().toPrivateKey()
    } catch (e: Exception) {
        logCryptoException("Exception in getRSAPrivateFromJWK ", e)
        null
    }
}

/** The public key of an RSA JWK (JSON text); null when the text is no RSA JWK. */
internal fun getRSAPublicKeyFromJWK(jwk: String?): PublicKey? {
    return try {
        JWK.parse(jwk).toRSAKey().toPublicKey()
    } catch (e: Exception) {
        logCryptoException("Exception in getRSAPublicKeyFromJWK ", e)
        null
    }
}

internal fun getEndpointPublicKeyInJWK(
    usePersistentKey: Boolean,
    cryptoHandle: CtxCryptoHandle?
): JsonObject? {
    return try {
        // In persistent mode, the JWK is loaded from the keystore key pair; otherwise, it is
        // parsed from the handle's full RSA key bytes, read as JSON text.
        val jwk: JWK = if (usePersistentKey) {
            JWK.load(
                CtxShieldCrypto.getAndroidKeyStore(),
                "CwaShieldKeyPair", null
            )
        } else {
            val fullRSAKey = cryptoHandle?.getEndpointsFullRSAKey()
            // A null handle or a null key makes the !! throw, so the result is null.
            JWK.parse(String(fullRSAKey!!))
        }
        // toPublicJWK drops all private parts before the JSON text is converted to a Gson
        // JsonObject.
        JsonParser().parse(
            jwk.toPublicJWK().toJSONString()
        ).asJsonObject
    } catch (e: Exception) {
        logCryptoException("Exception in getEndpointPublicKeyInJWK ", e)
        null
    }
}

internal fun signUsingAsymmetricKey(input: ByteArray): ByteArray? {
    return try {
        val signer: Signature =
            Signature.getInstance(CtxShieldCrypto.getDigitalSignatureAlgorithm())
        // If the private key is missing, initSign receives null and throws, so the result is null.
        signer.initSign(getEndpointPrivateKey(CtxShieldCrypto.getAndroidKeyStore()))
        signer.update(input)
        signer.sign()
    } catch (e: Exception) {
        logCryptoException("Exception in signUsingAsymmetricKey", e)
        null
    }
}

internal fun verifyDigitalSignature(
    key: PublicKey,
    data: String, externalSignature: String
): Boolean {
    return try {
        val signer: Signature =
            Signature.getInstance(CtxShieldCrypto.getDigitalSignatureAlgorithm())
        signer.initVerify(key)
        // The string is converted to bytes with Kotlin's default UTF-8, so the signer must have
        // signed those same bytes.
        signer.update(data.toByteArray())
        // The signature must be URL-safe Base64; bad encoding, a wrong key or a mismatch all give
        // false.
        val signatureDecoded = Base64.decode(externalSignature, Base64.URL_SAFE)
        signer.verify(signatureDecoded)
    } catch (e: Exception) {
        logCryptoException("Exception in verifyDigitalSignature", e)
        false
    }
}


/**
 * Same check as the String overload, but the bytes are used as given, without any charset
 * conversion.
 */
internal fun verifyDigitalSignature(
    key: PublicKey,
    data: ByteArray, externalSignature: String
): Boolean {
    return try {
        val signer: Signature =
            Signature.getInstance(CtxShieldCrypto.getDigitalSignatureAlgorithm())
        signer.initVerify(key)
        signer.update(data)
        val signatureDecoded = Base64.decode(externalSignature, Base64.URL_SAFE)
        signer.verify(signatureDecoded)
    } catch (e: Exception) {
        logCryptoException("Exception in verifyDigitalSignature", e)
        false
    }
}

internal fun decryptUsingSymmetricKey(cipherBytes: ByteArray, ctxAESKey: CtxAESSymKey): ByteArray {
    try {
        // cipherBytes hold the Base64 text, not raw ciphertext; the decoded layout is IV plus
        // ciphertext, as written by encryptUsingSymmetricKey.
        val decoded = Base64.decode(cipherBytes, Base64.URL_SAFE)
        val iv = decoded.copyOfRange(0, 16) // The IV is the first 16 bytes
        val cipherTextDynamic = decoded.copyOfRange(16, decoded.size) // The rest is the actual ciphertext

        // Initialize the Cipher for decryption
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        // The key is passed in by the caller instead of being read from the keystore, so any IV it
        // was used with can be decrypted here.
        cipher.init(Cipher.DECRYPT_MODE, ctxAESKey, IvParameterSpec(iv))

        // Attempt to decrypt the ciphertext
        return cipher.doFinal(cipherTextDynamic)
    } catch (e: Exception) {
        logCryptoException("Exception while decryptUsingSymmetricKey Exception with SecretKeySpec", e)
    }
    return byteArrayOf()
}

    /**
     * Decrypts the data chunk by chunk with the given private key
     */
    internal fun decryptUsingAsymmetricKey(privateKey: PrivateKey, cipherBytes: ByteArray): ByteArray? {
        // Works like the alias-based variant but takes the private key directly, for example one
        // from getRSAPrivateFromJWK.
        return try {
            // Cipher Initialise with encryption algorithm value
            val cwaRsaOAEPCipher = Cipher.getInstance("RSA/ECB/OAEPPadding")

            val oaepParams = OAEPParameterSpec(
                "SHA-1", "MGF1",
                MGF1ParameterSpec.SHA1,
                PSource.PSpecified.DEFAULT
            )
            cwaRsaOAEPCipher.init(Cipher.DECRYPT_MODE, privateKey, oaepParams)

            // Each chunk must be exactly one RSA block of the key in use, or doFinal throws and
            // the whole call returns null.
            val cipherResponseInEachChunkDecrypted = divideArray(cipherBytes,
                CtxShieldCrypto.getCwaRSADecryptChunkSize()
            )
            val osResponse = ByteArrayOutputStream()
            // The safe calls make a null chunk list give an empty result instead of failing.
            cipherResponseInEachChunkDecrypted?.iterator()?.forEach { cbArray ->
                val plainTextPartial: ByteArray = cwaRsaOAEPCipher.doFinal(cbArray)
                osResponse.write(plainTextPartial)
            }

            osResponse.toByteArray()
        } catch (e: Exception) {
            logCryptoException("Exception while decryptUsingAsymmetricKey Exception ", e)
            null
        }
    }
