package com.pelvaro.cck.jce;

import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The crypto kit's entry points. The random generator is native (cck.so, loaded by
 * CCK.loadLibraryCCKAll()); the PBE cipher and RSA key generation are handed on to the Java
 * platform's own JCE (Bouncy Castle for the PBE schemes that the platform lacks).
 */
final class NativeCrypto {
    private NativeCrypto() {
    }

    /**
     * Encrypts (wrap) or decrypts (unwrap) data with the PKCS#12 PBE scheme that the DER
     * AlgorithmIdentifier names (its salt and iteration count included); null when it fails.
     */
    static byte[] cipherWrapUnwrap(byte[] algorithm, byte[] data, byte[] key, boolean encrypting) {
        try {
            AlgorithmIdentifier alg = AlgorithmIdentifier.getInstance(algorithm);
            PKCS12PBEParams params = PKCS12PBEParams.getInstance(alg.getParameters());
            String oid = alg.getAlgorithm().getId();
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(oid);
            } catch (NoSuchAlgorithmException e) {
                cipher = Cipher.getInstance(oid, new BouncyCastleProvider());
            }
            cipher.init(encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "PBE"),
                    new PBEParameterSpec(params.getIV(), params.getIterations().intValue()));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            com.pelvaro.cck.Debug.logw("PBE " + (encrypting ? "encryption" : "decryption") + " failed: " + e.getMessage());
            return null;
        }
    }

    /** Fills the buffer with random bytes; returns 0 on failure. */
    static native int randBytes(byte[] buffer);

    static native void randSeed(byte[] seed);

    /** Returns the encoded public (X.509) and private (PKCS#8) key of a new RSA key pair; null when it fails. */
    static byte[][] genRSAKeyPair(int modulusBits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(modulusBits);
            KeyPair pair = generator.generateKeyPair();
            return new byte[][] {pair.getPublic().getEncoded(), pair.getPrivate().getEncoded()};
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
