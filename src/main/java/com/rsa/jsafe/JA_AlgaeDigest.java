package com.rsa.jsafe;

/**
 * A digest algorithm as the toolkit's digest objects take it.
 */
interface JA_AlgaeDigest {
    String getAlgorithm();

    int getDigestSize();

    void digestInit();

    void digestUpdate(byte[] input, int offset, int len);

    int digestFinal(byte[] output, int offset);
}
