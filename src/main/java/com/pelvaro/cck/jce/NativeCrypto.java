package com.pelvaro.cck.jce;

/**
 * The crypto kit's native entry points (cck.so, loaded by CCK.loadLibraryCCKAll()).
 */
final class NativeCrypto {
    private NativeCrypto() {
    }

    /** Encrypts (wrap) or decrypts (unwrap) data with the PBE algorithm given by its DER identifier. */
    static native byte[] cipherWrapUnwrap(byte[] algorithm, byte[] data, byte[] key, boolean encrypting);

    /** Fills the buffer with random bytes; returns 0 on failure. */
    static native int randBytes(byte[] buffer);

    static native void randSeed(byte[] seed);

    /** Returns the encoded public and private key of a new RSA key pair. */
    static native byte[][] genRSAKeyPair(int modulusBits);
}
