package com.rsa.jsafe;

/**
 * Marks a digest algorithm that the toolkit's mask generation function can use.
 */
interface JA_MGFUnderlyingAlgorithm {
}
