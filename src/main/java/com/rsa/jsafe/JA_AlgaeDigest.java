package com.rsa.jsafe;

/**
 * Marks a digest algorithm that the toolkit's digest objects can use.
 */
interface JA_AlgaeDigest {
}
