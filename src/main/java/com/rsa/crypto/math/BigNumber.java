package com.rsa.crypto.math;

import java.math.BigInteger;

/**
 * An arbitrary-precision integer, such as an RSA modulus or exponent read from a CT-KIP message.
 */
public class BigNumber extends BigInteger {
    public BigNumber(int signum, byte[] magnitude) {
        super(signum, magnitude);
    }
}
