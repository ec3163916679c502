/*
 * Implements the crypto API with Android's own providers: AES-CBC with PKCS7 padding and RSA-ECB
 * with PKCS1 padding through Cipher, keys created in and read from the Android KeyStore, SHA
 * digests through MessageDigest and random bytes from SecureRandom. Invalid input raises
 * CryptoException wrapping IllegalArgumentException, and provider exceptions are wrapped in
 * CryptoException too. Keys come from obtainAESKey or obtainRSAKey, which reuse the entry stored
 * under an alias or generate one. These keys are then passed to the encrypt and decrypt methods.
 * The CryptoData returned by encryptAES carries the IV the cipher chose, and decryptAES needs that
 * IV back.
 */
package com.pelvaro.sdk.crypto.implementation;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.pelvaro.sdk.crypto.api.CryptoAPI;
import com.pelvaro.sdk.crypto.api.CryptoData;
import com.pelvaro.sdk.crypto.api.CryptoKey;
import com.pelvaro.sdk.crypto.exception.CryptoException;
import com.pelvaro.sdk.logging.api.Logger;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.KeyManager;

/**
 * Java Crypto Implementation Class extending the CryptoAPI which
 * internally uses the Android OS crypto functionality
 */
public class JavaCryptoImpl extends CryptoAPI {
    /**
     * Used only by fillWithRandom.
     */
    private SecureRandom random = new SecureRandom();
    private Logger logger = Logger.getLogger("JavaCrypto");

    public JavaCryptoImpl(Context context) {
    }

    /**
     * Logs only the length, so key or plaintext contents stay out of the logs; a 16-byte array
     * gives "bytes=16".
     */
    private static String describeBytes(byte[] bytes) {
        return bytes == null ? "null" : "bytes=" + bytes.length;
    }

    /**
     * Checks run in order key, data, ciphertext, ciphertext length, and only the first failure is
     * reported.
     */
    private void validateDecryptInput(CryptoKey key, CryptoData data) throws CryptoException {
        String errorMessage = null;
        if (key == null) {
            errorMessage = "decryptAES: CryptoKey is null";
        } else if (data == null) {
            errorMessage = "decryptAES: CryptoData is null";
        } else if (data.getBytes() == null) {
            errorMessage = "decryptAES: CryptoData.bytes is null";
        } else if (data.getBytes().length == 0) {
            errorMessage = "decryptAES: CryptoData.bytes length is 0";
        }

        // Each failure is logged, then thrown as CryptoException wrapping IllegalArgumentException
        // so callers see one exception type.
        if (errorMessage != null) {
            logger.error(errorMessage);
            throw new CryptoException(new IllegalArgumentException(errorMessage));
        }
    }

    /**
     * Same first-failure pattern as validateDecryptInput, for key, data and empty data.
     */
    private void validateEncryptInput(CryptoKey key, byte[] data)
            throws CryptoException {
        String errorMsg = null;

        if (key == null) {
            errorMsg = "encryptAES: CryptoKey is null";
        } else if (data == null) {
            errorMsg = "encryptAES: Data is null";
        } else if (data.length == 0) {
            errorMsg = "encryptAES: Data length is 0";
        }

        if (errorMsg != null) {
            logger.error(errorMsg);
            throw new CryptoException(new IllegalArgumentException(errorMsg));
        }
    }

    /**
     * Uses the private half of the pair; the PKCS1 padding must match encryptRSA and the padding
     * the key was registered with in obtainRSAKey.
     */
    private byte[] rsaDecrypt(CryptoKey key, CryptoData data) throws CryptoException {
        byte[] plainText = null;
        try {
            PrivateKey privateKey = key.getKeyPair().getPrivate();
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            plainText = cipher.doFinal(data.getBytes());
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                BadPaddingException | IllegalBlockSizeException ex) {
            logger.error("decryptRSA: exception thrown", ex);
            throw new CryptoException(ex);
        } finally {
            // Runs on both success and failure; after an exception plainText is still null and is
            // logged as "null".
            logger.exit("decryptRSA", describeBytes(plainText));
        }
        return plainText;
    }

    @Override
    public byte[] PBDecrypt(byte[] bytes, byte[] salt, int rounds, char[] key) throws CryptoException {
        throw new CryptoException(new UnsupportedOperationException("Unsupported Operation PBDecrypt"));
    }

    @Override
    public byte[] PBEncrypt(byte[] plainText, byte[] salt, int rounds, char[] key) throws CryptoException {
        throw new CryptoException(new UnsupportedOperationException("Unsupported Operation PBEncrypt"));
    }

    /**
     * The IV comes from the CryptoData, and the CBC/PKCS7 transformation must match the block mode
     * and padding fixed on the key in obtainAESKey, since keystore keys refuse other modes.
     */
    @Override
    public byte[] decryptAES(CryptoKey key, CryptoData data) throws CryptoException {
        logger.enter("decryptAES", key, data);
        validateDecryptInput(key, data);
        byte[] plainText = null;
        try {
            IvParameterSpec ivspec = new IvParameterSpec(data.getIv());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, key.getKey(), ivspec);
            plainText = cipher.doFinal(data.getBytes());

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException |
                InvalidKeyException | BadPaddingException | IllegalBlockSizeException ex) {
            throw new CryptoException(ex);
        } finally
        {
            logger.exit("decryptAES", describeBytes(plainText));
        }
        return plainText;
    }

    @Override
    public byte[] decryptRSA(CryptoKey key, CryptoData data) throws CryptoException {
        logger.enter("decryptRSA", key, data);
        validateDecryptInput(key, data);
        // Input is checked before rsaDecrypt is called.
        return rsaDecrypt(key, data);
    }

    @Override
    public boolean deleteKey(String alias) throws CryptoException {
        // A null alias is rejected; otherwise true is returned whether or not an entry existed,
        // and only a KeyStoreException makes the call fail.
        logger.enter("deleteKey(" + alias + ")");
        if (alias == null) {
            logger.error("deleteKey: Key Alias is null");
            throw new CryptoException(new IllegalArgumentException("deleteKey: Key Alias is null"));
        }

        try {
            KeyStore ks = CryptoAPI.getAndroidKeyStore();
            // Checking the alias first makes deleting a missing alias a no-op.
            if (ks.containsAlias(alias)) {
                ks.deleteEntry(alias);
            }
        } catch (KeyStoreException e) {
            logger.error("KeyStoreException thrown", e);
            throw new CryptoException(e);
        } finally {
            logger.exit("deleteKey(" + alias + ")");
        }
        return true;
    }

    @Override
    public CryptoData encryptAES(CryptoKey key, byte[] data) throws CryptoException {
        logger.enter("encryptAES");
        validateEncryptInput(key, data);
        CryptoData cryptoData = new CryptoData();

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // No IV is passed, so the cipher generates a random one; keys made with
            // setRandomizedEncryptionRequired(true) refuse an IV supplied by the caller for
            // encryption.
            cipher.init(Cipher.ENCRYPT_MODE, key.getKey());
            // The cipher's own IV is read after init and kept with the ciphertext so decryptAES
            // can rebuild the IvParameterSpec.
            cryptoData.setIv(cipher.getIV());
            cryptoData.setBytes(cipher.doFinal(data));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            logger.error("encryptAES: Exception thrown", e);
            throw new CryptoException(e);
        } finally {
            // Logs the CryptoData even after a failure, when it may hold an IV but no ciphertext.
            logger.exit("encryptAES", cryptoData);
        }
        return cryptoData;
    }

    @Override
    public CryptoData encryptRSA(CryptoKey key, byte[] data) throws CryptoException {
        logger.enter("encryptRSA", key, describeBytes(data));
        validateEncryptInput(key, data);
        CryptoData cryptoData = new CryptoData();
        Cipher cipher = null;
        try {
            // ECB with RSA encrypts a single block, so the input must fit one modulus: a 2048-bit
            // key with PKCS1 padding takes at most 256 - 11 = 245 bytes, and longer data fails
            // with IllegalBlockSizeException.
            PublicKey publicKey = key.getKeyPair().getPublic();
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            cryptoData.setBytes(cipher.doFinal(data));
            // Cipher.getIV returns null when the mode uses no IV, so the stored IV is expected to
            // be null here, and decryptRSA does not read it.
            cryptoData.setIv(cipher.getIV());
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException ex) {
            logger.error("encryptRSA: exception thrown", ex);
            throw new CryptoException(ex);
        } finally {
            logger.exit("encryptRSA", cryptoData);
        }
        return cryptoData;
    }

    @Override
    public boolean fillWithRandom(byte[] buffer) throws CryptoException {
        // Returns true on every normal return, since SecureRandom has no failure flag.
        random.nextBytes(buffer);
        return true;
    }

    /**
     * Not supported by this implementation - always throws CryptoException
     */
    @Override
    public KeyManager[] generateTunnelKeyManager() throws CryptoException {
        throw new CryptoException(new UnsupportedOperationException("Unsupported Operation generateTunnelKeyManager"));
    }

    @Override
    public String getHashValue(String value) throws CryptoException  {
        // Always fails, even though performHash is supported here.
        throw new CryptoException(new UnsupportedOperationException("Unsupported Operation performHash"));
    }

    /**
     * Not supported by this implementation - always throws CryptoException
     */
    @Override
    public X509Certificate getTunnelCertificate() throws CryptoException {
        throw new CryptoException(new UnsupportedOperationException("Unsupported Operation getTunnelCertificate"));
    }


    @Override
    public CryptoKey obtainAESKey(String alias, int keySizeBits) throws CryptoException {
        // The alias must be non-null and the size one of 128, 192 or 256.
        logger.enter("obtainAESKey", alias, keySizeBits);
        String errorMsg = null;
        if (alias == null) {
            errorMsg = "obtainAESKey: Key Alias is null";
        } else if (keySizeBits != 128 && keySizeBits != 192 && keySizeBits != 256) {
            //AES keysizes are 128 bits, 192 bits and 256 bits
            errorMsg = "obtainAESKey: Illegal Key Size = " + keySizeBits;
        }

        if (errorMsg != null) {
            logger.error(errorMsg);
            throw new CryptoException(new IllegalArgumentException(errorMsg));
        }

        CryptoKey cryptoKey = null;
        try {
            // Keystore keys have no password, so null is passed; when a key already exists it is
            // returned as is, so obtainAESKey("a", 256) followed by obtainAESKey("a", 128) returns
            // the 256-bit key.
            Key key = CryptoAPI.getAndroidKeyStore().getKey(alias, null);
            if (key == null) {
                // Generating through the AndroidKeyStore provider stores the key under the alias,
                // so the next call finds it with getKey.
                KeyGenerator keygen = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                SecureRandom rand = new SecureRandom();
                // Purposes, CBC mode and PKCS7 padding are fixed on the key and must match the
                // transformation in encryptAES and decryptAES.
                keygen.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setRandomizedEncryptionRequired(true)
                        .setKeySize(keySizeBits)
                        .build(), rand);
                SecretKey secretKey = keygen.generateKey();

                if (secretKey == null) {
                    errorMsg = "obtainAESKey: Failed to get secretKey for AES key";
                    logger.error(errorMsg);
                    throw new CryptoException(errorMsg);
                }

                cryptoKey = new CryptoKey(alias, secretKey);
            } else {
                cryptoKey = new CryptoKey(alias, key);
            }
            // Set for both newly generated and existing keys.
            cryptoKey.setFromKeyStore(true);
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableKeyException |
                NoSuchProviderException | InvalidAlgorithmParameterException e) {
            logger.error("obtainAESKey: Exception thrown", e);
            throw new CryptoException(e);
        } finally {
            logger.exit("obtainAESKey", cryptoKey);
        }
        return cryptoKey;
    }

    @Override
    public CryptoKey obtainRSAKey(String alias, int keySizeBits) throws CryptoException {
        logger.enter("obtainRSAKey", alias, keySizeBits);
        String errorMsg = null;
        // The alias must be non-null and the key size at least 2048 bits.
        if (alias == null) {
            errorMsg = "obtainRSAKey: Key Alias is null";
        } else if (keySizeBits < 2048) {
            //RSA Keysizes are 512 bits, 1024 bits, 2048 bits, 4096 bits...
            errorMsg = "obtainRSAKey: Illegal Key Size (< 2048) = " + keySizeBits;
        }

        if (errorMsg != null) {
            logger.error(errorMsg);
            throw new CryptoException(new IllegalArgumentException(errorMsg));
        }

        CryptoKey cryptoKey = null;
        try {
            KeyStore ks = CryptoAPI.getAndroidKeyStore();
            KeyStore.Entry entry = ks.getEntry(alias, null);
            if (entry == null) {
                // As with AES, the generated pair is stored under the alias, and ECB with PKCS1
                // padding is fixed on it to match encryptRSA and rsaDecrypt.
                KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                SecureRandom rand = new SecureRandom();
                keyGenerator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setRandomizedEncryptionRequired(true)
                        .setKeySize(keySizeBits)
                        .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .build(),rand);
                KeyPair keyPair = keyGenerator.generateKeyPair();

                if (keyPair == null) {
                    errorMsg = "obtainRSAKey: Failed to get key pair for RSA key = " + alias;
                    logger.error(errorMsg);
                    throw new CryptoException(errorMsg);
                }

                cryptoKey = new CryptoKey(alias, keyPair);
            } else {
                // The cast assumes the alias holds a key pair; an alias that holds an AES secret
                // key fails with ClassCastException, so AES and RSA aliases must not share names.
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
                PrivateKey privateKey = privateKeyEntry.getPrivateKey();
                // The public key is read from the certificate stored with the alias, and it is
                // joined with the private key into a KeyPair.
                PublicKey publicKey = ks.getCertificate(alias).getPublicKey();
                KeyPair keyPair = new KeyPair(publicKey, privateKey);
                cryptoKey = new CryptoKey(alias, keyPair);
            }
            cryptoKey.setFromKeyStore(true);
        } catch (NoSuchProviderException | KeyStoreException | NoSuchAlgorithmException |
                UnrecoverableEntryException | InvalidAlgorithmParameterException e) {
            logger.error("obtainRSAKey: Exception thrown", e);
            throw new CryptoException(e);
        } finally {
            logger.exit("obtainRSAKey", cryptoKey);
        }
        return cryptoKey;
    }

    @Override
    public byte[] performHash(int bitLength, byte[] data) throws CryptoException {
        try {
            // The algorithm name is built from bitLength, so 256 gives "SHA-256" and 1 gives
            // "SHA-1"; a length with no matching digest, such as 128, throws
            // NoSuchAlgorithmException, which is wrapped.
            MessageDigest digester = MessageDigest.getInstance("SHA-" + bitLength);
            return digester.digest(data);
        } catch (Exception ex) {
            throw new CryptoException(ex);
        }
    }

    /**
     * Not supported by this implementation - always throws CryptoException
     */
    @Override
    public int setFipsMode(int flags) throws CryptoException {
        throw new CryptoException(new UnsupportedOperationException("Unsupported Operation setFipsMode"));
    }
}
