/*
 * Implements the crypto API by passing hashing, password-based encryption, AES-CBC, random filling
 * and FIPS mode setting to static native methods from a library loaded once when the class is
 * initialized. Most public methods check their inputs, call the matching native method and log the
 * result. AES keys are never stored; each request derives the key again by hashing the app key
 * material together with the alias. The tunnel key managers and certificate are built together
 * through CryptoHelper on first use and then cached. RSA operations and key deletion are rejected
 * with CryptoException.
 */
package com.pelvaro.sdk.crypto.implementation;

import android.app.Application;
import android.content.Context;

import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.crypto.api.CryptoAPI;
import com.pelvaro.sdk.crypto.api.CryptoData;
import com.pelvaro.sdk.crypto.api.CryptoKey;
import com.pelvaro.sdk.crypto.api.SimpleKey;
import com.pelvaro.sdk.crypto.exception.CryptoException;
import com.pelvaro.sdk.crypto.helper.CryptoHelper;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;

/**
 * Crypto implementation extending the CryptoAPI which
 * internally uses the native Core SDK crypto functionality
 */
public class CitrixCryptoImpl extends CryptoAPI {
    /**
     * Always holds an application context, so keeping it for the object's lifetime does not pin a
     * shorter-lived component; obtainAESKey reads key material through it.
     */
    private Context context;
    /**
     * Used only as a fallback IV source in encryptAES when the native random fill reports failure.
     */
    private SecureRandom random = new SecureRandom();
    /**
     * Static because the static initializer below must log before any instance exists.
     */
    private static Logger logger;
    /**
     * Cached together with tunnelKeyManagers; both stay null until the first successful
     * generateTunnelKeyManager and are only read or written inside synchronized methods.
     */
    private X509Certificate tunnelCertificate;
    private KeyManager[] tunnelKeyManagers;

    static {
        // Assigned before the library load so the catch block can log a failure.
        logger = Logger.getLogger("CitrixCrypto");

        // Both an Exception and an UnsatisfiedLinkError are caught here, so a missing
        // native library is logged and reported as an IllegalStateException.
        try {
            // Runs once per class load; an exception thrown here fails class initialization, so
            // the first use fails with ExceptionInInitializerError and later uses get
            // NoClassDefFoundError.
            System.loadLibrary("CoreSdkCrypto");
        } catch (Exception | UnsatisfiedLinkError e) {
            String err = "Unable to load Citrix Crypto" + e.getMessage();
            logger.critical(err);
            throw new IllegalStateException("Failed to initialize CryptoSDK", e);
        }
    }

    /**
     * Any context that is not already an Application is swapped for its application context; an
     * Application instance is kept as given.
     */
    public CitrixCryptoImpl(Context context) {
        if (!(context instanceof Application)) {
            context = context.getApplicationContext();
        }

        this.context = context;
    }

    /**
     * If either cached value is missing, both are rebuilt so the key managers and certificate stay
     * a matched pair; later calls return the same cached array to every caller.
     */
    @Override
    public synchronized KeyManager[] generateTunnelKeyManager() throws CryptoException {
        if (tunnelKeyManagers == null || tunnelCertificate == null) {
            tunnelKeyManagers = CryptoHelper.createTunnelKeyManagers();
            tunnelCertificate = CryptoHelper.getTunnelCertificate();
        }

        logger.exit("generateTunnelKeyManager");
        return tunnelKeyManagers;
    }

    @Override
    public synchronized X509Certificate getTunnelCertificate() throws CryptoException {
        // Synchronized locks are reentrant, so calling generateTunnelKeyManager here while holding
        // the lock fills the cache without deadlock.
        if (tunnelKeyManagers == null || tunnelCertificate == null) {
            generateTunnelKeyManager();
        }

        logger.enter("getTunnelCertificate");
        return tunnelCertificate;
    }

    @Override
    public String getHashValue(String value) {
        // Hashes the UTF-8 bytes with a 256-bit length and hex-encodes them, so a 32-byte digest
        // becomes 64 lowercase characters; a null or empty digest yields an empty string.
        return toHex(performHash(256, value.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public byte[] PBDecrypt(byte[] bytes, byte[] salt, int rounds, char[] key) {
        // Arguments go to the native code unchanged and its result is returned as is.
        byte[] result = PBDecryptNative(bytes, salt, rounds, key);
        logger.exit("PBDecrypt", result);
        return result;
    }

    @Override
    public byte[] PBEncrypt(byte[] plainText, byte[] salt, int rounds, char[] key) {
        byte[] result = PBEncryptNative(plainText, salt, rounds, key);
        logger.exit("PBEncrypt", result);
        return result;
    }

    //String builder hex conversion
    private String toHex(byte[] data) {
        // Builds two lowercase hex characters per byte, in input order; null or empty input
        // returns an empty string.
        StringBuilder hexString = new StringBuilder();
        if (data == null || data.length <= 0)
            return hexString.toString();
        for (byte b : data) {
            // Masking with 255 turns the signed byte into 0..255, so byte -1 becomes 255 and then
            // "ff" instead of a negative value.
            int val = b & 255;
            String hexVal = Integer.toHexString(val);
            // Single-digit values get a leading zero to keep every byte two characters wide, e.g.
            // byte 10 gives "a" and is written as "0a".
            if (hexVal.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hexVal);
        }
        return hexString.toString();
    }

    @Override
    public byte[] decryptAES(CryptoKey key, CryptoData data) throws CryptoException {
        // Each missing or empty input (data, ciphertext, IV, key, key object, encoded key) logs a
        // warning and returns null rather than throwing; data is checked before its fields so the
        // field getters are never called on null.
        if (data == null) {
            logger.warning("Null CryptoData passed to decryptAES");
            return null;
        }

        if (data.getBytes() == null || data.getBytes().length == 0) {
            logger.warning("CryptoData.bytes is null or empty");
            return null;
        }

        if (data.getIv() == null || data.getIv().length == 0) {
            logger.warning("CryptoData.iv is null or empty");
            return null;
        }

        if (key == null) {
            logger.warning("Null CryptoKey passed to decryptAES");
            return null;
        }

        if (key.getKey() == null) {
            logger.warning("CryptoKey.getKey returned null, passed to decryptAES");
            return null;
        }

        if (key.getKey().getEncoded() == null || key.getKey().getEncoded().length == 0) {
            logger.warning("CryptoKey.getEncoded is null or empty");
            return null;
        }

        // The raw encoded key bytes and the IV stored alongside the ciphertext by encryptAES are
        // passed in the order the native signature expects: ciphertext, key, IV.
        return nativeAesCbcDecrypt(data.getBytes(), key.getKey().getEncoded(), data.getIv());
    }

    @Override
    public byte[] decryptRSA(CryptoKey key, CryptoData data) throws CryptoException {
        throw new CryptoException(new UnsupportedOperationException("Unsupported Operation decryptRSA"));
    }

    @Override
    public boolean deleteKey(String alias) throws CryptoException {
        throw new CryptoException(new UnsupportedOperationException("Unsupported Operation deleteKey"));
    }

    @Override
    public CryptoData encryptAES(CryptoKey key, byte[] data) throws CryptoException {
        // Input checks mirror decryptAES: bad input logs a warning and returns null.
        if (data == null) {
            logger.warning("Null data passed to encryptAES");
            return null;
        }

        if (data.length == 0) {
            logger.warning("Data is empty passed to encryptAES");
            return null;
        }

        if (key == null) {
            logger.warning("Null CryptoKey passed to encryptAES");
            return null;
        }


        if (key.getKey() == null) {
            logger.warning("CryptoKey.getKey returned null, passed to encryptAES");
            return null;
        }

        if (key.getKey().getEncoded() == null || key.getKey().getEncoded().length == 0) {
            logger.warning("CryptoKey.getEncoded is null or empty");
            return null;
        }

        CryptoData cryptoData = new CryptoData();
        // fill the initialization vector with random bytes
        byte[] initVec = new byte[16];
        // A 16-byte IV matches the AES block size and is made fresh on each call; the native
        // generator is tried first.
        if (!nativeFillWithRandom(initVec)) {
            logger.critical("Failed to fill IV with random bytes, using less-secure SecureRandom");
            random.nextBytes(initVec);
        }
        // The IV is stored with the ciphertext because decryptAES needs the same IV back to
        // decrypt.
        cryptoData.setIv(initVec);
        cryptoData.setBytes(nativeAesCbcEncrypt(data, key.getKey().getEncoded(), initVec));
        return cryptoData;
    }

    @Override
    public CryptoData encryptRSA(CryptoKey key, byte[] plainText) throws CryptoException {
        throw new CryptoException(new UnsupportedOperationException("Unsupported Operation encryptRSA"));
    }

    @Override
    public boolean fillWithRandom(byte[] buffer) {
        // Returns the native success flag unchanged; unlike encryptAES there is no SecureRandom
        // fallback here, so callers must check the result.
        boolean result = nativeFillWithRandom(buffer);
        logger.exit("fillWithRandom", result);
        return result;
    }

    @Override
    public CryptoKey obtainAESKey(String alias, int keySizeBits) throws CryptoException {
        // key is derived by hashing the app key material together with the alias
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // Key material is written first and the alias second; changing the order or the inputs
            // changes the hash and therefore the key, so data encrypted earlier could no longer be
            // decrypted.
            output.write(AppUtils.getKeyMaterial(context));
            output.write(alias.getBytes());
            // The 256-bit hash becomes the key bytes, so the same alias and key material always
            // give the same key without storing anything.
            byte[] value = performHash(256, output.toByteArray());
            return new CryptoKey(alias, new SimpleKey(value));
        } catch (IOException e) {
            throw new CryptoException(e);
        }
    }

    @Override
    public CryptoKey obtainRSAKey(String alias, int keySizeBits) throws CryptoException {
        throw new CryptoException(new UnsupportedOperationException("Unsupported Operation obtainRSAKey"));
    }

    @Override
    public byte[] performHash(int bitLength, byte[] data) {
        // bitLength is not checked here and goes straight to the native hash.
        byte[] result = nativePerformHash(bitLength, data);
        logger.exit("performHash", result);
        return result;
    }

    @Override
    public int setFipsMode(int flags) {

        // The native status code is returned unchanged.
        int result = nativeSetFipsMode(flags);
        logger.exit("setFipsMode", result);
        return result;
    }

    /**
     * These bind by JNI naming to exports of the library loaded in the static block; renaming a
     * method or changing its signature causes UnsatisfiedLinkError when it is called.
     */
    private static native byte[] PBDecryptNative(byte[] bytes, byte[] salt, int rounds, char[] key);

    private static native byte[] PBEncryptNative(byte[] plainText, byte[] salt, int rounds, char[] key);

    private static native boolean nativeFillWithRandom(byte[] buffer);

    private static native byte[] nativeAesCbcEncrypt(byte[] plainText, byte[] keyBytes, byte[] iv);

    private static native byte[] nativeAesCbcDecrypt(byte[] cipherText, byte[] keyBytes, byte[] iv);

    private static native byte[] nativePerformHash(int bitLength, byte[] input);

    private static native int nativeSetFipsMode(int flags);
}
