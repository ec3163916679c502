package com.rsa.common.random;

import com.rsa.common.exceptions.RandomGenerationException;

/**
 * A source of random bytes.
 */
public interface RandomSource {
    void fillRandom(byte[] buf) throws RandomGenerationException;
}
