package com.rsa.jsafe;

/**
 * Marks a digest algorithm that the toolkit's OAEP padding can use.
 */
interface JA_OAEPDigest {
}
