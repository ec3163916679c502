/*
 * Pairs a token's encrypted root seed with a TokenMetadata built from the constructor's other
 * arguments. decrypt hands the seed out in a new SecretBuffer, so the stored buffer stays owned by
 * the token.
 */
package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.crypto.SecretBuffer;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * An imported token: its root seed, kept encrypted in a SecretBuffer, and its metadata.
 */
public class ImportedToken {
    private final SecretBuffer rootSeed;
    private final TokenMetadata metadata;

    public ImportedToken(SecretBuffer rootSeed, String nickname, String serialNumber, long expirationDate,
                         int length, int interval, int mode, int type, String deviceBindingData) {
        // The buffer is kept by reference, not copied, so the caller must not destroy it while the
        // token is in use.
        this.rootSeed = rootSeed;
        this.metadata = new TokenMetadata(nickname, serialNumber, expirationDate, length, interval, mode,
                type, deviceBindingData);
    }

    public TokenMetadata getMetadata() {
        return metadata;
    }

    public SecretBuffer getRootSeed() {
        return rootSeed;
    }

    /** A fresh SecretBuffer holding the seed, which the caller destroys after use. */
    public SecretBuffer decrypt() throws DecryptFailException, EncryptFailException, InvalidParameterException {
        if (rootSeed == null) {
            throw new DecryptFailException();
        }
        byte[] seed = rootSeed.decrypt();
        SecretBuffer copy = new SecretBuffer(seed);
        // The plain array is wiped as soon as the new buffer holds the seed.
        SecretBuffer.wipe(seed);
        return copy;
    }
}
