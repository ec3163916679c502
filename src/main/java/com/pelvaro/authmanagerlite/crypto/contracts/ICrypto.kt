package com.pelvaro.authmanagerlite.crypto.contracts

import java.security.Key

/** Encrypts and decrypts the auth manager's stored tokens with a key of the device key store. */
interface ICrypto {
    fun encrypt(secretKey: Key, rawData: ByteArray): ByteArray
    fun decrypt(secretKey: Key, encryptedData: ByteArray): ByteArray
}
