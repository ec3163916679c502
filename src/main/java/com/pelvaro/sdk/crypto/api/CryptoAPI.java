/*
 * Gives the process one shared instance per implementation and declares the operations both
 * implementations provide. getInstance creates each instance lazily under the class lock and falls
 * back to the Java implementation when the native one fails to link. getAndroidKeyStore is a
 * static helper that uses neither instance.
 */
package com.pelvaro.sdk.crypto.api;

import android.content.Context;

import com.pelvaro.sdk.crypto.exception.CryptoException;
import com.pelvaro.sdk.crypto.implementation.CitrixCryptoImpl;
import com.pelvaro.sdk.crypto.implementation.JavaCryptoImpl;
import com.pelvaro.sdk.logging.api.Logger;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;

/**
 * Crypto operations, with a native implementation (CITRIX_CRYPTO) and one on the platform's
 * providers (JAVA_CRYPTO). Where the native library can't be loaded the Java one is used.
 */
public abstract class CryptoAPI {

    public enum CryptoType {
        CITRIX_CRYPTO,
        JAVA_CRYPTO
    }

    private static final Logger logger = Logger.getLogger("CryptoAPI");
    private static CryptoAPI citrixCrypto;
    private static CryptoAPI javaCrypto;

    /**
     * For example, a first CITRIX_CRYPTO request whose native library cannot be linked logs a
     * warning and returns the Java instance. Because citrixCrypto stays null, every later
     * CITRIX_CRYPTO request tries the construction again. A JAVA_CRYPTO or null type never touches
     * the native instance.
     */
    public static synchronized CryptoAPI getInstance(Context context, CryptoType type) {
        if (type == CryptoType.CITRIX_CRYPTO && citrixCrypto == null) {
            try {
                citrixCrypto = new CitrixCryptoImpl(context);
            } catch (LinkageError e) {
                logger.warning("Native crypto unavailable, using Java crypto: " + e);
            }
        }
        if (type == CryptoType.CITRIX_CRYPTO && citrixCrypto != null) {
            return citrixCrypto;
        }
        if (javaCrypto == null) {
            javaCrypto = new JavaCryptoImpl(context);
        }
        return javaCrypto;
    }

    public static KeyStore getAndroidKeyStore() throws CryptoException {
        try {
            // Opens the platform key store by its provider name. load(null) is required before any
            // entry can be read, and any failure is rethrown wrapped in CryptoException.
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            return ks;
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public abstract byte[] PBDecrypt(byte[] bytes, byte[] salt, int rounds, char[] key) throws CryptoException;

    public abstract byte[] PBEncrypt(byte[] plainText, byte[] salt, int rounds, char[] key) throws CryptoException;

    public abstract byte[] decryptAES(CryptoKey key, CryptoData data) throws CryptoException;

    public abstract byte[] decryptRSA(CryptoKey key, CryptoData data) throws CryptoException;

    public abstract boolean deleteKey(String alias) throws CryptoException;

    public abstract CryptoData encryptAES(CryptoKey key, byte[] data) throws CryptoException;

    public abstract CryptoData encryptRSA(CryptoKey key, byte[] data) throws CryptoException;

    public abstract boolean fillWithRandom(byte[] buffer) throws CryptoException;

    public abstract KeyManager[] generateTunnelKeyManager() throws CryptoException;

    public abstract String getHashValue(String value) throws CryptoException;

    public abstract X509Certificate getTunnelCertificate() throws CryptoException;

    public abstract CryptoKey obtainAESKey(String alias, int keySizeBits) throws CryptoException;

    public abstract CryptoKey obtainRSAKey(String alias, int keySizeBits) throws CryptoException;

    public abstract byte[] performHash(int bitLength, byte[] data) throws CryptoException;

    public abstract int setFipsMode(int flags) throws CryptoException;
}
