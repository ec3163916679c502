/*
 * Turns DER-encoded RSA keys into key objects through the default RSA KeyFactory. Any
 * GeneralSecurityException is rethrown as IllegalArgumentException with the cause kept, so callers
 * need no checked handler.
 */
package com.pelvaro.cck.jce;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Decodes the key encodings that the kit returns: X.509 for public keys, PKCS#8 for private ones.
 */
final class KeyTool {
    private KeyTool() {
    }

    static PublicKey decodeRSAPublicKey(byte[] encoded) {
        try {
            // Expects the X.509 SubjectPublicKeyInfo form. A missing RSA factory also lands in the
            // catch.
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Invalid RSA public key: " + e.getMessage(), e);
        }
    }

    static PrivateKey decodeRSAPrivateKey(byte[] encoded) {
        try {
            // Expects PKCS#8 bytes, such as the second entry that NativeCrypto.genRSAKeyPair
            // returns.
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Invalid RSA private key: " + e.getMessage(), e);
        }
    }
}
