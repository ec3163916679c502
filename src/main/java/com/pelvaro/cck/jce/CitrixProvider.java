package com.pelvaro.cck.jce;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * The key factories that the kit's ciphers rebuild unwrapped keys with.
 */
final class CitrixProvider {
    private CitrixProvider() {
    }

    /** The private key that the PKCS#8 structure holds, or null when its algorithm has no factory. */
    static PrivateKey getPrivateKey(PrivateKeyInfo info) throws IOException {
        String algorithm = info.getPrivateKeyAlgorithm().getAlgorithm().getId();
        try {
            return getKeyFactory(algorithm).generatePrivate(new PKCS8EncodedKeySpec(info.getEncoded()));
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (InvalidKeySpecException e) {
            throw new IOException("Invalid " + algorithm + " key: " + e.getMessage(), e);
        }
    }

    static KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        return KeyFactory.getInstance(algorithm);
    }
}
