/*
 * Answers every DiffieHellmanConstants query with one of three fixed values and ignores the level
 * argument, so each default equals its matching maximum and all four directions (data and auth,
 * encrypt and decrypt) get the same rounds and key length.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

/**
 * The limits of the RC5-128 encryption that DHRC5Options offers: 128-bit (16-byte) RC5 keys in
 * both directions for login and data, RC5's 12 rounds, and a 1024-bit Diffie-Hellman prime, at
 * every level.
 */
class DomesticDHConstants implements DiffieHellmanConstants {
    /**
     * Counted in bits; both prime-size methods return it for any level passed in.
     */
    private static final int PRIME_SIZE = 1024;
    /**
     * Shared by all eight round getters, so no direction can differ from another.
     */
    private static final int ROUNDS = 12;
    /**
     * Counted in bytes, not bits like PRIME_SIZE: 16 × 8 gives the 128-bit key.
     */
    private static final int KEY_LENGTH = 16;

    @Override public int getDefaultPrimeSize(final byte level) { return PRIME_SIZE; }
    @Override public int getMaximumPrimeSize(final byte level) { return PRIME_SIZE; }
    @Override public int getDefaultDataEncryptRounds() { return ROUNDS; }
    @Override public int getMaximumDataEncryptRounds() { return ROUNDS; }
    @Override public int getDefaultDataDecryptRounds() { return ROUNDS; }
    @Override public int getMaximumDataDecryptRounds() { return ROUNDS; }
    @Override public int getDefaultAuthEncryptRounds() { return ROUNDS; }
    @Override public int getMaximumAuthEncryptRounds() { return ROUNDS; }
    @Override public int getDefaultAuthDecryptRounds() { return ROUNDS; }
    @Override public int getMaximumAuthDecryptRounds() { return ROUNDS; }
    @Override public int getDefaultDataEncryptKeyLen() { return KEY_LENGTH; }
    @Override public int getMaximumDataEncryptKeyLen() { return KEY_LENGTH; }
    @Override public int getDefaultDataDecryptKeyLen() { return KEY_LENGTH; }
    @Override public int getMaximumDataDecryptKeyLen() { return KEY_LENGTH; }
    @Override public int getDefaultAuthEncryptKeyLen() { return KEY_LENGTH; }
    @Override public int getMaximumAuthEncryptKeyLen() { return KEY_LENGTH; }
    @Override public int getDefaultAuthDecryptKeyLen() { return KEY_LENGTH; }
    @Override public int getMaximumAuthDecryptKeyLen() { return KEY_LENGTH; }
}
