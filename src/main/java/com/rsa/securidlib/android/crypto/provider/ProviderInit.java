/*
 * Implements CryptoEngine with the platform's providers. initialize fills the caller's nonce array
 * in place from the library's random source. encryptWithKeys builds an RSA public key from the
 * server's modulus and exponent and encrypts the nonce with PKCS #1 v1.5 padding. No state is kept
 * between calls.
 */
package com.rsa.securidlib.android.crypto.provider;

import com.rsa.common.exceptions.RandomGenerationException;
import com.rsa.crypto.math.BigNumber;
import com.rsa.ctkip.client.CryptoEngine;
import com.rsa.securidlib.android.crypto.SecureRandomSource;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * The platform's crypto providers behind the CT-KIP facade: the client nonce from SecureRandom
 * and RSA (PKCS #1 v1.5) encryption of it to the server's key.
 */
public class ProviderInit implements CryptoEngine {

    @Override
    public boolean isAvailable() {
        // Always returns true; this class makes no provider check.
        return true;
    }

    @Override
    public void initialize(byte[] nonce) throws EncryptFailException, CryptoInitializationException {
        try {
            SecureRandomSource.getInstance().fillRandom(nonce);
        } catch (RandomGenerationException e) {
            throw new CryptoInitializationException();
        }
    }

    @Override
    public byte[] encryptWithKeys(byte[] nonce, BigNumber rsaModulus, BigNumber rsaExponent)
            throws InvalidParameterException, CryptoInitializationException {
        if (nonce == null || rsaModulus == null || rsaExponent == null) {
            throw new InvalidParameterException();
        }
        try {
            // BigNumber values go straight into RSAPublicKeySpec, which takes BigInteger, so
            // BigNumber must be a subtype of BigInteger. An invalid key spec fails as
            // CryptoInitializationException.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsaModulus, rsaExponent));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, key);
            // With PKCS #1 v1.5 the nonce can be at most the modulus size in bytes minus 11, so a
            // 2048-bit key allows 245 bytes. A longer nonce fails in doFinal and is reported as
            // CryptoInitializationException.
            return rsa.doFinal(nonce);
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException();
        }
    }
}
