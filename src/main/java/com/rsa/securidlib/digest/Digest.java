package com.rsa.securidlib.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 message digest. Its 32-byte output is long enough for the AES keys that callers cut
 * from it (CryptoManager.expandKey, the device ID chain hashes).
 */
public class Digest {

    public byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
