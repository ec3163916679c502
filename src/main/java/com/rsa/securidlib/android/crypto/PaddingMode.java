package com.rsa.securidlib.android.crypto;

/**
 * An enum representing the padding schemes available for use in the AES cipher implementation.
 */
public enum PaddingMode {
    /** No padding. */
    NoPadding(),
    /** Pad with bytes that contain the padding length. */
    PKCS5Padding();

}
