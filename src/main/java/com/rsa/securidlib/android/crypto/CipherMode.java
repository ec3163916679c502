package com.rsa.securidlib.android.crypto;

/**
 * An enum representing the block cipher modes available for use in the AES cipher implementation.
 */
public enum CipherMode {
    /** The Cipher-block Chaining mode */
    CBC(),
    /** AES-CTR mode. */
    CTR(),
    /** Electronic Code Book mode - No chaining of blocks */
    ECB();
}
