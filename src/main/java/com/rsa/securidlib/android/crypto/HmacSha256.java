package com.rsa.securidlib.android.crypto;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A class that provides HMAC-SHA256 message digest services.
 */
public class HmacSha256 {
    /**
     * The HMAC key.
     */
    private SecretKeySpec key;

    /**
     * The engine for the HMAC operation.
     */
    private Mac mac;

    /**
     * Constructs a new HMAC-SHA256 engine with the specified key.
     * 
     * @param key The key for the HMAC engine
     * @throws CryptoInitializationException if any error occurs during library initialization.
     */
    public HmacSha256(byte[] key) throws CryptoInitializationException {
        init(key, "HmacSHA256");
    }

    /**
     * Initializes the HMAC engine with a key.
     * 
     * @param key the key for the MAC operation
     * @param algorithm The algorithm to use
     * @throws CryptoInitializationException if either the specified algorithm does not exist or the provided key has an
     *             invalid format.
     */
    private void init(byte[] key, String algorithm) throws CryptoInitializationException {
        // All invalid input, including an empty key, is reported as CryptoInitializationException
        // rather than InvalidParameterException.
        if (key == null || algorithm == null || key.length == 0) {
            throw new CryptoInitializationException();
        }
        try {
            mac = Mac.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoInitializationException();
        }
        try {
            this.key = new SecretKeySpec(key, algorithm);
        } catch (IllegalArgumentException e) {
            throw new CryptoInitializationException();
        }
        // Any exception from mac.init, including InvalidKeyException, is mapped to
        // CryptoInitializationException.
        try {
            mac.init(this.key);
        } catch (Exception e) {
            throw new CryptoInitializationException();
        }
    }

    /**
     * Processes the specified data array. This method can be called multiple times until all data has been updated.
     * After calling this method, doFinal can be called.
     * 
     * @param input The input bytes.
     * @throws CryptoInitializationException if the MAC operation has not been initialized
     * @throws InvalidParameterException if the input parameter is null
     */
    public void update(byte[] input) throws CryptoInitializationException, InvalidParameterException {
        if (input == null) {
            throw new InvalidParameterException();
        }
        try {
            // Data accumulates across calls until doFinal, which returns the MAC and resets the
            // engine for a new message with the same key.
            mac.update(input);
        } catch (IllegalStateException e) {
            throw new CryptoInitializationException();
        }
    }

    /**
     * Completes the MAC operation and finishes any remaining data (if it exists).
     * 
     * @return The MAC for the bytes so far.
     * @throws CryptoInitializationException if the MAC operation has not been initialized
     */
    public byte[] doFinal() throws CryptoInitializationException {
        try {
            return mac.doFinal();
        } catch (IllegalStateException e) {
            throw new CryptoInitializationException();
        }
    }
}
