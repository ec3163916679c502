/*
 * Exposes static crypto entry points that work on integer crypto handles, each backed by a
 * CtxCryptoHandle stored in CtxShieldCrypto.cryptoHandleMap. Every public method first checks
 * CtxShieldCrypto.isKeyStoreInitialized, then looks up or creates a handle, and turns any failure
 * or caught exception into a log entry plus null, false or -1, so no exception leaves the bridge.
 * The usual order is to obtain a handle, load its keys through the setter methods, use it for
 * decryption, verification or encryption, and finally destroy it. Destroying a handle wipes its
 * key arrays and removes it from the map. JSON inputs are parsed with Gson, and JSON outputs are
 * built by string concatenation in a fixed member order.
 */
package com.pelvaro.shield.crypto.bridge

import android.util.Base64

import androidx.annotation.Keep

import com.pelvaro.shield.crypto.CtxCryptoCommon
import com.pelvaro.shield.crypto.CtxShieldCrypto
import com.pelvaro.shield.crypto.bridge.jnimappers.CtxDecryptedPayload
import com.pelvaro.shield.crypto.bridge.jnimappers.CtxDecryptedSymmetricKey
import com.pelvaro.shield.crypto.cryptohandle.CtxCryptoHandle
import com.pelvaro.shield.crypto.custom.CtxAESSymKey
import com.pelvaro.shield.crypto.decryptUsingAsymmetricKey
import com.pelvaro.shield.crypto.decryptUsingEndPointKey
import com.pelvaro.shield.crypto.decryptUsingSymmetricKey
import com.pelvaro.shield.crypto.encryptUsingPublicKey
import com.pelvaro.shield.crypto.generateMessageDigest
import com.pelvaro.shield.crypto.getEndpointPrivateKey
import com.pelvaro.shield.crypto.getEndpointPublicKeyInJWK
import com.pelvaro.shield.crypto.getRSAPrivateFromJWK
import com.pelvaro.shield.crypto.getRSAPublicKeyFromJWK
import com.pelvaro.shield.crypto.signUsingAsymmetricKey
import com.pelvaro.shield.crypto.verifyDigitalSignature
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.math.BigInteger
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@Keep
class CtxCryptoBridge {
    companion object {
        /**
         * Returned by the two key setters when the value has been stored. Methods that create
         * handles return the handle number instead, so a caller can only test their result against
         * operationFailedCode.
         */
        private const val operationSuccessCode = 7
        /**
         * Every int-returning bridge method returns this on failure, including methods that would
         * otherwise return a handle number.
         */
        @Keep
        private const val operationFailedCode = -1

        /**
         * Decrypts a wrapped symmetric key for the given handle. The encrypted bytes are URL-safe
         * Base64 text. When UserPersistentKey is false they are RSA-decrypted with the private key
         * parsed from the handle's stored full RSA JWK. Otherwise the endpoint key from the key
         * store is used. It returns the plain key bytes with their length, or null on any failure.
         */
        @Keep
        @JvmStatic
        fun kcDecryptSymmetricKey_JVM(
            cryptoHandle: Int,
            encryptedkey: ByteArray,
            encryptedKeySize: Int,
            UserPersistentKey: Boolean
        ): CtxDecryptedSymmetricKey? {
            try {
                if (!CtxShieldCrypto.isKeyStoreInitialized) {
                    CtxCryptoCommon.logCryptoException("Crypto Not Initialized!!! kcDecryptSymmetricKey_JVM")
                    return null
                }
                val cryptoHandleObj: CtxCryptoHandle? = CtxShieldCrypto.cryptoHandleMap[cryptoHandle]
                if (cryptoHandleObj == null) {
                    CtxCryptoCommon.logCryptoException("Unable to find crypto Handle for $cryptoHandle")
                    return null
                }

                // An empty input returns null without logging anything, unlike the other failure
                // paths.
                if (encryptedkey.isEmpty()) {
                    return null
                }
                // A malformed Base64 string throws here, and the catch below turns that into null.
                val keyBytes: ByteArray? = Base64.decode(encryptedkey, Base64.URL_SAFE)
                var decryptedKey: ByteArray?
                if (!UserPersistentKey) {
                    // The choice of branch comes from the UserPersistentKey argument, not from the
                    // flag stored on the handle. A stored full RSA key of exactly one byte is
                    // refused before any JWK parsing happens.
                    if (cryptoHandleObj.getEndpointsFullRSAKey().size == 1) {
                        CtxCryptoCommon.logCryptoException("Unit test supplied FUll rsa key pair size is 1 ")
                        return null
                    }
                    val endpointFullRSA: ByteArray = cryptoHandleObj.getEndpointsFullRSAKey()
                    val keyPair = getRSAPrivateFromJWK(String(endpointFullRSA, Charsets.UTF_8))
                    if (keyPair == null) {
                        CtxCryptoCommon.logCryptoException("Unable to retrieve private key from supplied full RSA KEY ")
                        return null
                    }
                    decryptedKey = decryptUsingAsymmetricKey(keyPair, keyBytes!!)
                } else {
                    // This branch uses the endpoint key held by the key store and ignores the
                    // handle's stored key bytes.
                    decryptedKey = decryptUsingEndPointKey(keyBytes!!)
                }
                if (decryptedKey == null) {
                    CtxCryptoCommon.logCryptoException("Decryption failed for Crypto Handle $cryptoHandle")
                    return null
                }
                // Only this successful path zeroes the decoded ciphertext. The caller's
                // encryptedkey array is not touched.
                keyBytes.fill(0)
                return CtxDecryptedSymmetricKey(decryptedKey, decryptedKey.size)
            } catch (error: Exception) {
                CtxCryptoCommon.logCryptoException(
                    "Exception in Bridge method call kcDecryptSymmetricKey_JVM Exception  ",
                    error
                )
            }
            return null
        }

        /**
         * Pulls a Base64url key value out of JSON-like bytes that contain a member named k, builds
         * an AES key from it and decrypts cipherPayload. It returns the plaintext with its length,
         * or null. The finally block wipes every buffer involved, including both caller arrays, on
         * every path.
         */
        @Keep
        @JvmStatic
        fun kcDecryptPayload_JVM(
            symmetricKey: ByteArray,
            symmetricKeySize: Int,
            cipherPayload: ByteArray,
            cipherPayloadSize: Int
        ): CtxDecryptedPayload? {
            // Declared outside the try so that the finally block can destroy the key whatever path
            // was taken.
            var aesSymmetricKey: CtxAESSymKey? = null
            // Don't assign symm Key to null as it will be used in the finally block
            var symmKey: ByteArray = ByteArray(1)
            var sKey: ByteArray = ByteArray(1)
            try {
                if (!CtxShieldCrypto.isKeyStoreInitialized) {
                    CtxCryptoCommon.logCryptoException("Crypto Not Initialized!!! kcDecryptPayload_JVM")
                    return null
                }
                // Both inputs must be non-empty. Otherwise the method logs and falls through to
                // return null.
                if (!symmetricKey.isEmpty() && !cipherPayload.isEmpty()) {
                    // The key value starts four bytes after the first `k"` sequence
                    var keyStartIndex = 0
                    // Worked example for the input {"k":"abcd"}: 'k' is at index 2 and index 3
                    // holds a quote, so keyStartIndex = 6. A 'k' in the last byte stops the scan,
                    // since no quote can follow it.
                    for (idx in 0 until symmetricKey.size) {
                        if (symmetricKey[idx].toChar() == 'k') {
                            if (idx + 1 == symmetricKey.size) {
                                break
                            }
                            if (symmetricKey[idx + 1].toChar() == '"') {
                                keyStartIndex = idx + 4
                                break
                            }
                        }
                    }
                    // A match always gives idx + 4 of at least 4, so a value of 0 means no k" pair
                    // was found.
                    if (0 != keyStartIndex) {
                        // The key value ends right before the next quote
                        var keyEndIndex = 0
                        // Continuing the example, the closing quote is at index 10, so keyEndIndex
                        // = 9 and symmKey gets 4 bytes. If no closing quote follows, keyEndIndex
                        // stays 0, the array size below is negative, and the resulting exception
                        // yields null.
                        for (idx in keyStartIndex until symmetricKey.size) {
                            if (symmetricKey[idx].toChar() == '"') {
                                keyEndIndex = idx - 1
                                break
                            }
                        }
                        symmKey = ByteArray(keyEndIndex - keyStartIndex + 1)
                        for (idx in keyStartIndex..keyEndIndex) {
                            symmKey[idx - keyStartIndex] = symmetricKey[idx]
                        }
                        sKey = Base64.decode(symmKey, Base64.URL_SAFE)
                        // The decoded key must be at least 32 bytes. A longer key is passed whole
                        // to CtxAESSymKey.
                        if (sKey.size < 32) {
                            CtxCryptoCommon.logCryptoException("Exception in BridgeMethod kcDecryptPayload_JVM Symmteric key size is less than 32 bytes")
                            return null
                        }
                        // The ciphertext must be longer than 16 bytes, so a payload of exactly 16
                        // bytes is rejected.
                        if (cipherPayload.size <= 16) {
                            CtxCryptoCommon.logCryptoException("Exception in BridgeMethod kcDecryptPayload_JVM Cipher Text Length is Less than 16")
                            return null
                        }
                        aesSymmetricKey = CtxAESSymKey(sKey)
                        val decryptedPayload = decryptUsingSymmetricKey(
                            cipherPayload, aesSymmetricKey!!
                        )
                        return CtxDecryptedPayload(decryptedPayload, decryptedPayload.size)
                    }
                    // Reached only when no k" pair was found in symmetricKey.
                    CtxCryptoCommon.logCryptoException("Exception in BridgeMethod kcDecryptPayload_JVM, Malformed Symmetric Key unable to parse")
                } else {
                    CtxCryptoCommon.logCryptoException("symmetricKey or cipherPayload is Empty")
                }
            } catch (error: Exception) {
                CtxCryptoCommon.logCryptoException(
                    "Exception in BridgeMethod kcDecryptPayload_JVM",
                    error
                )
            } finally {
                // A failure to destroy the key is logged and not rethrown, so the buffer wiping
                // below still runs.
                aesSymmetricKey?.let {
                    try {
                        it.destroy()
                    } catch (error: Exception) {
                        CtxCryptoCommon.logCryptoException("Key Destruction Failed!!!!!", error)
                    }
                }
                // This runs after a successful decryption too, so the caller's symmetricKey and
                // cipherPayload hold only zeros once the call returns.
                symmetricKey.fill(0)
                cipherPayload.fill(0)
                sKey.fill(0)
                symmKey.fill(0)
            }
            return null
        }

        /**
         * Allocates a fresh handle through CtxShieldCrypto.getNewCryptoHandle and returns its
         * number, or -1. No key is loaded into it here.
         */
        @Keep
        @JvmStatic
        fun kCInitialize_JVM(): Int {
            try {
                if (!CtxShieldCrypto.isKeyStoreInitialized) {
                    CtxCryptoCommon.logCryptoException("Crypto Not Initialized!!! kCInitialize_JVM")
                    return operationFailedCode
                }
                return CtxShieldCrypto.getNewCryptoHandle()
            } catch (error: Exception) {
                CtxCryptoCommon.logCryptoException("Exception in kCInitialize_JVM ", error)
            }
            return operationFailedCode
        }

        /**
         * Verifies a signed JSON document with the handle's stored public JWK. The signed document
         * is chosen by docType (1, 2 or 3). It first tries the current signature and, if that
         * check fails, the previous one. It returns false for unknown docType values, missing
         * members, non-object JSON or any exception.
         */
        @Keep
        @JvmStatic
        fun kcValidateSignature_JVM(cryptoHandle: Int, signedKey: ByteArray, docType: Int): Boolean {
            try {
                if (!CtxShieldCrypto.isKeyStoreInitialized) {
                    CtxCryptoCommon.logCryptoException("Crypto Not Initialized!!! kcValidateSignature_JVM")
                    return false
                }
                val cryptoHandleObj: CtxCryptoHandle? = CtxShieldCrypto.cryptoHandleMap[cryptoHandle]
                if (cryptoHandleObj == null) {
                    CtxCryptoCommon.logCryptoException("cryptoHandleObj is null in kcValidateSignature")
                    return false
                }
                // The bytes are decoded with the platform default charset. A JSON value that is
                // not an object fails the cast, and the catch below returns false.
                val jsonObject = JsonParser().parse(String(signedKey)) as JsonObject
                var signature = getSignatureFromObject(jsonObject, docType, 0)
                // The payload is the JSON text of the chosen member, made by toString, while the
                // signature is read as a plain string.
                var payload = getDocFromObject(jsonObject, docType)
                if (signature.isNotEmpty() && payload.isNotEmpty()) {
                    // The key comes from the JWK text stored by kCStorePublicKey_JVM. If none was
                    // stored, conversion fails and the method returns false.
                    val verifyKey =
                        getRSAPublicKeyFromJWK(cryptoHandleObj.getPublicKeyJWKString())
                    if (verifyKey == null) {
                        CtxCryptoCommon.logCryptoException("Public Key conversion from JWK failed")
                        return false
                    }
                    val response = verifyDigitalSignature(verifyKey, payload, signature)
                    if (response) {
                        return true
                    } else {
                        // in case failed then try for previousSignatureof the peer i.e. endpoint
                        signature = getSignatureFromObject(jsonObject, docType, 1)
                        // getDocFromObject does not depend on the signature index, so this
                        // recomputes the same payload text as the first attempt.
                        payload = getDocFromObject(jsonObject, docType)
                        if (signature.isNotEmpty() && payload.isNotEmpty())
                            return verifyDigitalSignature(verifyKey, payload, signature)
                        else {
                            CtxCryptoCommon.logCryptoException("getSignatureFromObject or  getDocFromObject returned Empty")
                            return false
                        }
                    }
                } else {
                    CtxCryptoCommon.logCryptoException("getSignatureFromObject or  getDocFromObject returned Empty")
                    return false
                }

            } catch (error: Exception) {
                CtxCryptoCommon.logCryptoException("Exception in kcValidateSignature ", error)
            }
            return false
        }

        /**
         * Zeroes the handle's key byte arrays and removes it from cryptoHandleMap. A second call
         * for the same number finds nothing and returns false.
         */
        @Keep
        @JvmStatic
        fun kcDestroyCryptoHandle_JVM(cryptoHandle: Int): Boolean {
            try {
                if (!CtxShieldCrypto.isKeyStoreInitialized) {
                    CtxCryptoCommon.logCryptoException("Crypto Not Initialized!!! returning from kcDestroyCryptoHandle")
                    return false
                }
                val cryptoHandleObj: CtxCryptoHandle? = CtxShieldCrypto.cryptoHandleMap[cryptoHandle]
                if (cryptoHandleObj == null) {
                    CtxCryptoCommon.logCryptoException("This handle $cryptoHandle has already been freed")
                    return false
                }
                // The arrays returned by the getters are filled with zeros before removal. Any
                // later use of this number then fails at the map lookup.
                cryptoHandleObj.getSymmetricKey().fill(0)
                cryptoHandleObj.getEndpointsFullRSAKey().fill(0)
                cryptoHandleObj.getPersistentKeyName().fill(0)
                CtxShieldCrypto.cryptoHandleMap.remove(cryptoHandle)
                return true
            } catch (error: Exception) {
                CtxCryptoCommon.logCryptoException("Exception in kcDestroyCryptoHandle ", error)
            }
            return false
        }

        /**
         * Stores a symmetric key on the handle as a new array of length size, filled from
         * symmetricKeyArray.
         */
        @Keep
        @JvmStatic
        fun kCSetSymmetricKey_JVM(cryptoHandle: Int, symmetricKeyArray: ByteArray, size: Int): Int {
            try {
                if (!CtxShieldCrypto.isKeyStoreInitialized) {
                    CtxCryptoCommon.logCryptoException("Crypto Not Initialized!!! kCSetSymmetricKey_JVM")
                    return operationFailedCode
                }
                val cryptoHandleObj: CtxCryptoHandle? =
                    CtxShieldCrypto.cryptoHandleMap[cryptoHandle]
                if (cryptoHandleObj == null) {
                    CtxCryptoCommon.logCryptoException("Crypto Handle not found in CryptoMap!!!")
                    return operationFailedCode
                }
                // If symmetricKeyArray is longer than size, the copy throws and -1 is returned. If
                // it is shorter, the tail stays zero: size 32 with a 16-byte array leaves the last
                // 16 bytes at 0.
                cryptoHandleObj.setSymmetricKey(ByteArray(size))
                for (idx in symmetricKeyArray.indices)
                    cryptoHandleObj.getSymmetricKey()[idx] = symmetricKeyArray[idx]
                return operationSuccessCode
            } catch (e: Exception) {
                CtxCryptoCommon.logCryptoException("Exception in BridgeMethod kCSetSymmetricKey", e)
            }
            return operationFailedCode
        }

        /**
         * Stores either a full RSA JWK or a key name on the handle, depending on
         * userPersistentKey. The flag is stored as well, and kCGetEndpointPublicKeyThumbprint_JVM
         * later reads it.
         */
        @Keep
        @JvmStatic
        fun kCSetEndPointsFullRsaKey_JVM(
            CryptoLibHandle: Int,
            fullRSAKeyOrKid: ByteArray,
            userPersistentKey: Int
        ): Int {
            try {
                if (!CtxShieldCrypto.isKeyStoreInitialized) {
                    CtxCryptoCommon.logCryptoException("Crypto Not Initialized!!! kCSetEndPointsFullRsaKey_JVM")
                    return operationFailedCode
                }
                val cryptoHandleObj: CtxCryptoHandle? =
                    CtxShieldCrypto.cryptoHandleMap[CryptoLibHandle]
                if (cryptoHandleObj == null) {
                    CtxCryptoCommon.logCryptoException("Crypto Handle Not Found")
                    return operationFailedCode
                }
                // Any non-zero value selects persistent-key mode.
                cryptoHandleObj.setUsePersistentKey(userPersistentKey != 0)

                if (!cryptoHandleObj.getUsePersistentKey()) {
                    // The bytes are copied into a new array, so the stored value does not share
                    // storage with the caller's array.
                    cryptoHandleObj.setEndpointsFullRSAKey(ByteArray(fullRSAKeyOrKid.size))
                    for (index in fullRSAKeyOrKid.indices)
                        cryptoHandleObj.getEndpointsFullRSAKey()[index] = fullRSAKeyOrKid[index]
                } else {
                    // In persistent mode the same input is kept as the persistent key name instead
                    // of as key material.
                    cryptoHandleObj.setPersistentKeyName(ByteArray(fullRSAKeyOrKid.size))
                    for (index in fullRSAKeyOrKid.indices)
                        cryptoHandleObj.getPersistentKeyName()[index] = fullRSAKeyOrKid[index]
                }
                return operationSuccessCode
            } catch (error: Exception) {
                CtxCryptoCommon.logCryptoException("Exception in KCSetEndPointsFullRsaKey ", error)
            }
            return operationFailedCode
        }


        /**
         * Creates a new handle and stores in it the public key found under the "key" member of the
         * given JSON. It returns the new handle number, or -1.
         */
        @Keep
        @JvmStatic
        fun kCStorePublicKey_JVM(publicKeyBytes: ByteArray): Int {
            try {
                if (!CtxShieldCrypto.isKeyStoreInitialized) {
                    CtxCryptoCommon.logCryptoException("Crypto Not Initialized!!! kCStorePublicKey_JVM")
                    return operationFailedCode
                }
                val newCryptoHandle = CtxShieldCrypto.getNewCryptoHandle()
                // The lookup right after creation is expected to succeed. The elvis operator
                // returns -1 if it does not.
                val cryptoHandleObj =
                    CtxShieldCrypto.cryptoHandleMap[newCryptoHandle]
                        ?: return operationFailedCode
                val jsonObject = JsonParser().parse(String(publicKeyBytes))
                // toString keeps the member as JSON text, which getRSAPublicKeyFromJWK later
                // parses when the handle verifies or encrypts.
                cryptoHandleObj.setPublicKeyJWKString(jsonObject.getAsJsonObject().get("key").toString())
                return newCryptoHandle
            } catch (error: Exception) {
                CtxCryptoCommon.logCryptoException("Exception in KCStorePublicKey", error)
            }
            return operationFailedCode
        }

        /**
         * Builds an RSA JWK string from the endpoint public key's n and e values, hashes it with
         * generateMessageDigest, and returns the digest as unpadded URL-safe Base64 bytes.
         */
        @Keep
        @JvmStatic
        fun kCGetEndpointPublicKeyThumbprint_JVM(cryptoLibHandle: Int): ByteArray? {
            try {
                if (!CtxShieldCrypto.isKeyStoreInitialized) {
                    CtxCryptoCommon.logCryptoException("Crypto Not Initialized!!! kCGetEndpointPublicKeyThumbprint_JVM")
                    return null
                }
                val cryptoHandleObj: CtxCryptoHandle? =
                    CtxShieldCrypto.cryptoHandleMap[cryptoLibHandle]
                if (cryptoHandleObj == null) {
                    CtxCryptoCommon.logCryptoException("cryptoHandleObj is null in kCGetEndpointPublicKeyThumbprint_JVM")
                    return null
                }
                val jsonObject: JsonObject? =
                    getEndpointPublicKeyInJWK(
                        cryptoHandleObj.getUsePersistentKey(),
                        cryptoHandleObj
                    )
                if (jsonObject == null) {
                    CtxCryptoCommon.logCryptoException("jwk object null in kCGetEndpointPublicKeyThumbprint_JVM")
                    return null
                }
                // In persistent mode the kid is the device id from CtxShieldCrypto. Otherwise it
                // is the kid member of the JWK returned for this handle.
                val kId = if (cryptoHandleObj.getUsePersistentKey())
                    CtxShieldCrypto.cwaEndpointDeviceId
                else
                    jsonObject.get("kid").asString

                // Member order and spelling are fixed in this template, so any change to it
                // changes the resulting hash.
                val jwkJsonString =
                    "{\"owningEntity\":\"EndpointDevice\",\"kty\":\"RSA\",\"n\":\"${jsonObject
                        .get("n").asString}\",\"e\":\"${jsonObject
                        .get(
                            "e"
                        ).asString}\",\"alg\":\"RS256\",\"kid\":\"${kId}\"}"

                // Compute the JWK thumbprint hash
                val jwkMessageDigest =
                    generateMessageDigest(jwkJsonString.toByteArray())
                val jwkBase64Hash = Base64.encode(jwkMessageDigest, Base64.NO_PADDING or Base64.URL_SAFE)
                // Without NO_WRAP the encoder ends its output with a line break, which trim
                // removes.
                val jwkHexHash = String(jwkBase64Hash, Charsets.UTF_8).trim()

                // The Base64 characters are ASCII, so the bytes match the text under any
                // ASCII-compatible default charset.
                return jwkHexHash.toByteArray(Charset.defaultCharset())
            } catch (error: Exception) {
                CtxCryptoCommon.logCryptoException(
                    "Exception in kCGetEndpointPublicKeyThumbprint_JVM",
                    error
                )
            }
            return null
        }

        /**
         * Returns a new, empty handle once the endpoint key pair alias exists. The private key
         * itself is read from the key store when it is needed.
         */
        @Keep
        @JvmStatic
        fun kCGetEndpointPrivateKeyHandle_JVM(): Int {
            try {
                if (!CtxShieldCrypto.isKeyStoreInitialized) {
                    CtxCryptoCommon.logCryptoException("Crypto Not Initialized!!! kCGetEndpointPrivateKeyHandle_JVM")
                    return operationFailedCode
                }

                // make sure we have the key pair
                if (CtxShieldCrypto.androidKeyStore != null && !CtxShieldCrypto.androidKeyStore!!.containsAlias(
                        "CwaShieldKeyPair"
                    )
                ) {
                    CtxCryptoCommon.logCryptoException("Endpoint Keypair not Generated!!!")
                    return operationFailedCode
                }
                // When androidKeyStore is null the alias check is skipped and a handle is still
                // returned.
                return CtxShieldCrypto.getNewCryptoHandle()
            } catch (error: Exception) {
                CtxCryptoCommon.logCryptoException(
                    "Exception in kCGetEndpointPrivateKeyHandle_JVM ",
                    error
                )
            }
            return operationFailedCode
        }

        /**
         * Returns the digest of inputBuffer as lowercase hex bytes of twice the digest length. For
         * example, a digest of 0x0a 0xff gives "aff" from BigInteger and "0aff" after padding.
         */
        @Keep
        @JvmStatic
        fun kcCreateHashInHex_JVM(inputBuffer: ByteArray): ByteArray? {
            try {
                if (!CtxShieldCrypto.isKeyStoreInitialized) {
                    CtxCryptoCommon.logCryptoException("Crypto Not Initialized!!! returning from kcCreateHashInHex_JVM")
                    return null
                }
                val hash = generateMessageDigest(inputBuffer)
                // BigInteger drops leading zero nibbles, so the text is left-padded with zeros
                // to twice the digest size.
                return BigInteger(1, hash).toString(16).padStart(hash!!.size * 2, '0').toByteArray()
            } catch (error: Exception) {
                CtxCryptoCommon.logCryptoException("Exception in kcCreateHashInHex_JVM ", error)
            }
            return null
        }

        /**
         * Parses a JSON wrapper around an RSA-encrypted key, checks that its alg is RSA-OAEP,
         * Base64-decodes the "key" member and decrypts it with the endpoint private key from the
         * key store.
         */
        @Keep
        @JvmStatic
        fun KCPrivateKeyDecryptSymKey_JVM(cryptoHandle: Int, input: ByteArray): ByteArray? {
            try {
                if (!CtxShieldCrypto.isKeyStoreInitialized) {
                    CtxCryptoCommon.logCryptoException("Crypto Not Initialized!!! KCPrivateKeyDecryptSymKey_JVM")
                    return null
                }
                // Trailing NUL characters are removed before parsing, so zero-padded input buffers
                // are accepted.
                val jsonObject = JsonParser().parse(String(input).trimEnd('\u0000')) as JsonObject
                // The alg must be exactly this string, which is the value
                // KCPublicKeyEncryptSymKey_JVM writes.
                if ("RSA-OAEP" != jsonObject.get("alg").asString) {
                    CtxCryptoCommon.logCryptoException("Algorithm is not RSA-OAEP")
                    return null
                }
                val decodedInput =
                    Base64.decode(jsonObject.get("key").toString(), Base64.URL_SAFE or Base64.NO_WRAP)
                val pvtKey = getEndpointPrivateKey(CtxShieldCrypto.androidKeyStore)
                // If the key store yields no private key, the non-null assertion throws, and the
                // catch below returns null.
                return decryptUsingAsymmetricKey(pvtKey!!, decodedInput)
            } catch (error: Exception) {
                CtxCryptoCommon.logCryptoException("Exception in KCPrivateKeyDecryptSymKey_JVM ", error)
            }
            return null
        }

        /**
         * Encrypts input with the public JWK stored on the handle. It returns a JSON object naming
         * alg, target entity, kid and the URL-safe Base64 ciphertext, or null.
         */
        @Keep
        @JvmStatic
        fun KCPublicKeyEncryptSymKey_JVM(
            cryptoHandle: Int,
            input: ByteArray,
            DestEntity: String,
            DestEntityKid: String
        ): ByteArray? {
            try {
                if (!CtxShieldCrypto.isKeyStoreInitialized) {
                    CtxCryptoCommon.logCryptoException("Crypto Not Initialized!!! KCPublicKeyEncryptSymKey_JVM")
                    return null
                }
                val cryptoHandleObj: CtxCryptoHandle? =
                    CtxShieldCrypto.cryptoHandleMap[cryptoHandle]
                if (cryptoHandleObj == null) {
                    CtxCryptoCommon.logCryptoException("Unable to find crypto Handle for $cryptoHandle")
                    return null
                }
                val verifyKey =
                    getRSAPublicKeyFromJWK(cryptoHandleObj.getPublicKeyJWKString())
                if (verifyKey == null) {
                    CtxCryptoCommon.logCryptoException("Public Key conversion from JWK failed")
                    return null
                }
                val encryptedValue: ByteArray = encryptUsingPublicKey(verifyKey, input) ?: return null
                // The encoding is URL-safe without line breaks but keeps padding, unlike the
                // unpadded form that KCSignNonce_JVM uses.
                var value = Base64.encodeToString(encryptedValue, Base64.URL_SAFE or Base64.NO_WRAP)

                // The members are built in this order, and alg and key are the ones that
                // KCPrivateKeyDecryptSymKey_JVM reads back.
                var encryptedKeyObject: String = "{\"alg\":\"RSA-OAEP\",\"encryptedForEntity\":\""
                encryptedKeyObject += "${DestEntity}\""
                encryptedKeyObject += ",\"kid\":\"${DestEntityKid}\",\"key\":\""
                encryptedKeyObject += "$value\"}"
                return encryptedKeyObject.toByteArray(Charset.defaultCharset())
            } catch (error: Exception) {
                CtxCryptoCommon.logCryptoException("Exception in KCPublicKeyEncryptSymKey_JVM ", error)
            }
            return null
        }

        /**
         * Returns the first entry of the connectionLeaseKeys array as JSON text.
         */
        @Keep
        @JvmStatic
        fun KCGetSymKeyFromCL_JVM(input: ByteArray): ByteArray? {
            try {
                if (!CtxShieldCrypto.isKeyStoreInitialized) {
                    CtxCryptoCommon.logCryptoException("Crypto Not Initialized!!! KCGetSymKeyFromCL_JVM")
                    return null
                }
                val jsonObject = JsonParser().parse(String(input).trimEnd('\u0000')) as JsonObject
                // A missing member or an empty array throws here, and the catch below returns
                // null. An object entry keeps its braces, quotes and member names in the returned
                // text.
                val sessionKey =
                    jsonObject.getAsJsonArray("connectionLeaseKeys").get(0)
                        .toString()
                return sessionKey.toByteArray(Charset.defaultCharset())
            } catch (error: Exception) {
                CtxCryptoCommon.logCryptoException("Exception in KCGetSymKeyFromCL_JVM ", error)
            }
            return null
        }

        /**
         * Performs the same alias check as kCGetEndpointPrivateKeyHandle_JVM and returns a new
         * handle. No key pair is created in this method.
         */
        @Keep
        @JvmStatic
        fun kCGenerateEndpointPrivatePublicKeys_JVM(): Int {
            try {
                if (!CtxShieldCrypto.isKeyStoreInitialized) {
                    CtxCryptoCommon.logCryptoException("Crypto Not Initialized!!! kCGenerateEndpointPrivatePublicKeys_JVM")
                    return operationFailedCode
                }

                //Make sure we have the key pair
                if (CtxShieldCrypto.androidKeyStore != null && !CtxShieldCrypto.androidKeyStore!!.containsAlias(
                        "CwaShieldKeyPair"
                    )
                ) {
                    CtxCryptoCommon.logCryptoException("Endpoint Keypair not Generated!!!")
                    return operationFailedCode
                }

                return CtxShieldCrypto.getNewCryptoHandle()
            } catch (error: Exception) {
                CtxCryptoCommon.logCryptoException(
                    "Exception in kCGenerateEndpointPrivatePublicKeys_JVM ",
                    error
                )
            }
            return operationFailedCode
        }

        /**
         * Gives the same result as kCInitialize_JVM: a new empty handle, without the alias check.
         */
        @Keep
        @JvmStatic
        fun kCGetEndpointPublicKeyHandle_JVM(): Int {
            return kCInitialize_JVM()
        }

        /**
         * Signs input with signUsingAsymmetricKey and wraps the result in a JSON object with the
         * endpoint device id as kid and the current UTC time.
         */
        @Keep
        @JvmStatic
        fun KCSignNonce_JVM(input: ByteArray): ByteArray? {
            try {
                if (!CtxShieldCrypto.isKeyStoreInitialized) {
                    CtxCryptoCommon.logCryptoException("Crypto Not Initialized!!! KCSignNonce_JVM")
                    return null
                }
                // A new formatter is made on each call. The pattern gives UTC time to the second
                // with a literal Z suffix.
                val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                df.timeZone = TimeZone.getTimeZone("UTC")

                // The signature is encoded URL-safe with no padding and no line breaks.
                var encodedSignedValue: String =
                    Base64.encodeToString(
                        signUsingAsymmetricKey(input),
                        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
                    )

                // The "value" member is the field that KCValidateSignedNonce_JVM reads when
                // checking a signed nonce.
                val signedValue = "{\"signingEntity\":\"EndpointDevice\",\"date\":\"" +
                        df.format(Date()) +
                        "\",\"alg\":\"RS256\",\"kid\":\"" +
                        CtxShieldCrypto.cwaEndpointDeviceId +
                        "\",\"value\":\"" +
                        encodedSignedValue + "\"}"
                return signedValue.toByteArray(Charset.defaultCharset())
            } catch (error: Exception) {
                CtxCryptoCommon.logCryptoException("Exception in KCSignNonce_JVM ", error)
            }
            return null
        }

        /**
         * Checks the "value" member of a signature JSON against the raw nonce bytes, using the
         * handle's stored public JWK.
         */
        @Keep
        @JvmStatic
        fun KCValidateSignedNonce_JVM(
            cryptoHandle: Int,
            nonce: ByteArray,
            signatureJson: ByteArray
        ): Boolean {
            try {
                if (!CtxShieldCrypto.isKeyStoreInitialized) {
                    CtxCryptoCommon.logCryptoException("Crypto Not Initialized!!! KCValidateSignedNonce_JVM")
                    return false
                }
                val cryptoHandleObj: CtxCryptoHandle? =
                    CtxShieldCrypto.cryptoHandleMap[cryptoHandle]
                if (cryptoHandleObj == null) {
                    CtxCryptoCommon.logCryptoException("Unable to find crypto Handle for $cryptoHandle")
                    return false
                }
                val verifyKey =
                    getRSAPublicKeyFromJWK(cryptoHandleObj.getPublicKeyJWKString())
                if (verifyKey == null) {
                    CtxCryptoCommon.logCryptoException("Public Key conversion from JWK failed")
                    return false
                }
                val jsonObject = JsonParser().parse(String(signatureJson).trimEnd('\u0000')) as JsonObject
                // asString returns the bare text without quotes, unlike the toString used by
                // getDocFromObject.
                val signatureValue = jsonObject.get("value").asString
                // The nonce is verified as passed, with no NUL trimming.
                return verifyDigitalSignature(verifyKey, nonce, signatureValue)
            } catch (error: Exception) {
                CtxCryptoCommon.logCryptoException("Exception in KCValidateSignedNonce_JVM ", error)
            }
            return false
        }

        /**
         * Maps docType 1, 2 and 3 to the JSON text of document, key or validateSessionResult. Any
         * other type gives an empty string, which callers treat as failure.
         */
        @Keep
        private fun getDocFromObject(jsonObject: JsonObject, docType: Int): String {
            val doc: String
            doc = when (docType) {
                1 -> {
                    jsonObject.get("document").toString()
                }
                2 -> {
                    jsonObject.get("key").toString()
                }
                3 -> {
                    jsonObject.get("validateSessionResult").toString()
                }
                else -> {
                    ""
                }
            }
            return doc
        }

        @Keep
        private fun getSignatureFromObject(jsonObject: JsonObject, docType: Int, index: Int): String {
            val proCode = if (index == 1) "previousSignature" else "signature"
            val signatureIndex = if (index == 1) 1 else 0
            var signature = ""
            if (!(index == 0 || index == 1)) {
                CtxCryptoCommon.logCryptoException("getSignatureFromObject:failed: index should be 0 or 1")
            }
            when (docType) {
                1 -> {
                    // For docType 1 the signatures are array entries. Index 1 reads the second
                    // entry, and a missing entry throws.
                    val signatureObject = jsonObject.getAsJsonArray("signatures").get(signatureIndex)
                    signature = (signatureObject as JsonObject).get("signature").asString
                }
                2, 3 -> {
                    // For docType 2 and 3 the signature is an object member, named signature or
                    // previousSignature, whose value field holds the text.
                    val signObject = jsonObject.get(proCode) as JsonObject
                    signature = signObject.get("value").asString
                }
                else -> {
                    signature = ""
                }
            }
            return signature
        }
    }
}
