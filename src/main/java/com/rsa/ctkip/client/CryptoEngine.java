package com.rsa.ctkip.client;

import com.rsa.crypto.math.BigNumber;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * The public-key side of a CT-KIP session: makes the client nonce and encrypts it to the server's
 * RSA key.
 */
public interface CryptoEngine {
    boolean isAvailable();

    /** Fills the nonce with fresh random bytes. */
    void initialize(byte[] nonce) throws EncryptFailException, CryptoInitializationException;

    byte[] encryptWithKeys(byte[] nonce, BigNumber rsaModulus, BigNumber rsaExponent)
            throws InvalidParameterException, CryptoInitializationException;
}
